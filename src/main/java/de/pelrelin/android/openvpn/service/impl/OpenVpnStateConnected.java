/*
 * CONNECTED state record, the only state in these files that passes a remote IP. It hands the base
 * state a description, local and remote IP, a time and a credentials request.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateConnected extends OpenVpnGenericState {
    public OpenVpnStateConnected(long time, String description, String localIp, String remoteIp, CredentialsRequest credentialsRequest ) {
        super(
                "CONNECTED",
                OpenVpnGenericState.OpenVpnState.CONNECTED,
                time,
                description,
                localIp,
                remoteIp,
                credentialsRequest);
    }
}
