/*
 * Runs one of four timed jobs on a java.util.Timer thread, chosen by kind: pushing the mock
 * position, posting a screen-off event, refreshing the API config when it is older than twelve
 * hours, and updating the connection-time counter. Each branch casts target to the type it needs
 * and reads or writes that object's fields directly. The creator must therefore pair kind and
 * target correctly, or the cast fails at run time.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.qualelio.openvpn.client.api14.ScreenStatusReceiver;
import net.qualelio.openvpn.client.api14.handlers.QualeLioAPIClientHandler;
import net.qualelio.openvpn.client.api14.models.OnScreenOffEvent;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.viewHolders.ConnectionTimeViewHolder;
import net.qualelio.openvpn.client.torguardapi.CredentialsStore;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;


/**
 * Helper to use timer
 */
public final class TaskDispatcher extends TimerTask
{
    /**
     * kind picks the branch in run and the type target is cast to. Any value other than 0, 1 or 2
     * expects a ConnectionTimeViewHolder.
     */
    public final int kind;
    /**
     * Holds the state the chosen branch works on. It is never reassigned.
     */
    public final Object target;

    public TaskDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run()
    {
        switch(kind)
        {
            case 0: {
                MockLocation target = (MockLocation) this.target;
                MockLocation.LOGGER.info("Set Mock location to: {}, {}", target.lat, target.lng);
                // Exceptions are caught because one escaping run would end the Timer thread, and
                // every later push with it.
                try {
                    target.mockNetwork.pushLocation(target.lat, target.lng);
                    target.mockGps.pushLocation(target.lat, target.lng);
                } catch (Exception e) {

                    MockLocation.LOGGER.error("Mock Location failed", e);
                }
                return;
            }

            case 1: {
                ScreenStatusReceiver target = (ScreenStatusReceiver) this.target;
                target.eventBus.post(new OnScreenOffEvent());
                // Set after posting, so the receiver can tell that the delayed screen-off event
                // was sent.
                target.didTriggerEventScreenOff = true;
                return;
            }

            case 2: {
                QualeLioAPIClientHandler target = (QualeLioAPIClientHandler) this.target;
                QualeLioPreferences prefs = target.preferences;
                // A missing timestamp reads as 0, so the config then always counts as outdated.
                long timestampMillis = prefs.prefs.getLong("last_torguardapi_stored", 0);

                // 43,200,000 ms is twelve hours. A config stored 39,600,000 ms ago (eleven hours)
                // is kept, and one stored 46,800,000 ms ago is refreshed.
                if ((new Date().getTime() - timestampMillis) > 43_200_000L)
                {
                    QualeLioAPIClientHandler.LOGGER.info("The current config is outdated, download new one...");
                    QualeLioAPIClientImpl qualelioApiClient = target.qualelioApiClient;
                    // Credentials are read from static CredentialsStore fields at the moment the
                    // task runs.
                    String username = CredentialsStore.username;
                    String password = CredentialsStore.password;
                    Context context = qualelioApiClient.context;
                    String versionName;
                    // Missing package info does not stop the refresh. The request then carries the
                    // fixed text Unknown version.
                    try {
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        QualeLioAPIClientImpl.LOGGER.error("Warning, versionName could not be checked.", e);
                        versionName = "Unknown version";
                    }
                    String packageName = context.getPackageName();
                    Intent intent = new Intent(context, WorkerService.class)
                            .setAction("ACTION_QUERY_QUALELIO_API_SERVER");
                    intent.putExtra("EXTRA_SERVER_URL", "https://vpn-account.example/queryuser.php");
                    intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
                    intent.putExtra("EXTRA_VERSION_NAME", versionName);
                    intent.putExtra("EXTRA_USERNAME", username);
                    intent.putExtra("EXTRA_PASSWORD", password);
                    // WorkerService does the download. This branch only enqueues the request and
                    // does not update the stored timestamp itself.
                    WorkerService.enqueueWork(context, intent);

                }
                else
                {
                    QualeLioAPIClientHandler.LOGGER.info("The current config is already up to date");
                }

                return;
            }

            default:
            {
                ConnectionTimeViewHolder target = (ConnectionTimeViewHolder) this.target;
                // Stays -1 when the VPN is not connected, and that value is handed to the counter
                // as is.
                long duration = -1;

                TextView view = target.connectedTime;
                final VpnServiceStateHolder vpnServiceStateHolder = VpnServiceStateHolder.instance;
                if (!vpnServiceStateHolder.getVpnState().isConnected)
                {
                    // When not connected, the holder's timer is cancelled, purged and cleared. The
                    // current tick still posts once.
                    Timer timer = target.connectedSinceTimer;
                    if ( timer != null )
                    {
                        timer.cancel();
                        (target.connectedSinceTimer).purge();
                        target.connectedSinceTimer = null;
                    }
                } else
                {
                    long now = System.currentTimeMillis();
                    // Elapsed milliseconds since the state's timestamp. For example, timestamp
                    // 1,000 and now 61,000 give 60,000.
                    duration = now - vpnServiceStateHolder.getVpnState().timestamp;
                }
                final long connectedTime = duration;
                // The view is only changed on its UI thread, through post. connectedTime is a
                // final copy for the lambda.
                view.post(() -> target.setValueToConnectedTimeCounter(connectedTime));
            }

        }
    }

}
