package de.pelrelin.android.openvpn.service.impl;

/** Request codes used by PreparingVPNServiceActivity; the ordinal is the request code. */
public enum PreparingVPNServiceActivity$ActivityResult {

    /**
     * Only this constant reports a prepared VPN. Its ordinal 0 is the request code sent.
     */
    PREPARE_VPN_SERVICE {
        @Override public boolean preparedVpn() { return true; }
    };

    /** Checks if the VPN service was prepared */
    public boolean preparedVpn() { return false; }

}
