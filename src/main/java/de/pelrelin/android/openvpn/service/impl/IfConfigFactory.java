package de.pelrelin.android.openvpn.service.impl;

/**
 * Makes the interface configuration through which a daemon monitor sets up the tunnel.
 */
public interface IfConfigFactory {
    IfConfig createIfConfig();
}
