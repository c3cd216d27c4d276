/*
 * WAIT state record that takes just a time and a credentials request, with the name and enum state
 * fixed to WAIT.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateWait extends OpenVpnGenericState {
    public OpenVpnStateWait(long time, CredentialsRequest credentialsRequest ) {
        super(
                "WAIT",
                OpenVpnGenericState.OpenVpnState.WAIT,
                time,
                credentialsRequest);
    }
}
