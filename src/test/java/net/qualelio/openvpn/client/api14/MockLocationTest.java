/*
 * Connects the VPN service with the mock location setting on and checks what the GPS provider
 * reports at each step. While connected it shows the site's coordinates; after disconnect, the
 * stored own location; on reconnecting, coordinates chosen in a saved MockLocationCoordinatesList.
 * Once the setting is off, no test provider is left. The second test checks that the stored
 * coordinates list puts back server sites removed from it. Tests share the default preferences,
 * which tearDown resets to mock location off, and the MockLocation instance, which is cleared once
 * for the class.
 */
package net.qualelio.openvpn.client.api14;

import static net.qualelio.openvpn.client.api14.VpnServiceRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.MockLocation;
import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.config.MockLocationCoordinates;
import net.qualelio.openvpn.client.config.MockLocationCoordinatesList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.host.LocationManagerStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The device's location follows the VPN server while the mock location setting is on. */
@RunWith(RobolectricTestRunner.class)
public class MockLocationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);
    /**
     * This field is not final because the first test replaces it with a fresh run for its second
     * connection; tearDown ends whichever run is current.
     */
    VpnServiceRun run = new VpnServiceRun();

    /** The app makes its MockLocation once a process; this class's app starts as a fresh process would. */
    @BeforeClass
    public static void startServer() throws Exception {
        MockLocation.instance = null;
        VpnHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        VpnHost.stopServer();
    }

    @After
    public void tearDown() {
        run.end();
        // Turning the setting off after each test keeps a later test from starting with the GPS
        // mocked.
        preferences.prefs.edit().putBoolean("qualelio.mock.location", false).commit();
    }

    private boolean gpsAt(double latitude, double longitude) {
        // This is the last known GPS fix, which is null before any location was set. The exact
        // double comparison works because the expected values are the same literals the app's
        // coordinates come from.
        final Location location = app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null && location.getLatitude() == latitude && location.getLongitude() == longitude;
    }

    @Test
    public void theGpsShowsTheServerOrTheChosenPlaceWhileConnectedAndTheDeviceOtherwise() {
        VpnHost.prepareDevice(app);
        preferences.saveCredentials("alice", "correct-horse");
        preferences.prefs.edit().putString("default-vpn-protocol", "OpenVpn")
                .putString("qualelio.my.location", "{\"latitude\": \"37.57\", \"longitude\": \"126.98\"}").commit();
        ShadowVpnService.setPrepareResult(null);
        preferences.prefs.edit().putBoolean("qualelio.mock.location", true).commit();

        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> state().isConnected);
        // the first connection's site, USA-Dallas
        VpnHost.await(() -> gpsAt(32.78, -96.8));

        // Ending the run disconnects, and the GPS falls back to the stored own location, 37.57,
        // 126.98.
        run.end();
        VpnHost.await(() -> gpsAt(37.57, 126.98));

        // coordinates chosen on the mock location screen win over the server's
        final MockLocationCoordinates office = new MockLocationCoordinates(IsoCountryCode.JPN, "Office", 35.0, 139.0, false);
        final MockLocationCoordinatesList chosen = new MockLocationCoordinatesList(app, preferences.prefs);
        chosen.locations.add(office);
        chosen.save(preferences.prefs);
        // Saving the list and selecting the entry's key makes 35.0, 139.0 win over Dallas's
        // coordinates on the next connection.
        preferences.prefs.edit().putString("qualelio.mock.location.coordinates", office.getKey()).commit();
        // A new run is needed because the previous one was ended.
        run = new VpnServiceRun();
        run.send("QualeLio.Vpn.ENABLE");
        VpnHost.await(() -> gpsAt(35.0, 139.0));

        preferences.prefs.edit().putBoolean("qualelio.mock.location", false).commit();
        // The test expects every test provider to be removed as soon as the setting is committed
        // off.
        assertTrue(LocationManagerStandIn.testProviders.isEmpty());
    }

    @Test
    public void serverSitesMissingFromTheStoredListComeBackInServerOrder() {
        VpnHost.prepareDevice(app);
        final MockLocationCoordinatesList stored = new MockLocationCoordinatesList(app, preferences.prefs);
        final List<MockLocationCoordinates> sites = new ArrayList<>(stored.locations);
        // With n stored entries, only the last one survives the clear. Reading the list again must
        // give back all n in their original order.
        stored.locations.subList(0, sites.size() - 1).clear();
        stored.save(preferences.prefs);
        assertEquals(sites, new MockLocationCoordinatesList(app, preferences.prefs).locations);
    }
}
