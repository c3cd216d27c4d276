package net.qualelio.openvpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.service.api.OnRequestCredentials;
import de.pelrelin.android.openvpn.service.api.OpenVpnCredentials;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.events.QualeLioApiConfigRequested;
import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.ForgetCredentialsPreference;
import net.qualelio.openvpn.client.config.RestrictedAppList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferenceFragment;
import net.qualelio.openvpn.client.preferences.RestrictedAppsPreferenceFragment;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.nameserver.NameServerPreferenceFragment;
import net.qualelio.openvpn.client.preferences.proxy.ProxyProtocol;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;
import net.qualelio.openvpn.client.preferences.server.ServersPreferenceFragment;
import net.qualelio.openvpn.client.screens.legal.LegalFragment;
import net.qualelio.openvpn.client.screens.legal.LicenseAdapter;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.sendlog.FeedbackFragment;
import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launched;

    MainActivity launch() {
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return launched.get();
    }

    /** A device with the configuration installed, past the welcome screen, with the user's credentials stored. */
    private static QualeLioPreferences signedIn() {
        VpnHost.prepareDevice(RuntimeEnvironment.getApplication());
        final QualeLioPreferences preferences = new QualeLioPreferences(RuntimeEnvironment.getApplication());
        preferences.saveCredentials("alice", "correct-horse");
        preferences.prefs.edit().putBoolean("welcome-displayed", true).commit();
        return preferences;
    }

    /** Closes the app so that its screens leave the event bus. */
    @After
    public void close() {
        if (launched != null) {
            launched.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchShowsTheWelcomeScreenAndNextLeadsThroughTheFirstLogin() {
        EnqueuedWork.intents.clear();
        final MainActivity activity = launch();
        assertTrue(activity.getCurrentFragment() instanceof WelcomeFragment);

        activity.findViewById(R.id.welcome_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("welcome-displayed", false));
        assertTrue(activity.getCurrentFragment() instanceof FirstPageLoginFragment);
        ((EditText) activity.findViewById(R.id.login_username)).setText("alice");
        ((EditText) activity.findViewById(R.id.login_password)).setText("correct-horse");
        activity.findViewById(R.id.login_login).performClick();
        final Intent query = EnqueuedWork.last("ACTION_QUERY_QUALELIO_API_SERVER");
        assertEquals("alice", query.getStringExtra("EXTRA_USERNAME"));
        assertEquals("correct-horse", query.getStringExtra("EXTRA_PASSWORD"));
        VpnHost.runJob(RuntimeEnvironment.getApplication(), "INSTALL_DEFAULT_CONFIG");

        // the account server's answer
        EventBus.getDefault().post(new QualeLioApiConfigRequested(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof VpnMainAdvancedFragment);
    }

    @Test
    public void firstLoginRefusesAnEmptyFieldAndStoresValidCredentials() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("welcome-displayed", true).commit();
        final MainActivity activity = launch();
        assertTrue(activity.getCurrentFragment() instanceof FirstPageLoginFragment);

        ((EditText) activity.findViewById(R.id.login_username)).setText("alice");
        activity.findViewById(R.id.login_login).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authFailed).getVisibility());

        final EditText password = activity.findViewById(R.id.login_password);
        password.setText("correct-horse");
        // the eye shows the password and hides it again
        activity.findViewById(R.id.login_toggle_password_visibility).performClick();
        activity.findViewById(R.id.login_toggle_password_visibility).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        activity.findViewById(R.id.login_login).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.authFailed).getVisibility());
        final QualeLioPreferences preferences = new QualeLioPreferences(activity);
        assertEquals("correct-horse", preferences.getPassword());
    }

    @Test
    public void mainScreenFillsTheSpinnersAndConnectsThroughConsent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        VpnHost.startServer();
        try {
            VpnHost.prepareDevice(app);
            final QualeLioPreferences preferences = new QualeLioPreferences(app);
            preferences.saveCredentials("alice", "correct-horse");
            preferences.prefs.edit().putBoolean("welcome-displayed", true).putString("default-vpn-protocol", "OpenVpn").commit();
            final MainActivity activity = launch();
            assertTrue(activity.getCurrentFragment() instanceof VpnMainAdvancedFragment);
            assertFalse(((TextView) activity.findViewById(R.id.server_item_city)).getText().toString().isEmpty());
            final Spinner tunnels = activity.findViewById(R.id.vpn_main_vpn_tunnel_spinner);
            assertEquals(2, tunnels.getAdapter().getCount());
            assertEquals(VpnProtocol.OpenVpn, tunnels.getSelectedItem());
            final Spinner protocols = activity.findViewById(R.id.vpn_main_openvpn_protocol_spinner);
            assertTrue(protocols.getAdapter().getCount() >= 2);

            activity.findViewById(R.id.vpn_main_connect).performClick();
            // the system's consent screen, which the user accepts
            final ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            final Intent enable = shadowOf(app).getNextStartedService();
            assertEquals("QualeLio.Vpn.ENABLE", enable.getAction());
            final ServiceController<QualeLioVpnService> service = Robolectric.buildService(QualeLioVpnService.class, enable).create().startCommand(0, 1);

            VpnHost.await(() -> VpnServiceStateHolder.instance.getVpnState().isConnected);
            VpnHost.await(() -> VpnServiceStateHolder.instance.getVpnState().trafficByteCount.bytesReceived > 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Connected", ((TextView) activity.findViewById(R.id.vpn_main_status)).getText().toString());
            assertFalse("0 B".equals(((TextView) activity.findViewById(R.id.vpn_main_status_received)).getText().toString()));

            activity.findViewById(R.id.vpn_main_disconnect).performClick();
            final Intent disable = shadowOf(app).getNextStartedService();
            assertEquals("QualeLio.Vpn.DISABLE", disable.getAction());
            service.withIntent(disable).startCommand(0, 2);
            VpnHost.await(() -> VpnServiceStateHolder.instance.getVpnState().isDisconnected);
            service.destroy();
        } finally {
            VpnHost.stopServer();
        }
    }

    @Test
    public void theMenuOpensTheLegalScreenAndTheFeedbackFormSendsTheLog() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("welcome-displayed", true).commit();
        final MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_show_legal_information);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof LegalFragment);
        final RecyclerView licenses = (RecyclerView) activity.getCurrentFragment().getView();
        assertEquals(6, licenses.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_send_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        final FeedbackFragment feedback = (FeedbackFragment) activity.getCurrentFragment();
        // the device's logcat writes the app's log into the file that the screen lists
        final File log = feedback.getLogFile(activity);
        VpnHost.await(() -> log.exists() && readString(log).contains("QualeLio VPN app start"));
        activity.findViewById(R.id.refresh_logs).performClick();
        final List<String> listed = ((LicenseAdapter) ((RecyclerView) activity.findViewById(R.id.send_log_list)).getAdapter()).licenses;
        assertTrue(listed.stream().anyMatch(line -> line.contains("QualeLio VPN app start")));

        activity.findViewById(R.id.send_log_include_file).performClick();
        activity.findViewById(R.id.send_message).performClick();
        final Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "net.qualelio.openvpn.client.files", log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // turning the device keeps the screen that the user is on
        launched.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launched.get().getCurrentFragment() instanceof FeedbackFragment);
    }

    private static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Stands for the VPN service, which takes the credentials from the event bus. */
    public static final class Service {
        final AtomicReference<OpenVpnCredentials> credentials = new AtomicReference<>();

        @Subscribe
        public void onCredentials(OpenVpnCredentials supplied) {
            credentials.set(supplied);
        }
    }

    @Test
    public void theCredentialsPromptRefusesControlCharactersAndSuppliesTheService() {
        final Application app = RuntimeEnvironment.getApplication();
        VpnHost.runJob(app, "INSTALL_DEFAULT_CONFIG");
        new QualeLioPreferences(app).saveCredentials("alice", "wrong");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome-displayed", true).commit();
        final MainActivity activity = launch();
        final Service service = new Service();
        EventBus.getDefault().register(service);
        try {
            EventBus.getDefault().post(new OnRequestCredentials());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getCurrentFragment() instanceof LoginFragment);

            ((EditText) activity.findViewById(R.id.login_username)).setText("alice");
            ((EditText) activity.findViewById(R.id.login_password)).setText("b\u0007ad");
            activity.findViewById(R.id.login_login).performClick();
            assertEquals(activity.getString(R.string.error_password_illegal_chars), ((EditText) activity.findViewById(R.id.login_password)).getError().toString());
            assertEquals(null, service.credentials.get());

            ((EditText) activity.findViewById(R.id.login_password)).setText("correct-horse");
            activity.findViewById(R.id.login_login).performClick();
            assertEquals("correct-horse", service.credentials.get().password);
        } finally {
            EventBus.getDefault().unregister(service);
        }
    }

    @Test
    public void theBatterySaverWarningOpensTheBatterySettings() {
        final Application app = RuntimeEnvironment.getApplication();
        VpnHost.runJob(app, "INSTALL_DEFAULT_CONFIG");
        new QualeLioPreferences(app).saveCredentials("alice", "correct-horse");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome-displayed", true).commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        final MainActivity activity = launch();

        final View link = activity.findViewById(R.id.battery_saver_link);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpn_main_battery_saver_warning).getVisibility());
        link.performClick();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void forgettingTheCredentialsBringsBackTheFirstLogin() {
        final QualeLioPreferences preferences = signedIn();
        preferences.prefs.edit().putString("security-token", "token-alice").putInt("servers.personal-remote-vpn.count", 1)
                .putString("servers.personal-remote-vpn.items.0.config", "[Interface]\nPrivateKey = 2GD4hOtzXhOfskj+jEI1E/BhevOB3OwuHQ+AfqaVdHI=\n"
                        + "Address = 10.9.0.50/32\n\n[Peer]\nPublicKey = j6Nb8XiMjsMP0/RmFrjktOfTUwNGM5lD0hNa4LNiFl4=\nEndpoint = 127.0.0.4:1195\n").commit();
        final ArrayList<DedicatedIp> managed = new ArrayList<>();
        managed.add(new DedicatedIp("127.0.0.8", "UDP", 1194, "", "127.0.0.8", "dedicated", "OpenVPN", 0, ""));
        DedicatedIpList.save(preferences.prefs, managed);
        assertTrue(launch().getCurrentFragment() instanceof VpnMainAdvancedFragment);
        assertEquals(7, new QualeLioConfigImpl(launched.get()).getServerSites().size());

        final ForgetCredentialsPreference forget = new ForgetCredentialsPreference(launched.get(), null);
        assertTrue(forget.isEnabled());
        forget.onClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(forget.isEnabled());
        assertEquals("", preferences.getSecurityToken());
        // the managed dedicated IP and the personal server go with the account
        assertEquals(5, new QualeLioConfigImpl(launched.get()).getServerSites().size());

        close();
        assertTrue(launch().getCurrentFragment() instanceof FirstPageLoginFragment);
    }

    /** Opens the proxy dialog from the settings and picks a proxy type. */
    private static androidx.appcompat.app.AlertDialog proxyDialog(QualeLioPreferenceFragment settings, ProxyType type) {
        settings.onDisplayPreferenceDialog(settings.findPreference("custom_proxy"));
        shadowOf(Looper.getMainLooper()).idle();
        final androidx.appcompat.app.AlertDialog proxy = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        final Spinner types = proxy.findViewById(R.id.spinner_proxy_type);
        types.setSelection(type.ordinal());
        // as the spinner reports a user's choice
        types.getOnItemSelectedListener().onItemSelected(types, null, type.ordinal(), type.ordinal());
        // the groups show and hide their views on the next layout
        shadowOf(Looper.getMainLooper()).idle();
        return proxy;
    }

    @Test
    public void eachSettingsScreenOpensAndStoresWhatItsJobReads() {
        final QualeLioPreferences preferences = signedIn();
        MainActivity activity = launch();
        activity.findViewById(R.id.vpn_main_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final QualeLioPreferenceFragment settings = (QualeLioPreferenceFragment) activity.getCurrentFragment();

        settings.onPreferenceTreeClick(settings.findPreference("vpn_always_on"));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // reconnecting when the screen is back on needs a sleep timer
        settings.findPreference("network.sleepstart").callChangeListener("300");
        assertTrue(settings.findPreference("network.reconnectonscreenbackon").isEnabled());
        settings.findPreference("network.sleepstart").callChangeListener("-1");
        assertFalse(settings.findPreference("network.reconnectonscreenbackon").isEnabled());

        // the types read as their names, and the fields follow the chosen type
        androidx.appcompat.app.AlertDialog proxy = proxyDialog(settings, ProxyType.NONE);
        final Spinner types = proxy.findViewById(R.id.spinner_proxy_type);
        assertEquals("No proxy", ((TextView) types.getAdapter().getView(ProxyType.NONE.ordinal(), null, types)).getText().toString());
        assertFalse(proxy.findViewById(R.id.edit_proxy_address).isShown());
        proxy.dismiss();
        // a stealth proxy needs no address of its own
        proxy = proxyDialog(settings, ProxyType.STEALTH);
        assertTrue(proxy.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        proxy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STEALTH", preferences.prefs.getString("custom_proxy_type", ""));
        proxy = proxyDialog(settings, ProxyType.CUSTOM);
        ((Spinner) proxy.findViewById(R.id.spinner_proxy_protocol)).setSelection(ProxyProtocol.SOCKS5.ordinal());
        assertTrue(proxy.findViewById(R.id.edit_proxy_address).isShown());
        ((EditText) proxy.findViewById(R.id.edit_proxy_address)).setText("127.0.0.1");
        final EditText port = proxy.findViewById(R.id.edit_proxy_port);
        port.setText("65536");
        assertFalse(proxy.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        port.setText("1080");
        assertTrue(proxy.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        proxy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CUSTOM SOCKS5 127.0.0.1:1080", preferences.prefs.getString("custom_proxy_type", "") + " "
                + preferences.prefs.getString("custom_proxy_protocol_type", "") + " " + preferences.prefs.getString("custom_proxy_address", "")
                + ":" + preferences.prefs.getString("custom_proxy_port", ""));

        // an installed app that the user can launch
        final ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, launcher);
        settings.onPreferenceTreeClick(settings.findPreference("restrictedApps"));
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceCategory apps = ((RestrictedAppsPreferenceFragment) activity.getCurrentFragment()).findPreference("exclude_app");
        VpnHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return apps.getPreferenceCount() > 0;
        });
        apps.getPreference(0).callChangeListener(true);
        assertEquals("com.example.browser1", preferences.prefs.getString(RestrictedAppList.getPreferencesKey(0), "") + preferences.prefs.getInt("restrictedApps.count", 0));
        activity.getSupportFragmentManager().popBackStackImmediate();

        for (String[] screen : new String[][] {{"servers", "ServersPreferenceFragment"},
                {"mocklocation", "MockLocationPreferenceFragment"}, {"nameservers", "NameServerPreferenceFragment"}}) {
            settings.onPreferenceTreeClick(settings.findPreference(screen[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen[1], activity.getCurrentFragment().getClass().getSimpleName());
            if (!screen[0].equals("nameservers")) {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        }

        final NameServerPreferenceFragment nameservers = (NameServerPreferenceFragment) activity.getCurrentFragment();
        nameservers.onDisplayPreferenceDialog(nameservers.findPreference("nameserver_add"));
        shadowOf(Looper.getMainLooper()).idle();
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_nameserver_title)).setText("Home");
        final EditText address = dialog.findViewById(R.id.edit_nameserver_address_1);
        address.setText("dns.example");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        address.setText("9.9.9.9");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListPreference chosen = nameservers.findPreference("nameserver_listpreference");
        chosen.callChangeListener("Home");
        assertEquals("9.9.9.9", preferences.prefs.getString("nameservers.custom-dns.dns", ""));
        // an edit of the chosen DNS's address applies to the chosen DNS
        nameservers.onDisplayPreferenceDialog(nameservers.findPreference("Home"));
        shadowOf(Looper.getMainLooper()).idle();
        final androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_nameserver_address_1)).setText("9.9.9.10");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9.9.9.10", preferences.prefs.getString("nameservers.custom-dns.dns", ""));
        // once another DNS is chosen, the custom one can be deleted
        chosen.callChangeListener(chosen.getEntryValues()[0].toString());
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView rows = nameservers.getListView();
        View delete = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            final TextView title = rows.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && "Home".contentEquals(title.getText())) {
                delete = rows.getChildAt(i).findViewById(R.id.delete_icon);
            }
        }
        delete.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DNSList(activity, preferences.prefs).customDNSes.isEmpty());

        // a new language recreates the screen
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((QualeLioPreferenceFragment) activity.getCurrentFragment()).findPreference("general.language").callChangeListener("de");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity != launched.get());
    }

    @Test
    public void theReviewFlowRunsAfterADayOfVpnUseAndNotBefore() {
        final QualeLioPreferences preferences = signedIn();
        final String nextTime = "app.rating.next.time.in.app.review.to.be.shown.to.user.timestamp";
        preferences.prefs.edit().putLong("qualelio.vpn.in.use.since", 86399L).commit();
        // the device's log, from here on
        final File log = new File(System.getenv("DEVICE_LOG"));
        final int start = readString(log).length();
        launch();
        assertEquals(0L, preferences.prefs.getLong(nextTime, 0L));
        assertFalse(readString(log).substring(start).contains("Google Play available"));

        close();
        preferences.prefs.edit().putLong("qualelio.vpn.in.use.since", 86400L).commit();
        final long now = System.currentTimeMillis();
        launch();
        final long next = preferences.prefs.getLong(nextTime, 0L);
        assertTrue(next >= now + TimeUnit.DAYS.toMillis(28) && next < now + TimeUnit.DAYS.toMillis(42));
        // the review request succeeded and its flow ran to the end
        assertTrue(readString(log).substring(start).contains("ReviewInfo task is completed"));
    }

    /** The main screen's server row opens the list, which shows the bundled sites once loaded. */
    private static ListView openServerList(MainActivity activity) {
        activity.findViewById(R.id.vpn_main_server).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = activity.findViewById(R.id.server_list);
        VpnHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter() != null;
        });
        return list;
    }

    private static int position(ListView list, String siteId) {
        int position = 0;
        while (!siteId.equals(((QualeLioServerSite) list.getAdapter().getItem(position)).getId())) {
            position++;
        }
        return position;
    }

    @Test
    public void aFavouriteIsTheFavouritesFilterAndSurvivesARestart() {
        final QualeLioPreferences preferences = signedIn();
        ListView list = openServerList(launch());
        list.getAdapter().getView(position(list, "JPN-Tokyo"), null, list).findViewById(R.id.server_item_favourite).performClick();

        close();
        final MainActivity restarted = launch();
        list = openServerList(restarted);
        restarted.findViewById(R.id.showFav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the favourite, and the selected server, which the filter always keeps
        final Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((QualeLioServerSite) list.getAdapter().getItem(i)).getId());
        }
        final String selected = new GetDefaultQualelioSite(preferences, new QualeLioConfigImpl(restarted)).execute().getId();
        assertEquals(new HashSet<>(Arrays.asList("JPN-Tokyo", selected)), shown);
    }

    /** Picks an option in the server list's filter dialog and gives the sites that the list then shows. */
    private static Set<String> filter(MainActivity activity, ListView list, String option) {
        activity.findViewById(R.id.set_filter_icon_notouch).performClick();
        final ListView options = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        int position = 0;
        while (!option.equals(options.getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(options).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        final Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((QualeLioServerSite) list.getAdapter().getItem(i)).getId());
        }
        return shown;
    }

    @Test
    public void eachFilterShowsItsSitesBesideTheSelectedOne() {
        final QualeLioPreferences preferences = signedIn();
        preferences.prefs.edit().putString("default-server", "USA-Dallas").commit();
        final ArrayList<DedicatedIp> dedicatedIps = new ArrayList<>();
        dedicatedIps.add(new DedicatedIp(IsoCountryCode.JPN, "own", "127.0.0.9"));
        DedicatedIpList.save(preferences.prefs, dedicatedIps);
        final MainActivity activity = launch();
        final ListView list = openServerList(activity);
        assertEquals(6, list.getAdapter().getCount());

        assertEquals(new HashSet<>(Arrays.asList("USA-Dallas", "DEU-Frankfurt", "GBR-London", "NLD-Amsterdam")), filter(activity, list, "Europe"));
        final String dedicated = new QualeLioConfigImpl(activity).getServerSites().get(0).getId();
        assertEquals(new HashSet<>(Arrays.asList("USA-Dallas", dedicated)), filter(activity, list, activity.getString(R.string.dedicated_ip_title)));
        // every site has the bundled scrambled cipher
        assertEquals(6, filter(activity, list, activity.getString(R.string.server_list_fragment_filter_stealth_option)).size());
    }

    @Test
    public void aTapInTheServerListChangesTheMainScreensServer() {
        final QualeLioPreferences preferences = signedIn();
        final MainActivity activity = launch();

        final ListView list = openServerList(activity);
        // every row shows its site; only the selected row's border shows
        int borders = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            assertTrue(row.findViewById(R.id.server_item_country).isShown() && row.findViewById(R.id.server_item_city).isShown());
            assertEquals(row.isSelected(), row.findViewById(R.id.border_list).isShown());
            borders += row.isSelected() ? 1 : 0;
        }
        assertTrue(list.getChildCount() > 1 && borders == 1);
        shadowOf(list).performItemClick(position(list, "GBR-London"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentFragment() instanceof VpnMainAdvancedFragment);
        VpnHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return "GBR-London".equals(preferences.prefs.getString("default-server", ""));
        });
    }

    @Test
    public void aDedicatedIpAddedByHandNeedsAnAddressJoinsTheServerListAndCanBeDeleted() {
        final QualeLioPreferences preferences = signedIn();
        final ArrayList<DedicatedIp> managed = new ArrayList<>();
        managed.add(new DedicatedIp("127.0.0.8", "UDP", 1194, "", "127.0.0.8", "dedicated", "OpenVPN", 0, ""));
        DedicatedIpList.save(preferences.prefs, managed);
        final MainActivity activity = launch();
        final ServersPreferenceFragment servers = new ServersPreferenceFragment();
        activity.showFragment(servers, true);
        shadowOf(Looper.getMainLooper()).idle();

        servers.onDisplayPreferenceDialog(servers.findPreference("dedicated_ip_add"));
        shadowOf(Looper.getMainLooper()).idle();
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        final EditText address = ((TextInputLayout) dialog.findViewById(R.id.til_server_address)).getEditText();
        address.setText("vpn.example");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        address.setText("127.0.0.9");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        boolean listed = false;
        for (QualeLioServerSite site : new QualeLioConfigImpl(activity).getServerSites()) {
            listed |= "127.0.0.9".equals(site.dedicatedIp());
        }
        assertTrue(listed);

        // only the address added by hand shows a delete icon
        final RecyclerView rows = servers.getListView();
        final List<View> deleteIcons = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View delete = rows.getChildAt(i).findViewById(R.id.delete_icon);
            if (delete != null) {
                deleteIcons.add(delete);
            }
        }
        assertEquals(2, deleteIcons.size());
        deleteIcons.removeIf(delete -> delete.getVisibility() != View.VISIBLE);
        assertEquals(1, deleteIcons.size());
        deleteIcons.get(0).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(managed, new DedicatedIpList(preferences.prefs).dedicatedIps);
    }
}
