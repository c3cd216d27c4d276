/*
 * Decides whether the VPN should start, based on the current Wi-Fi connection and the stored
 * VPN-on-WLAN mode. needsToConnectVPN requires an active Wi-Fi network, reads its SSID and returns
 * false if QualeLioPreferences marks that SSID as excluded. It then applies the mode:
 * ACTIVATE_ON_WLAN connects on any Wi-Fi, and ACTIVATE_ON_NOT_ENCRYPTED_WLAN connects only when
 * wifiIsEncrypted returns false for that SSID. Any other mode, DEFAULT included, gives false.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Management VPN on WIFI Preference
public class WifiOnWLanPreference {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(WifiOnWLanPreference.class);

    /**
     * These values are stored under network.vpn_on_wlan; DEFAULT means the feature is off.
     */
    public static String DEFAULT = "DEFAULT";
    public static String ACTIVATE_ON_WLAN = "ACTIVATE_ON_WLAN";
    public static String ACTIVATE_ON_NOT_ENCRYPTED_WLAN = "ACTIVATE_ON_NOT_ENCRYPTED_WLAN";

    public static boolean isWifiOnWlanPreferenceActive(final Context context) {
        boolean r = new QualeLioPreferences(context).isNetworkVpnOnWlanActivate();
        if( r == true )
            return true;
        return false;
    }

    public boolean needsToConnectVPN(final Context context) {

        QualeLioPreferences mPrefs = new QualeLioPreferences(context);

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no active network, which leads to false below.
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();

        if (activeInfo == null)
            return false;

        if (activeInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            LOGGER.debug("Other network detected: "
                    + activeInfo.getTypeName());
            return false;
        }
        LOGGER.debug("WIFI detected");

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null )
            return false;

        // The SSID returned by WifiInfo can be wrapped in double quotes; the exclusion check uses
        // it as returned, while wifiIsEncrypted unquotes it first.
        String ssid = wifiInfo.getSSID();

        if( wifiIsExcluded(context, ssid))
            return false;


        // The mode is read from preferences again for each comparison.
        if (mPrefs.networkVpnOnWlan().compareTo(ACTIVATE_ON_WLAN) == 0)
            return true;
        else if (mPrefs.networkVpnOnWlan().compareTo(
                ACTIVATE_ON_NOT_ENCRYPTED_WLAN) == 0) {
            if( wifiIsEncrypted(wifiManager, ssid) == false )
                return true;
        }

        return false;

    }

    public boolean wifiIsExcluded(final Context context, String ssid) {

        QualeLioPreferences mPrefs = new QualeLioPreferences(context);
        if( mPrefs.isWifiExcludedFromVpnOnWLan(ssid)) {
            LOGGER.debug( "Wifi " + ssid + " is excluded");
            return true;
        }
        return false;
    }

   /**
    * Scan result SSIDs carry no quotes, so the connected SSID is unquoted before it is compared.
    * Returns false when no scan result has a matching name.
    */
   public boolean wifiIsEncrypted(WifiManager manager, String ssid) {

        List<ScanResult> listResult = manager.getScanResults();

        for ( int i = 0; i < listResult.size(); i++) {
            // try to find the network we connected to and see if it's encrypted
            String rSsid =  unquoteWifiInfoSsid(ssid);
            if (rSsid.compareTo( listResult.get(i).SSID ) == 0) {
                String caps = listResult.get(i).capabilities;

                final String[] securityModes = { "", "", "", "" };
                for (String securityMode : securityModes) {
                    if (caps.contains(securityMode)) {
                        LOGGER.debug("Wifi " + ssid
                                + " is encrypted");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static List<WifiConfiguration> getConfiguredWifiList(final Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager
                .getConfiguredNetworks();
        // The platform can return null here; that case becomes an empty immutable list, and any
        // other result becomes an immutable copy.
        if (list == null)
            return ImmutableList.of();
        else
            return ImmutableList.copyOf(list);
    }

    /**
     * Strips one pair of surrounding double quotes, for example "\"Home\"" becomes "Home", and
     * returns an empty string for null.
     */
    public String unquoteWifiInfoSsid(String ssid) {
        if (ssid == null)
            return new String();

        int len =  ssid.length();
        if (len != 0 && ssid.charAt(0) == '"'
                && ssid.charAt(len - 1) == '"')
            return ssid.substring(1, len - 1);
        else
            return ssid;
    }

}
