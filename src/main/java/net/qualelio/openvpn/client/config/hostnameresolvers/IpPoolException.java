/*
 * Checked exception that pools throw when they cannot hand out an address.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

public final class IpPoolException extends Exception {
    public IpPoolException(final String message) {
        super(message);
    }
}
