/*
 * Empty final class with no fields or methods; instances carry only their type.
 */
package net.qualelio.openvpn.client.api14.models;

public final class OnScreenOnEvent {
}
