package net.qualelio.openvpn.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric shadow) for Google Play services on the device: they are reported
 * installed and available.
 */
@Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
public class PlayServicesStandIn {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
