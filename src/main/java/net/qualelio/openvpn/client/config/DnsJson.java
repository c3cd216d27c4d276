package net.qualelio.openvpn.client.config;

import net.qualelio.openvpn.client.util.Utilities;
import com.google.common.net.InetAddresses;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds resolved DNS addresses per hostname as JSON.
 */
public final class DnsJson {

    /**
     * Stamps written by updateLastModifiedTimestamp use this pattern. The Z is a literal, not a
     * zone field, so the suffix is only accurate because the formatter is forced to UTC below.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(DnsJson.class);
    public final SimpleDateFormat df;

    public final JSONObject json;

    public DnsJson() {
        this.df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        this.df.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.json = new JSONObject();
    }

    /**
     * Parse the content of an input stream to a {@link JSONObject}.
     * Falls back to an empty object if parsing fails.
     *
     * @param dnsJson the stream to parse
     */
    public DnsJson(final FileInputStream dnsJson) throws IOException {
        // Only this read can throw IOException. Content that does not parse is handled below and
        // does not fail the constructor.
        final String jsonString = Utilities.inputStreamToString(dnsJson);

        this.df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        this.df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Malformed or empty content gives an empty object, so later updates start from scratch
        // instead of failing.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (final Exception e) {
            LOGGER.error("Parsing json to JSONObject failed", e);
            jsonObject = new JSONObject();
        }
        this.json = jsonObject;
    }

    public final void updateLastModifiedTimestamp() {
        try {
            // Replaces any earlier last-update value. A failure is only logged and leaves the old
            // value in place.
            this.json.put("last-update", this.df.format(new Date()));
        } catch (final JSONException e) {
            LOGGER.error("last-update could not be updated", e);
        }
    }

    /**
     * Updates the address list for the given hostname.
     *
     * @param hostName   the hostname
     * @param inetAddresses the ip addresses of the {@code hostName}
     */
    public final void updateDnsList(final String hostName, final List<InetAddress> inetAddresses) {
        final JSONObject jsonObject = this.json;

        // Each address is stored as a bare string, with IPv6 in compressed form and no brackets.
        // An empty list stores an empty array, which still replaces the old entry.
        final JSONArray jsonArray = new JSONArray();
        for (final InetAddress inetAddress : inetAddresses) {
            jsonArray.put(InetAddresses.toAddrString(inetAddress));
        }

        final JSONObject dnsResolveObjects;
        try {
            // This throws both when resolve is missing and when it is not an object. In either
            // case a fresh resolve object holding only this hostname replaces it.
            dnsResolveObjects = jsonObject.getJSONObject("resolve");
        } catch (final JSONException e) {
            // Probably JSONException: No value for resolve
            final JSONObject dnsResolveObjects2 = new JSONObject();
            // No resolve object yet, create one
            try {
                dnsResolveObjects2.put(hostName, jsonArray);
                // Put/Overwrite dns list
                jsonObject.put("resolve", dnsResolveObjects2);
                return;
            } catch (final JSONException e2) {
                LOGGER.error("Hostname {} could not be updated", hostName, e2);
            }

            return;
        }

        // Other hostnames under resolve are kept. Only this hostname's array is replaced whole.
        try {
            // Put/Overwrite dns list
            dnsResolveObjects.put(hostName, jsonArray);
            // Put dns list
            jsonObject.put("resolve", dnsResolveObjects);
        } catch (final JSONException e) {
            LOGGER.error("Hostname {} could not be updated", hostName, e);
        }
    }
}
