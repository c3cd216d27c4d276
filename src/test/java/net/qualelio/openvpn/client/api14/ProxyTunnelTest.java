/*
 * Runs the VPN service under Robolectric with OpenVPN over TCP and checks that a helper process
 * carries the tunnel and ends with it. The helper is found among this JVM's descendant processes
 * by its config file name. Servers start once for the class through VpnHost, and setUp prepares
 * the device, protocol and credentials for each test. tearDown calls run.end, which sends DISABLE
 * and waits for a disconnected state before destroying the service. One test turns stunnel on
 * through the settings screen, one selects the Stealth proxy in preferences, and one checks that
 * the handlers start nothing when their binary is absent.
 */
package net.qualelio.openvpn.client.api14;

import static net.qualelio.openvpn.client.api14.VpnServiceRun.state;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

import net.qualelio.openvpn.client.MainActivity;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.STunnelPreference;
import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.api14.handlers.STunnelHandler;
import net.qualelio.openvpn.client.api14.handlers.ShadowSocksHandler;
import net.qualelio.openvpn.client.preferences.QualeLioPreferenceFragment;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/** OpenVPN over TCP through stunnel and through the Stealth proxy, with Debian's servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTunnelTest {
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);
    /**
     * JUnit builds a new instance for each test, so each test gets its own run and the service is
     * created on its first send.
     */
    final VpnServiceRun run = new VpnServiceRun();

    @BeforeClass
    public static void startServers() throws Exception {
        VpnHost.startServer();
        VpnHost.startProxyServers();
    }

    @AfterClass
    public static void stopServers() {
        VpnHost.stopServer();
    }

    @Before
    public void setUp() {
        VpnHost.prepareDevice(app);
        preferences.prefs.edit().putString("default-vpn-protocol", "OpenVpn").putString("default-protocol", "TCP")
                .putString("default-cipher", "AES-128-GCM/SHA256/4433").commit();
        preferences.saveCredentials("alice", "correct-horse");
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // no consent screen is started.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        run.end();
    }

    /** The running helper started by the app, known by its config file. */
    static Optional<ProcessHandle> helper(String configName) {
        // Walks every descendant of this JVM, not only direct children, and takes the first whose
        // arguments end with the config name; a process whose arguments the system does not expose
        // gives an empty array and never matches.
        return ProcessHandle.current().descendants()
                .filter(process -> Arrays.stream(process.info().arguments().orElse(new String[0])).anyMatch(arg -> arg.endsWith(configName)))
                .findFirst();
    }

    /** The tunnel connects through the helper; DISABLE ends the helper with the daemon. */
    private void connectAndDisable(String configName) {
        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> helper(configName).isPresent());
        // The handle is kept so the end of this very process can be checked after DISABLE, when it
        // may no longer be found by name.
        final ProcessHandle process = helper(configName).get();
        // the helper's config goes once the tunnel is up
        VpnHost.await(() -> state().isConnected && !new File(app.getFilesDir(), configName).exists());

        run.send("QualeLio.Vpn.DISABLE");
        // Both must hold in one check: the state reports disconnected and the kept helper process
        // is gone.
        VpnHost.await(() -> state().isDisconnected && !process.isAlive());
    }

    @Test
    public void stunnelCarriesTheTcpTunnel() {
        // Setting custom_proxy_type to NONE leaves stunnel as the only helper in front of the
        // tunnel.
        preferences.prefs.edit().putString("custom_proxy_type", "NONE").putBoolean("welcome-displayed", true).commit();
        // the user turns stunnel on in the settings
        final ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        launched.get().findViewById(R.id.vpn_main_settings).performClick();
        // Runs the tasks the click queued on the main looper, so the settings fragment is current
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((QualeLioPreferenceFragment) launched.get().getCurrentFragment()).findPreference("stunnel-enabled").performClick();
        // The activity is torn down before connecting, so the tunnel is set up from the stored
        // preference alone.
        launched.pause().stop().destroy();
        assertTrue(preferences.prefs.getBoolean("stunnel-enabled", false));
        connectAndDisable("stunnel.config");
    }

    @Test
    public void stealthProxyCarriesTheTcpTunnel() {
        // stunnel is turned off so the Stealth proxy is the only helper; the server id is one of
        // the sites in the server list.
        preferences.prefs.edit().putBoolean("stunnel-enabled", false).putString("custom_proxy_type", "STEALTH")
                .putString("stealth_proxy_server_id", "DEU-Frankfurt").commit();
        connectAndDisable("ss-local-vpn.conf");
    }

    @Test
    public void aMissingHelperBinaryStartsNothing() {
        // Points the native library folder at the cache folder, so the handlers look for their
        // binaries where none are present.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        final STunnelHandler stunnel = new STunnelHandler(app, new STunnelPreference(), null);
        stunnel.onOpenVpnStarted();
        // For both handlers, neither the local helper nor the descriptor-protecting thread may be
        // created.
        assertNull(stunnel.stunnelLocal);
        assertNull(stunnel.protectingFDThread);
        final ShadowSocksHandler stealth = new ShadowSocksHandler(app);
        stealth.onOpenVpnStarted();
        assertNull(stealth.ssl);
        assertNull(stealth.protectingFDThread);
    }
}
