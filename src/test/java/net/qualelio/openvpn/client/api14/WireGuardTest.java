package net.qualelio.openvpn.client.api14;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;

import java.nio.file.Files;

import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** WireGuard to a bundled server: the server's setup API, the wrapper daemon and the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class WireGuardTest {
    static Process provider;
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);
    ServiceController<QualeLioVpnService> controller;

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
        send("QualeLio.Vpn.DISABLE");
        VpnHost.await(() -> state().isDisconnected);
        controller.destroy();
    }

    private void send(String action) {
        final Intent intent = new Intent(app, QualeLioVpnService.class).setAction(action);
        if (controller == null) {
            controller = Robolectric.buildService(QualeLioVpnService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    static VpnStateEvent state() {
        return VpnServiceStateHolder.instance.getVpnState();
    }

    @Test
    public void theServerGivesTheAddressAndTheTunnelComesUp() {
        preferences.saveCredentials("alice", "correct-horse");
        send("QualeLio.Vpn.ENABLE");

        VpnHost.await(() -> state().isConnected);
        assertTrue(state().localIp, state().localIp.startsWith("10.9.0."));
        assertTrue(VpnBuilderStandIn.lastEstablished.addresses.contains(state().localIp + "/32"));
        assertTrue(VpnBuilderStandIn.lastEstablished.dnsServers.contains("10.9.0.1"));
        VpnHost.await(() -> state().trafficByteCount.bytesReceived > 0);
    }

    @Test
    public void wrongCredentialsAskTheUserAgain() {
        preferences.saveCredentials("alice", "wrong");
        final QualeLioVpnServiceTest.User user = new QualeLioVpnServiceTest.User();
        EventBus.getDefault().register(user);
        try {
            send("QualeLio.Vpn.ENABLE");
            VpnHost.await(() -> user.asked.get() != null);
        } finally {
            EventBus.getDefault().unregister(user);
        }
    }
}
