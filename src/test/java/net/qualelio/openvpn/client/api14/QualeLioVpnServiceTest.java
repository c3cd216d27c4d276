/*
 * Drives the VPN service through its intent actions with OpenVPN as the protocol and checks the
 * results. It reads connection state from VpnServiceStateHolder, the addresses, DNS servers and
 * excluded apps from VpnBuilderStandIn.lastEstablished, and the status notification. It also
 * checks the credentials prompt posted on the EventBus and the daemon monitor replaced on pause,
 * resume and reconnect. Each test's VpnServiceRun creates the service on the first send and ends
 * it in tearDown. Subscribers are registered around the enable step and unregistered in finally
 * blocks because the default bus is shared. The last test checks the boot receiver and the quick
 * settings tile only by the services they start.
 */
package net.qualelio.openvpn.client.api14;

import static net.qualelio.openvpn.client.api14.VpnServiceRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.pelrelin.android.openvpn.service.api.OnRequestCredentials;
import de.pelrelin.android.openvpn.service.api.OpenVpnCredentials;
import de.pelrelin.android.openvpn.service.impl.DaemonMonitorImpl;
import de.pelrelin.android.openvpn.service.impl.VpnProcessState;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;
import de.pelrelin.android.openvpn.shared.util.NotificationBuilder;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.qualelio.openvpn.client.EnqueuedWork;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.config.RestrictedAppList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.quicksettings.QuickSettingsTileService;
import net.qualelio.openvpn.client.torguardapi.CredentialsStore;
import net.qualelio.openvpn.host.VpnBuilderStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class QualeLioVpnServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);
    final VpnServiceRun run = new VpnServiceRun();

    @BeforeClass
    public static void startServer() throws Exception {
        VpnHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        VpnHost.stopServer();
    }

    /** The device as the user leaves it: config installed, consent given, OpenVPN chosen. */
    @Before
    public void setUp() {
        VpnHost.prepareDevice(app);
        preferences.prefs.edit().putString("default-vpn-protocol", "OpenVpn").commit();
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        run.end();
    }

    @Test
    public void enableConnectsThroughTheDaemonAndDisableEndsIt() throws Exception {
        preferences.saveCredentials("alice", "correct-horse");

        // The first send also creates the service; every later send in the test reaches the same
        // instance.
        run.send("QualeLio.Vpn.ENABLE");

        // await polls until the state holder reports a connection; the asserts after it read the
        // state as it is then.
        VpnHost.await(() -> state().isConnected);
        assertEquals("127.0.0.1", state().remoteIp);
        assertEquals("10.8.0.6", state().localIp);
        assertTrue(VpnBuilderStandIn.lastEstablished.addresses.contains("10.8.0.6/24"));
        assertTrue(VpnBuilderStandIn.lastEstablished.dnsServers.contains("10.8.0.1"));
        // Received bytes show the tunnel carries traffic, not just that the connection step
        // finished.
        VpnHost.await(() -> state().trafficByteCount.bytesReceived > 0);

        // Runs the main looper's queued tasks so notification id 1 has been posted before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        final Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // While connected, action 0 is Disable and action 1 is Pause.
        assertEquals("Disable", notification.actions[0].title.toString());
        assertEquals("Pause", notification.actions[1].title.toString());
        // the system applies the status views when it shows them
        final FrameLayout shade = new FrameLayout(app);
        // RemoteViews only become views once applied into a parent, as the shade does, so their
        // text can be read.
        final View collapsed = notification.contentView.apply(app, shade);
        assertEquals("United States - Dallas", ((TextView) collapsed.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Connected", ((TextView) collapsed.findViewById(R.id.notification_text)).getText().toString());
        // The extended layout is built here from NotificationBuilder with the same title and state
        // text, not taken from the notification.
        final View extended = new NotificationBuilder(app, preferences).getExtendedView(app, "United States - Dallas", "Connected", "Pause", R.drawable.flag_us).apply(app, shade);
        assertEquals("Pause", ((TextView) extended.findViewById(R.id.notification_pause_resume_action)).getText().toString());
        assertEquals("Connected", ((TextView) extended.findViewById(R.id.notification_text)).getText().toString());

        // The monitor is captured before DISABLE so the same object can be checked with isAlive
        // afterwards.
        final DaemonMonitorImpl daemon = (DaemonMonitorImpl) run.service().daemonMonitorholder.daemonMonitor;
        // Keeping the tunnel up for one second gives the connected time that the last assertion
        // needs to be at least 1.
        Thread.sleep(1000);
        run.send("QualeLio.Vpn.DISABLE");
        VpnHost.await(() -> !daemon.isAlive());
        assertTrue(state().isDisconnected);
        // the connected time counts towards the rating prompt
        assertTrue(preferences.prefs.getLong("qualelio.vpn.in.use.since", 0L) >= 1L);
    }

    /** Records the tunnel's states as the screens receive them. */
    public static final class States {
        /**
         * CopyOnWriteArrayList lets the bus add events from another thread while the test iterates
         * over the list.
         */
        final List<VpnStateEvent> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(VpnStateEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void rememberedCredentialsConnectWithoutAskingAndRefreshTheAccount() throws Exception {
        // a fresh start of the app: nothing typed in this run
        CredentialsStore.username = "";
        CredentialsStore.password = "";
        // Clears recorded work so last() can only find the query enqueued during this test.
        EnqueuedWork.intents.clear();
        preferences.saveCredentials("alice", "correct-horse");
        final States states = new States();
        // Registered before ENABLE so no state event of the start is missed; the finally block
        // unregisters it even if the wait fails.
        EventBus.getDefault().register(states);
        try {
            run.send("QualeLio.Vpn.ENABLE");
            VpnHost.await(() -> state().isConnected);
        } finally {
            EventBus.getDefault().unregister(states);
        }
        // No state seen may carry the credentials flag, which shows the stored credentials were
        // used without a prompt.
        for (VpnStateEvent event : states.seen) {
            assertFalse(event.toString(), event.requiresCredentials);
        }
        // the notification says connecting, not disabled, while the tunnel is set up
        assertTrue(states.seen.stream().anyMatch(event -> event.isConnecting() && event.currentVpnProcessState == VpnProcessState.RUNNING
                && event.getVirtualVpnStateMessageResourceId() == R.string.vpn_state_connecting));

        // The account refresh is enqueued, not run, so the test waits for the intent, checks its
        // extras, then runs the job itself against a provider process.
        VpnHost.await(() -> EnqueuedWork.last("ACTION_QUERY_QUALELIO_API_SERVER") != null);
        final Intent query = EnqueuedWork.last("ACTION_QUERY_QUALELIO_API_SERVER");
        assertEquals("alice", query.getStringExtra("EXTRA_USERNAME"));
        assertEquals("correct-horse", query.getStringExtra("EXTRA_PASSWORD"));
        // The provider lives only for the job; destroying it in finally ends the process even if
        // the job throws.
        final Process provider = VpnHost.startProvider(Files.createTempDirectory("provider"));
        try {
            VpnHost.runJob(query);
        } finally {
            provider.destroy();
        }
        // The job's result is the token stored in preferences for alice.
        assertEquals("token-alice", preferences.getSecurityToken());
    }

    @Test
    public void theCustomDnsAndTheExcludedAppsReachTheTunnel() {
        preferences.saveCredentials("alice", "correct-horse");
        // Sets a named custom DNS and an exclude-mode app list of one package, stored under
        // RestrictedAppList's key for index 0.
        preferences.prefs.edit().putString("nameservers.custom-dns.name", "Home").putString("nameservers.custom-dns.dns", "9.9.9.9")
                .putBoolean("restrictedApps.active", true).putString("restrictedApps.mode", "EXCLUDE").putInt("restrictedApps.count", 1)
                .putString(RestrictedAppList.getPreferencesKey(0), "com.example.browser").commit();

        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> state().isConnected);
        // Whole-list equality shows the custom DNS is the only server given to the tunnel.
        assertEquals(Arrays.asList("9.9.9.9"), VpnBuilderStandIn.lastEstablished.dnsServers);
        assertEquals(Arrays.asList("com.example.browser"), VpnBuilderStandIn.lastEstablished.disallowedApplications);
    }

    /** Answers the credentials prompt the way the login screen does. */
    public static final class User {
        /**
         * The request arrives from the bus, possibly on another thread, and the await lambda reads
         * it on the test thread, hence AtomicReference.
         */
        final AtomicReference<OnRequestCredentials> asked = new AtomicReference<>();

        @Subscribe
        public void onRequestCredentials(OnRequestCredentials request) {
            asked.set(request);
        }
    }

    @Test
    public void wrongCredentialsAskTheUserAndTheRightOnesConnect() {
        // The stored password is wrong, so the attempt has to end in a credentials request.
        preferences.saveCredentials("alice", "wrong");
        final User user = new User();
        EventBus.getDefault().register(user);
        try {
            run.send("QualeLio.Vpn.ENABLE");
            VpnHost.await(() -> user.asked.get() != null);
            // While the prompt is open the shared state carries the requiresCredentials flag.
            assertTrue(state().requiresCredentials);
            // Posting the right credentials on the bus answers the prompt; the connection then
            // completes without a new ENABLE.
            EventBus.getDefault().post(new OpenVpnCredentials("alice", "correct-horse"));
            VpnHost.await(() -> state().isConnected);
        } finally {
            EventBus.getDefault().unregister(user);
        }
    }

    @Test
    public void pauseResumeAndReconnectChangeTheDaemon() {
        preferences.saveCredentials("alice", "correct-horse");
        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> state().isConnected);
        // Each monitor object is kept so the test can tell the old daemon from the new one by
        // identity.
        final DaemonMonitorImpl first = (DaemonMonitorImpl) run.service().daemonMonitorholder.daemonMonitor;

        run.send("QualeLio.Vpn.PAUSE");
        VpnHost.await(() -> !first.isAlive());
        assertEquals(VpnProcessState.PAUSED_USER, state().currentVpnProcessState);
        // Pausing ends the daemon but leaves the service started.
        assertTrue(QualeLioVpnService.isServiceStarted());

        run.send("QualeLio.Vpn.RESUME");
        // Resume counts only once a different monitor object is in place and the state is
        // connected.
        VpnHost.await(() -> state().isConnected && run.service().daemonMonitorholder.daemonMonitor != first);
        final DaemonMonitorImpl resumed = (DaemonMonitorImpl) run.service().daemonMonitorholder.daemonMonitor;

        run.send("QualeLio.Vpn.RECONNECT");
        // Waiting for the old daemon to end first keeps the connected state from before RECONNECT
        // from satisfying the next wait.
        VpnHost.await(() -> !resumed.isAlive());
        VpnHost.await(() -> state().isConnected);
        assertTrue(run.service().daemonMonitorholder.daemonMonitor != resumed);
    }

    @Test
    public void bootWithAutoConnectAndTheTileStartTheService() {
        final ShadowApplication shadowApp = shadowOf(app);
        // Without autoConnectOnBoot the boot broadcast starts no service.
        new BootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowApp.getNextStartedService());

        preferences.prefs.edit().putBoolean("autoConnectOnBoot", true).commit();
        new BootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService takes the intent off the queue, so each later check sees only the
        // next start.
        assertEquals("QualeLio.Vpn.ENABLE", shadowApp.getNextStartedService().getAction());

        final QuickSettingsTileService tile = Robolectric.setupService(QuickSettingsTileService.class);
        // With no started flag stored, a tile click enables.
        tile.onClick();
        assertEquals("QualeLio.Vpn.ENABLE", shadowApp.getNextStartedService().getAction());
        // Setting vpn.service.is.started by hand makes the next click send DISABLE.
        preferences.prefs.edit().putBoolean("vpn.service.is.started", true).commit();
        tile.onClick();
        assertEquals("QualeLio.Vpn.DISABLE", shadowApp.getNextStartedService().getAction());
    }
}
