/*
 * EXITING state record that keeps the caller's description and passes empty strings to the base
 * state for both local and remote IP.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateExiting extends OpenVpnGenericState {
    public OpenVpnStateExiting(long time, String description, CredentialsRequest credentialsRequest ) {
        super(
                "EXITING",
                OpenVpnGenericState.OpenVpnState.EXITING,
                time,
                description,
                "",
                "",
                credentialsRequest);
    }

}
