package de.pelrelin.android.openvpn.service.impl;

/**
 * Declares no methods, so an implementing type gains nothing to implement.
 */
public interface IfConfigFactory {
}
