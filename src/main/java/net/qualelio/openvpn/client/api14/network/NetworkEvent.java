/*
 * Builds a NetworkEvent from either a legacy NetworkInfo or an API 21 Network, filling the
 * transport flags and the online flag that handleConnectionState reads. Flags keep their false
 * defaults when the platform gives no info or no capabilities, so such an event counts as offline.
 * For Wi-Fi events, the SSID is also read from the Wi-Fi manager.
 */
package net.qualelio.openvpn.client.api14.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of the network state that is mapped to an input of the network state machine.
 */
public final class NetworkEvent
{
    private final static Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);
    public final boolean airplaneMode;
    /**
     * The NetworkInfo constructor sets at most one type flag, while the Network constructor can
     * set several when the capabilities list more than one transport.
     */
    public boolean isWifi = false;
    public boolean isCellular;
    public boolean isEthernet;
    public boolean isBluetooth;
    public boolean isOnline = false;
    public final Context context;
    /**
     * False only when the caller detected a changed link, which is what lets the base class choose
     * NETWORK_CHANGE.
     */
    public final boolean isSameNetwork;

    public NetworkEvent(final Context context, NetworkInfo info, final boolean airplaneMode)
    {
        this.context = context;
        this.isSameNetwork = true; // the network is always considered the same on pre-lollipop
        this.airplaneMode = airplaneMode;
        if (info != null)
        {
            isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            isCellular = info.getType() == ConnectivityManager.TYPE_MOBILE;
            isEthernet = info.getType() == ConnectivityManager.TYPE_ETHERNET;
            isBluetooth = info.getType() == ConnectivityManager.TYPE_BLUETOOTH;
            isOnline = info.isConnected();
            if (isWifi)
            {
                initWifi();
            }
        }
    }


    public NetworkEvent(final Context context, final Network network, final boolean isSameNetwork,
            final boolean airplaneMode)
    {
        this.context = context;
        this.isSameNetwork = isSameNetwork;
        this.airplaneMode = airplaneMode;

        // If the connectivity service is missing, every flag stays false, including isWifi, so
        // initWifi is not called.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            final NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null)
            {
                isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                isBluetooth = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                isEthernet = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                // Online here means the network declares internet capability, which is not the
                // same as the platform having validated it.
                isOnline = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                isCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            if (isWifi)
            {
                initWifi();
            }
        }
    }

    /**
     * Reads the connected SSID and strips one pair of surrounding double quotes, so "\"home\""
     * becomes "home"; null or empty values are left as they are.
     */
    public final void initWifi()
    {
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            String ssid = wm.getConnectionInfo().getSSID();
            if (ssid != null && ssid.length() != 0)
            {
                if (ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
    }

}
