/*
 * Picks the port for a remote drawn from a WireGuard IP pool, on top of the parent pool handler.
 * onRemote keeps the preferred port when the port list contains it. Otherwise it takes the list's
 * first entry, and it uses 1443 when the list is empty. shuffle reorders that same list, which
 * changes which entry the fallback picks.
 */
package net.qualelio.openvpn.client.api14.handlers;

import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardIpPoolHandler extends IpPoolHandler {

    public final static Logger LOGGER = LoggerFactory.getLogger(WireGuardIpPoolHandler.class);
    public final List ports;
    public final Integer preferredPort;


    /**
     * An empty port list is only logged here; construction still succeeds, and onRemote later
     * falls back to 1443.
     */
    public WireGuardIpPoolHandler(final IpPoolList ipPoolList, final List ports, final Integer preferredPort) {
        super(ipPoolList);
        this.ports = ports;
        this.preferredPort = preferredPort;

        if (ports.isEmpty()) {
            LOGGER.error("No valid port is set");
        }
    }


    @Override
    public final Remote onRemote(final Remote remote) {
        // The parent's return value is not used; this method then overwrites the port on the same
        // object and marks it modified.
        super.onRemote(remote);
        final int rPort;
        // Example: ports [51820, 53] with preferred 443 gives 51820, and with preferred 53 gives
        // 53.
        if (ports.isEmpty()) {
            LOGGER.error("No available port present, returning default");
            rPort = 1443;
        } else {
            if (ports.contains(preferredPort)) {
                rPort = preferredPort;
            } else {
                LOGGER.error("Selected port {} is not in the available port list {}, getting a random port", preferredPort, ports);
                rPort = (Integer) ports.get(0);
            }
        }

        remote.port = rPort;
        remote.modified = true;
        return remote;
    }


    @Override
    public final void shuffle() {
        super.shuffle();
        // Shuffles the list passed to the constructor in place, so its owner sees the new order
        // too.
        Collections.shuffle(ports);
    }
}
