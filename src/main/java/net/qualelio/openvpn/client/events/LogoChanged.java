/*
 * Empty final event class that carries no data, so only its type distinguishes it.
 */
package net.qualelio.openvpn.client.events;

public final class LogoChanged {
}
