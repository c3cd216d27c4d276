/*
 * Loads, names and stores nameserver choices. The constructor reads the user's saved chain from
 * SharedPreferences through addNameserverToBuilder, and builds a default list from two parallel
 * string-array resources: one of names, one of comma-separated addresses. Both paths parse
 * addresses with Guava's InetAddresses and drop an entry whose text fails to parse, without
 * failing the whole load. save writes the count and per-index keys that the constructor reads
 * back, and getDnsChars turns either list into display names.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared methods to handle:
 *  - defined default DNSes
 *  - DNS chain defined by the user
 */
public final class DNSList {

    /** Logger for this class. */
    public static final Logger LOGGER = LoggerFactory.getLogger(DNSList.class);

    /**
     * Index 0 is always the no-argument Nameserver; resource-defined entries follow in resource
     * order.
     */
    public final ArrayList defaultDNSes;

    /**
     * Holds the entries parsed from the saved chain, in saved index order. Entries that failed to
     * parse are absent, so list positions can differ from the stored indexes.
     */
    public ArrayList customDNSes;

    /**
     * Constructor that retrieves the DNS chain saved by the user and the list of default DNSes.
     */
    public DNSList(Context context, SharedPreferences sharedPref) {

        // build the chain of DNS saved by the user
        ImmutableList.Builder<Nameserver> defaultServersBuilder = ImmutableList.builder();
        // A missing count reads as 0, which gives an empty chain.
        int elementNumber = sharedPref.getInt("nameservers.custom-dns.count", 0);
        for (int i=0; i<elementNumber; i++) {
            // Each index is loaded on its own. A bad entry, such as a key stored with another type
            // that makes SharedPreferences throw ClassCastException, is logged and skipped without
            // losing the others.
            try {
                addNameserverToBuilder(sharedPref, defaultServersBuilder, i);

            } catch (RuntimeException e) {
                LOGGER.error("Can't load custom server with custom dns from preferences", e);
            }
        }
        // Copied into a mutable list so the chain can be edited before it is handed to save.
        customDNSes = new ArrayList(defaultServersBuilder.build());


        // create a list of default DNSes
        defaultDNSes = new ArrayList();
        defaultDNSes.add(new Nameserver());

        // load additional default DNSes from the predefined list
        String[] keysArray = context.getResources().getStringArray(R.array.settings_network_custom_dns_entries);
        String[] valuesArray = context.getResources().getStringArray(R.array.settings_network_custom_dns_summaries);

        // The two arrays are paired by position. If their lengths differ, no entry is paired and
        // only the index-0 entry is kept.
        if (keysArray.length != valuesArray.length) {
            LOGGER.error("Default DNS could not be initialized: DNS Names length: " +
                    keysArray.length + ", while DNS values length: " + valuesArray.length);
            return;
        } else {
            for (int i = 0; i<keysArray.length; i++) {
                try{

                    String[] tmpIps = valuesArray[i].split(",");
                    ArrayList tmpArrayIps = new ArrayList();
                    for (int j=0; j<tmpIps.length; j++) {
                        InetAddress tmpIp = InetAddresses.forString(tmpIps[j].trim());
                        tmpArrayIps.add(tmpIp);
                    }

                    defaultDNSes.add(new Nameserver(keysArray[i], tmpArrayIps));

                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Warning, default DNS " + keysArray[i] + " has unexpected IPs: " +
                            valuesArray[i]);
                }

            }
        }

    }


    /**
     * Add DNS servers to the DNSList.
     */
    public static void addNameserverToBuilder(SharedPreferences sharedPref, ImmutableList.Builder<Nameserver> defaultServersBuilder, int i) {

        // retrieve elements from Preferences
        String mName = sharedPref.getString("nameservers.custom-dns.items." + i + "name", "default");

        // Keys have no dot before the suffix, e.g. "nameservers.custom-dns.items.0dns". An absent
        // value yields "", which splits into one empty part; InetAddresses rejects it, so the
        // entry is logged and left out. Parts are not trimmed here, so a space after a comma also
        // fails; save joins with a bare comma, which matches this.
        String mDNS = sharedPref.getString("nameservers.custom-dns.items." + i + "dns", "");
        String[] tmpIps = mDNS.split(",");
        ArrayList tmpArrayIps = new ArrayList();

        try{

            for (int j=0; j<tmpIps.length; j++) {
                InetAddress tmpIp = InetAddresses.forString(tmpIps[j]);
                tmpArrayIps.add(tmpIp);
            }
            
            defaultServersBuilder.add(new Nameserver(mName, tmpArrayIps));

        } catch (IllegalArgumentException e) {
            String errorMsg = "Warning, wrong DNS saved in preferences: " + mName + " - " + mDNS;
            LOGGER.warn(errorMsg);
        }

    }


    /**
     * Add DNS servers to the DNSList.
     */
    public static void addNameserverToBuilder_OLD(SharedPreferences sharedPref, ImmutableList.Builder<Nameserver> defaultServersBuilder, int i) {

        // retrieve elements from Preferences
        String mName = sharedPref.getString("nameservers.custom-dns.items." + i + "name", "default");
        ArrayList tmpArrayIps = new ArrayList();

        // Reads a two-slot layout. dns1 must parse, and dns2 is added only when non-empty. A parse
        // failure is logged at debug level and nothing is added to the builder.
        String mDNS1 = sharedPref.getString("nameservers.custom-dns.items." + i + "dns1", "");
        String mDNS2 = sharedPref.getString("nameservers.custom-dns.items." + i + "dns2", "");



        try{

            tmpArrayIps.add(InetAddresses.forString(mDNS1));
            if (!TextUtils.isEmpty(mDNS2))
                tmpArrayIps.add(InetAddresses.forString(mDNS2));

            defaultServersBuilder.add(new Nameserver(mName, tmpArrayIps));

        } catch (IllegalArgumentException e) {
            String errorMsg = "Skipping wrong nameserver saved in preferences: " + mName + " - " + mDNS1 + ", " + mDNS2;
            LOGGER.debug(errorMsg);
        }

    }


    /**
     * Returns the name of each Nameserver in list order, so index i of the result labels index i
     * of the list. Every element must be a Nameserver, or the cast throws ClassCastException.
     */
    public static String[] getDnsChars(final ArrayList nameservers) {
        String[] returnArray = new String[nameservers.size()];

        for (int i=0; i<nameservers.size(); i++)
            returnArray[i] = ((Nameserver)nameservers.get(i)).name;
        return returnArray;
    }


    public static void save(SharedPreferences sharedPref, List nameservers) {

        net.qualelio.openvpn.client.config.Nameserver nameserver = null;
        SharedPreferences.Editor editor = sharedPref.edit();

        // delete the current settings
        int count = sharedPref.getInt("nameservers.custom-dns.count", 0);
        // Removes the keys of the previously stored count first, so saving a shorter list leaves
        // no stale trailing entries.
        for (int i=0; i<count; i++) {
            editor.remove("nameservers.custom-dns.items." + i + "name");
            editor.remove("nameservers.custom-dns.items." + i + "dns");
        }
        editor.remove("nameservers.custom-dns.count");

        // save the number of elements
        count = nameservers.size();
        // Count and items are written in the same key format that the constructor and
        // addNameserverToBuilder read.
        editor.putInt("nameservers.custom-dns.count", count);

        // save the list of elements
        for (int i=0; i<count; i++) {
            nameserver = (Nameserver) nameservers.get(i);
            ArrayList tmpArrayIps = nameserver.getDnsAsString();

            editor.putString("nameservers.custom-dns.items." + i + "name", nameserver.name);
            // Addresses are joined with a bare comma, e.g. two addresses become "a,b", which
            // addNameserverToBuilder splits back apart.
            editor.putString("nameservers.custom-dns.items." + i + "dns", TextUtils.join(",", tmpArrayIps));

        }

        // commit writes synchronously. None of the removals or puts take effect before this call.
        editor.commit();

    }

}
