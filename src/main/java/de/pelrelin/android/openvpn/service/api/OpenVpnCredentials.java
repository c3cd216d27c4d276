/*
 * Immutable username and password pair posted so it can be supplied to the VPN process.
 */
package de.pelrelin.android.openvpn.service.api;

public final class OpenVpnCredentials {
    public final String username;
    public final String password;

    public OpenVpnCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
