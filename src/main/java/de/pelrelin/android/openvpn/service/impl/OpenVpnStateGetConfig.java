/*
 * GET_CONFIG state record built from just a time and a credentials request, using the base
 * constructor without description or addresses.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateGetConfig extends OpenVpnGenericState {
    public OpenVpnStateGetConfig(long time, CredentialsRequest credentialsRequest ) {
        super(
                "GET_CONFIG",
                OpenVpnGenericState.OpenVpnState.GET_CONFIG,
                time,
                credentialsRequest);
    }
}
