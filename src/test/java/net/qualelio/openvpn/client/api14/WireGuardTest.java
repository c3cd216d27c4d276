/*
 * Runs the VPN service with WireGuard as the protocol against servers started once for the class,
 * plus a provider process kept in a static field so stopServers can destroy it. One test connects
 * and checks the assigned address against what the tunnel was built with. Another connects to the
 * account's dedicated IP, got by running the enqueued API job by hand. A third shows that a wrong
 * password leads to a credentials request. The last imports personal servers from a file and from
 * QR text, connects without credentials, and deletes one from the list. Each test's service run is
 * ended in tearDown.
 */
package net.qualelio.openvpn.client.api14;

import static net.qualelio.openvpn.client.api14.VpnServiceRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.pelrelin.android.openvpn.service.impl.WireGuardDaemonMonitor;
import de.pelrelin.android.openvpn.service.impl.WireGuardWithCustomConfigManagementThread;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.qualelio.openvpn.client.EnqueuedWork;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.server.AddPersonalRemoteVpnActivity;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;
import net.qualelio.openvpn.client.wgutil.WireGuardWrapperCommunicator;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;
import net.qualelio.openvpn.host.VpnBuilderStandIn;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** WireGuard to a bundled server: the server's setup API, the wrapper daemon and the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class WireGuardTest {
    /**
     * Static so the class-wide teardown can destroy the one provider process started for all
     * tests.
     */
    static Process provider;
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);
    final VpnServiceRun run = new VpnServiceRun();

    @BeforeClass
    public static void startServers() throws Exception {
        VpnHost.startServer();
        provider = VpnHost.startProvider(Files.createTempDirectory("provider"));
    }

    @AfterClass
    public static void stopServers() {
        VpnHost.stopServer();
        provider.destroy();
    }

    @Before
    public void setUp() {
        VpnHost.prepareDevice(app);
        preferences.prefs.edit().putString("default-vpn-protocol", "WireGuard").commit();
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        run.end();
    }

    @Test
    public void theServerGivesTheAddressAndTheTunnelComesUp() {
        preferences.saveCredentials("alice", "correct-horse");
        run.send("QualeLio.Vpn.ENABLE");

        VpnHost.await(() -> state().isConnected);
        assertTrue(state().localIp, state().localIp.startsWith("10.9.0."));
        assertTrue(VpnBuilderStandIn.lastEstablished.addresses.contains(state().localIp + "/32"));
        assertTrue(VpnBuilderStandIn.lastEstablished.dnsServers.contains("10.9.0.1"));
        VpnHost.await(() -> state().trafficByteCount.bytesReceived > 0);
    }

    @Test
    public void theAccountsDedicatedIpConnects() {
        preferences.saveCredentials("alice", "correct-horse");
        // The query is taken from the enqueued work and run here, so its result is in preferences
        // before the dedicated IP list is read.
        new QualeLioAPIClientImpl(app).getConfig("alice", "correct-horse");
        VpnHost.runJob(EnqueuedWork.last("ACTION_QUERY_QUALELIO_API_SERVER"));
        final DedicatedIp dedicated = new DedicatedIpList(preferences.prefs).dedicatedIps.get(0);
        assertEquals("127.0.0.9", dedicated.dedicatedIp);

        // A dedicated IP's server id is dedicated-ip- followed by the address, here
        // dedicated-ip-127.0.0.9.
        preferences.prefs.edit().putString("default-server", "dedicated-ip-127.0.0.9").commit();
        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> state().isConnected);
        // The remote is the dedicated address, not a site address.
        assertEquals("127.0.0.9", state().remoteIp);
    }

    @Test
    public void wrongCredentialsAskTheUserAgain() {
        preferences.saveCredentials("alice", "wrong");
        // Reuses the prompt recorder of the OpenVPN tests; here only the request is awaited and no
        // answer is given.
        final QualeLioVpnServiceTest.User user = new QualeLioVpnServiceTest.User();
        EventBus.getDefault().register(user);
        try {
            run.send("QualeLio.Vpn.ENABLE");
            VpnHost.await(() -> user.asked.get() != null);
        } finally {
            EventBus.getDefault().unregister(user);
        }
    }

    @Test
    public void personalServersFromAFileAndAQrCodeConnectWithoutTheApiAndCanBeDeleted() throws Exception {
        // Written in the cache folder so the picker result can point at it with a file URI.
        final File file = new File(app.getCacheDir(), "personal.conf");
        Files.writeString(file.toPath(), "[Interface]\nPrivateKey = 2GN3cYtsBjUtryk+dQZ0J/HzaaMA3SoiXZ+LfzuEjSV=\n"
                + "Address = 10.9.0.50/32\nDNS = 10.9.0.1\n\n[Peer]\nPublicKey = j6Nb8XiMjsMP0/RmFrjktOfTUwNGM5lD0hNa4LNiFl4=\n"
                + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.4:1195\n");
        final AddPersonalRemoteVpnActivity activity = Robolectric.buildActivity(AddPersonalRemoteVpnActivity.class).setup().get();
        activity.findViewById(R.id.personalremotevpn_add_file).performClick();
        // the system's file picker hands back the chosen file
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Confirming the dialog saves the server, and exactly one must then be stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        final List<PersonalRemoteVpnServer> servers = PersonalRemoteVpnServer.getPersonalRemoteVpnServerList(preferences.prefs);
        assertEquals(1, servers.size());

        // no credentials: the personal server needs none, and no API is asked
        preferences.prefs.edit().putString("default-server",
                servers.get(0).getQualeLioServerSite(new QualeLioConfigImpl(app).finalConfigDir).getId()).commit();
        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> state().isConnected);
        assertEquals("10.9.0.50", state().localIp);
        assertEquals("127.0.0.4", state().remoteIp);
        // a day without a handshake brings the tunnel up again with the next endpoint
        final VpnBuilderStandIn established = VpnBuilderStandIn.lastEstablished;
        // The management thread is reached through the service's WireGuard monitor so a handshake
        // report can be fed to it directly.
        final WireGuardWithCustomConfigManagementThread thread = (WireGuardWithCustomConfigManagementThread)
                ((WireGuardDaemonMonitor) run.service().daemonMonitorholder.daemonMonitor).mWireGuardManagementThread;
        // Running the call under monitorLock keeps it from interleaving with any code of the
        // thread that holds the same lock.
        synchronized (thread.monitorLock) {
            thread.parseWgConfig(WireGuardWithCustomConfigManagementThread.currentTimestampInSecs(),
                    new WireGuardWrapperCommunicator.WireGuardConfigResult(0, 0, 1, "127.0.0.4"));
        }
        // A new lastEstablished object shows the tunnel was built again rather than kept.
        assertNotSame(established, VpnBuilderStandIn.lastEstablished);
        VpnHost.await(() -> state().isConnected);

        // the scanner hands back a QR code's text
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", Files.readString(file.toPath())
                .replace("127.0.0.4", "127.0.0.5")));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(2, PersonalRemoteVpnServer.getPersonalRemoteVpnServerList(preferences.prefs).size());

        final ListView list = activity.findViewById(R.id.personal_remote_vpn_servers_list);
        // populateItems lays out the list's rows so the first row's delete icon exists to click.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work after the positive button; one server is then left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PersonalRemoteVpnServer.getPersonalRemoteVpnServerList(preferences.prefs).size());
    }
}
