/*
 * Holds one WireGuard peer's settings: the public key, the allowed IP prefixes, and an optional
 * endpoint, keepalive interval and preshared key, which turnInterfaceOn writes out as peer lines.
 * Equality compares all five fields; endpoint is the only non-final field and can be reassigned
 * after construction.
 */
package net.qualelio.openvpn.client.wgutil;

import com.google.common.base.Optional;

import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.EndPoint;

import java.util.HashSet;

public final class WireGuardPeer {
    public final HashSet<CidrPrefix> allowedIps;
    public Optional<EndPoint> endpoint;
    public final Optional<Integer> persistentKeepalive;
    public final Optional<WireGuardKey> preSharedKey;
    public final WireGuardKey publicKey;

    public WireGuardPeer(HashSet<CidrPrefix> allowedIps, Optional<EndPoint> endpoint, Optional<Integer> persistentKeepalive, WireGuardKey publicKey, Optional<WireGuardKey> preSharedKey) {
        this.allowedIps = allowedIps;
        this.endpoint = endpoint;
        this.persistentKeepalive = persistentKeepalive;
        this.publicKey = publicKey;
        this.preSharedKey = preSharedKey;
    }

    /**
     * A match requires the exact same runtime class, and allowedIps is compared as a set, so the
     * order in which prefixes were added does not matter.
     */
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() == o.getClass()) {
            WireGuardPeer other = (WireGuardPeer) o;
            if (!this.allowedIps.equals(other.allowedIps)) return false;
            if (!this.endpoint.equals(other.endpoint)) return false;
            if (!this.persistentKeepalive.equals(other.persistentKeepalive)) return false;
            if (!this.publicKey.equals(other.publicKey)) return false;
            if (!this.preSharedKey.equals(other.preSharedKey)) return false;
            return true;
        }
        return false;
    }
}
