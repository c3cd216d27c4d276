package net.qualelio.openvpn.client.config;

/**
 * Exception thrown when two DedicatedIp entries can not be merged.
 */
public final class DedicatedIpException extends Exception {

    public DedicatedIpException(String message) {
        super(message);
    }

}
