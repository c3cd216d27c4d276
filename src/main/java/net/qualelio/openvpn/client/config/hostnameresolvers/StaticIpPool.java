/*
 * Holds a fixed set of addresses and serves one of them, chosen by a random index on each shuffle.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import androidx.annotation.NonNull;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StaticIpPool implements IpPoolInterface {
    public static final Logger LOGGER = LoggerFactory.getLogger(StaticIpPool.class);

    @NonNull
    public final ArrayList<InetAddress> addresses;
    /**
     * Index of the address that getFirstIp returns. It starts at 0 and is usable only while it is
     * less than addresses.size().
     */
    public int currentIpIndex;

    public StaticIpPool(@NonNull final ArrayList<InetAddress> addresses) {
        // The input is copied, dropping nulls and wildcard addresses with a warning, so later
        // changes to the caller's list do not reach this pool.
        this.addresses = new ArrayList<>();

        for (final InetAddress address : addresses) {
            if (address == null || address.isAnyLocalAddress()) {
                LOGGER.warn("Misconfiguration: invalid ip address found in static pool: {}", address);
            } else {
                this.addresses.add(address);
            }
        }
        currentIpIndex = 0;
    }

    @Override
    public void shuffleIps() {
        if (!addresses.isEmpty()) {
            Random rnd = new Random();
            // Picks a uniform index in [0, size): with three addresses, nextInt(3) gives 0, 1 or
            // 2. An empty pool keeps index 0.
            currentIpIndex = rnd.nextInt(addresses.size());
        }
    }

    @NonNull
    @Override
    public String prettyPrint() {
        StringBuilder staticIpListBuilder = new StringBuilder();
        staticIpListBuilder.append("Type: STATIC_IP\n").append("Ip: ");
        for (int i = 0; i < addresses.size(); i++) {
            staticIpListBuilder.append(Integer.toString(i)).append(":").append(InetAddresses.toAddrString(addresses.get(i))).append(", ");
        }
        staticIpListBuilder.append("currentIndex: " + Integer.toString(currentIpIndex)).append("\n");
        return staticIpListBuilder.toString();
    }

    @NonNull
    @Override
    public InetAddress getFirstIp() throws IpPoolException {
        LOGGER.debug("Getting IP from StaticIpPool");
        if (addresses.isEmpty()) {
            throw new IpPoolException("no-valid-ip-found");
        }

        // Turns an index past the end of the list into the checked pool exception instead of an
        // escaping IndexOutOfBoundsException.
        try {
            return addresses.get(currentIpIndex);
        } catch (IndexOutOfBoundsException e) {
            throw new IpPoolException("no-valid-ip-found");
        }
    }

    @Override
    public boolean hasAddress() {
        try {
            // False for an empty pool, and false when getFirstIp throws, for example on an index
            // past the end. Otherwise it is true, since the constructor already removed nulls and
            // wildcard addresses.
            return !addresses.isEmpty() && getFirstIp() != null && !getFirstIp().isAnyLocalAddress();
        } catch (IpPoolException e) {
            return false;
        }
    }
}
