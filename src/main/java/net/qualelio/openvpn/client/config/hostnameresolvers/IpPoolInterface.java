/*
 * Contract shared by leaf pools and by pool lists, so a list can contain other lists.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import androidx.annotation.NonNull;

import java.net.InetAddress;

public interface IpPoolInterface {
    String prettyPrint();

    @NonNull
    InetAddress getFirstIp() throws IpPoolException;

    void shuffleIps();

    boolean hasAddress();
}
