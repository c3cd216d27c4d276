/*
 * Passes each network callback to the default superclass handling and then writes it to the debug
 * log, keeping no state of its own. NetworkConnectivityMonitorPostApi21 registers it with the same
 * network request as its tracking callback and unregisters both in stop.
 */
package net.qualelio.openvpn.client.api14.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkConnectivityLogger extends ConnectivityManager.NetworkCallback
{
    /**
     * Every message below is logged at debug level, so nothing shows unless debug logging is
     * enabled for this logger.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityLogger.class);

    public void onAvailable(final Network network)
    {
        super.onAvailable(network);
        LOGGER.debug("NetworkConnectivityLogger.onAvailable({})", network);
    }

    /**
     * maxMsToLive is the time in milliseconds that the platform intends to keep the network up for
     * a handover, and it is logged unchanged.
     */
    public void onLosing(final Network network, final int maxMsToLive)
    {
        super.onLosing(network, maxMsToLive);
        LOGGER.debug("NetworkConnectivityLogger.onLosing({}, {})", network, maxMsToLive);
    }

    public void onLost(final Network network)
    {
        super.onLost(network);
        LOGGER.debug("NetworkConnectivityLogger.onLost({})", network);
    }

    public void onUnavailable()
    {
        super.onUnavailable();
        LOGGER.debug("NetworkConnectivityLogger.onUnavailable()");
    }

    public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties)
    {
        super.onLinkPropertiesChanged(network, linkProperties);
        LOGGER.debug("NetworkConnectivityLogger.onLinkPropertiesChanged({}, {})", network, linkProperties);
    }

    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities)
    {
        super.onCapabilitiesChanged(network, networkCapabilities);
        LOGGER.debug("NetworkConnectivityLogger.onCapabilitiesChanged({}, {})", network, networkCapabilities);
    }

}
