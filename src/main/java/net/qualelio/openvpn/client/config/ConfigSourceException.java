package net.qualelio.openvpn.client.config;

/**
 * A failed configuration update; the message is its code, such as "download-failed".
 */
public class ConfigSourceException extends Exception {
    public ConfigSourceException(String code) {
        super(code);
    }

    public ConfigSourceException(String code, Throwable cause) {
        super(code, cause);
    }
}
