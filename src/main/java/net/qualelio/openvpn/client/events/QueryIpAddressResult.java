/*
 * Mutable event carrying one IP address string, which stays null until assigned.
 */
package net.qualelio.openvpn.client.events;

public final class QueryIpAddressResult {
    public String ipAddress;
}
