/*
 * An event created with a GeoLocation, which the constructor does not keep.
 */
package net.qualelio.openvpn.client.events;

import net.qualelio.openvpn.client.config.GeoLocation;

public class MyLocationUpdated {
    public MyLocationUpdated(GeoLocation location) {
    }
}
