/*
 * TCP_CONNECT state record in which the text name and enum state are fixed, so only the time and
 * credentials request vary.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateTcpConnect extends OpenVpnGenericState {
    public OpenVpnStateTcpConnect(long time, CredentialsRequest credentialsRequest ) {
        super(
                "TCP_CONNECT",
                OpenVpnGenericState.OpenVpnState.TCP_CONNECT,
                time,
                credentialsRequest);
    }
}
