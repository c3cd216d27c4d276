/*
 * Holds a fixed list of IP addresses for one hostname, with a current index choosing the address
 * getFirstIp returns. A literal IP hostname is used directly. Any other hostname is looked up as
 * resolve.<hostname> in the DnsJson data, and each entry is parsed on its own. shuffleIps moves
 * the index to a random position. The source value only appears in logs and in prettyPrint.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;


import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.qualelio.openvpn.client.config.DnsJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsJsonIpPool implements IpPoolInterface {

    public enum DnsJsonSource {
        FROM_CACHE,
        FROM_CONFIG
    }

    public static final Logger LOGGER = LoggerFactory.getLogger(DnsJsonIpPool.class);
    public int currentIpIndex;
    public final DnsJsonSource source;
    public final List<InetAddress> addresses;

    /**
     * A null DnsJson throws even when the hostname is an IP literal.
     */
    public DnsJsonIpPool(String hostname, DnsJson dns, DnsJsonSource dnsJsonSource) {
        List<InetAddress> addresses1;
        if (dns == null)
            throw new NullPointerException();

        // Guava's InetAddresses parses IPv4 or IPv6 literals without any DNS query.
        if(InetAddresses.isInetAddress( hostname ) ) {
            addresses1 = ImmutableList.of(InetAddresses.forString(hostname));
        } else {
            // try fetch from config and parse
            JSONArray jsonIps;
            try {
                jsonIps = dns.json.getJSONObject("resolve").getJSONArray(hostname);
            } catch (JSONException e) {
                // A missing "resolve" object or hostname key leaves the pool empty.
                jsonIps = null;
            }
            if(jsonIps == null)
                addresses1 = Collections.emptyList();
            else {
                addresses1 = new ArrayList<>(jsonIps.length());
                for(int i = 0; i < jsonIps.length(); i++) {
                    try {
                        addresses1.add(InetAddresses.forString(jsonIps.getString(i)));
                    } catch (IllegalArgumentException | JSONException e) {
                        DnsJson.LOGGER.error("Can not parse ip address from json", e);
                    }
                }
            }
        }
        this.addresses = addresses1;
        currentIpIndex = 0;
        source = dnsJsonSource;
    }

    @Override
    public InetAddress getFirstIp() throws IpPoolException {
        LOGGER.debug("Getting IP from DnsJsonIpPool, from source {}", source.toString());
        if (addresses.isEmpty())
            throw new IpPoolException("no-valid-ip-found");

        // currentIpIndex is public, so an out-of-range value set from outside reaches here and
        // becomes an IpPoolException.
        try{
            return addresses.get(currentIpIndex);
        } catch (IndexOutOfBoundsException e) {
            throw new IpPoolException("no-valid-ip-found");
        }
    }

    @Override
    public boolean hasAddress() {
        boolean result = false;
        try {
            // False for an empty pool, for an index error, or when the current address is the
            // wildcard address.
            if( ! addresses.isEmpty() && getFirstIp() != null && ! getFirstIp().isAnyLocalAddress() )
                result = true;
        } catch( IpPoolException e ) {

        }
        return result;
    }

    @Override
    public String prettyPrint() {
        final StringBuilder sb = new StringBuilder();
        // Always labels the pool LOCAL_LOOKUP, whether the data came from the cache or the config.
        sb.append("Type: ").append(IpPoolType.LOCAL_LOOKUP.name()).append("\n");
        sb.append("Source:").append(source.toString()).append("\n");
        sb.append("Ip: ");
        // Writes each address as "index:address, " on one line, with currentIndex appended after
        // the last comma.
        for (int index = 0; index < addresses.size(); index++) {
            sb.append(Integer.toString(index))
                    .append(":")
                    .append(InetAddresses.toAddrString(addresses.get(index)))
                    .append(", ");
        }
        sb.append("currentIndex: ").append(Integer.toString(currentIpIndex)).append("\n");
        return sb.toString();
    }

    @Override
    public void shuffleIps() {
        if (!addresses.isEmpty()) {
            // Pick a random index as the current address
            Random random = new Random();
            // nextInt(size) returns 0 to size-1, so a single-address pool always stays at 0. An
            // empty pool keeps its index unchanged.
            currentIpIndex = random.nextInt(addresses.size());
        }
    }
}
