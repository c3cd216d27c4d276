/*
 * Host activities implement this so their fragments can reach the VPN service wrapper.
 */
package net.qualelio.openvpn.client;

import de.pelrelin.android.openvpn.service.api.OpenVpnServiceWrapper;

public interface OpenVpnServiceWrapperHolder
{
    OpenVpnServiceWrapper getOpenVpnService();
}
