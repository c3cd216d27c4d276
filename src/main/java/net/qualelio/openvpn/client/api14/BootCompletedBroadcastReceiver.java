/*
 * Starts the VPN service after the device boots, but only when the autoConnectOnBoot preference is
 * set. Other broadcast actions are ignored, and a failure to start the service is logged rather
 * than rethrown.
 */
package net.qualelio.openvpn.client.api14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver
{
	public static final Logger LOGGER = LoggerFactory.getLogger(BootCompletedBroadcastReceiver.class);

	@Override
	public final void onReceive(Context context, Intent intent)
	{
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            LOGGER.debug("BOOT_COMPLETED received!");
            QualeLioPreferences preferences = new QualeLioPreferences(context);

            // The preference defaults to false, so auto-connect stays off until something writes
            // the key as true.
            if ( preferences.prefs.getBoolean("autoConnectOnBoot", false) )
            {
                LOGGER.debug("Auto Connect on Boot is enabled, starting tunnel");
                try {
                    final Intent serviceIntent = new Intent(context, QualeLioVpnService.class);
                    serviceIntent.setAction( "QualeLio.Vpn.ENABLE");
                    // The service is started with the QualeLio.Vpn.ENABLE action through the
                    // API-level helper rather than a direct startService call.
                    ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, serviceIntent );

                } catch (Exception e) {
                    // Every exception is caught here so that a failed start only produces a
                    // warning in the log.
                    LOGGER.warn("Unable to enable the VPN service from ACTION_BOOT_COMPLETED", e);
                }

            } else {
                LOGGER.debug("Auto Connect on Boot is disabled");
            }
        }
	}
}
