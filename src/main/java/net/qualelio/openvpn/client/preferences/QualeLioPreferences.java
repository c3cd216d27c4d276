/*
 * Reads and writes the app's settings in one SharedPreferences store: credentials, security token,
 * DNS, proxy, pinned IPs, protocol, locale, location and server sorting. Credentials and the
 * security token are stored Salsa20-encrypted and Base64-encoded, using the shared nonce and key
 * fields. The other getters read plain keys and fall back to a default. Some writes commit
 * synchronously and others apply asynchronously. Per-run username and password go to
 * CredentialsStore rather than to the preferences.
 */
package net.qualelio.openvpn.client.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.config.Salsa20;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;
import net.qualelio.openvpn.client.screens.serverslist.QualeLioServerSorting;
import net.qualelio.openvpn.client.torguardapi.CredentialsStore;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualeLioPreferences {
    public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioPreferences.class);

    /**
     * Backing store for every getter and setter here; all keys below live in this one file.
     */
    public final SharedPreferences prefs;

    /**
     * Turned into UTF-8 bytes on each call and passed with the key to Salsa20, so credentials and
     * the security token must be read with the same value they were written with.
     */
    public char[] nonce = {'e', 'I', 'r', 'c', '0', 'c', 'r', 'g'};
    /**
     * Paired with nonce on every encrypt and decrypt; changing it makes previously stored
     * credentials and tokens unreadable, and they then come back as empty.
     */
    public char[] key = {'C', 'm', 'X', 'M', 'H', 'z', 'M', 'L', 'X', '5', '0', 'p', '0', 'q', 'u', 'b', 'D', 'O', 'w', 'z', 'l', 'N', 'l', 'q', 'l', 't', '2', '4', 'y', 's', '0', 'U'};

    /**
     * Takes a store from the caller, so the same logic works on any SharedPreferences instance.
     */
    public QualeLioPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @SuppressWarnings("WeakerAccess")
    public QualeLioPreferences(@NonNull Context context) {
        Preconditions.checkNotNull(context, "context");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads from the decrypted credentials JSON; returns an empty string when the field is absent
     * or cannot be read as a string.
     */
    public String getPassword() {
        final JSONObject credentials = this.getCredentials();
        if (!credentials.has("password")) {
            return "";
        }
        try {
            return credentials.getString("password");
        } catch(JSONException e) {
            LOGGER.debug("Error getting credentials", e);
            return new String();
        }
    }

    /**
     * Same lookup as getPassword, for the "username" field of the decrypted credentials.
     */
    public String getUsername() {
        final JSONObject credentials = this.getCredentials();
        if (!credentials.has("username")) {
            return "";
        }
        try {
            return credentials.getString("username");
        } catch(JSONException e) {
            LOGGER.debug("Error getting credentials", e);
            return new String();
        }

    }

    /**
     * Reverses setCredentials: Base64-decode, run Salsa20 crypt, then parse as UTF-8 JSON. A
     * missing value or any failure gives an empty JSONObject, so callers never see null.
     */
    public final JSONObject getCredentials() {
        try {
            String base64 = prefs.getString("credentials", "");
            if (TextUtils.isEmpty(base64)) {
                return new JSONObject();
            }
            // The same crypt call is used to write and to read, so decryption is just the same
            // cipher run again over the stored bytes.
            String jsonString = new String(new Salsa20(new String(this.nonce).getBytes("UTF-8"), new String(this.key).getBytes("UTF-8")).crypt(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
            return new JSONObject(jsonString);
        } catch (Exception e) {
            LOGGER.debug("Error while reading credentials", e);
            return new JSONObject();
        }
    }

    /**
     * Only stages the encrypted value on the caller's editor; nothing is saved until that editor
     * is committed or applied. Failures are logged and leave the editor unchanged.
     */
    public void setCredentials(String username, String password, SharedPreferences.Editor editor) {
        try {
            final JSONObject credentialsJson = new JSONObject();
            credentialsJson.put("username", username);
            credentialsJson.put("password", password);
            byte[] json = new Salsa20(new String(this.nonce).getBytes("UTF-8"), new String(this.key).getBytes("UTF-8")).crypt(credentialsJson.toString().getBytes("UTF-8"));
            // NO_WRAP gives a single-line value, and the DEFAULT decode in getCredentials accepts
            // it.
            String base64 = Base64.encodeToString(json, Base64.NO_WRAP);
            editor.putString("credentials", base64);
        } catch (Exception e) {
            LOGGER.debug("Error while writing credentials");
        }
    }

    /**
     * Stores the credentials encrypted; they are kept across starts.
     */
    public void saveCredentials(String username, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        setCredentials(username, password, editor);
        // commit writes synchronously, so a getCredentials call right after sees the new value.
        editor.commit();
    }

    /**
     * The username for this run of the app only.
     */
    public void setUsername(String username) {
        CredentialsStore.username = username;
    }

    public void setPassword(String password) {
        CredentialsStore.password = password;
    }

    /**
     * The account server's security token, stored encrypted; empty when there is none.
     */
    public String getSecurityToken() {
        // Same decode-and-decrypt path as getCredentials, but returns the plain string; any
        // failure yields "".
        try {
            String base64 = prefs.getString("security-token", "");
            if (TextUtils.isEmpty(base64)) {
                return "";
            }
            return new String(new Salsa20(new String(this.nonce).getBytes("UTF-8"), new String(this.key).getBytes("UTF-8")).crypt(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            LOGGER.debug("Error while reading the security token", e);
            return "";
        }
    }

    public boolean refreshDnsCacheOnConnected() {
        return prefs.getBoolean("network.refresh_dns_cache_on_connected", true);
    }

    public int networkSleepDuration() {
        // A stored value that is not an integer makes parseInt throw NumberFormatException. The
        // "-1" default is used when the key is absent.
        return Integer.parseInt(prefs.getString("network.sleepstart", "-1"));
    }

    /**
     * Older two-field layout (dns1, dns2). A malformed address makes InetAddresses.forString throw
     * IllegalArgumentException to the caller.
     */
    public Nameserver getCustomNameServer_OLD() throws IllegalArgumentException {
        Nameserver newNS = new Nameserver();
        String name = prefs.getString("nameservers.custom-dns.name", newNS.name);
        // The default Nameserver's name works as the "nothing set" marker, so a custom entry with
        // that same name is also treated as unset.
        if (name.equals(newNS.name)) {
            // no custom nameserver set
            return newNS;
        }
        String dns1 = prefs.getString("nameservers.custom-dns.dns1", "");
        String dns2 = prefs.getString("nameservers.custom-dns.dns2", "");
        ArrayList<InetAddress> dns = new ArrayList<>();
        if (!TextUtils.isEmpty(dns1)) {
            dns.add(InetAddresses.forString(dns1));
        }
        if (!TextUtils.isEmpty(dns2)) {
            dns.add(InetAddresses.forString(dns2));
        }
        return new Nameserver(name, dns);
    }

    @NonNull
    public Nameserver getCustomNameServer() {
        Nameserver newNS = new Nameserver();
        String name = prefs.getString("nameservers.custom-dns.name", newNS.name);
        if (name.equals(newNS.name)) {
            // no custom nameserver set
            return newNS;
        }
        String dnsString = prefs.getString("nameservers.custom-dns.dns", "");
        String dnsStringArray[] = dnsString.split(",");
        ArrayList<InetAddress> dns = new ArrayList<>();
        for (int i = 0; i < dnsStringArray.length; i++) {
            try {
                // A bad entry is skipped with a warning rather than failing. An empty stored
                // string splits to [""], which fails here, so the result is an empty Nameserver.
                dns.add(InetAddresses.forString(dnsStringArray[i]));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Warning, wrong IP " + dnsStringArray[i] + " saved for nameserver " + name);
            }
        }
        if (dns.isEmpty()) {
            LOGGER.warn("Warning, empty Nameserver created from preference: " + name + " - " + dnsString);
        }
        return new Nameserver(name, dns);
    }

    public void setNameServer(Nameserver ns) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nameservers.custom-dns.name", ns.name);
        // Comma-joined so getCustomNameServer can split it back. commit makes the write
        // synchronous.
        editor.putString("nameservers.custom-dns.dns", TextUtils.join(",", ns.getDnsAsString()));
        editor.commit();
    }

    public String customProxyProtocolType() {
        return prefs.getString("custom_proxy_protocol_type", "HTTP");
    }

    public ProxyType customProxyType() {
        // valueOf throws IllegalArgumentException if the stored name matches no ProxyType
        // constant.
        return ProxyType.valueOf(prefs.getString("custom_proxy_type", ProxyType.NONE.name()));
    }

    public boolean stealthActive() {
        return customProxyType() == ProxyType.STEALTH;
    }

    public String customProxyAddress() {
        return prefs.getString("custom_proxy_address", "");
    }

    public String customProxyPort() {
        return prefs.getString("custom_proxy_port", "");
    }

    /**
     * Drops the stored credentials and then every personal remote server. The security token key
     * is left in place.
     */
    public void forgetCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("credentials");
        editor.commit();
        PersonalRemoteVpnServer.removeAll(prefs);
    }

    public String pinnedIp(String servername) {
        // The key embeds the server name: "nl1" reads "public.nl1.pinned-ip".
        return prefs.getString(String.format("public.%s.pinned-ip", servername), "");
    }

    public void setIsPinnedIpEnabled(String servername, boolean enabled) {
        // apply writes asynchronously, unlike the commit calls above.
        prefs.edit().putBoolean(String.format("public.%s.pinned-ip.enabled", servername), enabled).apply();
    }

    public boolean isPinnedIpEnabled(String servername) {
        return prefs.getBoolean(String.format("public.%s.pinned-ip.enabled", servername), false);
    }

    public String defaultCipher() {
        return prefs.getString("default-cipher", null);
    }

    /**
     * The port/auth chosen on the main screen, or null when none was.
     */
    public String defaultSpinnerPortAuth() {
        // Reads the same key as defaultSpinnerCipher; the two differ only in the default, null
        // here and "Auto" there.
        return prefs.getString("default-spinner-cipher", null);
    }

    public String defaultSpinnerCipher() { return prefs.getString("default-spinner-cipher", "Auto"); }

    public QualeLioServerSite.Protocol defaultProtocol() {
        return QualeLioServerSite.Protocol.valueOf(prefs.getString("default-protocol", QualeLioServerSite.Protocol.UDP.toString()));
    }

    public VpnProtocol getDefaultVpnProtocol() {
        // Without WireGuard support the stored choice is ignored and OpenVpn is always returned.
        if (!ApiLevel14.API_LEVEL.isWireGuardSupported()) {
            return VpnProtocol.valueOf(VpnProtocol.OpenVpn.toString());
        }
        return VpnProtocol.valueOf(prefs.getString("default-vpn-protocol", VpnProtocol.WireGuard.toString()));
    }

    public String getLocale() {
        // Defaults to Locale.ENGLISH's string form, "en". The value "auto" means follow the system
        // language.
        return prefs.getString("general.language", String.valueOf(Locale.ENGLISH));
    }

    public boolean isSystemLanguageEnabled() {
        return getLocale().equals("auto");
    }

    public String getMockLocationCoordinatesKey() {
        return prefs.getString("qualelio.mock.location.coordinates", "server_coordinates");
    }

    public long getDurationVpnUsage() {
        // 0 when never stored.
        return prefs.getLong("qualelio.vpn.in.use.since", 0);
    }

    public Location getMyLocation() {
        // Expects JSON whose latitude and longitude are strings, parsed with parseDouble. With no
        // value or a JSON error, it returns a Location with provider "no-location" and no
        // coordinates set.
        String jsonString = prefs.getString("qualelio.my.location", null);
        if (jsonString == null)
            return new Location("no-location");

        try {
            JSONObject data = new JSONObject(jsonString);
            final double latitude = Double.parseDouble(data.getString("latitude"));
            final double longitude = Double.parseDouble(data.getString("longitude"));
            Location location = new Location("my-location");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Location("no-location");
    }

    public QualeLioServerSorting getServerListSorting() {
        String sorting = prefs.getString("qualelio.server.list.sorting", null);
        if (sorting == null) {
            return QualeLioServerSorting.Custom_First;
        }

        try {
            for (QualeLioServerSorting value : QualeLioServerSorting.values()) {
                // Matches the stored text against each constant's key, ignoring case.
                if (value.key.equalsIgnoreCase(sorting)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid QualeLioServerSorting string.");
        }
        catch (IllegalArgumentException e) {
            // Sorting is none existing. Reset setting to default.
            prefs.edit().remove("qualelio.server.list.sorting").apply();
        }

        return QualeLioServerSorting.Custom_First;
    }
}
