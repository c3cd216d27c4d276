package net.qualelio.openvpn.client.wgutil;

// Own exception class for receiving errors
public final class WireGuardException extends Exception {
    /**
     * Messages are short hyphenated codes such as configuration-malformed, not prose.
     */
    public WireGuardException(String message){
        super(message);
    }
}
