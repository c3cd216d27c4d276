/*
 * Relays broadcasts to one of two owners. For the fragment it reruns the power-saving check on the
 * fragment's current view. For a pre-API-21 connectivity monitor it turns a connectivity change
 * into a NetworkEvent built from the NetworkInfo extra and the airplane-mode setting.
 */
package net.qualelio.openvpn.client.screens.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;


import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorBase;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorPreApi21;
import net.qualelio.openvpn.client.api14.network.NetworkEvent;

/**
 * One receiver class serves several owners. kind picks the handling and the owner's type, so
 * the owner must match or the cast fails: 0 is this fragment, and any other value a
 * NetworkConnectivityMonitorPreApi21.
 */
public final class VpnMainAdvancedFragmentReceiver extends BroadcastReceiver {

    /**
     * Set once in the constructor; onReceive chooses its branch from it on every broadcast.
     */
    public final int kind;
    public final Object owner;

    public VpnMainAdvancedFragmentReceiver(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(kind) {

            case 0: {
                // getView may return null after the view is gone, and checkPowerSavingMode returns
                // early in that case.
                VpnMainAdvancedFragment fragment = (VpnMainAdvancedFragment) owner;
                View view = fragment.getView();
                fragment.checkPowerSavingMode(view);
                break;
            }

            default: {
                // Actions other than CONNECTIVITY_ACTION are ignored.
                String action = intent.getAction();
                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    try {
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        // A nonzero airplane-mode setting means on, and an absent setting reads as
                        // 0.
                        boolean networkInAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                        ((NetworkConnectivityMonitorPreApi21) owner).handleConnectionState(new NetworkEvent(context, networkInfo, networkInAirplaneMode));
                    } catch (Exception e) {
                        // Any exception while building or handling the event is logged as a
                        // warning, and the broadcast is dropped.
                        NetworkConnectivityMonitorBase.LOGGER.warn("Unable to handle CONNECTIVITY_ACTION", e);
                    }
                }
                break;
            }
        }
    }
}
