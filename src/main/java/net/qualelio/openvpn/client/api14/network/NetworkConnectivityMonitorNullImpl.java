/*
 * Monitor variant that watches nothing. start sends NETWORK_ONLINE to the state machine once, stop
 * only logs, and the queries report online with no event.
 */
package net.qualelio.openvpn.client.api14.network;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;

import de.pelrelin.android.openvpn.service.models.NetworkStateInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkConnectivityMonitorNullImpl implements NetworkConnectivityMonitor
{
    public final static Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityMonitorNullImpl.class);

    public final NetworkStateMachineImpl networkStateMachine;

    public NetworkConnectivityMonitorNullImpl(NetworkStateMachineImpl networkStateMachine)
    {
        this.networkStateMachine = networkStateMachine;
    }

    @Override
    public void start()
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (Disabled): start");
        // This is the only input this class ever sends, because no platform callbacks are
        // registered to follow it.
        networkStateMachine.transition(NetworkStateInput.NETWORK_ONLINE);
    }

    @Override
    public void stop()
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (Disabled): stop");
    }

    @Override
    public NetworkEvent getLatestNetworkEvent()
    {
        // Callers must accept null here, since this variant never records an event.
        return null;
    }

    @Override
    public boolean isOnline()
    {
        return true;
    }
}
