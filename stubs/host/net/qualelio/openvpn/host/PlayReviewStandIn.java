package net.qualelio.openvpn.host;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric shadow) for the Play Store's in-app review: the factory hands back
 * the review library's own FakeReviewManager, whose request and flow complete as the Store's do
 * without showing a review.
 */
@Implements(value = ReviewManagerFactory.class, isInAndroidSdk = false)
public class PlayReviewStandIn {
    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
