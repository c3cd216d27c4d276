/*
 * Holds the state and decision logic shared by the connectivity monitors. Subclasses turn platform
 * callbacks into NetworkEvent objects and pass them to handleConnectionState, which stores each
 * event and maps it to one NetworkStateInput for the state machine. The stored event then answers
 * getLatestNetworkEvent and isOnline.
 */
package net.qualelio.openvpn.client.api14.network;

import android.content.Context;
import android.content.SharedPreferences;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;

import de.pelrelin.android.openvpn.service.models.NetworkStateInput;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkConnectivityMonitorBase
{
    public final static Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityMonitor.class);

    public final Context context;
    public final NetworkStateMachineImpl networkStateMachine;
    public final QualeLioPreferences preferences;

    public NetworkEvent latestEvent;
    /**
     * Subclasses set this in start and clear it in stop, so that a repeated start returns early
     * instead of registering listeners twice.
     */
    public boolean listening;

    public NetworkConnectivityMonitorBase(Context context, QualeLioPreferences preferences,
            NetworkStateMachineImpl networkStateMachine)
    {
        this.context = context;
        this.preferences = preferences;
        this.networkStateMachine = networkStateMachine;
    }

    /**
     * The checks run in priority order and the first match wins: airplane mode comes before
     * offline, and the pause-on-mobile preference (default off) comes before a network change.
     * Example: an online cellular event on a changed link, with both preferences on, gives
     * NETWORK_MOBILE and not NETWORK_CHANGE. Reconnect-on-change defaults to true.
     */
    public final void handleConnectionState(NetworkEvent ev)
    {
        SharedPreferences prefs = preferences.prefs;
        this.latestEvent = ev;
        final NetworkStateInput networkState;
        if (ev.airplaneMode)
        {
            networkState = NetworkStateInput.NETWORK_AIRPLANE_MODE;
        } else if (!ev.isOnline)
        {
            networkState = NetworkStateInput.NETWORK_OFFLINE;
        } else if (prefs.getBoolean("vpn.behaviour.pause.on.mobile.network", false)
                && ev.isCellular)
        {
            networkState = NetworkStateInput.NETWORK_MOBILE;
        } else if (!ev.isSameNetwork
                && prefs.getBoolean("network.reconnect_on_network_change", true))
        {
            networkState = NetworkStateInput.NETWORK_CHANGE;
        } else
        {
            networkState = NetworkStateInput.NETWORK_ONLINE;
        }
        networkStateMachine.transition(networkState);
    }

    public final NetworkEvent getLatestNetworkEvent()
    {
        return latestEvent;
    }

    public final boolean isOnline()
    {
        // Returns false until the first event has been handled.
        return latestEvent != null && latestEvent.isOnline;
    }

}
