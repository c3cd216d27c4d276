/*
 * CONNECTING state record that uses the shorter base constructor taking only the name, state
 * value, time and credentials request.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateConnecting extends OpenVpnGenericState {
    public OpenVpnStateConnecting(long time, CredentialsRequest credentialsRequest ) {
        super(
                "CONNECTING",
                OpenVpnGenericState.OpenVpnState.CONNECTING,
                time,
                credentialsRequest);
    }

}
