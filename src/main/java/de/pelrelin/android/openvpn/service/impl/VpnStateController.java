package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;

import androidx.appcompat.app.TwilightManager;
import androidx.fragment.app.Fragment$$ExternalSyntheticOutline0;

import de.pelrelin.android.openvpn.service.models.NetworkStateTransition;

import java.util.concurrent.atomic.AtomicBoolean;

import net.qualelio.openvpn.client.api14.ScreenStatusReceiver;
import net.qualelio.openvpn.client.api14.models.OnScreenOnEvent;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitor;
import net.qualelio.openvpn.client.notifications.NotificationHandler;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class VpnStateController
{
    public final Context context;
    public final TwilightManager dispatchState;
    public final TwilightManager networkStateMachine;
    public final QualeLioPreferences preferences;

    public final AtomicBoolean isUserPaused = new AtomicBoolean(false);
    public final AtomicBoolean isScreenOff = new AtomicBoolean(false);
    public final NotificationHandler notificationHandler;

    public NetworkConnectivityMonitor networkConnectivityMonitor;
    public ScreenStatusReceiver screenStatusReceiver;

    public VpnStateController(Context context, TwilightManager dispatchState, NotificationHandler notificationHandler)
    {
        // The state machine holds the current VpnProcessState in mLocationManager and this
        // controller in mContext. screenOn reads the last transition from mTwilightState.
        TwilightManager manager = new TwilightManager();
        manager.mLocationManager = VpnProcessState.INITIAL_STATE;
        manager.mContext = this;
        this.networkStateMachine = manager;
        this.context = context;
        this.dispatchState = dispatchState;
        this.preferences = new QualeLioPreferences(context.getApplicationContext());
        this.notificationHandler = notificationHandler;

    }

    /**
     * User pause wins over screen off, which wins over the network state.
     */
    public VpnProcessState getCurrentState() {
        if(isUserPaused.get())
            return VpnProcessState.PAUSED_USER;
        if(isScreenOff.get())
            return VpnProcessState.PAUSED_SCREEN_OFF;
        return (VpnProcessState) networkStateMachine.mLocationManager;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void screenOff(OnScreenOnEvent event) {
        // The flag is set before the pause check, so it is correct once the user resumes.
        isScreenOff.set(true);
        if (isUserPaused.get())
            return;
        int reconnectTimeoutInSeconds = preferences.networkSleepDuration();
        // -1 means no sleep timeout is configured, so the connection is kept.
        if(reconnectTimeoutInSeconds != -1) // only disconnect if a sleep timeout is configured
            dispatchState.disconnect();
    }

    @Subscribe(threadMode=ThreadMode.BACKGROUND)
    public void screenOn(OnScreenOnEvent event) {
        isScreenOff.set(false);
        if (isUserPaused.get())
            return;
        // When the preference is unset, it defaults to reconnecting.
        if(!preferences.prefs.getBoolean("network.reconnectonscreenbackon", true))
            return;

        // re-dispatch the last network transition
        NetworkStateTransition transition = (NetworkStateTransition) networkStateMachine.mTwilightState;
        // This is null until a transition has been recorded, and then there is nothing to replay.
        if (transition != null)
            Fragment$$ExternalSyntheticOutline0._dispatch_dispatch(transition.output, (VpnStateController) networkStateMachine.mContext);
    }

}
