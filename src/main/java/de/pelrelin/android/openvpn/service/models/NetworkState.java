/*
 * Lists the states a network can be in: starting, online, offline, or paused for a stated reason.
 */
package de.pelrelin.android.openvpn.service.models;

public enum NetworkState {
	// @formatter:off
	START,
	PAUSED_WLAN_PROTECTED_EXCLUDED,
	PAUSED_WLAN_UNPROTECTED_EXCLUDED,
	PAUSED_OFFLINE,
	ONLINE,
	PAUSED_MOBILE_NETWORK,
	PAUSED_PROTECTED_WLAN
	// @formatter:on
}
