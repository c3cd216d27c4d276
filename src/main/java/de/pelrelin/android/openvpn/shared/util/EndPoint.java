/*
 * A host and port value that parses text into its two parts and prints them back in the same form,
 * with brackets around IPv6 literals.
 */
package de.pelrelin.android.openvpn.shared.util;

/**
 * A host and port, as written "host:port" ("[v6]:port" for an IPv6 literal).
 */
public final class EndPoint {
    public final String host;
    public final int port;

    public EndPoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Throws IllegalArgumentException when the port is missing or not a number from 0 to 65535.
     */
    public static EndPoint parse(String value) {
        // The last colon separates the port, so "[::1]:443" gives host "::1" and port 443. A colon
        // at position 0 means there is no host.
        final int colon = value.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("No port in endpoint " + value);
        }
        String host = value.substring(0, colon).trim();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        final int port;
        try {
            port = Integer.parseInt(value.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port in endpoint " + value, e);
        }
        // The host is checked after the brackets are removed, so "[]:80" is rejected as well.
        if (host.isEmpty() || port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid endpoint " + value);
        }
        return new EndPoint(host, port);
    }

    @Override
    public String toString() {
        // Any host containing a colon is bracketed again, so parse(toString()) returns the same
        // host and port.
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }
}
