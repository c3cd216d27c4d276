/*
 * Declares no methods; implementing it only marks a type as a ConfigSource.
 */
package net.qualelio.openvpn.client.config;

public interface ConfigSource {
}
