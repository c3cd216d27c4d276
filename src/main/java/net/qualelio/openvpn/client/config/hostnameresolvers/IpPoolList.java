/*
 * Groups child pools in a fixed order and answers as the first child that can give an address.
 * Shuffling is passed down to every child, but the children are not reordered.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.util.ArrayList;

public class IpPoolList implements IpPoolInterface {
    @NonNull
    public final ArrayList<IpPoolInterface> ipPoolList;

    public IpPoolList() {
        ipPoolList = new ArrayList<>();
    }

    @Override
    public void shuffleIps() {
        for (final IpPoolInterface ipPool : ipPoolList) {
            ipPool.shuffleIps();
        }
    }

    @NonNull
    @Override
    public String prettyPrint() {
        final StringBuilder ipPoolListBuilder = new StringBuilder();

        ipPoolListBuilder.append("Type: POOL_LIST\n").append("IpList: { ");

        // Each child is printed with its index and a trailing comma, so an empty list gives just
        // the type line and "IpList: {  }".
        for (int i = 0; i < ipPoolList.size(); i++) {
            ipPoolListBuilder.append(Integer.toString(i)).append(":").append(ipPoolList.get(i).prettyPrint()).append(", ");
        }
        ipPoolListBuilder.append(" }\n");
        return ipPoolListBuilder.toString();
    }

    @NonNull
    @Override
    public InetAddress getFirstIp() throws IpPoolException {
        // Children are tried in list order. One that reports no address, or throws, is passed
        // over, and the exception is raised only when every child has failed.
        for (final IpPoolInterface ipPool : ipPoolList) {
            if (ipPool.hasAddress()) {
                try {
                    return ipPool.getFirstIp();
                } catch (IpPoolException ignoredException) {
                    // try the next pool
                }
            }
        }
        throw new IpPoolException("no-valid-ip-found");
    }

    @Override
    public boolean hasAddress() {
        for (final IpPoolInterface ipPool : ipPoolList) {
            if (ipPool.hasAddress()) {
                return true;
            }
        }
        return false;
    }
}
