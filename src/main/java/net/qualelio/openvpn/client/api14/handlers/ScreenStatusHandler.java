/*
 * Ties a screen on/off broadcast receiver to the lifetime of the OpenVPN process. The receiver is
 * registered when OpenVPN starts and unregistered when it fails to start or terminates.
 * receiverRegistered guards unregistering, because unregistering a receiver that is not registered
 * makes Android throw IllegalArgumentException.
 */
package net.qualelio.openvpn.client.api14.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;

import net.qualelio.openvpn.client.api14.OpenVpnService;
import net.qualelio.openvpn.client.api14.ScreenStatusReceiver;

public class ScreenStatusHandler extends AbstractOpenVpnLifeCycleHandler
{
    private final Context context;

    private BroadcastReceiver screenStatusReceiver;

    private boolean receiverRegistered;

    public ScreenStatusHandler(Context context, OpenVpnService openvpnservice)
    {
        this.context = context;
        // The receiver is created once and reused for every registration.
        screenStatusReceiver = new ScreenStatusReceiver(openvpnservice, context);
    }

    @Override
    public void onOpenVpnStarted()
    {
        // Screen on/off broadcasts reach only receivers registered at runtime, not receivers
        // declared in the manifest, which is why registration happens here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenStatusReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    public void onOpenVpnFailedToStart()
    {
        unregisterScreenStatusReceiver();
    }

    @Override
    public void onOpenVpnTerminated(int exitCode)
    {
        unregisterScreenStatusReceiver();
    }

    private void unregisterScreenStatusReceiver()
    {
        // With this flag, repeated calls, or a termination after a failed start, do nothing.
        if (receiverRegistered)
        {
            context.unregisterReceiver(screenStatusReceiver);
            receiverRegistered = false;
        }
    }


}
