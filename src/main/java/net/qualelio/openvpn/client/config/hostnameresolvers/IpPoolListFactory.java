/*
 * Builds the layered address pool for one server site from its remote entries, the user
 * preferences, and two DNS json stores: one from configuration and one cache. Remotes are split
 * into IP literals and hostnames, and the hostnames may be resolved on the spot. Pools are then
 * prepended so the order of precedence is dedicated IP, pinned IP, cache layer, configuration
 * layer. The whole list is shuffled once before it is returned.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.qualelio.openvpn.client.config.DnsJson;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IpPoolListFactory {
    public static final Logger LOGGER = LoggerFactory.getLogger(IpPoolListFactory.class);

    @NonNull
    public final QualeLioServerSite serverSite;

    @NonNull
    public final DnsJson configJson;

    @NonNull
    public final DnsJson cacheJson;

    @NonNull
    public final List<String> remotes;

    @NonNull
    public final QualeLioPreferences preferences;

    public IpPoolListFactory(@NonNull final QualeLioPreferences preferences, @NonNull final QualeLioServerSite serverSite,
                             @NonNull final DnsJson configJson, @NonNull final DnsJson cacheJson,
                             @NonNull final List<String> remotes) {
        this.preferences = preferences;
        this.serverSite = serverSite;
        this.configJson = configJson;
        this.cacheJson = cacheJson;
        this.remotes = remotes;
    }

    @NonNull
    public IpPoolList getIpPoolList() {
        final SharedPreferences prefs = this.preferences.prefs;

        final List<String> hostnameList = new ArrayList<>();
        final ArrayList<InetAddress> staticIpAddressList = new ArrayList<>();

        // Fetch all configured hostnames
        for (final String remote : remotes) {
            // Anything Guava does not accept as an IP literal is treated as a hostname, so the two
            // loops together place every remote in exactly one list.
            if (!InetAddresses.isInetAddress(remote)) {
                hostnameList.add(remote);
            }
        }

        // Fetch all configured ip addresses
        final List<String> ipAddressList = new ArrayList<>();
        for (final String remote : remotes) {
            if (InetAddresses.isInetAddress(remote)) {
                ipAddressList.add(remote);
            }
        }

        // Convert to InetAddress
        for (String ipAddress : ipAddressList) {
            try {
                staticIpAddressList.add(InetAddresses.forString(ipAddress));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Skip bad ip address {}", ipAddress, e);
            }
        }

        // On by default. Resolved addresses are appended to staticIpAddressList, so the static
        // pools built below serve literal remotes and looked-up addresses together. This must run
        // before those pools are created, because StaticIpPool copies the list it is given.
        final boolean doHostnameLookup = prefs.getBoolean("network.do_hostname_lookup_on_connecting", true);
        if (doHostnameLookup) {
            final List<InetAddress> lookupHostnameList = new ArrayList<>();

            for (String hostname : hostnameList) {
                try {
                    // Do the hostname lookup
                    List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(hostname));
                    LOGGER.debug("LookUp done for {}: {} ips found", hostname, addresses.size());
                    for (InetAddress address : addresses) {
                        LOGGER.debug("   -> {}", InetAddresses.toAddrString(address));
                    }
                    lookupHostnameList.addAll(addresses);

                    // The cache json is updated only after a successful lookup; a hostname that
                    // fails to resolve leaves its cache entry untouched.
                    cacheJson.updateDnsList(hostname, addresses);
                } catch (UnknownHostException e) {
                    LOGGER.debug("Skipping {}, no IP found", hostname);
                }
            }
            staticIpAddressList.addAll(lookupHostnameList);
        }

        // This is a plain IpPoolList, so shuffleIps keeps its top-level order. Layers are inserted
        // at index 0 in the order config, cache, pinned, dedicated, which leaves the list reading
        // dedicated, pinned, cache, config. getFirstIp tries them in that order.
        final IpPoolList mainList = new IpPoolList();

        {
            // Contents
            //   1. Dns list for remote from config
            //   2. List of static ips
            final IpPoolList configIpPoolShuffleList = new ShuffleIpPoolList();
            for (final String hostname : hostnameList) {
                final DnsJsonIpPool ddp = new DnsJsonIpPool(hostname, configJson, DnsJsonIpPool.DnsJsonSource.FROM_CONFIG);
                configIpPoolShuffleList.ipPoolList.add(ddp);
            }

            // Both layers receive the same list, but each StaticIpPool copies it and later picks
            // its own random index.
            IpPoolInterface ipPoolInterface = new StaticIpPool(staticIpAddressList);
            configIpPoolShuffleList.ipPoolList.add(ipPoolInterface);

            mainList.ipPoolList.add(0, configIpPoolShuffleList);
        }

        // On by default. When off, the cache layer is left out and only the configuration layer
        // sits behind the pinned and dedicated pools.
        if (prefs.getBoolean("network.refresh_dns_cache_on_connected", true)) {
            // Contents
            //   1. Dns list for remote from cache
            //   2. List of static ips
            final IpPoolList cacheIpPoolShuffleList = new ShuffleIpPoolList();
            for (final String hostname : hostnameList) {
                final DnsJsonIpPool ddp = new DnsJsonIpPool(hostname, cacheJson, DnsJsonIpPool.DnsJsonSource.FROM_CACHE);
                cacheIpPoolShuffleList.ipPoolList.add(ddp);
            }

            IpPoolInterface ipPoolInterface = new StaticIpPool(staticIpAddressList);
            cacheIpPoolShuffleList.ipPoolList.add(ipPoolInterface);

            mainList.ipPoolList.add(0, cacheIpPoolShuffleList);
        }

        {
            // add PinnedIp in front if defined
            IpPoolInterface ipPoolInterface = new PinnedIpPool(this.preferences, serverSite.getId());
            mainList.ipPoolList.add(0, ipPoolInterface);
        }

        {
            // if available add DedicatedIp in front
            if (serverSite.hasDedicatedIp()) {
                // A dedicated IP given as a hostname produces no pool here.
                if (InetAddresses.isInetAddress(serverSite.dedicatedIp())) {
                    final DedicatedIpPool dedicatedIpPool = new DedicatedIpPool(InetAddresses.forString(serverSite.dedicatedIp()));
                    mainList.ipPoolList.add(0, dedicatedIpPool);
                }
            }
        }


        // Shuffles recursively. Each layer list shuffles its children and then reorders them
        // randomly, while the dedicated and pinned pools ignore the call.
        mainList.shuffleIps();
        LOGGER.debug("IpPool created: {}", mainList.prettyPrint());

        return mainList;
    }
}
