/*
 * A checked exception carrying no message or cause.
 */
package net.qualelio.openvpn.client.config;

public final class CipherNotFound extends Exception {

    public CipherNotFound()
    {
        super();
    }
}
