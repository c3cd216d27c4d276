/*
 * Drives the advanced main VPN screen. It shows the chosen server, lets the user pick tunnel,
 * protocol, cipher and port/auth, and starts, reconnects, applies, resumes or stops the VPN
 * service by sending it intent actions. Choices flow from the view holders into the selected*
 * fields and SharedPreferences in setupConnectionParameters, which both connect and Apply run
 * first. onConnectionParametersChanged compares the configuration id those choices would give with
 * the one stored for the running connection, and shows Apply only when they differ. Service state
 * arrives as EventBus events between onStart and onStop, and a server picked elsewhere waits in
 * newlySelectedServerId until checkForServerChange stores it and reconnects a live tunnel.
 */
package net.qualelio.openvpn.client.screens.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.pelrelin.android.openvpn.events.VpnServiceStarted;
import de.pelrelin.android.openvpn.events.VpnServiceStopped;
import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.service.api.TrafficByteCount;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import net.qualelio.openvpn.client.BaseVpnFragment;
import net.qualelio.openvpn.client.IBackHandlerFragment;
import net.qualelio.openvpn.client.PortAuthAdapter;
import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.TaskDispatcher;
import net.qualelio.openvpn.client.WorkerService;
import net.qualelio.openvpn.client.screens.main.viewHolders.ConnectionInfoViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.ConnectionTimeViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.RemoteIpViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.TrafficCounterViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.VpnTunnelConfigurationViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.VpnTunnelViewHolder;
import de.pelrelin.android.openvpn.service.impl.OpenVpnConfigurationCreator;
import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.NullQualeLioServerSite;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.customviews.BatterySavingActiveWarningView;
import net.qualelio.openvpn.client.events.ConfigWasUpdated;
import net.qualelio.openvpn.client.events.LogoChanged;
import net.qualelio.openvpn.client.events.QueryIpAddressResult;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.viewHolders.OpenVpnCipherPortAuthViewHolder;
import net.qualelio.openvpn.client.screens.serverslist.ServerListSheetFragment;
import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.client.util.TextViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VpnMainAdvancedFragment extends BaseVpnFragment implements IBackHandlerFragment, VpnTunnelViewHolder.OnVpnTunnelValueChanged {
    public static final Logger LOGGER = LoggerFactory.getLogger(VpnMainAdvancedFragment.class);

    /**
     * Last tunnel, transport protocol, cipher name and port/auth read from the spinners. These
     * fields outlive onDestroyView and are handed back to the view holders in onViewCreated, so a
     * recreated view starts from the same choice.
     */
    public VpnProtocol           selectedVpnTunnel;
    public QualeLioServerSite.Protocol selectedProtocol   ;
    public String                selectedCipherName;
    public String                selectedPortAuth;

    /**
     * Holds the time, traffic and remote IP holders. It is null between onDestroyView and the next
     * onViewCreated, and the events handled between onStart and onStop rely on it.
     */
    public ConnectionInfoViewHolder connectionInfoViewHolder;

    public VpnTunnelConfigurationViewHolder vpnTunnelConfigurationViewHolder;

    /**
     * Server shown on screen. NullQualeLioServerSite means none could be resolved, which keeps the
     * server and connect buttons disabled. It is set to null in onDestroyView and set again by
     * loadSelectedServer.
     */
    public QualeLioServerSite currentVpnServer = NullQualeLioServerSite.INSTANCE;

    /**
     * Server id picked outside this screen and not yet applied; empty means nothing is pending. It
     * is never reset, so once the id is stored, checkForServerChange returns at its equality test.
     */
    public String newlySelectedServerId = "";

    /**
     * Created in onCreate with kind 0, registered for power-save changes in onStart and
     * unregistered in onStop.
     */
    public VpnMainAdvancedFragmentReceiver powerSaverChangeReceiver;

    /**
     * Applies a pending server pick: stores it as default-server, then reloads the server row and
     * the favourite icon. It does nothing when no pick is pending, when there is no view, or when
     * the pick equals the stored server (the stored value falls back to "USA-Dallas" when unset).
     */
    public final void checkForServerChange() {
        final Context context = getContext();
        final View view = getView();
        if (newlySelectedServerId.isEmpty() || context == null || view == null) {
            return;
        }
        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
        SharedPreferences prefs = preferences.prefs;
        if (newlySelectedServerId.equals(prefs.getString("default-server", "USA-Dallas"))) {
            return;
        }
        prefs.edit().putString("default-server", newlySelectedServerId).apply();
        loadSelectedServer(view);
        ImageButton favouriteButton = view.findViewById(R.id.vpn_main_favourite);
        setFavouriteButtonIcon(favouriteButton);
        VpnStateEvent vpnState = VpnServiceStateHolder.instance.getVpnState();
        // Only a live tunnel is restarted: the traffic counter is zeroed and RECONNECT is sent to
        // the service. Otherwise only the stored default and the screen change.
        if (vpnState.isConnected) {
            // start connection to new host
            connectionInfoViewHolder.trafficCounter.setByteCount(0L, 0L);
            Intent service = new Intent(context, QualeLioVpnService.class);
            service.setAction("QualeLio.Vpn.RECONNECT");
            ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, service);
        }
    }

    /**
     * Shows or hides the battery-saver warning according to ApiLevel14's power-saving check. It
     * runs from onResume and whenever the receiver sees ACTION_POWER_SAVE_MODE_CHANGED. A missing
     * view, warning view, link or icon makes it return without change.
     */
    public final void checkPowerSavingMode(@Nullable View view) {
        if (view == null) {
            return;
        }

        BatterySavingActiveWarningView batterySafingWarningView = view.findViewById(R.id.vpn_main_battery_saver_warning);
        if (batterySafingWarningView == null) {
            return;
        }

        if (!ApiLevel14.API_LEVEL.checkForPowerSavingMode(getContext())) {
            TextView link = batterySafingWarningView.findViewById(R.id.battery_saver_link);
            ImageView icon = batterySafingWarningView.findViewById(R.id.battery_saver_warning_icon);
            if (link == null || icon == null) {
                return;
            }

            // hideCompletely takes the whole warning out of the layout; otherwise only the link
            // and icon become INVISIBLE, keeping their space so nearby views do not shift.
            if (batterySafingWarningView.hideCompletely) {
                batterySafingWarningView.setVisibility(View.GONE);
            } else {
                link.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.INVISIBLE);
            }

            return;
        }

        TextView link = batterySafingWarningView.findViewById(R.id.battery_saver_link);
        ImageView icon = batterySafingWarningView.findViewById(R.id.battery_saver_warning_icon);
        if (link == null || icon == null) {
            return;
        }
        batterySafingWarningView.setVisibility(View.VISIBLE);
        link.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);

        // The link is rewired on each call, and the listener opens the battery saver settings
        // through the warning view.
        link.setOnClickListener(v -> batterySafingWarningView.openBatterSaverSettings());
    }

    /**
     * Saves the spinner choices first and stops if that fails (no context or no such cipher).
     * VpnService.prepare returns null when the app may already run a VPN, so the service is
     * started at once with ENABLE. Otherwise the returned consent screen is launched with request
     * code 0.
     */
    public final void connect() {
        Context context = getContext();
        if (context == null) return;
        if (!setupConnectionParameters(context)) return;

        FragmentActivity activity = getActivity();
        Intent intent = VpnService.prepare(activity.getApplicationContext());
        if (intent == null) {
            // The traffic display is reset before the new session starts counting.
            connectionInfoViewHolder.trafficCounter.setByteCount(0L, 0L);
            Intent service = new Intent(context, QualeLioVpnService.class);
            service.setAction("QualeLio.Vpn.ENABLE");
            ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, service);
        } else {
            try {
                // 'onActivityResult()' will be called on completion
                activity.startActivityForResult(intent, 0);
            } catch (final ActivityNotFoundException e) {
                // The failure is only logged; no connection attempt follows.
                ApiLevel14.LOGGER.error("Don't know why but on preparing the VPNService the VpnService.prepare returns an intent that cannot be satisfied.", e);
            }
        }
    }

    /**
     * Resolves the default server through GetDefaultQualelioSite, makes it currentVpnServer and
     * fills the server row with flag, title, summary and dedicated-IP mark. It then rebuilds the
     * tunnel spinner from what this server supports and refreshes the protocol spinners, the
     * port/auth spinner and the pinned IP status. Both vpnTunnelConfigurationViewHolder and
     * connectionInfoViewHolder must exist before it runs.
     */
    public final void loadSelectedServer(View view) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
        QualeLioConfigImpl config = new QualeLioConfigImpl(context.getApplicationContext());

        QualeLioServerSite qualeLioServerSite = new GetDefaultQualelioSite(preferences, config).execute();
        currentVpnServer = qualeLioServerSite;

        View serverView = view.findViewById(R.id.vpn_main_server);
        serverView.setClickable(true);
        serverView.setOnClickListener(v -> openServerList());

        ImageView serverFlagView = view.findViewById(R.id.server_item_flag);
        // A flag is shown only for a known ISO code; otherwise the image is removed from the
        // layout.
        if (IsoCountryCode.hasCountryCode(qualeLioServerSite.getCountryCode())) {
            IsoCountryCode countryCode = IsoCountryCode.forIsoCode(qualeLioServerSite.getCountryCode());
            serverFlagView.setImageResource(countryCode.flagId);
            serverFlagView.setVisibility(View.VISIBLE);
        } else {
            serverFlagView.setVisibility(View.GONE);
        }

        TextView countryTextView = view.findViewById(R.id.server_item_country);
        countryTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        countryTextView.setHorizontallyScrolling(true);
        // Marquee scrolling runs only while the TextView is selected, so long titles scroll
        // instead of being cut off.
        countryTextView.setSelected(true);
        countryTextView.setText(qualeLioServerSite.getTitle(getContext()));

        TextView cityTextView = view.findViewById(R.id.server_item_city);



        String summary = qualeLioServerSite.getSummary();
        // An empty summary hides the city line and clears it, rather than leaving a blank row.
        if (summary.length() == 0) {
            cityTextView.setVisibility(View.GONE);
            cityTextView.setText("");
        } else {
            cityTextView.setVisibility(View.VISIBLE);
            cityTextView.setText(summary);
        }

        ImageView dedicatedIpView = view.findViewById(R.id.server_item_is_dedicated_ip);


        if (qualeLioServerSite.hasDedicatedIp()) {
            dedicatedIpView.setVisibility(View.VISIBLE);
        } else {
            dedicatedIpView.setVisibility(View.GONE);
        }

        // offer only the tunnels the server supports
        VpnTunnelViewHolder vpnTunnelViewHolder = vpnTunnelConfigurationViewHolder.vpnTunnelViewHolder;
        Spinner vpnTunnelSpinner = vpnTunnelViewHolder.vpnTunnelSpinner;
        Context spinnerContext = vpnTunnelViewHolder.viewContext;
        QualeLioConfigImpl spinnerConfig = new QualeLioConfigImpl(spinnerContext);
        // OpenVpn is offered when the server supports it, and WireGuard when both the config and
        // the server allow it. Collections.sort orders the enum values by declaration order, so
        // the spinner order does not depend on the order they were added.
        ArrayList<VpnProtocol> vpnTunnels = new ArrayList<>();
        if (currentVpnServer.isOpenVPNSupported()) {
            vpnTunnels.add(VpnProtocol.OpenVpn);
        }
        if (VpnProtocol.WireGuard.isSupported(spinnerConfig, currentVpnServer)) {
            vpnTunnels.add(VpnProtocol.WireGuard);
        }
        Collections.sort(vpnTunnels);
        ProtocolAdapter vpnTunnelAdapter = new ProtocolAdapter(spinnerContext, R.layout.vpn_tunnel_spinner_item, vpnTunnels);
        vpnTunnelAdapter.setDropDownViewResource(R.layout.large_spinner_item);
        vpnTunnelSpinner.setAdapter(vpnTunnelAdapter);
        // Prefers the tunnel already chosen on the view holder, and falls back to the stored
        // default from preferences.
        VpnProtocol selectedTunnel = vpnTunnelViewHolder.selectedVpnTunnel;
        if (selectedTunnel == null) {
            selectedTunnel = vpnTunnelViewHolder.preferences.getDefaultVpnProtocol();
        }
        // A chosen tunnel this server cannot run falls back to the first one offered. For example,
        // if WireGuard is chosen but only OpenVpn is offered, index 0 is selected.
        if (selectedTunnel.isSupported(spinnerConfig, currentVpnServer)) {
            vpnTunnelSpinner.setSelection(vpnTunnels.indexOf(selectedTunnel));
        } else {
            vpnTunnelSpinner.setSelection(vpnTunnels.indexOf(!vpnTunnels.isEmpty() ? vpnTunnels.get(0) : VpnProtocol.OpenVpn));
        }
        // The dependent spinners are refilled for the new server after the tunnel selection is
        // set.
        vpnTunnelConfigurationViewHolder.openVpnProtocolViewHolder.setOpenvpnProtocolSpinner(currentVpnServer);
        vpnTunnelConfigurationViewHolder.wireGuardProtocolViewHolder.setWireGuardProtocolSpinner();
        vpnTunnelConfigurationViewHolder.refreshOpenVpnPortAuthSpinner(currentVpnServer);
        connectionInfoViewHolder.remoteIp.updatePinnedIpStatus(currentVpnServer);
    }

    /**
     * Redraws the app logo on the main thread when a LogoChanged event is posted; nothing happens
     * while there is no view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoChanged(LogoChanged event) {
        View view = getView();
        if (view == null) { return; }
        ImageView appLogo = view.findViewById(R.id.app_logo);
        updateLogo(appLogo);
    }

    /**
     * Only request code 1001 carrying SELECTED_SERVER_ID is read here, and the id is only stored.
     * onResume, which follows an activity result, applies it through checkForServerChange. A null
     * extra becomes the empty string, meaning nothing is pending.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001 && data != null && data.hasExtra("SELECTED_SERVER_ID")) {
                String selectedServerId = data.getStringExtra("SELECTED_SERVER_ID");
                newlySelectedServerId = selectedServerId == null ? "" : selectedServerId;
            }
        }
    }

    /**
     * The back press is consumed (true) when it closes an open start drawer or collapses an
     * expanded server sheet. Returning false lets the activity handle it.
     */
    @Override
    public final boolean onBackPressed() {
        final View view = getView();
        if(view == null) {
            return false;
        }
        DrawerLayout drawer = view.findViewById(R.id.drawerLayout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        }
        LinearLayout serverSheet = view.findViewById(R.id.sheetlayout);
        if(serverSheet != null) {
            try {
                // BottomSheetBehavior.from throws IllegalArgumentException when the view has no
                // bottom sheet behavior, and that case is treated as nothing to close.
                BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.sheetlayout));
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    return true;
                } else {
                    return false;
                }
            }catch (IllegalArgumentException ex){
                return false;
            }
        }
        return false;
    }

    /**
     * After a configuration update, retries loading a server if none was resolved yet. It then
     * enables the server and connect buttons only when a real server is present.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onConfigWasUpdated(ConfigWasUpdated event) {
        final View view = getView();
        if(view == null) {
            return;
        }
        if (currentVpnServer instanceof NullQualeLioServerSite) {
            loadSelectedServer(view);
        }
        View serverButton = view.findViewById(R.id.vpn_main_server);
        serverButton.setEnabled(!(currentVpnServer instanceof NullQualeLioServerSite));
        Button connect = view.findViewById(R.id.vpn_main_connect);
        connect.setEnabled(!(currentVpnServer instanceof NullQualeLioServerSite));
    }

    /**
     * Another tunnel was chosen: its spinners are shown and filled, then Apply is decided.
     */
    @Override
    public final void onVpnTunnelValueChanged() {
        selectedVpnTunnel = vpnTunnelConfigurationViewHolder.vpnTunnelViewHolder.getSelectedVpnTunnel();
        selectedVpnTunnel.refreshConfiguration(vpnTunnelConfigurationViewHolder, currentVpnServer);
        // Runs after the refresh, so Apply is decided from the new tunnel's spinners.
        onConnectionParametersChanged();
    }

    /**
     * Takes the port/auth and cipher now shown in the spinners as the fragment's choice.
     */
    public final void onCipherChange() {
        // Without a context or a view the previous values are kept.
        if (getContext() != null && getView() != null) {
            selectedPortAuth = vpnTunnelConfigurationViewHolder.getSelectedPortAuth();
            selectedCipherName = vpnTunnelConfigurationViewHolder.getSelectedCipherName();
        }
    }

    /**
     * Decides whether the Apply button shows. When the VPN is disconnected or no configuration id
     * is stored for the running connection, it only saves the current choices and hides Apply.
     * Otherwise it builds the configuration id the current choices would produce and shows Apply
     * only if it differs from the stored one.
     */
    public final void onConnectionParametersChanged() {
        View view = getView();
        Context context = getContext();
        if(view == null  || context == null) {return;}

        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
        SharedPreferences prefs = preferences.prefs;
        String currentConfigurationId = prefs.getString("qualelio.vpn.current.connection.configuration.id", "");
        // without an active connection or a valid current configuration
        // just continue with standard logic
        VpnStateEvent vpnState = VpnServiceStateHolder.instance.getVpnState();
        // trim() makes an id made only of spaces count as missing.
        if (vpnState.isDisconnected || currentConfigurationId == null || currentConfigurationId.trim().length() == 0) {
            // just set up or refresh current connection configuration
            setupConnectionParameters(context);
            // hide apply button
            View apply = view.findViewById(R.id.vpn_main_apply);
            apply.setVisibility(View.GONE);
            return;   // i am done here ...
        }
        // use default cipher if Auto is selected
        String port = selectedPortAuth != null && selectedPortAuth.equals("Auto") ?
              preferences.defaultCipher() : selectedPortAuth ;

        // port is selectedPortAuth, except that the literal "Auto" is replaced by
        // preferences.defaultCipher(). If the tunnel, the protocol or that value is null, Apply
        // keeps its current visibility.
        if (selectedVpnTunnel != null && selectedProtocol != null && port != null) {
            String cipher = selectedCipherName;
            if (cipher == null) {
                // cipher not available
                return;
            }
            // OpenVpn ids come from OpenVpnConfigurationCreator, while WireGuard ids are plain
            // concatenation. For example, server id "s1", protocol name "P", port "51820" and
            // cipher "c" give "WireGuards1P51820c".
            String newConfigurationId = "";
            QualeLioServerSite server = currentVpnServer;
            switch( selectedVpnTunnel) {
                case OpenVpn:
                    newConfigurationId = OpenVpnConfigurationCreator.getOpenVPNConfigurationId(server, selectedProtocol, port, cipher);
                    break;

                case WireGuard:
                    newConfigurationId = "WireGuard" + server.getId() + selectedProtocol.name() + port + cipher;
                    break;
            }
            // The same id means the running connection already uses these settings.
            if (newConfigurationId.equals(currentConfigurationId)){
                // hide apply button
                View apply = view.findViewById(R.id.vpn_main_apply);
                apply.setVisibility(View.GONE);
                // parameters don't have changed
                return;
            } else {
                view.findViewById(R.id.vpn_main_apply).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add this fragment's menu items.
        setHasOptionsMenu(true);

        // Receiver kind 0 ties power-save broadcasts to this fragment's checkPowerSavingMode.
        powerSaverChangeReceiver = new VpnMainAdvancedFragmentReceiver(0, this);
    }

    /**
     * The menu resource depends on whether the service runs. The started and stopped handlers call
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(QualeLioVpnService.isServiceStarted()) {
            inflater.inflate(R.menu.vpn_main_service_enabled, menu);
        }else {
            inflater.inflate(R.menu.vpn_main_service_disabled, menu);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates the advanced layout without attaching it; all wiring happens in onViewCreated.
        LOGGER.debug(String.format(Locale.ROOT, "%s.onCreateView()", this));
        return inflater.inflate(R.layout.vpn_main_advanced, container, false);
    }

    @Override
    public final void onDestroyView() {
        // The view-bound holders and the server are dropped with the view. onViewCreated builds
        // the holders again and loadSelectedServer sets the server again, while the selected*
        // fields are kept.
        connectionInfoViewHolder = null;
        vpnTunnelConfigurationViewHolder = null;
        currentVpnServer = null;
        super.onDestroyView();
    }

    /**
     * Shows the result of the public IP query started in onVpnStateEvent. When not connected it
     * shows n/a. If the queried address equals the tunnel's remote IP a verification link is
     * shown; otherwise the queried address itself is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryIpAddressResult(QueryIpAddressResult result) {
        View view = getView();
        if (view == null) {
            return;
        }
        VpnStateEvent vpnState = VpnServiceStateHolder.instance.getVpnState();
        TextView verification = (TextView) view.findViewById(R.id.vpn_main_verification);
        if (!vpnState.isConnected) {
            verification.setText(R.string.na);
            return;
        }
        String remoteIp = vpnState.remoteIp;
        // translate a NAT64 address back to the embedded IPv4 address
        if (remoteIp.startsWith("64:ff9b::")) {
            try {
                // Groups after the prefix are left-padded to four hex digits and joined. For
                // example, 64:ff9b::c000:201 gives c000 and 0201, hex c0000201, printed byte by
                // byte as 192.0.2.1.
                StringBuilder hex = new StringBuilder();
                for (String group : remoteIp.replaceFirst("64:ff9b::", "").split(":")) {
                    if (!group.isEmpty()) {
                        for (int i = group.length(); i < 4; i++) {
                            hex.append('0');
                        }
                        hex.append(group);
                    }
                }
                // More than sixteen hex digits, or a group that is not hex, makes parseLong throw
                // NumberFormatException, which is caught below.
                long address = Long.parseLong(hex.toString(), 16);
                remoteIp = (address >> 24) + "." + (address >> 16 & 0xffL) + "." + (address >> 8 & 0xffL)
                        + "." + (address & 0xffL);
            } catch (NumberFormatException e) {
                // keep the address as reported
            }
        }
        if (remoteIp.equals(result.ipAddress)) {
            Context context = getContext();
            if (verification != null && context != null) {
                // Devices that are not televisions and report a touchscreen value of 3 get the
                // plain web link string; all others get the television variant.
                if (!ApiLevel14.isTelevision(context) && context.getResources().getConfiguration().touchscreen == 3) {
                    verification.setText(Html.fromHtml(verification.getResources().getString(R.string.whatIsMyIpWebUrl)),
                            TextView.BufferType.SPANNABLE);
                } else {
                    verification.setText(Html.fromHtml(verification.getResources()
                            .getString(R.string.whatIsMyIpWebUrl_forTelevision)), TextView.BufferType.SPANNABLE);
                }
                // LinkMovementMethod makes the links in the HTML text clickable.
                verification.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            verification.setText(result.ipAddress);
        }
    }

    /**
     * Each resume hides the action bar, applies any pending server pick and may offer the network
     * sleep suggestion. It also re-checks monitoring permission and power saving, focuses connect,
     * and adds the server list sheet once.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if(getActivity() != null) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(supportActionBar != null) {
                supportActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#272C4A")));
                supportActionBar.hide();
            }
        }

        checkForServerChange();
        final Context context = getContext();
        if(context != null){
            QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
            // The suggestion is offered only on televisions whose network sleep duration is -1,
            // and only while qualelio.suggestion.network.sleep is still true. Both dialog answers
            // set that key to false.
            if(ApiLevel14.isTelevision(context) && preferences.networkSleepDuration() == -1 && preferences.prefs.getBoolean("qualelio.suggestion.network.sleep", true)){
                // The second entry of settings_network_screen_off_entries is put into the message
                // text.
                final String qualeLioDefaultSleep = getResources().getStringArray(R.array.settings_network_screen_off_entries)[1];
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Yes uses listener callback 0 and No uses callback 1.
                builder.setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.suggest_network_sleep_start_message,getString(R.string.app_name), getString(R.string.disconnect_when_screen_off), qualeLioDefaultSleep))
                        .setPositiveButton(getString(R.string.general_yes), new NetworkSleepDialogListener(preferences, 0))
                        .setNegativeButton(getString(R.string.general_no), new NetworkSleepDialogListener(preferences, 1));
                builder.show();
            }
        }

        ApiLevel14.API_LEVEL.handlePermissionNetworkMonitoring(getContext());
        View view = getView();
        if(view != null) {
            checkPowerSavingMode(view);
            Button connectButton = view.findViewById(R.id.vpn_main_connect);
            connectButton.requestFocus();

            ConstraintLayout serverListSheetLayout = view.findViewById(R.id.vpn_main_server_with_sheet);
            // Checking the container for an existing fragment keeps repeated resumes from stacking
            // a second server list sheet.
            if(serverListSheetLayout != null && getChildFragmentManager().findFragmentById(R.id.fragmentcontainerServerList) == null) {
                ServerListSheetFragment serverListSheetFragment = new ServerListSheetFragment();

                FragmentManager childFragmentManager = getChildFragmentManager();

                FragmentTransaction transactionServerList = childFragmentManager.beginTransaction();
                transactionServerList.add(R.id.fragmentcontainerServerList, serverListSheetFragment);
                transactionServerList.commit();
            }
        }
    }

    /**
     * Receives the server picked in the sheet as an EventBus event, applies it at once through
     * checkForServerChange and collapses the sheet. A null server leaves nothing pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedServerChanged(QualeLioServerSite selectedServer) {
        final View view = getView();
        if(view == null) {
            return;
        }

        newlySelectedServerId = selectedServer != null ? selectedServer.getId() : "";
        checkForServerChange();
        LinearLayout serverSheet = view.findViewById(R.id.sheetlayout);
        if(serverSheet != null) {
            // A sheet without a bottom sheet behavior throws here, and that exception is ignored.
            try {
                BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.sheetlayout));
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }catch (IllegalArgumentException ex){}
        }
    }

    /**
     * EventBus registration spans onStart to onStop. The current state is drawn at once instead of
     * waiting for the next event. A one-second timer drives the connection time holder and is
     * created only when the holder has none.
     */
    @Override
    public final void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        onVpnStateEvent(VpnServiceStateHolder.instance.getVpnState());
        ConnectionTimeViewHolder connectionTimeViewHolder = connectionInfoViewHolder.connectionTime;
        if (connectionTimeViewHolder.connectedSinceTimer == null) {
            Timer timer = new Timer();
            connectionTimeViewHolder.connectedSinceTimer = timer;
            // Runs TaskDispatcher kind 3 with the time holder, first at once and then every 1000
            // ms.
            timer.scheduleAtFixedRate(new TaskDispatcher(3, connectionTimeViewHolder), 0L, 1000L);
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        IntentFilter deviceStateChanges = new IntentFilter();
        // The system broadcasts power save mode changes, and the receiver reruns
        // checkPowerSavingMode for each one.
        deviceStateChanges.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        activity.registerReceiver(powerSaverChangeReceiver, deviceStateChanges);
    }

    /**
     * Switches between the enabled and disabled element groups depending on whether the service
     * runs; in the disabled state the pinned IP status is refreshed for the current server.
     */
    public final void refreshViewVisibility(View view, VpnStateEvent vpnState){
        if (QualeLioVpnService.isServiceStarted()) {
            view.findViewById(R.id.vpn_main_disabled_state_elements).setVisibility(View.GONE);
            view.findViewById(R.id.vpn_main_enabled_state_elements).setVisibility(View.VISIBLE);

        }else {
            view.findViewById(R.id.vpn_main_enabled_state_elements).setVisibility(View.GONE);
            view.findViewById(R.id.vpn_main_disabled_state_elements).setVisibility(View.VISIBLE);
            connectionInfoViewHolder.remoteIp.updatePinnedIpStatus(currentVpnServer);

        }
    }

    /**
     * Redraws the screen for a VPN state. EventBus calls it on the main thread in posting order,
     * and onStart and onVpnServiceStarted call it directly with the holder's current state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onVpnStateEvent(VpnStateEvent vpnState) {

        final View view = getView();

        if(view == null) { return; }
        final Context context = getContext();
        if(context != null) {
            TextView vpnStatusTextView = view.findViewById(R.id.vpn_main_status);
            int textId;
            // Status text: disabled when the service is not running, then the state's connecting
            // message, then connected, else the state's own message.
            if(!QualeLioVpnService.isServiceStarted()) {
                textId = R.string.vpn_state_disabled;
            }else if (vpnState.isConnecting()) {
                textId = vpnState.connectingResourceId;
            }else  {
                if (vpnState.isConnected) {
                    textId = R.string.vpn_state_connected;
                } else {
                    textId = vpnState.getVirtualVpnStateMessageResourceId();
                }
            }
            vpnStatusTextView.setText(textId);
            if(vpnState.isConnected) {
                // When the port/auth default is "Auto", the adapter is told its data changed so it
                // redraws after connecting.
                OpenVpnCipherPortAuthViewHolder openVpnCipherPortAuthViewHolder = vpnTunnelConfigurationViewHolder.openvpnCipherPortAuthViewHolder;

                final AbsSpinner portauthSpinner = openVpnCipherPortAuthViewHolder.openvpnPortAuthSpinner;
                String defaultCipher = openVpnCipherPortAuthViewHolder.preferences.prefs.getString("default-spinner-cipher", "Auto");
                if (defaultCipher.equals("Auto")) {
                    if (portauthSpinner.getAdapter() != null) {
                        ((PortAuthAdapter) portauthSpinner.getAdapter()).notifyDataSetChanged();
                    }
                }

                // start counting the connection time
                ConnectionTimeViewHolder connectionTimeViewHolder = connectionInfoViewHolder.connectionTime;
                // The timer also starts here for a connection that comes up while the screen is
                // visible.
                if (connectionTimeViewHolder.connectedSinceTimer == null) {
                    Timer timer = new Timer();
                    connectionTimeViewHolder.connectedSinceTimer = timer;
                    timer.scheduleAtFixedRate(new TaskDispatcher(3, connectionTimeViewHolder), 0L, 1000L);
                }

                // Connected look is green text, the connect icon and a bordered background; the
                // other branch uses the red counterparts.
                vpnStatusTextView.setTextColor(ColorStateList.valueOf(Color.GREEN));
                Drawable refreshDrawable = context.getResources().getDrawable(R.drawable.ic_connect_circle);
                vpnStatusTextView.setCompoundDrawablesWithIntrinsicBounds(refreshDrawable, null, null, null);
                TextView remoteIp = (TextView) view.findViewById(R.id.vpn_main_verification);
                remoteIp.setText(R.string.detecting);
                // The public IP lookup runs in WorkerService with the current server id. Its
                // answer comes back as QueryIpAddressResult and replaces the detecting text in
                // onQueryIpAddressResult.
                WorkerService.enqueueWork(context, new Intent(context, WorkerService.class)
                        .setAction("QUERY_PUBLIC_IP").putExtra("EXTRA_CURRENT_VPN_SERVER_ID", currentVpnServer.getId()));
                ConstraintLayout vpnMainStatusParent = view.findViewById(R.id.vpn_main_status_parent);
                if(vpnMainStatusParent != null)
                    vpnMainStatusParent.setBackground(context.getResources().getDrawable(R.drawable.itemroundcornerwithborder,null));
            } else {
                // A paused tunnel hides Apply.
                if (vpnState.isPaused()) {
                    view.findViewById(R.id.vpn_main_apply).setVisibility(View.GONE);
                }

                TextView remoteIp = (TextView) view.findViewById(R.id.vpn_main_verification);
                // Without a connection the verification text reads n/a.
                remoteIp.setText(R.string.na);

                vpnStatusTextView.setTextColor(Color.RED);
                Drawable refreshDrawable = context.getResources().getDrawable(R.drawable.ic_disconnect_circle);
                vpnStatusTextView.setCompoundDrawablesWithIntrinsicBounds(refreshDrawable, null, null, null);
                ConstraintLayout vpnMainStatusParent = view.findViewById(R.id.vpn_main_status_parent);
                if(vpnMainStatusParent != null)
                    vpnMainStatusParent.setBackground(context.getResources().getDrawable(R.drawable.itemroundcornerwithborderred,null));
            }

            // controls
            View resumeButton = view.findViewById(R.id.vpn_main_resume);
            if(resumeButton != null) {
                // Resume shows only for a paused, resumable state. Hiding it also re-enables it,
                // because a click disables it until this point.
                if(vpnState.isPaused() && vpnState.isResumable()) {
                    resumeButton.setVisibility(View.VISIBLE);
                } else {
                    resumeButton.setVisibility(View.GONE);
                    resumeButton.setEnabled(true);
                }
            }
        }
        refreshViewVisibility(view, vpnState);


        // IP fields update only in connected or disconnected states, so transitional states keep
        // the last values.
        if(vpnState.isConnected || vpnState.isDisconnected){

            final String localIp = vpnState.localIp;
            final String remoteIp = vpnState.remoteIp;
            TextView localIpField = (TextView) view.findViewById(R.id.vpn_main_local_ip_value);

            // A null or empty local IP shows n/a.
            if (localIp != null && !localIp.isEmpty()) {
                localIpField.setText(localIp);
            } else {
                localIpField.setText(R.string.na);
            }

            RemoteIpViewHolder remoteIpViewHolder = connectionInfoViewHolder.remoteIp;
            QualeLioPreferences preferences = remoteIpViewHolder.preferences;
            TextView remoteIpField = remoteIpViewHolder.remoteIpValue;
            QualeLioServerSite server = currentVpnServer;
            remoteIpViewHolder.currentVpnServer = server;
            boolean hasRemoteIp = remoteIp != null && !remoteIp.isEmpty();
            // Remote IP row order: a dedicated IP first, then an enabled pinned IP, then a stored
            // pinned IP that is not enabled. Otherwise the plain remote IP row is used, visible
            // only when the state has an address.
            if (server.hasDedicatedIp()) {
                remoteIpViewHolder.updateRemoteIp(View.GONE, false,
                        remoteIpField.getContext().getResources().getString(R.string.dedicated_ip),
                        server.dedicatedIp(), remoteIp);
            } else if (preferences.isPinnedIpEnabled(server.getId())) {
                remoteIpViewHolder.updateRemoteIp(View.VISIBLE, true,
                        remoteIpField.getContext().getResources().getString(R.string.pinned_ip),
                        preferences.pinnedIp(server.getId()), remoteIp);
            } else if (preferences.pinnedIp(server.getId()).length() > 0) {
                remoteIpViewHolder.updateRemoteIp(View.VISIBLE, false,
                        remoteIpField.getContext().getResources().getString(R.string.pinned_ip),
                        preferences.pinnedIp(server.getId()), remoteIp);
            } else {
                remoteIpViewHolder.updateRemoteIp(hasRemoteIp ? View.VISIBLE : View.GONE, false,
                        remoteIpField.getContext().getResources().getString(R.string.remote_ip),
                        remoteIpField.getContext().getResources().getString(R.string.na), remoteIp);
            }
        }
    }

    /**
     * Rebuilds the menu for the running service, redraws from the current state, updates the
     * remove-pinned-IP control and moves focus to disconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onVpnServiceStarted(VpnServiceStarted vpnServiceStarted) {
        final View view = getView();
        final Activity activity = getActivity();
        if(view == null || activity == null) {
            return;
        }
        activity.invalidateOptionsMenu();

        onVpnStateEvent(VpnServiceStateHolder.instance.getVpnState());
        connectionInfoViewHolder.remoteIp.setRemovePinnedIpVisibility();
        // change focus
        View disconnectButton = view.findViewById(R.id.vpn_main_disconnect);
        disconnectButton.requestFocus();
    }

    /**
     * Runs on the main thread when the service stops. It rebuilds the menu, sets the status to
     * disabled, returns focus to connect, cancels and clears the connection timer, and resets time
     * and traffic to zero.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnServiceStopped(VpnServiceStopped vpnServiceStopped) {
        final View view = getView();
        final Activity activity = getActivity();
        if(view == null || activity == null) {
            return;
        }
        activity.invalidateOptionsMenu();

        TextView vpnStatusTextView = view.findViewById(R.id.vpn_main_status);
        vpnStatusTextView.setText(R.string.vpn_state_disabled);
        refreshViewVisibility(view, VpnServiceStateHolder.instance.getVpnState());

        // change focus
        Button button = view.findViewById(R.id.vpn_main_connect);
        button.requestFocus();

        //stop counting up
        ConnectionTimeViewHolder connectionTimeViewHolder = connectionInfoViewHolder.connectionTime;
        if (connectionTimeViewHolder.connectedSinceTimer != null) {
            (connectionTimeViewHolder.connectedSinceTimer).cancel();
            (connectionTimeViewHolder.connectedSinceTimer).purge();
            // Clearing the field lets onStart or the next connected state create a new timer.
            connectionTimeViewHolder.connectedSinceTimer = null;
        }
        connectionTimeViewHolder.connectedTime.post(() -> connectionTimeViewHolder.setValueToConnectedTimeCounter(0L));
        connectionInfoViewHolder.trafficCounter.setByteCount(0L, 0L);
        connectionInfoViewHolder.remoteIp.setRemovePinnedIpVisibility();

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onTrafficByteCountEvent(TrafficByteCount event) {
        // Passes received and sent byte counts to the traffic holder; it is delivered only while
        // registered, between onStart and onStop.
        connectionInfoViewHolder.trafficCounter.setByteCount(event.bytesReceived, event.bytesSent);
    }

    @Override
    public final void onStop() {
        // Events stop before the timer and receiver are released.
        EventBus.getDefault().unregister(this);
        super.onStop();
        ConnectionTimeViewHolder connectionTimeViewHolder = connectionInfoViewHolder.connectionTime;
        // cancel ends the timer, purge drops its cancelled tasks, and clearing the field lets
        // onStart create a fresh one.
        if (connectionTimeViewHolder.connectedSinceTimer != null) {
            (connectionTimeViewHolder.connectedSinceTimer).cancel();
            (connectionTimeViewHolder.connectedSinceTimer).purge();
            connectionTimeViewHolder.connectedSinceTimer = null;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Pairs with registerReceiver in onStart.
        activity.unregisterReceiver(powerSaverChangeReceiver);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        connectionInfoViewHolder = new ConnectionInfoViewHolder(new ConnectionTimeViewHolder(view), new TrafficCounterViewHolder(view), new RemoteIpViewHolder(view));
        // The holders are built before loadSelectedServer, which fills their spinners and pinned
        // IP state. The saved selected* values are passed in so the spinners restore the earlier
        // choice. This fragment receives tunnel changes, and three VpnMainAdvancedFragmentCallback
        // instances serve as the holder's other listeners.
        vpnTunnelConfigurationViewHolder = new VpnTunnelConfigurationViewHolder(view,this, selectedVpnTunnel, new VpnMainAdvancedFragmentCallback(this), selectedProtocol, new VpnMainAdvancedFragmentCallback(this), selectedPortAuth, selectedCipherName, new VpnMainAdvancedFragmentCallback(this));
        loadSelectedServer(view);
        TextView signUpForAnAccount = (TextView) view.findViewById(R.id.vpn_main_sign_up);
        TextViewUtil.configureSignUpForAccountIfExists(signUpForAnAccount);
        TextView appVersion = (TextView) view.findViewById(R.id.app_version);
        if(appVersion != null){
            Context context = getContext();
            if(context != null) {
                PackageInfo pInfo = null;
                try {
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (pInfo.versionName != null) {
                        // The version name is shown with a v prefix and any "release-" removed;
                        // for example "release-abc" shows as "vabc". A missing package leaves the
                        // text unchanged.
                        appVersion.setText("v" + pInfo.versionName.replace("release-", ""));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
            }
        }

        // button press handlers
        Button legalInformationButton = (Button) view.findViewById(R.id.vpn_main_legal_information);
        // Each optional button is wired only if the layout contains it.
        if(legalInformationButton!= null)
            legalInformationButton.setOnClickListener(v -> openLegalInformation());

        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.refresh_button);
        if(refreshButton!= null)
            refreshButton.setOnClickListener(v -> refreshConfig(view));

        Button openSettingsButton = (Button) view.findViewById(R.id.vpn_main_settings);
        if(openSettingsButton!= null)
            openSettingsButton.setOnClickListener(v -> openSettings());

        Button feedbackButton = (Button) view.findViewById(R.id.vpn_main_feedback);
        if(feedbackButton!= null)
            feedbackButton.setOnClickListener(v ->openFeedbackForm());

        ImageButton showButton = (ImageButton)view.findViewById(R.id.showbutton);
        if(showButton!= null)
            showButton.setOnClickListener(v -> openDrawer());

        ImageButton closeButton = (ImageButton)view.findViewById(R.id.close_button);
        if(closeButton!= null)
            closeButton.setOnClickListener(v -> closeDrawer());

        ImageButton settingsButton = (ImageButton)view.findViewById(R.id.settings_button);
        if(settingsButton!= null)
            settingsButton.setOnClickListener(v -> openSettings());

        final ImageButton button = (ImageButton) view.findViewById(R.id.options_button);
        if(button != null) {
            // The options popup uses the PopupMenu style and forwards each item to the activity's
            // onOptionsItemSelected, so the activity handles these items like its own menu.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Creating the instance of PopupMenu
                    ContextThemeWrapper ctw = new ContextThemeWrapper( getContext(), R.style.PopupMenu );
                    final PopupMenu popup = new PopupMenu(ctw, button);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater()
                            .inflate(R.menu.qualelio_activity, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return false;
                            }
                            return activity.onOptionsItemSelected(item);
                        }
                    });

                    popup.show();//showing popup menu
                }
            });
        }

        Button connect = (Button) view.findViewById(R.id.connect_btn);
        if(connect != null) {
            connect.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // connect runs on the press itself, and returning false lets the button's
                    // normal touch handling continue.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        connect();
                    }
                    return false;
                }
            });
        }

        Button disconnect = (Button) view.findViewById(R.id.disconnect_btn);
        if(disconnect != null) {
            disconnect.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // On press the VPN is stopped through ApiLevel14 and the service is stopped by
                    // intent. Returning true for the press keeps the button's own click handling
                    // from receiving it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Context context = getContext();
                        if (context != null) {
                            Intent service = new Intent(context, QualeLioVpnService.class);
                            service.setAction(VpnService.SERVICE_INTERFACE);
                            ApiLevel14.API_LEVEL.stopVpnService();
                            context.stopService(service);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // The server row with the sheet also opens the server list.
        ConstraintLayout openServerSheet = (ConstraintLayout) view.findViewById(R.id.vpn_main_server_with_sheet);
        if(openServerSheet != null){
            openServerSheet.setOnClickListener(v -> openServerList());
        }

        // While the service already runs, the port/auth adapter is preselected with the cipher
        // stored for the default protocol. CipherNotFound leaves it unchanged.
        if(QualeLioVpnService.isServiceStarted()) {
            Context context = getContext();
            if (context != null) {
                QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
                try {
                    OpenVpnConfigCipher defaultCipher = currentVpnServer.getCipher(preferences.defaultProtocol(), preferences.defaultCipher());
                    OpenVpnCipherPortAuthViewHolder openVpnCipherPortAuthViewHolder = vpnTunnelConfigurationViewHolder.openvpnCipherPortAuthViewHolder;
                    openVpnCipherPortAuthViewHolder.currentSelectedCipher = defaultCipher;
                    final AbsSpinner portauthSpinner = openVpnCipherPortAuthViewHolder.openvpnPortAuthSpinner;
                    if (portauthSpinner.getAdapter() != null) {
                        ((PortAuthAdapter) portauthSpinner.getAdapter()).setRandomlySelectedPortAuth(openVpnCipherPortAuthViewHolder.currentSelectedCipher);
                    }
                } catch (CipherNotFound cipherNotFound) {
                    // User does not have this cipher
                }
            }
        }

        ImageButton favouriteButton = (ImageButton) view.findViewById(R.id.vpn_main_favourite);
        // The favourite toggles for whatever currentVpnServer is at click time.
        favouriteButton.setOnClickListener(v -> saveFavourite(view));
        setFavouriteButtonIcon(favouriteButton);

        Button buttonConnect = view.findViewById(R.id.vpn_main_connect) ;
        // Connect stays disabled until a real server is resolved; onConfigWasUpdated re-enables
        // it.
        buttonConnect.setEnabled( !(currentVpnServer instanceof NullQualeLioServerSite));

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                connect();
            }
        });

        View buttonResume = view.findViewById(R.id.vpn_main_resume);
        buttonResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getContext();
                if(context != null) {
                    Intent service = new Intent(context, QualeLioVpnService.class);
                    service.setAction("QualeLio.Vpn.RESUME");
                    ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, service);
                    // disable resume button so it cannot be pressed again
                    v.setEnabled(false);
                }
            }
        });
        View buttonDisconnect = view.findViewById(R.id.vpn_main_disconnect);
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getContext();
                if(context != null) {
                    // This button only asks ApiLevel14 to stop the VPN; unlike the touch handler
                    // above, it sends no stopService intent.
                    ApiLevel14.API_LEVEL.stopVpnService();
                }
            }
        });

        View buttonApply = view.findViewById(R.id.vpn_main_apply);
        buttonApply.setOnClickListener(v -> {
            Context context = getContext();
            // Apply saves the current choices and, when the cipher resolves, sends APPLY to the
            // service.
            if (setupConnectionParameters(context)) {
                Intent service = new Intent(context, QualeLioVpnService.class);
                service.setAction("QualeLio.Vpn.APPLY");
                ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, service);
            }
        });

        // Reads and refreshes the initial tunnel, then onConnectionParametersChanged sets the
        // Apply button for the new view.
        selectedVpnTunnel = vpnTunnelConfigurationViewHolder.vpnTunnelViewHolder.getSelectedVpnTunnel();

        selectedVpnTunnel.refreshConfiguration(vpnTunnelConfigurationViewHolder, currentVpnServer);

        onConnectionParametersChanged();
    }

    /**
     * Toggles currentVpnServer's id in the qualelio.favourite.servers set and writes the set back
     * synchronously. It then shows an added or removed toast and redraws the heart.
     */
    private void saveFavourite(View view){
        Context context = getContext();
        if(context == null){
            return;
        }
        Set<String> setofIds = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getStringSet("qualelio.favourite.servers", new HashSet<String>());

        // The set from getStringSet is copied before it is changed, because SharedPreferences does
        // not allow changing the returned set.
        Set<String> newFavouritesIds = new HashSet<>(setofIds);

        boolean removedFavourite = false;
        if(newFavouritesIds.contains(currentVpnServer.getId())) {
            newFavouritesIds.remove(currentVpnServer.getId());
            removedFavourite = true;
        }else {
            newFavouritesIds.add(currentVpnServer.getId());
        }

        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putStringSet("qualelio.favourite.servers", newFavouritesIds).commit();
        if(removedFavourite){
            Toast.makeText(context, getString(R.string.removed_server_from_favourites), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, getString(R.string.added_server_to_favourites), Toast.LENGTH_SHORT).show();
        }
        setFavouriteButtonIcon((ImageButton) view.findViewById(R.id.vpn_main_favourite));
    }

    /**
     * Shows the active heart when currentVpnServer's id is in the favourite set and the inactive
     * one otherwise; with no context or no button it does nothing.
     */
    public final void setFavouriteButtonIcon(ImageButton imageButton){
        Context context = getContext();
        if(context == null || imageButton == null){
            return;
        }
        Set<String> setofIds = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getStringSet("qualelio.favourite.servers", new HashSet<String>());
        if(setofIds.contains(currentVpnServer.getId())){
            imageButton.setImageResource(R.drawable.ic_heart_active_server_list);
        }else{
            imageButton.setImageResource(R.drawable.ic_heart_inactive);
        }
    }

    /**
     * Reads tunnel, protocol, cipher name and port/auth from the view holders into the fields and
     * stores them as defaults. For OpenVpn it also resolves the cipher entry for this server and
     * protocol, stores its cipher id and preselects it on the port/auth adapter. It returns false
     * for a null context or an unknown cipher combination, which stops connect and Apply.
     */
    public final boolean setupConnectionParameters(Context context) {
        if (context == null) {
            return false;
        }
        selectedVpnTunnel = vpnTunnelConfigurationViewHolder.vpnTunnelViewHolder.getSelectedVpnTunnel();
        selectedProtocol = vpnTunnelConfigurationViewHolder.getSelectedProtocol();
        selectedCipherName = vpnTunnelConfigurationViewHolder.getSelectedCipherName();
        selectedPortAuth = vpnTunnelConfigurationViewHolder.getSelectedPortAuth();

        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
        SharedPreferences prefs = preferences.prefs;
        // commit writes synchronously and apply in the background; both update the in-memory
        // values at once.
        prefs.edit().putString("default-vpn-protocol", selectedVpnTunnel.toString()).commit();
        prefs.edit().putString("default-protocol", selectedProtocol.toString()).apply();
        prefs.edit().putString("default-cipher-name", selectedCipherName).commit();
        prefs.edit().putString("default-spinner-cipher", selectedPortAuth).commit();

        if (selectedVpnTunnel == VpnProtocol.OpenVpn) {
            try {
                SpinnerConfigCipher spinnerConfigCipher = SpinnerConfigCipher.getSpinnerConfigCipherFromPreferences(preferences, currentVpnServer, selectedProtocol);
                // The cipher list is shuffled in place before the lookup by cipher name.
                Collections.shuffle(spinnerConfigCipher.configCipherList);
                OpenVpnConfigCipher configCipher = spinnerConfigCipher.getConfigByCipherName(selectedCipherName);
                prefs.edit().putString("default-cipher", configCipher.getCipherId()).commit();
                OpenVpnCipherPortAuthViewHolder openVpnCipherPortAuthViewHolder = vpnTunnelConfigurationViewHolder.openvpnCipherPortAuthViewHolder;
                openVpnCipherPortAuthViewHolder.currentSelectedCipher = configCipher;
                final AbsSpinner portauthSpinner = openVpnCipherPortAuthViewHolder.openvpnPortAuthSpinner;
                if (portauthSpinner.getAdapter() != null) {
                    ((PortAuthAdapter) portauthSpinner.getAdapter()).setRandomlySelectedPortAuth(openVpnCipherPortAuthViewHolder.currentSelectedCipher);
                }
            } catch (CipherNotFound cipherNotFound) {
                // Nothing of the OpenVpn cipher is stored, though the four keys above are already
                // written.
                Toast.makeText(getContext(), getString(R.string.error_cipher_combination_not_available), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
