/*
 * Runs as a background thread that re-resolves remote hostnames across all server sites and
 * persists the refreshed DNS cache json. The constructor loads the current cache, so getLastUpdate
 * has a value before any run. run builds a fresh copy from the cache and resolves hostnames taken
 * from each site's UDP config, plus dedicated IPs given as hostnames. It then stamps the copy and
 * hands the text to WorkerService for saving. The volatile aborted flag lets another thread stop a
 * run between lookups.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.common.net.InetAddresses;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.qualelio.openvpn.client.WorkerService;
import net.qualelio.openvpn.client.config.DnsJson;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalDnsJsonRefresher extends Thread {
    public static final Logger LOGGER = LoggerFactory.getLogger(LocalDnsJsonRefresher.class);

    @NonNull
    public final Context context;

    /**
     * Checked only before each lookup, so a lookup already in progress finishes. Once the flag is
     * set, run returns without saving and without replacing lastDnsJson.
     */
    public volatile boolean aborted;

    /**
     * The last cache json seen: the one loaded at construction, replaced only at the end of a
     * completed run.
     */
    @NonNull
    public DnsJson lastDnsJson;

    public LocalDnsJsonRefresher(@NonNull final Context context) {
        this.context = context;
        aborted = false;

        final QualeLioConfigImpl config = new QualeLioConfigImpl(context);
        lastDnsJson = config.loadCacheDnsJson();
    }

    /**
     * Falls back to the epoch, Date(0), when the timestamp is missing or does not parse with the
     * json's own date format, so such a cache reads as never updated.
     */
    public Date getLastUpdate() {
        final String lastUpdate;
        try {
            lastUpdate = lastDnsJson.json.getString("last-update");
        } catch (JSONException e) {
            DnsJson.LOGGER.debug("No last-update present in json");
            return new Date(0L);
        }
        try {
            return lastDnsJson.df.parse(lastUpdate);
        } catch (ParseException e) {
            DnsJson.LOGGER.error("Malformed last-update present in json {}", lastUpdate, e);
            return new Date(0L);
        }
    }

    @Override
    public void run() {
        final QualeLioConfigImpl config = new QualeLioConfigImpl(context);
        // Starts from the stored cache, so the entries of hostnames whose lookup fails are carried
        // over unchanged rather than rewritten.
        final DnsJson newDnsJson = config.loadCacheDnsJson();

        final List<String> lookupHostnames = new ArrayList<>();

        // Fetch all configured hostnames
        for (final QualeLioServerSite serverSite : config.getServerSites()) {
            // Only the UDP config file is read for remotes; a site without one contributes no
            // remotes, just warnings.
            @NonNull final File openVpnConfigFile = serverSite.getOpenVpnConfigFile(QualeLioServerSite.Protocol.UDP);
            if (openVpnConfigFile.exists()) {
                final List<String> openVpnConfig = serverSite.readConfig(openVpnConfigFile);
                lookupHostnames.addAll(serverSite.getRemotes(openVpnConfig));
            } else {
                QualeLioConfigImpl.LOGGER.warn("No UDP config for server: {}", serverSite.getId());
                QualeLioConfigImpl.LOGGER.warn("Server Info: {}", serverSite.toString());
            }
            // Dedicated IPs written as hostnames are resolved here too, since IpPoolListFactory
            // only builds pools from dedicated IPs that are already literals.
            if (serverSite.hasDedicatedIp() && !InetAddresses.isInetAddress(serverSite.dedicatedIp())) {
                lookupHostnames.add(serverSite.dedicatedIp());
            }
        }

        // Loop through all hostnames and update each record
        for (String hostname : lookupHostnames) {
            if (aborted) {
                return;
            }

            try {
                // Do the hostname lookup
                List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(hostname));
                LOGGER.debug("LookUp done for {}: {} ips found", hostname, addresses.size());
                for (InetAddress address : addresses) {
                    LOGGER.debug("   -> {}", InetAddresses.toAddrString(address));
                }

                newDnsJson.updateDnsList(hostname, addresses);
            } catch (UnknownHostException e) {
                LOGGER.debug("Skipping {}, no IP found", hostname);
            }
        }

        // Mark the dns json file with the current time
        newDnsJson.updateLastModifiedTimestamp();

        // Update if syntactically correct
        newDnsJson.updateLastModifiedTimestamp();
        final String dnsJsonString = newDnsJson.json.toString();
        if (dnsJsonString != null) {
            // The write is queued to WorkerService as a SAVE_DNS_CACHE job carrying the cache
            // directory and the json text, so the saving happens outside this thread.
            final Intent intent = new Intent(context, WorkerService.class)
                    .setAction("SAVE_DNS_CACHE");
            intent.putExtra("EXTRA_CACHE_DIR", config.cacheDir.getAbsolutePath());
            intent.putExtra("EXTRA_DNS_JSON", dnsJsonString);
            WorkerService.enqueueWork(context, intent);
        } else {
            QualeLioConfigImpl.LOGGER.error("DNS json is not syntactically correct. DNS cache could not be saved.");
        }

        lastDnsJson = newDnsJson;
    }
}
