/*
 * Connectivity monitor for platforms before API 21, driven by the CONNECTIVITY_ACTION broadcast.
 * start registers a receiver that reads the NetworkInfo extra and the airplane-mode setting from
 * each broadcast and hands a NetworkEvent to the base class. stop unregisters and drops the
 * receiver. These events always count as the same network, so this variant never produces
 * NETWORK_CHANGE.
 */
package net.qualelio.openvpn.client.api14.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public final class NetworkConnectivityMonitorPreApi21 extends NetworkConnectivityMonitorBase implements
        NetworkConnectivityMonitor
{
    public BroadcastReceiver connectivityBroadcastReceiver;

    public NetworkConnectivityMonitorPreApi21(Context context, QualeLioPreferences preferences,
            NetworkStateMachineImpl networkStateMachine)
    {
        super(context, preferences, networkStateMachine);


    }

    @Override
    public void start()
    {
        // Returning early keeps a second start from registering another receiver while the first
        // one is still active.
        if (listening)
            return;
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (Pre-Lollipop): start");
        connectivityBroadcastReceiver = new BroadcastReceiver()
        {
            public void onReceive(final Context context, final Intent intent)
            {
                // If the extra is absent, info is null and NetworkEvent leaves isOnline false, so
                // the base class sends NETWORK_OFFLINE unless airplane mode is on.
                final NetworkInfo info = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("NetworkConnectivityMonitor (Pre-Lollipop): info {}", info);
                boolean airplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                handleConnectionState(new NetworkEvent(context, info, airplaneModeOn));
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityBroadcastReceiver, intentFilter);
        listening = true;
    }

    @Override
    public void stop()
    {
        // The null check lets stop run before start, or twice, without passing a missing receiver
        // to unregisterReceiver.
        if (connectivityBroadcastReceiver != null)
        {
            context.unregisterReceiver(connectivityBroadcastReceiver);
        }
        connectivityBroadcastReceiver = null;
        listening = false;
    }

}
