package net.qualelio.openvpn.client.screens.main;

/**
 * Carries the fragment to the tunnel configuration holder built in onViewCreated.
 */
public final class VpnMainAdvancedFragmentCallback {
    public final VpnMainAdvancedFragment fragment;

    public VpnMainAdvancedFragmentCallback(VpnMainAdvancedFragment fragment) {
        this.fragment = fragment;
    }
}
