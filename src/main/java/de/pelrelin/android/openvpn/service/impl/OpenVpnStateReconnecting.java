/*
 * RECONNECTING state record that keeps the caller's description and passes empty strings to the
 * base state for both local and remote IP.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateReconnecting extends OpenVpnGenericState {
    public OpenVpnStateReconnecting(long time, String description, CredentialsRequest credentialsRequest ) {
        super(
                "RECONNECTING",
                OpenVpnGenericState.OpenVpnState.RECONNECTING,
                time,
                description,
                "",
                "",
                credentialsRequest);
    }
}
