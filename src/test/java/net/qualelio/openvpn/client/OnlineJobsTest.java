/*
 * Robolectric tests that run WorkerService jobs through VpnHost against a provider process started
 * once per class, which serves whatever files the tests place in a temporary directory. Before
 * each test, leftover marker files are removed and the bundled configuration is reinstalled, so
 * every test starts from version 1 and the bundled site list. Tests then publish archives or
 * marker files, run a job, and check installed sites, preferences, files or the events posted on
 * the default EventBus.
 */
package net.qualelio.openvpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.events.QualeLioApiConfigRequested;
import net.qualelio.openvpn.client.events.QueryIpAddressResult;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;
import net.qualelio.openvpn.client.wgutil.WireGuardKeyRefresherAPI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    /**
     * One provider process is shared by all tests in the class and destroyed after the last one.
     */
    static Process provider;
    /**
     * Directory the provider process serves from: publish writes config.zip and version here, and
     * tests add the marker files "unsigned" and "md5".
     */
    static Path published;
    final Application app = RuntimeEnvironment.getApplication();

    /** The provider stand-in, in its own process (Robolectric's host has its own TLS). */
    @BeforeClass
    public static void startProvider() throws Exception {
        published = Files.createTempDirectory("provider");
        provider = VpnHost.startProvider(published);
    }

    @AfterClass
    public static void stopProvider() {
        provider.destroy();
    }

    @Before
    public void installBundledConfig() throws Exception {
        // Deleting the markers first keeps a test that stopped midway from affecting the next
        // update, and reinstalling resets the version to 1, which the refusal test asserts at its
        // end.
        Files.deleteIfExists(published.resolve("unsigned"));
        Files.deleteIfExists(published.resolve("md5"));
        VpnHost.runJob(app, "INSTALL_DEFAULT_CONFIG");
    }

    /**
     * The version is written as decimal text, for example 2 becomes "2", after the archive bytes.
     */
    static void publish(int version, byte[] zip) throws Exception {
        Files.write(published.resolve("config.zip"), zip);
        Files.writeString(published.resolve("version"), Integer.toString(version));
    }

    /** Records what the jobs post. */
    public static final class Events {
        /**
         * Events are kept in arrival order, and tests read them by position, so index 0 is the
         * first job's result.
         */
        final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void on(QueryIpAddressResult result) {
            posted.add(result);
        }

        @Subscribe
        public void on(QualeLioApiConfigRequested result) {
            posted.add(result);
        }
    }

    /**
     * Builds a new QualeLioConfigImpl on each call, so the ids read reflect the latest job that
     * ran.
     */
    private List<String> siteIds() {
        final List<String> ids = new ArrayList<>();
        for (QualeLioServerSite site : new QualeLioConfigImpl(app).getServerSites()) {
            ids.add(site.getId());
        }
        return ids;
    }

    /** The bundled configuration with a Stockholm site more, and optionally an entry first. */
    static byte[] configZip(String firstEntry) throws Exception {
        final Path bundled = Path.of(VpnHost.STUBS, "..", "src", "main", "res", "raw", "config_zip.zip");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(bundled)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The optional entry holds the single byte "x" and is written before the copied
            // entries.
            if (firstEntry != null) {
                out.putNextEntry(new ZipEntry(firstEntry));
                out.write("x".getBytes(StandardCharsets.UTF_8));
            }
            // ZipInputStream stops reading at the end of the current entry, so readAllBytes
            // returns one entry's content per pass.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] content = in.readAllBytes();
                // The appended row uses the same .conf names as Dallas; its first two fields, SWE
                // and Stockholm, give the id "SWE-Stockholm" that the first test expects.
                if (entry.getName().equals("configs2.csv")) {
                    content = (new String(content, StandardCharsets.UTF_8)
                            + "SWE;Stockholm;USA-Dallas-udp.conf;USA-Dallas-tcp.conf;no;yes;59.33;18.07\n").getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
            }
        }
        // The archive bytes are taken after the try block, because closing the ZipOutputStream
        // writes the zip's central directory.
        return bytes.toByteArray();
    }

    @Test
    public void aNewerSignedConfigurationReplacesTheInstalledOne() throws Exception {
        // Version 2 is above the bundled version 1 restored before each test.
        publish(2, configZip(null));

        VpnHost.runJob(app, "UPDATE_CONFIG");

        assertEquals(2, new QualeLioConfigImpl(app).configProperties.version);
        assertTrue(siteIds().contains("SWE-Stockholm"));
    }

    @Test
    public void refusedUpdatesKeepTheInstalledConfiguration() throws Exception {
        final List<String> installed = siteIds();
        // A single intent is reused for all four refused attempts.
        final Intent update = new Intent(app, WorkerService.class).setAction("UPDATE_CONFIG");

        publish(2, configZip(null));
        // Only the presence of the file matters; it is left empty.
        Files.writeString(published.resolve("unsigned"), "");
        VpnHost.runJob(update);
        assertEquals("unsigned", installed, siteIds());
        Files.delete(published.resolve("unsigned"));

        // A 32-hex-digit value in MD5 format that the test expects not to match the published
        // archive.
        Files.writeString(published.resolve("md5"), "0123456789abcdef0123456789abcdef");
        VpnHost.runJob(update);
        assertEquals("wrong md5", installed, siteIds());
        // Removing the marker makes the next attempt differ only in size.
        Files.delete(published.resolve("md5"));

        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte more than 5 MiB.
        publish(2, new byte[5 * 1024 * 1024 + 1]);
        VpnHost.runJob(update);
        assertEquals("too large", installed, siteIds());

        // The "../" prefix points this entry at the parent of the extraction directory.
        publish(2, configZip("../escaped.txt"));
        VpnHost.runJob(update);
        assertEquals("escaping entry", installed, siteIds());
        assertFalse(new java.io.File(new QualeLioConfigImpl(app).configDir, "escaped.txt").exists());
        // Version 1 confirms that none of the four refused updates replaced the bundled
        // configuration.
        assertEquals(1, new QualeLioConfigImpl(app).configProperties.version);
    }

    /**
     * Only the password varies between calls; the other extras stay fixed.
     */
    private Intent accountQuery(String password) {
        return new Intent(app, WorkerService.class).setAction("ACTION_QUERY_QUALELIO_API_SERVER")
                .putExtra("EXTRA_SERVER_URL", "https://vpn-account.example/queryuser.php")
                .putExtra("EXTRA_PACKAGE_NAME", app.getPackageName())
                .putExtra("EXTRA_VERSION_NAME", "1.0")
                .putExtra("EXTRA_USERNAME", "alice")
                .putExtra("EXTRA_PASSWORD", password);
    }

    @Test
    public void theAccountQueryStoresLogoTokenAndDedicatedIps() {
        final Events events = new Events();
        // Unregistering in finally keeps a failing assertion from leaving this subscriber on the
        // shared default bus.
        EventBus.getDefault().register(events);
        try {
            VpnHost.runJob(accountQuery("wrong"));
            assertFalse(((QualeLioApiConfigRequested) events.posted.get(0)).success);
            // After a failed query, the token is expected to be empty and the dedicated IP list to
            // be empty.
            assertEquals("", new QualeLioPreferences(app).getSecurityToken());
            assertTrue(new DedicatedIpList(new QualeLioPreferences(app).prefs).dedicatedIps.isEmpty());

            VpnHost.runJob(accountQuery("correct-horse"));
            assertTrue(((QualeLioApiConfigRequested) events.posted.get(1)).success);
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // These checks run after unregistering, because they read stored state rather than events.
        assertTrue(new QualeLioAPIClientImpl(app).getLogoFile().exists());
        assertEquals("token-alice", new QualeLioPreferences(app).getSecurityToken());
        final List<DedicatedIp> dedicated = new DedicatedIpList(new QualeLioPreferences(app).prefs).dedicatedIps;
        assertEquals("127.0.0.9", dedicated.get(0).dedicatedIp);
    }

    @Test
    public void thePublicIpCheckReportsTheAddressTheServerSees() {
        final Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // The job gets the current server id, and the test expects exactly one
            // QueryIpAddressResult at index 0.
            VpnHost.runJob(new Intent(app, WorkerService.class).setAction("QUERY_PUBLIC_IP").putExtra("EXTRA_CURRENT_VPN_SERVER_ID", "USA-Dallas"));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // The provider runs on the same host, so the address it sees is loopback.
        assertEquals("127.0.0.1", ((QueryIpAddressResult) events.posted.get(0)).ipAddress);
    }

    @Test
    public void theDedicatedIpWireGuardKeyIsRefreshedWithTheToken() {
        final QualeLioPreferences preferences = new QualeLioPreferences(app);
        // Credentials are saved before the query, and the same preferences object is then passed
        // to the refresher.
        preferences.saveCredentials("alice", "correct-horse");
        VpnHost.runJob(accountQuery("correct-horse"));
        // The loop keeps the last site that has a dedicated IP.
        QualeLioServerSite dedicated = null;
        for (QualeLioServerSite site : new QualeLioConfigImpl(app).getServerSites()) {
            if (site.hasDedicatedIp()) {
                dedicated = site;
            }
        }
        final String before = dedicated.getDedicatedWireGuardPrivateKeyBase64();

        new WireGuardKeyRefresherAPI(dedicated, preferences).tryToRefreshWireGuardKey();

        // The new key is read back from the stored dedicated IP list, not from the site object.
        final String after = new DedicatedIpList(preferences.prefs).dedicatedIps.get(0).wireGuardPriKey;
        assertFalse(before.equals(after));
        // A WireGuard private key is 32 bytes, so the Base64 text must decode to exactly that
        // length.
        assertEquals(32, java.util.Base64.getDecoder().decode(after).length);
    }
}
