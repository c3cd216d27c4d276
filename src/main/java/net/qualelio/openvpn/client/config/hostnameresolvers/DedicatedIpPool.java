/*
 * Supplies one fixed address for a server site's dedicated IP, as the leaf pool that
 * IpPoolListFactory puts in front of all others. Shuffling does nothing, and getFirstIp always
 * returns the stored address.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import androidx.annotation.NonNull;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DedicatedIpPool implements IpPoolInterface {
    public static final Logger LOGGER = LoggerFactory.getLogger(DedicatedIpPool.class);

    @NonNull
    public final InetAddress address;

    public DedicatedIpPool(@NonNull final InetAddress address) {
        this.address = address;
    }

    @Override
    public void shuffleIps() {
        //nothing to shuffle in unique ip
    }

    @NonNull
    @Override
    public String prettyPrint() {
        return "Type: DEDICATED_STATIC_IP\n" +
                "Ip: " + InetAddresses.toAddrString(address) + "\n";
    }

    @NonNull
    @Override
    public InetAddress getFirstIp() {
        LOGGER.debug("Getting IP from DedicatedIpPool");
        return address;
    }

    @Override
    public boolean hasAddress() {
        // The wildcard address counts as no address, so IpPoolList.getFirstIp skips this pool even
        // though getFirstIp would return it.
        return address != null && !address.isAnyLocalAddress();
    }

}
