/*
 * Keeps a periodic task running while the VPN is in one particular state and clears the shared
 * credentials once OpenVPN stops or fails. onState with state ordinal 8 (re)starts a Timer that
 * runs a TaskDispatcher built with code 2 and this handler, and ordinals 9 and 10 stop it. The
 * start-failure and termination callbacks also stop it and blank the static CredentialsStore
 * fields.
 */
package net.qualelio.openvpn.client.api14.handlers;

import android.content.Context;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;

import java.util.Timer;

import net.qualelio.openvpn.client.TaskDispatcher;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.torguardapi.CredentialsStore;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QualeLioAPIClientHandler extends AbstractOpenVpnLifeCycleHandler {
    public static final Logger LOGGER;
    public final QualeLioAPIClientImpl qualelioApiClient;
    public Timer timer;
    public final QualeLioPreferences preferences;

    static {
        Class dt = QualeLioAPIClientHandler.class;
        LOGGER = LoggerFactory.getLogger(dt);
    }

    public QualeLioAPIClientHandler(Context context)
    {
        // Null means no task is scheduled. Every callback that stops the task both cancels and
        // nulls the timer, so this check stays accurate.
        timer = null;
        qualelioApiClient = new QualeLioAPIClientImpl(context);
        preferences = new QualeLioPreferences(context);
    }

    public final void onOpenVpnFailedToStart()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }

       // The static CredentialsStore values are set to empty strings, not null, so they do not
       // outlive a failed start or a termination.
       CredentialsStore.username = "";
        CredentialsStore.password = "";
    }

    public final void onOpenVpnTerminated(int paramInt)
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        CredentialsStore.username = "";
        CredentialsStore.password = "";
    }

    public final void onState(OpenVpnGenericState openvpngenericstate)
    {
        // Any ordinal other than 8, 9 or 10 leaves the timer as it is.
        switch (EnumUnboxing.ordinal(openvpngenericstate.state))
        {

            case 9:
            case 10:
                if(timer != null)
                {
                    timer.cancel();
                    timer = null;
                    return;
                }

                return;

            case 8:
                // The earlier timer is cancelled first because a cancelled Timer cannot be reused.
                // Without this, a second ordinal 8 event would leave two timers running the task.
                if(timer != null)
                {
                    timer.cancel();
                    timer = null;
                }

                // Runs immediately, then every 30 minutes
                timer = new Timer();
                timer.scheduleAtFixedRate(new TaskDispatcher(2, this), 0L, 0x1b7740L);
                return;
        }
    }
}
