/*
 * Connectivity monitor for API 21 and later, built on ConnectivityManager network callbacks. start
 * sends NETWORK_OFFLINE and registers a logging callback and a tracking callback for
 * internet-capable networks. It then seeds the state by passing the best existing network straight
 * into the tracking callback's onAvailable. The tracking callback keeps the current link id,
 * reports every available or lost network, and reports link-property changes only when the
 * interface name or addresses differ. Each report becomes a NetworkEvent handled by the base
 * class, and stop unregisters both callbacks.
 */
package net.qualelio.openvpn.client.api14.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.provider.Settings;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;

import de.pelrelin.android.openvpn.service.models.NetworkStateInput;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import java.net.InetAddress;

public final class NetworkConnectivityMonitorPostApi21 extends NetworkConnectivityMonitorBase implements
        NetworkConnectivityMonitor
{
    public final ConnectivityManager connectivityManager;
    public final NetworkConnectivityLogger networkConnectivityLogger = new NetworkConnectivityLogger();
    /**
     * Turns platform callbacks into base-class events; start also calls its onAvailable directly
     * to seed the state.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        // Last reported link properties, kept so that a change can be logged as old versus new.
        public LinkProperties currentLinkProperties;

        // this is a string which represents all link addresses and the interface
        // name. It is compared in 'onLinkPropertiesChanged' to check
        // whether an IP address has changed.
        public String currentLinkId = "";

        // builds the link id from the interface name and all link addresses
        private String cal(LinkProperties linkProperties)
        {
            StringBuilder result = new StringBuilder();
            result.append(linkProperties.getInterfaceName());
            result.append(';');
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses())
            {
                final InetAddress address = linkAddress.getAddress();
                result.append(address.getHostAddress());
                result.append(';');
            }
            return result.toString();
        }

        @Override
        public void onAvailable(final Network network)
        {
            currentLinkProperties = connectivityManager.getLinkProperties(network);
            // getLinkProperties returns null for a network the platform does not know, and in that
            // case the previous link id is kept.
            if (currentLinkProperties != null)
            {
                currentLinkId = cal(currentLinkProperties);
            }
            // The event is always marked as the same network, so this path can yield online,
            // mobile or offline inputs but never NETWORK_CHANGE or airplane mode.
            handleConnectionState(new NetworkEvent(context, network, true, false));
        }

        @Override
        public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties)
        {
            final String thisLinkId = cal(linkProperties);
            final NetworkEvent event = new NetworkEvent(context, network, thisLinkId.equals(currentLinkId), false);
            if (event.isSameNetwork)
            {
                return;
            }
            handleConnectionState(event);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("NetworkConnectivityMonitor (Post-Lollipop): link changed from {} to {}",
                        currentLinkProperties, linkProperties);
            // The id and properties are updated only after handling, so the log line above still
            // shows the old properties, while an unchanged id returns early and leaves both as
            // they were.
            currentLinkId = thisLinkId;
            currentLinkProperties = linkProperties;
        }

        @Override
        public void onLost(final Network network)
        {
            super.onLost(network);
            boolean isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            // If getNetworkCapabilities gives null for the lost network, isOnline stays false and
            // the base class sends NETWORK_OFFLINE, or NETWORK_AIRPLANE_MODE when the setting is
            // non-zero.
            handleConnectionState(new NetworkEvent(context, network, true, isAirplaneModeOn));
        }
    };

    public NetworkConnectivityMonitorPostApi21(Context context, QualeLioPreferences preferences,
            NetworkStateMachineImpl networkStateMachine)
    {
        super(context, preferences, networkStateMachine);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (Post-Lollipop): create new instance");
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void start()
    {
        // Returning early keeps a second start from registering both callbacks again.
        if (listening)
            return;
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): start");

        // The state machine starts from offline, and the seeding call below can move it to online
        // before any platform callback arrives.
        networkStateMachine.transition(NetworkStateInput.NETWORK_OFFLINE);
        final NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // The two callbacks are registered separately with the same request, so stop has to
        // unregister each of them.
        connectivityManager.requestNetwork(req, networkConnectivityLogger);
        connectivityManager.requestNetwork(req, networkCallback); // register the callback for link updates

        // find a suitable network and get it's link properties
        Network bestNetwork = null;
        // Picks the first Wi-Fi network that has internet capability, otherwise the last
        // internet-capable network seen. Example: [cellular A, Wi-Fi B, cellular C] gives B,
        // [cellular A, cellular C] gives C, and no such network leaves null.
        for (Network network : connectivityManager.getAllNetworks())
        {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            {
                continue;
            }
            // preferably use the wifi network ..
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                bestNetwork = network;
                break;
            }
            // .. but use whatever if there is no wifi network
            bestNetwork = network;
        }

        // check the best network if possible
        if (bestNetwork != null)
        {
            // The platform may later call onAvailable for the same network, which repeats the
            // event with isSameNetwork true and so causes no NETWORK_CHANGE.
            networkCallback.onAvailable(bestNetwork);
        }

        listening = true;
    }

    @Override
    public void stop()
    {
        final ConnectivityManager cm = connectivityManager;
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): stop");
        try
        {
            // An IllegalArgumentException from either call is logged and ignored; if the first
            // call throws, the second is not attempted, and listening is still cleared below.
            cm.unregisterNetworkCallback(networkCallback);
            cm.unregisterNetworkCallback(networkConnectivityLogger);
        } catch (IllegalArgumentException e)
        {
            LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): NetworkCallback was already unregistered");
        }
        listening = false;
    }
}
