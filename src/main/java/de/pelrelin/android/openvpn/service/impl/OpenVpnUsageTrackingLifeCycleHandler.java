/*
 * Adds up connected time in preferences. A state with code 9 records its timestamp. The next state
 * with any other code adds the seconds elapsed since that timestamp to a stored running total,
 * then clears the mark.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;

import java.util.Objects;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public final class OpenVpnUsageTrackingLifeCycleHandler extends AbstractOpenVpnLifeCycleHandler {

    public final QualeLioPreferences preferences;

    public OpenVpnUsageTrackingLifeCycleHandler(Context context) {
        preferences = new QualeLioPreferences(context);
    }

    /**
     * -1 means no connection is being timed; states that arrive while it holds -1 add nothing.
     */
    public long latestConnectionTimestamp = -1;

    @Override
    public void onState(OpenVpnGenericState state) {
        // A repeated 9 overwrites the start mark, so the time before it is never added.
        if (Objects.equals(state.state, 9)) {
            latestConnectionTimestamp = state.timestampInSeconds;
        } else {
            if (latestConnectionTimestamp == -1) {
                return;
            }

            long timestampNow = System.currentTimeMillis();
            // The timestamp is in seconds and the clock in milliseconds. For example, a start of
            // 1000 s and a now of 1,060,000 ms give 60 s.
            long durationInSeconds = (timestampNow - (latestConnectionTimestamp * 1000)) / 1000;
            long timeInUse = preferences.prefs.getLong("qualelio.vpn.in.use.since", 0L) + durationInSeconds;
            preferences.prefs.edit().putLong("qualelio.vpn.in.use.since", timeInUse).apply();
            latestConnectionTimestamp = -1;
        }
    }
}
