/*
 * Current VPN condition, including the pause reasons that VpnStateController reports.
 */
package de.pelrelin.android.openvpn.service.impl;

public enum VpnProcessState {
    INITIAL_STATE,
    RUNNING,
    PAUSED_OFFLINE,
    PAUSED_USER,
    PAUSED_SCREEN_OFF,
    PAUSED_MOBILE_NETWORK;
}
