/*
 * Mutable host and port with a fixed protocol, plus a modified flag that starts false and is set
 * when a handler rewrites the remote.
 */
package net.qualelio.openvpn.client.api14.models;

public final class Remote {

    public String host;

    public int port;

    public final String protocol;

    public boolean modified;


    /**
     * Defaults to an empty host, port -1 and protocol "UDP".
     */
    public Remote() {
        this("", -1, "UDP");
    }


    public Remote(final String host, final int port, final String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        modified = false;
    }

}
