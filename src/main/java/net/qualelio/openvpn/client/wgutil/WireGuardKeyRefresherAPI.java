/*
 * Fetches a fresh WireGuard private key for the site's dedicated IP from a web service and saves
 * it into the stored dedicated IP list. tryToRefreshWireGuardKey makes up to three POST attempts.
 * Each attempt sends the username, the dedicated IP and the security token as a form body, then
 * hands the trimmed reply to handleJsonResponse. An attempt fails on a non-200 status, on any
 * exception, or on a reply that handleJsonResponse rejects, and the loop stops at the first
 * success.
 */
package net.qualelio.openvpn.client.wgutil;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.URLConnections;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardKeyRefresherAPI {
    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardKeyRefresherAPI.class);

    /**
     * Source of the username and security token for the request, and of the SharedPreferences that
     * hold the dedicated IP list.
     */
    public final QualeLioPreferences preferences;
    /**
     * The site whose dedicated IP is sent in the request and must match the ip field in the reply.
     */
    public final QualeLioServerSite site;

    public WireGuardKeyRefresherAPI(QualeLioServerSite site, QualeLioPreferences preferences) {
        this.site = site;
        this.preferences = preferences;
    }

    /**
     * Returns false only when the reply lacks the ip or wireguard-privatekey field, or names
     * another IP; those cases make the caller retry. A site without a dedicated WireGuard key, or
     * an IP missing from the stored list, still returns true, so no retry happens and nothing is
     * stored. Malformed JSON throws JSONException, which the POST method turns into a failed
     * attempt.
     */
    public final boolean handleJsonResponse(String output) throws JSONException {
        final JSONObject json = new JSONObject(output);

        if (!json.has("ip") || !json.has("wireguard-privatekey")) {
            LOGGER.warn("WireGuardKeyRefresherAPI: WireGuard API response is not as expected!");
            return false;
        }

        final String ip = json.getString("ip");
        if (!ip.equals(site.dedicatedIp())) {
            LOGGER.warn("WireGuardKeyRefresherAPI: ip in WireGuard API response is not as expected. Expected ip {}, received {}", site.dedicatedIp(), json.getString("ip"));
            return false;
        }

        final String privateKey = json.getString("wireguard-privatekey");
        final SharedPreferences prefs = preferences.prefs;

        if (!site.hasDedicatedWireGuardPrivateKey()) {
            QualeLioPreferences.LOGGER.debug("No WireGuard key to refresh in the site {}", site.getId());
            return true;
        }

        // Replace the key of the first list entry holding this site's dedicated ip and store the list
        final DedicatedIpList list = new DedicatedIpList(prefs);
        final ArrayList dedicatedIps = list.dedicatedIps;
        for (Object entry : dedicatedIps) {
            if (!site.dedicatedIp().equals(((DedicatedIp) entry).dedicatedIp)) {
                continue;
            }
            int index = -1;
            for (int i = 0; i < list.dedicatedIps.size(); i++) {
                if (site.dedicatedIp().equals(((DedicatedIp) list.dedicatedIps.get(i)).dedicatedIp)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0 && index < list.dedicatedIps.size()) {
                final DedicatedIp old = (DedicatedIp) list.dedicatedIps.get(index);
                // The new entry copies every field of the old one and changes only the private
                // key; the tunnel type set goes through tunnelTypeSetToString because this
                // constructor takes it as a string.
                list.replace(index, new DedicatedIp(old.countryCode, old.comment, old.address, old.protocol, old.port,
                        old.ports, old.dedicatedIp, old.type, DedicatedIp.tunnelTypeSetToString(old.tunnelType),
                        old.wireGuardPort, privateKey));
            } else {
                DedicatedIpList.LOGGER.error("Can not replace wireguard key for index {} in the list", Integer.valueOf(index));
            }
            // The whole list is written back, so the other entries are stored unchanged alongside
            // the replaced one.
            DedicatedIpList.save(prefs, list.dedicatedIps);
            return true;
        }

        QualeLioPreferences.LOGGER.debug("Dedicated ip {} not in list, wireguard key will not be refreshed", site.dedicatedIp());
        return true;
    }

    /**
     * Runs the attempts back to back with no delay between them; when all three fail it only logs
     * a warning and throws nothing.
     */
    public final void tryToRefreshWireGuardKey() {
        final int maxRetries = 3;
        for (int i = 0; i < maxRetries; i++) {
            if (tryToRefreshWireGuardKeyWithPOST())
                return;
        }

        LOGGER.warn("WireGuardKeyRefresherAPI: WireGuard API Refresher failed all the retries. Key will not be refreshed.");
    }

    private boolean tryToRefreshWireGuardKeyWithPOST() {
        try {
            LOGGER.debug("WireGuardKeyRefresherAPI: Refresh Wireguard key");

            // Any exception from creating the connection or from a later step ends this attempt
            // with false through the catch below.
            HttpsURLConnection connection = URLConnections.getUrlConnection("https://vpnservice.example/wgapi.php");

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both timeouts are 3000 ms, so a stalled connect or read fails this attempt instead
            // of holding up the retries.
            connection.setConnectTimeout(3 * 1000);
            connection.setReadTimeout(3 * 1000);

            final OutputStream output = connection.getOutputStream();
            // This is a form-encoded body: username and token are URL-encoded as UTF-8, while the
            // dedicated IP is appended as it is.
            final String data = "username=" +
                    URLEncoder.encode(preferences.getUsername(), "UTF-8") +
                    "&ip=" +
                    site.dedicatedIp() +
                    "&token=" +
                    URLEncoder.encode(preferences.getSecurityToken(), "UTF-8");

            output.write(data.getBytes());
            output.flush();
            output.close();

            final int responseCode = connection.getResponseCode();
            LOGGER.debug("WireGuardKeyRefresherAPI: WireGuard API Response Code : " + responseCode);

            // Any status other than 200 counts as a failed attempt, and the body is not read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn("WireGuardKeyRefresherAPI: WireGuard API POST request not worked");
                }
                return false;
            }
            final InputStream inputStream = connection.getInputStream();
            final String response = IOUtils.toString(inputStream);
            // Trimming drops surrounding whitespace, such as a trailing newline, before the JSON
            // is parsed.
            final String cleanedJSON = response.trim();

            return handleJsonResponse(cleanedJSON);
        } catch (Exception e) {
            LOGGER.warn("WireGuardKeyRefresherAPI: WireGuard API Refresher failed", e);
            return false;
        }
    }
}
