/*
 * Asks for the notification-posting permission only when it is not yet granted. When it is already
 * granted, the grant is only logged.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import net.qualelio.openvpn.client.QualeLioActivity;

public class ApiLevel33 extends ApiLevel30
{
    @Override
    public final void askPostNotificationsPermission(QualeLioActivity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            LOGGER.info("Permission to post notifications was already accepted");
        } else {
            // Request code 0 comes back in the activity's permission result callback.
            activity.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 0);
        }
    }
}
