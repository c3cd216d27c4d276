/*
 * Declares no fields or methods, so an instance carries no data beyond its type.
 */
package net.qualelio.openvpn.client.api14.models;

public class OnScreenOffEvent
{
}
