/*
 * Lifecycle callbacks a service forwards: create, start, destroy and bind.
 */
package de.pelrelin.android.openvpn.shared.util.service;

import android.content.Intent;
import android.os.IBinder;

public interface ServiceDelegate
{
    void onCreate();

    @Deprecated
    void onStart(Intent intent, int startId);

    void onDestroy();

    IBinder onBind(Intent intent);
}
