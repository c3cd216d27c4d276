/*
 * Wraps the app's default SharedPreferences with typed getters and setters for server, cipher,
 * network, power-saving, DNS, proxy and credential settings, each with its own fallback value.
 * Most setters open their own editor and commit at once, while the Edit class batches changes
 * until its commit. migrate rewrites keys from older layouts, so readers of the new keys see
 * migrated values only after it has run. Credentials are stored as one JSON object under a single
 * key, run through Salsa20 with the nonce and key fields and then Base64-encoded. The proxy type
 * strings come from resources and live in static fields shared by all instances.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;

import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.RestrictedAppList;
import net.qualelio.openvpn.client.config.Salsa20;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualeLioPreferences {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualeLioPreferences.class);

    /**
     * The same store is passed to RestrictedAppList and DNSList, which read their own keys from
     * it.
     */
    public final SharedPreferences prefs;

    private static final String USERNAME   = "username";
    private static final String PASSWORD   = "password";
    private static final String PERSISTENT_TUN = "persistentTun";
    private static final String AUTO_LOGIN = "autoLogin";
    private static final String AUTO_CONNECT_ON_BOOT = "autoConnectOnBoot";


    private static final String NETWORK_BYPASS_LAN = "network.bypass_lan";
    private static final String NETWORK_VPN_ON_WLAN = "network.vpn_on_wlan";
    /**
     * Joined with an SSID to form one boolean key per excluded network, for example SSID Cafe
     * gives network.vpn_on_wlan.excluded_wifi.Cafe.
     */
    private static final String NETWORK_VPN_ON_WLAN_EXCLUDED_WIFI_PREFIX = "network.vpn_on_wlan.excluded_wifi.";
    private static final String NETWORK_PREVENT_IPV6_LEAK = "network.prevent_ipv6_leak";
    /**
     * Holds the name of a ServerIpLookupType constant.
     */
    protected static final String NETWORK_SERVER_IP_LOOKUP = "network.server_ip_lookup";

    private static final String CREDENTIALS = "credentials";

    private static final String CUSTOMPROXYTYPE = "custom_proxy_type";
    private static final String CUSTOM_PROXY_PROTOCOL_TYPE = "custom_proxy_protocol_type";
    private static final String CUSTOM_PROXY_ADDRESS = "custom_proxy_address";
    private static final String CUSTOM_PROXY_PORT = "custom_proxy_port";
    private static final String STEALTH_PROXY_SERVER_ID = "stealth_proxy_server_id";
    private static final String STEALTH_PROXY_PORT = "stealth_port";


    private static final String RESTRICTEDAPP_MODE = "restrictedApps.mode";
    private static final String RESTRICTEDAPP_ACTIVE = "restrictedApps.active";

    private static final String CUSTOM_DNS_NAME = "nameservers.custom-dns.name";
    private static final String CUSTOM_DNS_DNS = "nameservers.custom-dns.dns";
    /**
     * The older layout kept one address per key; migrate reads these two keys and then deletes
     * them.
     */
    private static final String CUSTOM_DNS_DNS1_OLD = "nameservers.custom-dns.dns1";
    private static final String CUSTOM_DNS_DNS2_OLD = "nameservers.custom-dns.dns2";
    /**
     * Addresses are joined with this token under CUSTOM_DNS_DNS and split on it when read back.
     */
    public static final String CUSTOM_DNS_SEPARATION_TOKEN = ",";


    private static final String DEFAULT_SERVER = "default-server";
    private static final String DEFAULT_PROTOCOL = "default-protocol";
    private static final String DEFAULT_SPINNER_CIPHER = "default-spinner-cipher";
    private static final String DEFAULT_CIPHER = "default-cipher";
    private static final String DEFAULT_CIPHER_NAME = "default-cipher-name";

    public static final String SHOW_CIPHER_WARNING = "showcipherwarning";

    /**
     * These are overwritten from string resources by every constructor call, and the stored proxy
     * type is compared against them by equality.
     */
    public static String customProxy;
    public static String stealthProxy;
    public static String noProxy;
    public static final String HTTP_CUSTOM_PROXY_PROTOCOL_TYPE = "HTTP";
    public static final String SOCKS5_CUSTOM_PROXY_PROTOCOL_TYPE = "SOCKS5";

    /**
     * Used when no stealth port has been stored.
     */
    private static final int DEFAULT_STEALTH_PROXY_PORT = 5037;

    /**
     * Keys from older layouts that migrate deletes or converts.
     */
    private static final String OBSOLETE__DEFAULT_PORT = "default-port";
    private static final String OBSOLETE__NETWORK_RESOLVE_REMOTE_HOSTNAMES_WITH_FALLBACK_IPS = "network.resolve_remote_hostnames_with_fallback_ips";

    private static final String STUNNEL_ENABLED = "stunnel-enabled";

    public static final String NETWORK_SCREENSAVERON = "network.screenSaverOn";

    public static final String NETWORK_RECONNECT_ON_NETWORK_CHANGE = "network.reconnect_on_network_change";

    public static final String NETWORK_RECONNECT_ON_SCREEN_BACK_ON = "network.reconnectonscreenbackon";

    /**
     * Stored as a string that holds an integer; the default "-1" means the sleep duration is off.
     */
    public static final String NETWORK_SLEEPSTART = "network.sleepstart";

    /**
     * Both arrays are turned into UTF-8 bytes for Salsa20 when credentials are written and when
     * they are read. If they change, stored credentials no longer decode and getCredentials
     * returns an empty object.
     */
    char [] nonce = {};
    char [] key = {};


    public QualeLioPreferences(final Context context) {

        // Guava throws NullPointerException with the message "context" when context is null.
        Preconditions.checkNotNull(context, "context");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Every new instance refreshes the three static proxy strings from the given context.
        noProxy = context.getString(de.pelrelin.android.openvpn.shared.R.string.proxy_type_none);
        customProxy = context.getString(de.pelrelin.android.openvpn.shared.R.string.proxy_type_custom);
        stealthProxy = context.getString(de.pelrelin.android.openvpn.shared.R.string.proxy_type_stealth);
    }



    /**
     * Migrates obsolete Preferences to new ones
     */
    void migrate() {

        // This editor collects the removals and the credential write so they are saved in one
        // commit. The nameserver update saves separately, through its own commit in setNameServer.
        SharedPreferences.Editor editor = prefs.edit();

        // removed DEFAULT_PORT
        if( prefs.contains(OBSOLETE__DEFAULT_PORT) )
            editor.remove(OBSOLETE__DEFAULT_PORT);

        // network.resolve_remote_hostnames_with_fallback_ips was renamed to "network.server_ip_lookup"
        if( prefs.contains(OBSOLETE__NETWORK_RESOLVE_REMOTE_HOSTNAMES_WITH_FALLBACK_IPS) ) {
            // The old flag changes the new key only when it was true, which maps to DIRECT_IP.
            // When it was false nothing is written, so networkServerIpLookup falls back to
            // DIRECT_IP_STEALTH_ONLY. The old key is removed in both cases.
            if( prefs.getBoolean(OBSOLETE__NETWORK_RESOLVE_REMOTE_HOSTNAMES_WITH_FALLBACK_IPS, false) )
                editor.putString(NETWORK_SERVER_IP_LOOKUP, ServerIpLookupType.DIRECT_IP.name());
            editor.remove(OBSOLETE__NETWORK_RESOLVE_REMOTE_HOSTNAMES_WITH_FALLBACK_IPS);
        }

        // username & password moved to credentials
        if(     prefs.contains(USERNAME)
                && prefs.contains(PASSWORD) ) {
            // Credentials are moved only when both old keys exist; a lone username or password is
            // simply dropped by the removals below.
            setCredentials(prefs.getString(USERNAME,""), prefs.getString(PASSWORD,""), editor);
        }
        if( prefs.contains(USERNAME) )
            editor.remove(USERNAME);
        if( prefs.contains(PASSWORD) )
            editor.remove(PASSWORD);

        // custom nameservers splitted
        if(     prefs.contains(CUSTOM_DNS_DNS1_OLD)
                 || prefs.contains(CUSTOM_DNS_DNS2_OLD)
                ) {
            // If either old address fails to parse, the whole entry is replaced by a default
            // Nameserver instead of being migrated in part.
            try {
                setNameServer(getCustomNameServer_OLD());
            } catch (IllegalArgumentException e) {
               LOGGER.debug("Wrong nameserver saved in preference. Revert to Default.");
                setNameServer(new Nameserver());
            }
        }
        if( prefs.contains(CUSTOM_DNS_DNS1_OLD) )
            editor.remove(CUSTOM_DNS_DNS1_OLD);
        if( prefs.contains(CUSTOM_DNS_DNS2_OLD) )
            editor.remove(CUSTOM_DNS_DNS2_OLD);

        // The commit happens before DNSList.migrate receives the store, so that step already sees
        // the removed and converted keys.
        editor.commit();

        // Multiple custom DNS list
        DNSList.migrate(prefs);

    }



    public String defaultServer() {
        // The value is read back as a server id, because setDefaultServer stores server.getId().
        return prefs.getString(DEFAULT_SERVER, "USA-Dallas");
    }

    public void setDefaultServer(final QualeLioServerSite server) {
        prefs.edit().putString(DEFAULT_SERVER, server.getId()).commit();
    }

    public QualeLioServerSite.Protocol defaultProtocol() {
        // Returns null when nothing is stored; a stored name that is not a Protocol constant makes
        // valueOf throw IllegalArgumentException.
        final String pn = prefs.getString(DEFAULT_PROTOCOL, null);
        if( pn == null)
            return null;
        return QualeLioServerSite.Protocol.valueOf(pn);
    }

    public void setDefaultSpinnerCipher(final String cipher) {
        prefs.edit().putString(DEFAULT_SPINNER_CIPHER, cipher).commit();
    }

    public String defaultSpinnerCipher() {
        return prefs.getString(DEFAULT_SPINNER_CIPHER, null);
    }

    public void setDefaultCipher(final String cipher) {
        prefs.edit().putString(DEFAULT_CIPHER, cipher).commit();
    }

    public String defaultCipher() {
        return prefs.getString(DEFAULT_CIPHER, null);
    }

    public void setDefaultCipherName(final String cipherName) {
        prefs.edit().putString(DEFAULT_CIPHER_NAME, cipherName).commit();
    }

    public String getDefaultCipherName() {
        // Falls back to OpenVpnConfigCipher.defaultCipherName when no name is stored.
        return prefs.getString(DEFAULT_CIPHER_NAME, OpenVpnConfigCipher.defaultCipherName);
    }


    public boolean isPinnedIpEnabled(  final String host ) {
        // Keys are built per host; for host h1 they are public.h1.pinned-ip.enabled and
        // public.h1.pinned-ip.
        return prefs.getBoolean(String.format("public.%s.pinned-ip.enabled", host), false);
    }

    public String pinnedIp(final String host) {
        // Returns an empty string when no address is pinned for the host.
        return prefs.getString(String.format("public.%s.pinned-ip", host), "");
    }

    public void setStunnelEnabled (final boolean enabled) {
        prefs.edit().putBoolean(STUNNEL_ENABLED, enabled).commit();
    }

    public boolean getSTunnelEnabled () {
        return prefs.getBoolean(STUNNEL_ENABLED, false);
    }


    public boolean generalAutoConnectOnBoot() {
        return prefs.getBoolean(AUTO_CONNECT_ON_BOOT, false);
    }

    public boolean networkBypassLan() {
        return prefs.getBoolean(NETWORK_BYPASS_LAN, false);
    }

    public String networkVpnOnWlan() {
        return prefs.getString(NETWORK_VPN_ON_WLAN, WifiOnWLanPreference.DEFAULT);
    }

    public boolean isNetworkVpnOnWlanActivate() {
        // Counts as active for any stored mode other than DEFAULT, including strings that match
        // neither activation mode.
        return this.networkVpnOnWlan().compareTo(WifiOnWLanPreference.DEFAULT) != 0;
    }

    /**
     * The SSID is used exactly as passed, so a quoted and an unquoted SSID give two different
     * keys.
     */
    public static String createPreferenceKeyToExcludeAWifiinVpnOnWLan(String ssid) {
        return NETWORK_VPN_ON_WLAN_EXCLUDED_WIFI_PREFIX + ssid;
    }

    public boolean isWifiExcludedFromVpnOnWLan( String ssid ) {
        return prefs.getBoolean(createPreferenceKeyToExcludeAWifiinVpnOnWLan(ssid), false);
    }

    public void removeExcludedWifiFromVpnOnWLan( String ssid ) {
        // Commits only when the key exists, so removing an SSID that was never excluded writes
        // nothing.
        if(prefs.contains(createPreferenceKeyToExcludeAWifiinVpnOnWLan(ssid)))
            prefs.edit().remove(createPreferenceKeyToExcludeAWifiinVpnOnWLan(ssid)).commit();
    }

    public void addExcludedWifiFromVpnOnWLan( String ssid ) {
        // Only true is ever stored; an exclusion is undone by removing the key, not by writing
        // false.
        prefs.edit().putBoolean(createPreferenceKeyToExcludeAWifiinVpnOnWLan(ssid),true).commit();
    }

    public boolean generalAutoLogin() {
        return prefs.getBoolean(AUTO_LOGIN, false);
    }

    public boolean networkPersistentTun() {
        return prefs.getBoolean(PERSISTENT_TUN, true);
    }

    public boolean networkPreventIPv6Leak() {
        return prefs.getBoolean(NETWORK_PREVENT_IPV6_LEAK, true);
    }

    public ServerIpLookupType networkServerIpLookup() {
        // An absent key means DIRECT_IP_STEALTH_ONLY, and a stored name that is not a constant
        // throws IllegalArgumentException.
        return ServerIpLookupType.valueOf(prefs.getString(NETWORK_SERVER_IP_LOOKUP, ServerIpLookupType.DIRECT_IP_STEALTH_ONLY.name()));
    }

    public void serRestrictedAppMode(final RestrictedAppList.Restricted mode ) {
        prefs.edit().putString(RESTRICTEDAPP_MODE, mode.name()).commit();
    }

    public RestrictedAppList.Restricted restrictedAppsMode() {
        // Defaults to INCLUDE, and an unknown stored name throws from valueOf.
        return RestrictedAppList.Restricted.valueOf(prefs.getString(RESTRICTEDAPP_MODE,  RestrictedAppList.Restricted.INCLUDE.name()));
    }

    public RestrictedAppList restrictedAppsList(final PackageManager packageManager) {
        // Builds a new list from the store on every call.
        return new RestrictedAppList(prefs, packageManager);
    }

    public void setRestrictedAppActive(final boolean active) {
        prefs.edit().putBoolean(RESTRICTEDAPP_ACTIVE, active).commit();
    }

    public boolean restrictedAppsActive() {
        return prefs.getBoolean(RESTRICTEDAPP_ACTIVE, false);
    }

    /**
     * Chained setters write into one SharedPreferences.Editor and nothing is saved until commit.
     * The constructor is private, so instances come only from edit().
     */
    public static class Edit {
        private final SharedPreferences.Editor editor;

        private Edit(final SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Edit networkPreventIPv6Leak(final boolean newValue) {
            editor.putBoolean(NETWORK_PREVENT_IPV6_LEAK, newValue);
            return this;
        }

        public Edit networkServerIpLookup(final ServerIpLookupType type) {
            // Passing null removes the key, so readers fall back to DIRECT_IP_STEALTH_ONLY.
            if( type == null )
                editor.remove(NETWORK_SERVER_IP_LOOKUP);
            else
                editor.putString(NETWORK_SERVER_IP_LOOKUP, type.name());
            return this;
        }

        public boolean commit() {
            // Returns the editor's result, which is true when the write succeeded.
            return editor.commit();
        }
    }

    public Edit edit() {
        return new Edit(this.prefs.edit());
    }

    public static boolean networkPreventIPv6Leak(final Context context) {
        // Builds a new instance on each call, which also refreshes the static proxy strings.
        return new QualeLioPreferences(context).networkPreventIPv6Leak();
    }

    public static boolean networkPreventIPv6Leak(final Context context, final boolean newValue) {
        // Returns whether the commit succeeded, not the value that was stored.
        return new QualeLioPreferences(context).edit().networkPreventIPv6Leak(newValue).commit();
    }

    public boolean showCipherWarning(){
        return prefs.getBoolean(SHOW_CIPHER_WARNING, true);
    }


    //////////////////////////////////////////////////////////////
    // POWER SAVER



    public boolean isNetworkSleepDurationActivated() {
        // Only the default -1 counts as off, so any other stored number, including 0, makes the
        // duration active.
        return networkSleepDuration() != -1;
    }

    public int networkSleepDuration() {
        // The preference is stored as text, so a non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt( prefs.getString(NETWORK_SLEEPSTART,"-1"));
    }

    /**
     * The argument is stored as the reconnect-on-screen-on flag, which defaults to true when
     * unset.
     */
    public void setReconnectOnScreenBackOn(boolean disconnect) {
        prefs.edit().putBoolean(NETWORK_RECONNECT_ON_SCREEN_BACK_ON, disconnect).commit();
    }

    public boolean reconnectOnScreenBackOn() {
        return prefs.getBoolean(NETWORK_RECONNECT_ON_SCREEN_BACK_ON, true);
    }

    public boolean reconnectOnNetworkChange() {
        return prefs.getBoolean(NETWORK_RECONNECT_ON_NETWORK_CHANGE, true);
    }


    /**
     * The argument is stored under NETWORK_SCREENSAVERON, which sleepDisconnect reads with a
     * default of false.
     */
    public void setSleepDisconnect(boolean disconnect) {
        prefs.edit().putBoolean(NETWORK_SCREENSAVERON, disconnect).commit();
    }
    public boolean sleepDisconnect() {
        return prefs.getBoolean(NETWORK_SCREENSAVERON, false);
    }


    //////////////////////////////////////////////////////////////
    //// Nameservers

    public void setNameServer( final Nameserver nameserver  ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CUSTOM_DNS_NAME, nameserver.getName());
        editor.putString(CUSTOM_DNS_DNS, TextUtils.join(CUSTOM_DNS_SEPARATION_TOKEN, nameserver.getDnsAsString()));
        editor.commit();
    }

    public Nameserver getCustomNameServer() {

        // The default Nameserver's name acts as a marker: when the stored name is absent or equal
        // to it, the default is returned and no addresses are read.
        Nameserver dummy = new Nameserver();

        String customName = prefs.getString(CUSTOM_DNS_NAME, dummy.getName());
        if( customName.equals(dummy.getName()) )
            return dummy;

        String dnsList =  prefs.getString(CUSTOM_DNS_DNS, "");
        // An empty stored list splits into one empty element, which fails to parse and is logged
        // below.
        String [] dns = dnsList.split(CUSTOM_DNS_SEPARATION_TOKEN);

        ArrayList<InetAddress>  realDns = new ArrayList<InetAddress>();
        for( int i=0; i < dns.length; i++ ) {
            try {
                realDns.add(InetAddresses.forString( dns[i] ));
            } catch (IllegalArgumentException e) {
                LOGGER.warn( "Warning, wrong IP " + dns[i] + " saved for nameserver " + customName  );
            }
        }
        // An empty address list is only logged; a Nameserver is still returned.
        if( realDns.isEmpty() )
            LOGGER.warn( "Warning, empty Nameserver created from preference: " + customName + " - " + dnsList);
        return new Nameserver(customName, realDns );
    }



    /**
     * Reads the older two-key layout. Unlike getCustomNameServer, a bad address is not skipped:
     * InetAddresses throws IllegalArgumentException, which migrate catches.
     */
    public Nameserver getCustomNameServer_OLD() throws IllegalArgumentException {

        Nameserver dummy = new Nameserver();

        String customName = prefs.getString(CUSTOM_DNS_NAME, dummy.getName());
        if( customName.equals(dummy.getName()) )
            return dummy;

        String dns1 =  prefs.getString(CUSTOM_DNS_DNS1_OLD, "");
        String dns2 = prefs.getString(CUSTOM_DNS_DNS2_OLD, "");


        ArrayList<InetAddress> realDns = new ArrayList<InetAddress>();
        // Empty values are skipped, so the result holds zero, one or two addresses.
        if (!TextUtils.isEmpty(dns1)) {
            realDns.add(InetAddresses.forString(dns1));
        }
        if (!TextUtils.isEmpty(dns2)) {
            realDns.add(InetAddresses.forString(dns2));
        }
        return new Nameserver( customName, realDns );

    }


    //////////////////////////////////////////////////////////////
    //// PROXY


    public void setStealthProxyPort(int port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(STEALTH_PROXY_PORT, port);
        editor.commit();
    }

    public int stealthProxyPort() {
        return prefs.getInt(STEALTH_PROXY_PORT, DEFAULT_STEALTH_PROXY_PORT);
    }

    public String customProxyType() {
        // The type is stored as the resource string itself, so comparisons below depend on the
        // strings loaded by the constructor.
        return prefs.getString(CUSTOMPROXYTYPE, noProxy);
    }

    public String customProxyProtocolType() {
        return prefs.getString(CUSTOM_PROXY_PROTOCOL_TYPE, HTTP_CUSTOM_PROXY_PROTOCOL_TYPE);
    }

    public String customProxyAddress() {
        return prefs.getString(CUSTOM_PROXY_ADDRESS, "");
    }

    public String customProxyPort() {
        // The port is kept as text and is empty when unset.
        return prefs.getString(CUSTOM_PROXY_PORT, "");
    }

    public String stealthProxyServerId() {
        return prefs.getString(STEALTH_PROXY_SERVER_ID, "");
    }

    public boolean stealthActive() {
        // The default here is empty rather than noProxy, so an unset type matches neither stealth
        // nor custom.
        final String customProxyType  = prefs.getString(CUSTOMPROXYTYPE, "");

        if (customProxyType.equals(stealthProxy )) {
            return true;
        }
        return false;
    }

    public boolean customProxyActive() {
        // This compares the same key as stealthActive, so at most one of the two returns true.
        final String customProxyType  = prefs.getString(CUSTOMPROXYTYPE, "");

        if (customProxyType.equals(customProxy )) {
            return true;
        }
        return false;
    }

    //////////////////////////////////////////////////////////////
   //// CRED

    public boolean hasCredentials() {
        final JSONObject credentials = this.getCredentials();
        // True only when the decoded JSON holds both fields; unreadable data counts as no
        // credentials.
        return credentials.has(USERNAME) && credentials.has(PASSWORD);
    }

    public String getUsername() {
        final JSONObject credentials = this.getCredentials();
        // A missing field and a JSONException both give an empty string, so callers never receive
        // null.
        if (!credentials.has(USERNAME)) {
            return "";
        }
        try {
            return credentials.getString(USERNAME);
        } catch (JSONException e) {
            LOGGER.debug("Error getting credentials", e);
            return new String();
        }
    }

    public String getPassword() {
        final JSONObject credentials = this.getCredentials();
        if (!credentials.has(PASSWORD)) {
            return "";
        }
        try {
            return credentials.getString(PASSWORD);
        } catch (JSONException e) {
            LOGGER.debug("Error getting credentials", e);
            return new String();
        }
    }

    /**
     * Reverses setCredentials: decode Base64, pass the bytes through Salsa20.crypt, then parse
     * them as UTF-8 JSON. Any failure, such as bad Base64, a different nonce or key, or malformed
     * JSON, is logged at debug level and gives an empty object instead of an exception.
     */
    private JSONObject getCredentials() {
        try {
            final String encodedSaltedCreds = prefs.getString(CREDENTIALS, "");
            if (TextUtils.isEmpty(encodedSaltedCreds)) {
                return new JSONObject();
            }
            // A new cipher is built here with the same nonce and key that setCredentials uses when
            // writing.
            final Salsa20 cipher = new Salsa20(new String(nonce).getBytes("UTF-8"), new String(key).getBytes("UTF-8"));

            final byte[] saltedCreds = cipher.crypt(Base64.decode(encodedSaltedCreds, Base64.DEFAULT));
            return new JSONObject(new String(saltedCreds, "UTF-8"));

        } catch (final Exception e) {
            LOGGER.debug("Error while reading credentials", e);
            return new JSONObject();
        }
    }

    public void forgetCredentials() {
        final SharedPreferences.Editor editor = prefs.edit();
        // Removes only the combined credentials key; the old separate username and password keys
        // are removed by migrate.
        editor.remove(CREDENTIALS);
        editor.commit();
    }

    public void setCredentials(final String username, final String password) {
        final SharedPreferences.Editor editor = prefs.edit();
        // This overload commits; the three-argument form leaves committing to the caller, which
        // lets migrate fold the write into its own batch.
        this.setCredentials(username, password, editor);
        editor.commit();
    }

    public void setCredentials(final String username, final String password, final SharedPreferences.Editor editor) {
        try {
            // Both values go into one object, for example {"username":"u","password":"p"}, which
            // is then encoded as UTF-8 bytes.
            final JSONObject credentials = new JSONObject();
            credentials.put(USERNAME, username);
            credentials.put(PASSWORD, password);

            final Salsa20 cipher = new Salsa20(new String(nonce).getBytes("UTF-8"), new String(key).getBytes("UTF-8"));
            final byte[] saltedCreds = cipher.crypt(credentials.toString().getBytes("UTF-8"));

            // Android's DEFAULT flag may add line breaks, and getCredentials decodes with the same
            // flag.
            editor.putString(CREDENTIALS, Base64.encodeToString(saltedCreds, Base64.DEFAULT));
        } catch (final Exception e) {
            // On failure nothing is put into the editor, so the credentials already stored remain
            // unchanged.
            LOGGER.debug("Error while writing credentials", e);
        }
    }

}
