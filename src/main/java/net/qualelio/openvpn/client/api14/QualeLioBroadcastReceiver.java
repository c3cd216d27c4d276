/*
 * Starts or stops the VPN in response to three system broadcasts: boot completion, the user
 * unlocking the device, and connectivity changes. onReceive matches the action string and hands
 * off to one handler per action. Each handler reads fresh QualeLioPreferences or
 * WifiOnWLanPreference state, so the receiver itself keeps nothing between broadcasts. Every path
 * ends in connect or stopAll, which send a QualeLioServer intent; both are protected so a subclass
 * can change how the tunnel is driven.
 */
package net.qualelio.openvpn.client.api14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.WifiOnWLanPreference;
import net.qualelio.openvpn.client.util.QualeLioServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualeLioBroadcastReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QualeLioBroadcastReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // The three checks are independent ifs, but an intent carries a single action, so at most
        // one handler runs per broadcast.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
        {
            onBootCompleted(context, intent);
        }
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
        {
            onUserPresentReceived(context, intent);
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            onConnectivityActionReceived(context, intent);
        }
    }

    private void onBootCompleted(Context context, final Intent intent)
    {
        LOGGER.debug("BOOT_COMPLETED received!");
        QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(context);
        if (qualeLioPreferences.generalAutoConnectOnBoot())
        {
            LOGGER.debug("Auto Connect on Boot is enabled, starting tunnel");
            connect(context);
        }
        else
        {
            LOGGER.debug("Auto Connect on Boot is disabled");
        }
    }

    private void onUserPresentReceived(final Context context, final Intent intent)
    {
        LOGGER.debug("USER_PRESENT received!");
        QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(context);
        // Reconnects only when reconnect-on-screen-on is enabled and the sleep-disconnect flag is
        // set. Clearing the flag before connecting means a later unlock will not connect again
        // until something sets it once more.
        if (qualeLioPreferences.reconnectOnScreenBackOn() && qualeLioPreferences.sleepDisconnect())
        {
            qualeLioPreferences.setSleepDisconnect(false);
            connect(context);
        }
    }

    private void onConnectivityActionReceived(final Context context, final Intent intent)
    {
        LOGGER.debug("CONNECTIVITY_ACTION received!");
        // When the wifi-on-WLAN preference is inactive, connectivity changes are ignored entirely,
        // with no connect and no stop.
        if (!WifiOnWLanPreference.isWifiOnWlanPreferenceActive(context))
        {
            return;
        }
        if (new WifiOnWLanPreference().needsToConnectVPN(context))
        {
            connect(context);
        }
        else
        {
            // Any connectivity change that does not call for the VPN stops all tunnels, not only
            // one.
            stopAll(context);
        }
    }

    protected void connect(Context context)
    {
        QualeLioServer server = new QualeLioServer(context);
        server.connectViaIntent();
    }

    protected void stopAll(Context context)
    {
        QualeLioServer server = new QualeLioServer(context);
        server.stopAllViaIntent();
    }
}
