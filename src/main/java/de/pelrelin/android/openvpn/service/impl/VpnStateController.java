/*
 * Decides when the VPN daemon runs, combining a network state machine's output actions with a
 * user-pause flag and a screen-off flag. The state machine calls the visitor methods here, and
 * pause, resume and reconnect only touch the daemon while both flags are clear. Screen events
 * arrive on EventBus background threads and update the screen flag. A screen-off event then
 * disconnects when a sleep duration is configured. A screen-on event replays the latest
 * transition's output, so the daemon follows the current network state again.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;
import de.pelrelin.android.openvpn.service.models.NetworkStateOutputAction;
import de.pelrelin.android.openvpn.service.models.NetworkStateTransition;

import java.util.concurrent.atomic.AtomicBoolean;

import net.qualelio.openvpn.client.api14.DaemonMonitorHolder;
import net.qualelio.openvpn.client.api14.ScreenStatusReceiver;
import net.qualelio.openvpn.client.api14.models.OnScreenOffEvent;
import net.qualelio.openvpn.client.api14.models.OnScreenOnEvent;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitor;
import net.qualelio.openvpn.client.notifications.NotificationHandler;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class VpnStateController implements NetworkStateOutputAction.Visitor
{
    public final Context context;
    public final DaemonMonitorHolder dispatchState;
    public final NetworkStateMachineImpl networkStateMachine;
    public final QualeLioPreferences preferences;

    /**
     * While true, every daemon action in this class is skipped, and getCurrentState reports
     * PAUSED_USER.
     */
    public final AtomicBoolean isUserPaused = new AtomicBoolean(false);
    public final AtomicBoolean isScreenOff = new AtomicBoolean(false);
    public final NotificationHandler notificationHandler;

    public NetworkConnectivityMonitor networkConnectivityMonitor;
    public ScreenStatusReceiver screenStatusReceiver;

    public VpnStateController(Context context, DaemonMonitorHolder dispatchState, NotificationHandler notificationHandler)
    {
        // The state machine starts in INITIAL_STATE with this controller as its visitor.
        // screenOn reads the last transition from it.
        this.networkStateMachine = new NetworkStateMachineImpl(this);
        this.context = context;
        this.dispatchState = dispatchState;
        this.preferences = new QualeLioPreferences(context.getApplicationContext());
        this.notificationHandler = notificationHandler;

    }

    /**
     * User pause takes priority over screen off, and either one hides the state machine's own
     * state.
     */
    public VpnProcessState getCurrentState() {
        if(isUserPaused.get())
            return VpnProcessState.PAUSED_USER;
        if(isScreenOff.get())
            return VpnProcessState.PAUSED_SCREEN_OFF;
        return networkStateMachine.currentVpnProcessState;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void screenOff(OnScreenOffEvent event) {
        // The flag is set before the user-pause check, so screen state stays accurate while the
        // user has paused.
        isScreenOff.set(true);
        if (isUserPaused.get())
            return;
        int reconnectTimeoutInSeconds = preferences.networkSleepDuration();
        // A duration of -1 keeps the VPN connected while the screen is off.
        if(reconnectTimeoutInSeconds != -1) // only disconnect if a sleep timeout is configured
            dispatchState.disconnect();
    }

    @Subscribe(threadMode=ThreadMode.BACKGROUND)
    public void screenOn(OnScreenOnEvent event) {
        // Cleared first, so the replayed output below passes the screen-off check in resume and
        // reconnect.
        isScreenOff.set(false);
        if (isUserPaused.get())
            return;
        // The default is true: without the preference, a screen-on event triggers a reconnect.
        if(!preferences.prefs.getBoolean("network.reconnectonscreenbackon", true))
            return;

        // re-dispatch the last network transition
        NetworkStateTransition transition = networkStateMachine.latestTransition;
        // The latest transition is null until the state machine has produced one. In that case
        // nothing is replayed and the daemon stays disconnected.
        if (transition != null)
            NetworkStateOutputAction.dispatch(transition.output, networkStateMachine.visitor);
    }

    @Override
    public void none() {
    }

    @Override
    public void switchPauseReason() {
        // Still paused, now for the other reason.
    }

    /**
     * The network went away (or became one the VPN pauses on): the daemon stops, the service
     * stays.
     */
    @Override
    public void pause() {
        // With the screen off or a user pause in effect, the daemon is already handled elsewhere,
        // so a network loss changes nothing here.
        if (!isUserPaused.get() && !isScreenOff.get())
            dispatchState.disconnect();
    }

    @Override
    public void resume() {
        // The network is back: the daemon starts unless a pause flag holds it off.
        if (!isUserPaused.get() && !isScreenOff.get())
            dispatchState.daemonStart();
    }

    @Override
    public void reconnect() {
        // Same guard and action as resume.
        if (!isUserPaused.get() && !isScreenOff.get())
            dispatchState.daemonStart();
    }
}
