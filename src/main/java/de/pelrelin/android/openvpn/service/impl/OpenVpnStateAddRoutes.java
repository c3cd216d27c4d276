/*
 * ADD_ROUTES state record that carries only a time and a credentials request, with no description
 * or addresses passed.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateAddRoutes extends OpenVpnGenericState {
    public OpenVpnStateAddRoutes(long time, CredentialsRequest credentialsRequest ) {
        super(
                "ADD_ROUTES",
                OpenVpnGenericState.OpenVpnState.ADD_ROUTES,
                time,
                credentialsRequest);
    }
}
