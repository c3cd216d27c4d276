/*
 * Shows how long the VPN has been connected. startMonitoring runs a Timer task at once and then
 * every second on the timer's own thread. Each run reads VpnServiceStateHolder and shows the time
 * since the state's timestamp, or, once the state is not connected, stops the timer and shows the
 * not-available string. Text changes are posted to the TextView so they run on its UI thread.
 * Start and stop are synchronized on this holder and ignore repeated calls.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.shared.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ConnectionTimeViewHolder {

    public final TextView connectedTime;
    /**
     * Non-null only while monitoring. The null checks in start and stop rely on this to ignore
     * repeated calls.
     */
    public Timer connectedSinceTimer;

    public ConnectionTimeViewHolder(final View v) {
        connectedTime = v.findViewById(R.id.vpn_main_connected_time_value);
    }

    /**
     * Sets the value to the TextView of the connection time.
     * A value of zero or less displays the "not available" string.
     * @param millis long
     */
    public final void setValueToConnectedTimeCounter(final long millis) {
        // Posting is needed because callers include the timer thread, and views must be changed on
        // the UI thread.
        connectedTime.post(() -> {
            if (millis > 0) {
                final Context context = connectedTime.getContext();
                // hours is the total number of hours. Minutes and seconds come from what is left
                // after removing whole hours and then whole minutes.
                final long hours = TimeUnit.MILLISECONDS.toHours(millis);
                final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
                final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
                final long hoursOfDay = hours % 24;

                // Uses fixed lengths of 365-day years, 30-day months and 7-day weeks. For example,
                // 90,061,000 ms gives 1 day and "01:01:01", while 400 days gives 1 year, 1 month
                // and 5 days.
                final long totalDays = TimeUnit.MILLISECONDS.toDays(millis);
                final long years = totalDays / 365;
                final long days = totalDays % 365;
                final long months = days / 30;
                final long restDays = days % 30;
                final long weeks = restDays / 7;
                final long rest = restDays % 7;
                final StringBuilder sb = new StringBuilder();

                if (years > 0) {
                    sb.append(context.getResources().getQuantityString(R.plurals.year, (int) years, years)).append(" ");
                }
                if (months > 0) {
                    sb.append(context.getResources().getQuantityString(R.plurals.month, (int) months, months)).append(" ");
                }
                if (weeks > 0) {
                    sb.append(context.getResources().getQuantityString(R.plurals.week, (int) weeks, weeks)).append(" ");
                }
                if (rest > 0) {
                    sb.append(context.getResources().getQuantityString(R.plurals.day, (int) rest, rest)).append(" ");
                }
                // Locale.ROOT keeps plain ASCII digits whatever the device language is.
                sb.append(String.format(Locale.ROOT, "%02d:%02d:%02d", hoursOfDay, minutes, seconds));
                connectedTime.setText(sb.toString());
            } else {
                connectedTime.setText(R.string.na);
            }
        });
    }

    public synchronized void startMonitoring() {
        if (connectedSinceTimer != null) return;
        connectedSinceTimer = new Timer();
        connectedSinceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Calling stopMonitoring inside the task cancels later runs, but the current run
                // still finishes and posts the not-available text.
                if (!VpnServiceStateHolder.instance.getVpnState().isConnected) {
                    stopMonitoring();
                    setValueToConnectedTimeCounter(-1L);
                } else {
                    // Elapsed time is the wall clock minus the state's timestamp. A timestamp
                    // later than now gives a non-positive value, which shows the not-available
                    // text.
                    final long millis = System.currentTimeMillis() - VpnServiceStateHolder.instance.getVpnState().timestamp;
                    setValueToConnectedTimeCounter(millis);
                }
            }
        }, 0, 1000);
    }

    /**
     * stop updating the connectedTime. Also called from the timer task once the VPN is no longer connected.
     */
    public synchronized void stopMonitoring() {
        if (connectedSinceTimer == null) return;
        connectedSinceTimer.cancel();
        connectedSinceTimer.purge();
        connectedSinceTimer = null;
    }
}
