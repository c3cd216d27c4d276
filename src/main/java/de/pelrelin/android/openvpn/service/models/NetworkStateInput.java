/*
 * Network conditions used as inputs to the VPN state transition table.
 */
package de.pelrelin.android.openvpn.service.models;

public enum NetworkStateInput {
    NETWORK_AIRPLANE_MODE,
    NETWORK_OFFLINE,
    NETWORK_ONLINE,
    NETWORK_CHANGE,
    NETWORK_MOBILE
}
