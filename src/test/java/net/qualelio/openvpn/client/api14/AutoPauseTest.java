/*
 * Runs the VPN service against the local test server and feeds it the network and screen events
 * the system would send. It checks that the daemon stops and a new one starts as the app pauses,
 * resumes or reconnects by itself. VpnServiceRun drives the service, and its static state()
 * exposes the shared tunnel state. Each test enables the tunnel through connect, then polls with
 * VpnHost.await until the daemon identity and the state match. The last two tests use
 * NetworkConnectivityMonitorPostApi21 and NetworkStateMachineImpl on their own, with visitors that
 * either ignore or record the output of each transition.
 */
package net.qualelio.openvpn.client.api14;

import static net.qualelio.openvpn.client.api14.VpnServiceRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

import de.pelrelin.android.openvpn.service.impl.DaemonMonitor;
import de.pelrelin.android.openvpn.service.impl.DaemonMonitorImpl;
import de.pelrelin.android.openvpn.service.impl.VpnProcessState;
import de.pelrelin.android.openvpn.service.models.NetworkStateInput;
import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;
import de.pelrelin.android.openvpn.service.models.NetworkStateOutputAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorPostApi21;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.viewHolders.RemoteIpViewHolder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** The tunnel pausing and resuming by itself on network and screen changes, and its server addresses. */
@RunWith(RobolectricTestRunner.class)
public class AutoPauseTest {
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);
    final ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
    /**
     * There is one service run per test instance. tearDown ends it so the next test starts with no
     * tunnel.
     */
    final VpnServiceRun run = new VpnServiceRun();

    /**
     * A single server process serves every test in the class. It starts before the first test and
     * stops after the last.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        VpnHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        VpnHost.stopServer();
    }

    @Before
    public void setUp() {
        // Each test starts from a freshly installed configuration on a Wi-Fi network, with the
        // OpenVpn protocol forced and the credentials used to log in to the test server.
        VpnHost.prepareDevice(app);
        preferences.prefs.edit().putString("default-vpn-protocol", "OpenVpn").commit();
        preferences.saveCredentials("alice", "correct-horse");
        // A null prepare result means VPN permission already counts as granted, so ENABLE goes
        // ahead without a consent screen.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        run.end();
    }

    /**
     * Connected means the service holds a DaemonMonitorImpl, state() reports connected and the
     * process state is RUNNING. The monitor returned here lets a test later tell a restarted
     * daemon from this one by object identity.
     */
    private DaemonMonitor connect() {
        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> daemon() instanceof DaemonMonitorImpl && state().isConnected && state().currentVpnProcessState == VpnProcessState.RUNNING);
        return daemon();
    }

    private DaemonMonitor daemon() {
        // This is read fresh on every call, so after a restart it returns the new daemon's
        // monitor, not the one saved by a test.
        return run.service().daemonMonitorholder.daemonMonitor;
    }

    /** Tells the app's network callbacks what the system would. */
    private NetworkConnectivityMonitorPostApi21 monitor() {
        // The cast only holds while the service's controller uses the post-API-21 network monitor.
        return (NetworkConnectivityMonitorPostApi21) run.service().vpnStateController.networkConnectivityMonitor;
    }

    /** The system calls network callbacks on its own connectivity thread. */
    private static void onConnectivityThread(Runnable callback) {
        // Each callback runs on its own thread, away from the test and main threads, so tests must
        // poll with await rather than read results straight away.
        new Thread(callback, "ConnectivityThread").start();
    }

    @Test
    public void airplaneModePausesTheTunnelAndANewNetworkResumesOrReconnectsIt() {
        final DaemonMonitor first = connect();
        final Network network = connectivityManager.getActiveNetwork();

        // Airplane mode is already on when onLost arrives; the test then expects the daemon to
        // stop and the state to be PAUSED_OFFLINE.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        onConnectivityThread(() -> monitor().networkCallback.onLost(network));
        VpnHost.await(() -> !first.isAlive() && state().currentVpnProcessState == VpnProcessState.PAUSED_OFFLINE);

        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        onConnectivityThread(() -> monitor().networkCallback.onAvailable(network));
        // Getting the same network back resumes the tunnel with a new daemon, which shows as a
        // different monitor object than first.
        VpnHost.await(() -> daemon() != first && state().isConnected);

        // another address on the link is another network: the tunnel starts again
        final DaemonMonitor resumed = daemon();
        final LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("192.168.7.20/24"));
        onConnectivityThread(() -> monitor().networkCallback.onLinkPropertiesChanged(network, link));
        // The test first waits for the running daemon to stop, then for a different one to
        // connect, so a full reconnect is observed rather than an untouched daemon.
        VpnHost.await(() -> !resumed.isAlive());
        VpnHost.await(() -> daemon() != resumed && state().isConnected);
    }

    @Test
    public void screenOffPausesAfterTheSleepDelayAndScreenOnResumes() {
        // A sleep delay of 0 lets screen-off pause the tunnel promptly instead of after a wait.
        preferences.prefs.edit().putString("network.sleepstart", "0").commit();
        final DaemonMonitor first = connect();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered through the main looper, so idling it runs the screen
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        VpnHost.await(() -> !first.isAlive() && run.service().vpnStateController.screenStatusReceiver.didTriggerEventScreenOff);
        // Once the screen-off event has fired and the daemon is gone, the controller reports
        // PAUSED_SCREEN_OFF.
        assertEquals(VpnProcessState.PAUSED_SCREEN_OFF, run.service().vpnStateController.getCurrentState());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        VpnHost.await(() -> daemon() != first && state().isConnected);
    }

    @Test
    public void aPinnedAddressComesFirstAndTheRemoteIpRowUnpinsIt() {
        // the user's site, USA-Dallas at 127.0.0.1, with an address pinned before
        preferences.prefs.edit().putString("default-server", "USA-Dallas").putString("public.USA-Dallas.pinned-ip", "127.0.0.3").commit();
        preferences.setIsPinnedIpEnabled("USA-Dallas", true);
        connect();
        assertEquals("127.0.0.3", state().remoteIp);

        // A real main layout is inflated so the remote IP row can be driven exactly as the screen
        // uses it.
        final View mainScreen = LayoutInflater.from(app).inflate(R.layout.vpn_main_advanced, null);
        final RemoteIpViewHolder row = new RemoteIpViewHolder(mainScreen);
        // GetDefaultQualelioSite returns the user's site, Dallas, so the check box reflects its
        // pin. Clicking the checked box unpins it.
        row.updatePinnedIpStatus(new GetDefaultQualelioSite(preferences, new QualeLioConfigImpl(app)).execute());
        assertTrue(row.remoteIpCheck.isChecked());
        row.remoteIpCheck.performClick();

        final DaemonMonitor pinned = daemon();
        // After RECONNECT, a new daemon must connect to any address other than 127.0.0.3.
        run.send("QualeLio.Vpn.RECONNECT");
        VpnHost.await(() -> daemon() != pinned && state().isConnected && !"127.0.0.3".equals(state().remoteIp));
    }

    /** The settings decide which input a network event is. */
    @Test
    public void mobileAndChangedNetworksFollowTheirSettings() {
        // The visitor's methods do nothing; this test inspects only the machine's state and its
        // latest transition.
        final NetworkStateMachineImpl recorded = new NetworkStateMachineImpl(new NetworkStateOutputAction.Visitor() {
            public void none() { }
            public void switchPauseReason() { }
            public void pause() { }
            public void resume() { }
            public void reconnect() { }
        });
        // This monitor has its own machine and is not attached to the service, so its callbacks
        // can be called directly on the test thread.
        final NetworkConnectivityMonitorPostApi21 monitor = new NetworkConnectivityMonitorPostApi21(app, preferences, recorded);
        final Network network = connectivityManager.getActiveNetwork();
        final NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(network, cellular);

        // On a cellular network the same onAvailable call gives RUNNING while pausing on mobile is
        // off, and PAUSED_MOBILE_NETWORK once it is on.
        monitor.networkCallback.onAvailable(network);
        assertEquals(VpnProcessState.RUNNING, recorded.currentVpnProcessState);
        preferences.prefs.edit().putBoolean("vpn.behaviour.pause.on.mobile.network", true).commit();
        monitor.networkCallback.onAvailable(network);
        assertEquals(VpnProcessState.PAUSED_MOBILE_NETWORK, recorded.currentVpnProcessState);

        preferences.prefs.edit().putBoolean("vpn.behaviour.pause.on.mobile.network", false)
                .putBoolean("network.reconnect_on_network_change", false).commit();
        final LinkProperties link = new LinkProperties();
        link.setInterfaceName("rmnet0");
        // With reconnect on network change off, a link change counts as NETWORK_ONLINE. With it on
        // and a new address on the link, the same callback counts as NETWORK_CHANGE.
        monitor.networkCallback.onLinkPropertiesChanged(network, link);
        assertEquals(NetworkStateInput.NETWORK_ONLINE, recorded.latestTransition.input);
        preferences.prefs.edit().putBoolean("network.reconnect_on_network_change", true).commit();
        link.addLinkAddress(new LinkAddress("10.64.0.2/30"));
        monitor.networkCallback.onLinkPropertiesChanged(network, link);
        assertEquals(NetworkStateInput.NETWORK_CHANGE, recorded.latestTransition.input);
    }

    /** The table's outputs, from each state the tunnel can be in. */
    @Test
    public void theTransitionTableChoosesTheOutput() {
        final List<String> outputs = new ArrayList<>();
        final NetworkStateMachineImpl machine = new NetworkStateMachineImpl(new NetworkStateOutputAction.Visitor() {
            public void none() { outputs.add("none"); }
            public void switchPauseReason() { outputs.add("switch"); }
            public void pause() { outputs.add("pause"); }
            public void resume() { outputs.add("resume"); }
            public void reconnect() { outputs.add("reconnect"); }
        });
        // Each output pairs with the input at the same position. From the machine's starting
        // state, the first OFFLINE pauses; MOBILE and AIRPLANE while paused only switch the pause
        // reason; ONLINE resumes. Later, a second MOBILE in a row gives none, and the final CHANGE
        // resumes, leaving the state RUNNING.
        for (NetworkStateInput input : Arrays.asList(NetworkStateInput.NETWORK_OFFLINE, NetworkStateInput.NETWORK_MOBILE,
                NetworkStateInput.NETWORK_AIRPLANE_MODE, NetworkStateInput.NETWORK_ONLINE, NetworkStateInput.NETWORK_OFFLINE,
                NetworkStateInput.NETWORK_CHANGE, NetworkStateInput.NETWORK_MOBILE, NetworkStateInput.NETWORK_MOBILE,
                NetworkStateInput.NETWORK_CHANGE)) {
            machine.transition(input);
        }
        assertEquals(Arrays.asList("pause", "switch", "switch", "resume", "none", "reconnect", "pause", "none", "resume"), outputs);
        assertEquals(VpnProcessState.RUNNING, machine.currentVpnProcessState);

        // The state is set directly: a user pause and a screen-off pause are not overridden by
        // network events.
        machine.currentVpnProcessState = VpnProcessState.PAUSED_USER;
        machine.transition(NetworkStateInput.NETWORK_OFFLINE);
        assertEquals(VpnProcessState.PAUSED_USER, machine.currentVpnProcessState);
        machine.currentVpnProcessState = VpnProcessState.PAUSED_SCREEN_OFF;
        machine.transition(NetworkStateInput.NETWORK_ONLINE);
        assertEquals(VpnProcessState.PAUSED_SCREEN_OFF, machine.currentVpnProcessState);
    }
}
