package net.qualelio.openvpn.client.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolException;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolListFactory;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the VPN server configuration from app-private storage and builds server lists and
 * endpoints from it. The constructor sets up the config, cache and "current" directories and then
 * reads the config properties, so configProperties is never null once construction ends. update()
 * checks a config source and reloads the properties while holding a lock shared by all instances.
 * getServerSites merges dedicated IPs and personal servers from shared preferences with the
 * bundled sites. getWhatIsMyIpUrl picks one WireGuard-capable site from that list, resolves its IP
 * pool through getIpPoolListForWireGuard and formats an HTTPS URL from it.
 */
public final class QualeLioConfigImpl {
    public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioConfigImpl.class);
    /**
     * Static, so updates started from different instances run one at a time.
     */
    public static final Object UPDATE_LOCK = new Object();
    public final File cacheDir;
    /**
     * Not final because readCurrentConfigProperties replaces it as a whole, both on construction
     * and after each update.
     */
    public ConfigProperties configProperties;
    public final File configDir;
    public final File finalConfigDir;
    public final SharedPreferences preferences;

    public QualeLioConfigImpl(Context context) {
        this.configDir = context.getDir("config", Context.MODE_PRIVATE);
        this.cacheDir = context.getDir("cache", Context.MODE_PRIVATE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The active extracted config lives here: ConfigProperties and dns.json are both read from
        // this directory.
        this.finalConfigDir = new File(this.configDir, "current");
        readCurrentConfigProperties();
    }

    /**
     * Never returns null. A missing file logs an error and an IOException while parsing is
     * swallowed silently, and both give an empty DnsJson. The stream is closed in finally, and any
     * error on close is ignored.
     */
    public static DnsJson loadDnsJson(File file) {
        LOGGER.debug("Loading DnsJson from {}", file.getName());
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                DnsJson dnsJson = new DnsJson(fileInputStream);
                return dnsJson;
            } catch (IOException unused) {
                return new DnsJson();
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException unused2) {
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("Can not open " + file, e);
            return new DnsJson();
        }
    }

    /**
     * Combines the config's dns.json, the cached dns_local.json, user preferences and the site's
     * WireGuard remotes into one IpPoolList.
     */
    public final IpPoolList getIpPoolListForWireGuard(QualeLioServerSite qualeLioServerSite) {
        QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(this.preferences);
        DnsJson loadDnsJson = loadDnsJson(new File(this.finalConfigDir, "dns.json"));
        DnsJson loadCacheDnsJson = loadCacheDnsJson();
        WireGuardJson wireGuardJson = this.configProperties.wireGuardJson;
        ArrayList wireGuardRemotes = qualeLioServerSite.getWireGuardRemotes(wireGuardJson);
        // A dedicated IP is appended to the remotes only when it is a hostname rather than a
        // literal IPv4 or IPv6 address.
        if (qualeLioServerSite.hasDedicatedIp() && !InetAddresses.isInetAddress(qualeLioServerSite.dedicatedIp())) {
            wireGuardRemotes.add(qualeLioServerSite.dedicatedIp());
        }
        return new IpPoolListFactory(qualeLioPreferences, qualeLioServerSite, loadDnsJson, loadCacheDnsJson, wireGuardRemotes).getIpPoolList();
    }

    /**
     * Builds a new list on each call: dedicated-IP sites first, then personal remote servers, then
     * the sites from configProperties. Callers may therefore remove entries without touching the
     * config.
     */
    public final ArrayList<QualeLioServerSite> getServerSites() {
        ArrayList<QualeLioServerSite> arrayList = new ArrayList<>();
        Iterator it = new DedicatedIpList(this.preferences).iterator();
        while (it.hasNext()) {
            arrayList.add(((DedicatedIp) it.next()).getServerSite(this.finalConfigDir));
        }
        Iterator it2 = PersonalRemoteVpnServer.getPersonalRemoteVpnServerList(this.preferences).iterator();
        while (it2.hasNext()) {
            arrayList.add(((PersonalRemoteVpnServer) it2.next()).getQualeLioServerSite(this.finalConfigDir));
        }
        arrayList.addAll(this.configProperties.serverSites);
        return arrayList;
    }

    /**
     * str is a site id to exclude. Dedicated-IP sites, sites without WireGuard support and the
     * site with id str are removed, and one of the rest is picked at random. Returns "" when no
     * site remains or no IP resolves.
     */
    public final String getWhatIsMyIpUrl(String str) {
        ArrayList serverSites = getServerSites();
        Iterator it = serverSites.iterator();
        while (it.hasNext()) {
            QualeLioServerSite qualeLioServerSite = (QualeLioServerSite) it.next();
            if (qualeLioServerSite.hasDedicatedIp() || !qualeLioServerSite.isWireGuardSupported(this.configProperties.wireGuardJson) || qualeLioServerSite.getId().equals(str)) {
                it.remove();
            }
        }
        if (!serverSites.isEmpty()) {
            Collections.shuffle(serverSites);
            QualeLioServerSite qualeLioServerSite2 = (QualeLioServerSite) serverSites.get(0);
            int i = 1443;
            ArrayList wireGuardPorts = qualeLioServerSite2.getWireGuardPorts(this.configProperties.wireGuardJson);
            if (!wireGuardPorts.isEmpty()) {
                Collections.shuffle(wireGuardPorts);
                i = ((Integer) wireGuardPorts.get(0)).intValue();
            }
            // Only the first IP of the resolved pool is used. An IpPoolException from getFirstIp
            // is caught below and gives "".
            IpPoolList ipPoolListForWireGuard = getIpPoolListForWireGuard(qualeLioServerSite2);
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("https://");
                sb.append(InetAddresses.toAddrString(ipPoolListForWireGuard.getFirstIp()));
                sb.append(":");
                sb.append(i);
                sb.append("/api/v1/whatismyip");
                return sb.toString();
            } catch (IpPoolException e) {
                LOGGER.error("No valid IP found", e);
                return "";
            }
        } else {
            LOGGER.error("No WhatIsMyIp servers found");
            return "";
        }
    }

    public final DnsJson loadCacheDnsJson() {
        return loadDnsJson(new File(this.cacheDir, "dns_local.json"));
    }

    /**
     * Any I/O, certificate or runtime failure falls back to empty lists and a default
     * WireGuardJson. getServerSites then still returns the sites held in preferences.
     */
    public final void readCurrentConfigProperties() {
        File file = this.finalConfigDir;
        try {
            this.configProperties = new ConfigProperties(file);
        } catch (IOException | CertificateException | RuntimeException e) {
            LOGGER.error("Cannot load VPN server config.properties", e);
            this.configProperties = new ConfigProperties(new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new WireGuardJson());
        }
    }

    /**
     * Returns true only when a newer version was downloaded, extracted and finished. The remote
     * version must be strictly greater, so an equal version counts as up to date and returns early
     * without a reload. A ConfigSourceException at any step is logged and gives false.
     */
    public final boolean update(AbstractConfigSource abstractConfigSource) {
        synchronized (UPDATE_LOCK) {
            boolean z = false;
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Checking for updated config.zip");
                }
                abstractConfigSource.checkForUpdate();
                if (abstractConfigSource.configTxt.version <= abstractConfigSource.currentVersion) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("config.zip is up to date");
                    }
                    return false;
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("A newer config.zip is available");
                    }
                    abstractConfigSource.downloadToMemory();
                    abstractConfigSource.extract();
                    abstractConfigSource.finish();
                    z = true;
                }
            } catch (ConfigSourceException e) {
                LOGGER.error("Updating config.zip failed", e);
            }
            // Reached after a successful install and also after a ConfigSourceException. The
            // in-memory properties then match whatever is currently on disk.
            readCurrentConfigProperties();
            LOGGER.debug("Successfully updated config.zip");
            return z;
        }
    }
}
