/*
 * Runs WorkerService jobs the way the system would: it builds and creates the service, then calls
 * onHandleWork on the test thread with an Intent whose action names the job. Each test then checks
 * what the job left behind: the bundled configuration installed, a repeat install of the same
 * version doing nothing, the device location stored, and a DNS cache file that the settings
 * preference can delete. Results are read through fresh QualeLioConfigImpl and QualeLioPreferences
 * objects, not through the service, so only persisted state counts.
 */
package net.qualelio.openvpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.config.ConfigProperties;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.ClearDnsCachePreference;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void run(String action) {
        // Each call builds a new service instance, as separate system job runs would, and the job
        // finishes before this method returns.
        Robolectric.buildService(WorkerService.class).create().get().onHandleWork(new Intent(app, WorkerService.class).setAction(action));
    }

    @Test
    public void installDefaultConfigMakesTheBundledSitesReadable() {
        // Nothing is readable before installation, so any sites found afterwards come from the
        // job.
        assertTrue(new QualeLioConfigImpl(app).getServerSites().isEmpty());

        run("INSTALL_DEFAULT_CONFIG");

        final QualeLioConfigImpl config = new QualeLioConfigImpl(app);
        final List<String> ids = new ArrayList<>();
        for (QualeLioServerSite site : config.getServerSites()) {
            ids.add(site.getId());
        }
        // The five bundled sites are expected in the bundle's own order, not sorted.
        assertEquals(List.of("USA-Dallas", "DEU-Frankfurt", "GBR-London", "JPN-Tokyo", "NLD-Amsterdam"), ids);

        final ConfigProperties properties = config.configProperties;
        assertEquals(1, properties.version);
        final QualeLioServerSite dallas = config.getServerSites().get(0);
        assertTrue(dallas.isWireGuardSupported(properties.wireGuardJson));
        assertEquals(List.of("127.0.0.1"), dallas.getRemotes(dallas.readConfig(dallas.getOpenVpnConfigFile(QualeLioServerSite.Protocol.UDP))));
        final List<OpenVpnConfigCipher> tcp = dallas.supportedCiphers(QualeLioServerSite.Protocol.TCP);
        // The first TCP cipher of Dallas carries stunnel port 8443, the port that VpnHost's
        // stunnel server listens on for each site.
        assertEquals(Integer.valueOf(8443), tcp.get(0).stunnelPort.get());
        // the stealth list is stored encrypted in the bundle
        assertEquals(2, properties.stealthProxies.size());
        // Reading a real address from the first proxy shows that installation decrypted the list.
        assertEquals("127.0.0.1", properties.stealthProxies.get(0).hostnameOrAddress);
        // Exactly one trusted CA certificate is installed along with the bundle.
        assertEquals(1, properties.trustedCaCertificates.size());
    }

    @Test
    public void installingTheSameVersionAgainChangesNothing() {
        run("INSTALL_DEFAULT_CONFIG");
        final QualeLioConfigImpl config = new QualeLioConfigImpl(app);
        // The modification time of configs2.csv marks the first install; if it is unchanged after
        // update, no file was rewritten.
        final long installed = new java.io.File(config.finalConfigDir, "configs2.csv").lastModified();

        // The source offers exactly the installed version number, and update is expected to return
        // false for it.
        assertFalse(config.update(new net.qualelio.openvpn.client.config.LocalConfigSourceImpl(app, config.configProperties.version, config.configDir)));
        assertEquals(installed, new java.io.File(config.finalConfigDir, "configs2.csv").lastModified());
    }

    @Test
    public void myLocationStoresTheDeviceLocation() {
        // The job needs both the fine-location permission and an enabled GPS provider holding a
        // simulated fix before it has a location to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);

        run("MY_LOCATION");

        final Location stored = new QualeLioPreferences(app).getMyLocation();
        // The 1e-9 tolerance means the coordinates must come back from preferences essentially
        // unchanged.
        assertEquals(48.85, stored.getLatitude(), 1e-9);
        assertEquals(2.35, stored.getLongitude(), 1e-9);
    }

    @Test
    public void theDnsCacheIsSavedByTheJobAndClearedFromSettings() throws Exception {
        final QualeLioConfigImpl config = new QualeLioConfigImpl(app);
        final String dnsJson = "{\"last-update\":\"2026-12-16 10:00:00\",\"vpn.example\":[\"127.0.0.4\"]}";
        // SAVE_DNS_CACHE receives the cache folder and the JSON as extras, and must write the JSON
        // byte for byte to dns_local.json in that folder.
        Robolectric.buildService(WorkerService.class).create().get().onHandleWork(new Intent(app, WorkerService.class)
                .setAction("SAVE_DNS_CACHE").putExtra("EXTRA_CACHE_DIR", config.cacheDir.getAbsolutePath()).putExtra("EXTRA_DNS_JSON", dnsJson));
        final java.io.File cache = new java.io.File(config.cacheDir, "dns_local.json");
        assertEquals(dnsJson, new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8"));

        // The preference is enabled while the cache file exists. Clicking it deletes the file and
        // leaves it disabled.
        final ClearDnsCachePreference clear = new ClearDnsCachePreference(app, null);
        assertTrue(clear.isEnabled());
        clear.onClick();
        assertFalse(cache.exists());
        assertFalse(clear.isEnabled());
    }
}
