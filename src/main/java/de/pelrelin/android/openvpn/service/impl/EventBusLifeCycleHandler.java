/*
 * Turns OpenVPN lifecycle callbacks into EventBus events and shared service state. Byte counts and
 * state changes update the current VpnStateEvent in the VpnServiceStateHolder and post it, while
 * log lines supply the TLS control-channel text embedded in later state events. Password prompts
 * are answered either with the saved credentials or with a request for user input, using the
 * autoLogin and retry preferences. setManagementThread must be called first for state changes to
 * send byte-count commands back to the process; until then those sends are skipped.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.service.api.OnRequestCredentials;
import de.pelrelin.android.openvpn.service.api.OpenVpnCredentials;
import de.pelrelin.android.openvpn.service.api.TrafficByteCount;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventBusLifeCycleHandler extends AbstractOpenVpnLifeCycleHandler {
    public static final Logger LOGGER = LoggerFactory.getLogger(EventBusLifeCycleHandler.class);

    public final Context context;
    public final VpnStateController vpnStateController;
    /**
     * Starting "previous" state shown in the first state-change log line; it is replaced after
     * each onState.
     */
    public OpenVpnGenericState currentState = new OpenVpnStateAuth(System.currentTimeMillis(), 1, 4);
    public final EventBus eventBus;
    public final VpnServiceStateHolder vpnServiceStateHolder;
    /**
     * Placeholder until a "Control Channel: " log line is seen; it is reset to this value on
     * connection-ending states.
     */
    public String tlsInformation = "n/a";
    /**
     * The latest counters are kept here so each new state event starts with current traffic
     * numbers.
     */
    public long bytesReceived;
    public long bytesSent;
    public ManagementThread managementThread;

    public EventBusLifeCycleHandler(Context context, VpnStateController vpnStateController) {
        this.eventBus = EventBus.getDefault();
        this.vpnServiceStateHolder = VpnServiceStateHolder.instance;
        this.context = context;
        this.vpnStateController = vpnStateController;
        // The identity hash tells handler instances apart in the debug log.
        String message = String.format(Locale.ROOT, "StateListener[%d].<init>", System.identityHashCode(this));
        LOGGER.debug(message);
    }

    public void logVersion() {
        Context context = this.context;
        try {
            // Any failure to read the package info is swallowed, so logging the version never
            // interrupts state handling.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 128);
            LOGGER.info("{} Version {}", context.getString(R.string.app_name), pInfo.versionName);
        } catch (Exception e) {
        }
    }

    /**
     * Mutates the TrafficByteCount inside the holder's current event in place and posts that same
     * object. A subscriber still holding that event therefore sees the new numbers. If the holder
     * has no event yet, ref.get() is null and the dereference throws.
     */
    public void onByteCount(long bytesReceived, long bytesSent) {
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        VpnServiceStateHolder stateHolder = this.vpnServiceStateHolder;
        AtomicReference<VpnStateEvent> ref = stateHolder.currentState;
        VpnStateEvent event = ref.get();
        event.trafficByteCount.bytesReceived = bytesReceived;
        event.trafficByteCount.bytesSent = bytesSent;
        stateHolder.eventBus.post(ref.get().trafficByteCount);
    }

    public void setManagementThread(ManagementThread managementThread) {
        this.managementThread = managementThread;
    }

    public void onLog(String log) {
        // The marker is 17 characters long, so "Control Channel: TLSv1.3, cipher X" yields
        // "TLSv1.3, cipher X".
        if (log.contains("Control Channel: ")) {
            int chIdx = log.indexOf("Control Channel: ");
            this.tlsInformation = log.substring(chIdx + 17);
        }
    }

    public int onPassphraseVerificationFailed(int authRetry, int retries) {
        return authRetry;
    }

    /**
     * Posts on this handler's default bus: either a request for the user to enter credentials, or
     * the saved ones when neededToAskCredentialsToUser says no prompt is needed.
     */
    public void onPassword(int authRetry) {
        QualeLioPreferences prefs = new QualeLioPreferences(this.context);
        if (neededToAskCredentialsToUser(prefs, authRetry)) {
            OnRequestCredentials request = new OnRequestCredentials();
            request.authRetry = authRetry;
            this.eventBus.post(request);
        } else {
            OpenVpnCredentials creds = new OpenVpnCredentials(prefs.getUsername(), prefs.getPassword());
            this.eventBus.post(creds);
        }
    }

    public void onState(OpenVpnGenericState state) {
        int newState = state.state;
        // States 1 and 10 clear the TLS information; values outside 1..11 are rejected
        boolean resetTls;
        switch (newState) {
            case 1:
            case 10:
                resetTls = true;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                resetTls = false;
                break;
            default:
                throw new NullPointerException();
        }
        if (resetTls) {
            this.tlsInformation = "n/a";
        }
        // The event carries the counters from the last onByteCount and the TLS text as it stands
        // after the reset above.
        VpnStateEvent event = new VpnStateEvent(
                state,
                new TrafficByteCount(this.bytesReceived, this.bytesSent),
                this.tlsInformation,
                this.vpnStateController.getCurrentState()
        );
        VpnServiceStateHolder stateHolder = this.vpnServiceStateHolder;
        AtomicReference<VpnStateEvent> ref = stateHolder.currentState;
        // The event is stored before it is posted, so a subscriber that reads the holder during
        // delivery gets the new event.
        ref.set(event);
        stateHolder.eventBus.post(ref.get());
        // This must run before currentState is reassigned, because the log shows the previous
        // state alongside the new one.
        String message = String.format(Locale.ROOT,
                "StateListener[%d].onNetworkStateChanged(%s, %s, %d, %s, %s, %s, %s)",
                System.identityHashCode(this),
                OpenVpnGenericState.stringValueOf(this.currentState.state),
                OpenVpnGenericState.stringValueOf(newState),
                System.currentTimeMillis(),
                state.cause,
                state.localIp,
                state.remoteIp,
                this.tlsInformation
        );
        LOGGER.debug(message);
        this.currentState = state;
        // This branch uses the value mapped by EnumUnboxing.ordinal, not the raw state number.
        // Cases 0 and 9 clear the TLS text for the next event, which happens after this event was
        // posted, and they also request byte counts with 0 and log the version. Case 10 only logs
        // the version. Case 8 sends 3, and every other case sends 0.
        switch (EnumUnboxing.ordinal(newState)) {
            case 0:
            case 9:
                this.tlsInformation = "n/a";
                if (this.managementThread != null) {
                    this.managementThread.sendByteCountCommand(0);
                }
                logVersion();
                break;
            case 10:
                logVersion();
                break;
            case 8:
                if (this.managementThread != null) {
                    this.managementThread.sendByteCountCommand(3);
                    break;
                }
                break;
            default:
                if (this.managementThread != null) {
                    this.managementThread.sendByteCountCommand(0);
                    break;
                }
                break;
        }
    }

    /**
     * failCount drives the decision: the result is 3 when the user must be asked and 1 when the
     * saved credentials can be used again.
     */
    public int onPasswordVerificationFailed(int credentialsRequest, int failCount) {
        QualeLioPreferences prefs = new QualeLioPreferences(this.context);
        return neededToAskCredentialsToUser(prefs, failCount) ? 3 : 1;
    }

    /**
     * A prompt is needed when the saved username or password is empty. With authRetry 0, it is
     * needed only if autoLogin is off (the default is on). With a positive authRetry, it is needed
     * once that value exceeds the stored retry limit (default "1"): retry 1 gives 1<1, so the
     * saved credentials are reused, while retry 2 gives 1<2, so the user is asked. A negative
     * authRetry always asks. A non-numeric retry setting makes parseInt throw.
     */
    public static boolean neededToAskCredentialsToUser(QualeLioPreferences prefs, int authRetry) {
        SharedPreferences sharedPreferences = prefs.prefs;
        return TextUtils.isEmpty(prefs.getUsername())
                || TextUtils.isEmpty(prefs.getPassword())
                || (
                        (authRetry != 0 || !sharedPreferences.getBoolean("autoLogin", true))
                        && (authRetry <= 0 || Integer.parseInt(sharedPreferences.getString("vpn.authentication.retries", "1")) < authRetry)
                );
    }
}
