/*
 * Pairs a WireGuard interface's local addresses with its key pair and compares both by value in
 * equals.
 */
package net.qualelio.openvpn.client.wgutil;

import de.pelrelin.android.openvpn.shared.util.CidrPrefix;

import java.util.HashSet;

// Data class holding information of the wireguard interface
public final class WireGuardInterface {
    /**
     * The set is kept as given, so a caller holding the same set can still change it.
     */
    public final HashSet<CidrPrefix> addresses;
    public final WireGuardKeyPair keyPair;

    public WireGuardInterface(HashSet<CidrPrefix> addresses,
                              WireGuardKeyPair keyPair) {
        this.addresses = addresses;
        this.keyPair = keyPair;
    }

    // Equal when addresses and key pair are equal
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WireGuardInterface that = (WireGuardInterface) o;
        return addresses.equals(that.addresses) &&
                keyPair.equals(that.keyPair);
    }
}
