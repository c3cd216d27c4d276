/*
 * Asks for an in-app review through the API-level helper, then stores the earliest time the next
 * review may be offered.
 */
package net.qualelio.openvpn.client.rate;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.qualelio.openvpn.client.QualeLioActivity;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppRate {

    public final SharedPreferences preferences;
    public static final Logger LOGGER = LoggerFactory.getLogger(AppRate.class);
    public final QualeLioActivity activity;

    public AppRate(@NonNull final QualeLioActivity activity, @NonNull final SharedPreferences preferences,
            @NonNull QualeLioPreferences qualeLioPreferences) {
        this.preferences = preferences;

        this.activity = activity;
    }

    public final void showRatingDialog() {
        de.pelrelin.android
                .openvpn.shared.util.apilevel.ApiLevel14.API_LEVEL
                .askInAppReviewIfPossible(activity);
        // nextInt(14) gives 0 to 13, so the next time is now plus 28 to 41 whole days; e.g. a draw
        // of 5 gives now plus 33 days in milliseconds.
        long timeTheUserNeedsToWaitForNextReview = System.currentTimeMillis();
        timeTheUserNeedsToWaitForNextReview += TimeUnit.DAYS.toMillis(28);
        timeTheUserNeedsToWaitForNextReview += TimeUnit.DAYS.toMillis(new Random()
                .nextInt(14));

        // apply writes the timestamp in the background without waiting for the result.
        preferences.edit().putLong(
                "app.rating.next.time.in.app.review.to.be.shown.to.user.timestamp",
                timeTheUserNeedsToWaitForNextReview).apply();

    }

}
