package de.pelrelin.android.openvpn.events;

/**
 * Posted on the event bus when the VPN service starts.
 */
public final class VpnServiceStarted {
}
