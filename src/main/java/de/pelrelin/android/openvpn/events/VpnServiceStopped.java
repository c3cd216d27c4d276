package de.pelrelin.android.openvpn.events;

/**
 * Posted on the event bus when the VPN service has stopped.
 */
public final class VpnServiceStopped {
}
