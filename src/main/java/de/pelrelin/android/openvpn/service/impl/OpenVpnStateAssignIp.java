/*
 * ASSIGN_IP state record for a time. Only the local IP is passed on, and the description and
 * remote IP are given as empty strings.
 */
package de.pelrelin.android.openvpn.service.impl;

public class OpenVpnStateAssignIp extends OpenVpnGenericState {
    public OpenVpnStateAssignIp(long time, String localIp, CredentialsRequest credentialsRequest ) {
        super(
                "ASSIGN_IP",
                OpenVpnGenericState.OpenVpnState.ASSIGN_IP,
                time,
                "",
                localIp,
                "",
                credentialsRequest);
    }
}
