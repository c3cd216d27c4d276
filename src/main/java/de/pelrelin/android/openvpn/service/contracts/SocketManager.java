/*
 * Empty marker interface that declares no methods, so any class may implement it.
 */
package de.pelrelin.android.openvpn.service.contracts;

public interface SocketManager {
}
