/*
 * RESOLVE state record that holds only a time and a credentials request, with the name and state
 * value fixed to RESOLVE.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateResolve extends OpenVpnGenericState {
    public OpenVpnStateResolve(long time, CredentialsRequest credentialsRequest ) {
        super(
                "RESOLVE",
                OpenVpnGenericState.OpenVpnState.RESOLVE,
                time,
                credentialsRequest);
    }
}
