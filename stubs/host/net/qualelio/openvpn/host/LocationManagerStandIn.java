package net.qualelio.openvpn.host;

import android.location.Location;
import android.location.LocationManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host stand-in (Robolectric shadow) for android.location.LocationManager's test providers, as a
 * device gives them to the app chosen as its mock location app: a location set on a test provider
 * becomes that provider's location.
 */
@Implements(LocationManager.class)
public class LocationManagerStandIn extends ShadowLocationManager {
    public static final Set<String> testProviders = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
            boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        testProviders.add(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        if (!testProviders.contains(provider)) {
            throw new IllegalArgumentException("not a test provider: " + provider);
        }
        simulateLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        if (!testProviders.remove(provider)) {
            throw new IllegalArgumentException("not a test provider: " + provider);
        }
    }
}
