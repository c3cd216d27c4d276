/*
 * Marker event carrying the authentication retry count when credentials must be asked for.
 */
package de.pelrelin.android.openvpn.service.api;

public final class OnRequestCredentials {
    public int authRetry;
}
