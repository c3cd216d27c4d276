package net.qualelio.openvpn.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import net.qualelio.openvpn.client.config.LocalConfigSourceImpl;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device and the network around the app in the tests: the VPN server stand-in, the daemon
 * folder, a Wi-Fi network, the installed configuration and the system's job runs.
 */
public final class VpnHost {
    public static final String STUBS = System.getProperty("stubs.dir");
    private static Process server;

    private VpnHost() {
    }

    public static void startServer() throws IOException {
        // every site of the bundled configuration, 127.0.0.1 to 127.0.0.5
        server = new ProcessBuilder("python3", STUBS + "/server/vpn_server.py", "--users", STUBS + "/server/users.txt",
                "--bind", "127.0.0.1", "--bind", "127.0.0.2", "--bind", "127.0.0.3", "--bind", "127.0.0.4", "--bind", "127.0.0.5")
                .redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    public static void stopServer() {
        server.destroy();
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
        Robolectric.buildService(WorkerService.class).create().get().onHandleWork(new Intent(app, WorkerService.class).setAction(action));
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
