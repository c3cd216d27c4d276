/*
 * Wraps the fragment as the OpenVPN protocol and WireGuard configuration listener; onViewCreated
 * passes separate instances of it to the tunnel configuration view holder.
 */
package net.qualelio.openvpn.client.screens.main;

import net.qualelio.openvpn.client.screens.main.viewHolders.OpenVpnProtocolViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.WireGuardCipherPortAuthViewHolder;

public final class VpnMainAdvancedFragmentCallback
        implements OpenVpnProtocolViewHolder.OnOpenVpnProtocolValueChanged, WireGuardCipherPortAuthViewHolder.OnSelectedConfigurationChange {
    public final VpnMainAdvancedFragment fragment;

    public VpnMainAdvancedFragmentCallback(VpnMainAdvancedFragment fragment) {
        this.fragment = fragment;
    }
}
