package net.qualelio.openvpn.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.qualelio.openvpn.client.config.LocalConfigSourceImpl;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.host.ProviderServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device and the network around the app in the tests: the VPN server stand-in, the daemon
 * folder, a Wi-Fi network, the installed configuration and the system's job runs.
 */
public final class VpnHost {
    public static final String STUBS = System.getProperty("stubs.dir");
    private static Process server;
    private static Process stunnelServer;
    private static Process stealthServer;

    private VpnHost() {
    }

    public static void startServer() throws IOException {
        // every site of the bundled configuration, 127.0.0.1 to 127.0.0.5, and the accounts' dedicated IPs
        server = new ProcessBuilder("python3", STUBS + "/server/vpn_server.py", "--users", STUBS + "/server/users.txt",
                "--dedicated", STUBS + "/server/dedicated.txt",
                "--bind", "127.0.0.1", "--bind", "127.0.0.2", "--bind", "127.0.0.3", "--bind", "127.0.0.4", "--bind", "127.0.0.5")
                .redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    /**
     * The provider's stunnel server (port 8443 of every site, in front of the TCP port 4433) and
     * the Stealth proxy of the bundled list's DEU-Frankfurt entry, both from Debian.
     */
    public static void startProxyServers() throws IOException {
        final StringBuilder config = new StringBuilder("foreground = yes\npid =\n");
        for (int site = 1; site <= 5; site++) {
            config.append("[site").append(site).append("]\naccept = 127.0.0.").append(site).append(":8443\n")
                    .append("connect = 127.0.0.").append(site).append(":4433\n")
                    .append("cert = ").append(STUBS).append("/pki/server.crt\nkey = ").append(STUBS).append("/pki/server.key\n");
        }
        final File configFile = File.createTempFile("stunnel-server", ".conf");
        Files.writeString(configFile.toPath(), config);
        stunnelServer = new ProcessBuilder("stunnel4", configFile.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        stealthServer = new ProcessBuilder("ss-server", "-s", "127.0.0.2", "-p", "8388", "-k", "stealth-password",
                "-m", "aes-256-gcm").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** The provider's web side (stubs/host ProviderServer), its own process publishing from the given folder. */
    public static Process startProvider(Path published) throws IOException {
        final Process provider = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProviderServer.class.getName(), STUBS, published.toString())
                .redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(provider.getInputStream())).readLine());
        return provider;
    }

    public static void stopServer() {
        server.destroy();
        if (stunnelServer != null) {
            stunnelServer.destroy();
            stealthServer.destroy();
        }
    }

    /** The installed app on a device with Wi-Fi, its configuration as the first start leaves it. */
    public static void prepareDevice(Application app) {
        app.getApplicationInfo().nativeLibraryDir = STUBS + "/native";
        final QualeLioConfigImpl config = new QualeLioConfigImpl(app);
        config.update(new LocalConfigSourceImpl(app, 0, config.configDir));
        final ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), wifi);
    }

    /** Runs a WorkerService job as the system's job scheduler would. */
    public static void runJob(Application app, String action) {
        runJob(new Intent(app, WorkerService.class).setAction(action));
    }

    public static void runJob(Intent work) {
        Robolectric.buildService(WorkerService.class).create().get().onHandleWork(work);
    }

    public static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
