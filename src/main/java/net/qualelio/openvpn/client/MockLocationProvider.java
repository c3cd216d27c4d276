package net.qualelio.openvpn.client;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

/**
 * One test location provider (network or GPS) that MockLocation feeds.
 */
public final class MockLocationProvider {
    public final MockLocation mockLocation;
    public final String provider;

    public MockLocationProvider(MockLocation mockLocation, String provider) {
        this.mockLocation = mockLocation;
        this.provider = provider;
    }

    private LocationManager locationManager() {
        return (LocationManager) mockLocation.ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Adds this provider as a test provider and enables it. Throws SecurityException when the app
     * is not the device's mock location app.
     */
    public void registerLocationProvider() {
        final LocationManager locationManager = locationManager();
        locationManager.addTestProvider(provider, false, false, false, false, true, true, true,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        locationManager.setTestProviderEnabled(provider, true);
    }

    public void pushLocation(double latitude, double longitude) {
        final Location location = new Location(provider);
        ApiLevel14.API_LEVEL.setMockLocation(location, latitude, longitude);
        locationManager().setTestProviderLocation(provider, location);
    }
}
