/*
 * A VpnService base that forwards its lifecycle callbacks and binding to a delegate the subclass
 * creates, and manages foreground status around them. onCreate first builds the notification
 * builder, then creates the delegate once and calls its onCreate. onStart forwards to the delegate
 * and then asks the ApiLevel helper to start foreground with the status notification. onDestroy
 * first asks the helper to stop foreground, passing true, and then calls the delegate's onDestroy.
 */
package de.pelrelin.android.openvpn.shared.util.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;

import de.pelrelin.android.openvpn.shared.util.NotificationUtil;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class DelegatingVpnService<T extends ServiceDelegate> extends VpnService implements IDelegatingService<T>
{
    private T serviceDelegate;

    @Override
    public final T getServiceDelegate() {
        return serviceDelegate;
    }

    /**
     * The null check keeps a single delegate for the service's lifetime.
     */
    private void createServiceDelegateIfNeeded() {
        if(serviceDelegate==null) {
            serviceDelegate = createServiceDelegate();
        }
    }

    protected abstract T createServiceDelegate();

    protected abstract void createNotificationBuilder();

    @Override
    public void onCreate() {
        createNotificationBuilder();
        createServiceDelegateIfNeeded();
        serviceDelegate.onCreate();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        // onStart, onDestroy and onBind use the field directly, so they rely on onCreate having
        // set it.
        serviceDelegate.onStart(intent, startId);
        ApiLevel.get().serviceStartForegroundContractCalledIfNecessary(this, NotificationId.OPEN_VPN_STATUS.notificationId, NotificationUtil.getNotification(getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        ApiLevel.get().serviceStopForegroundIfNecessary(this, true);

        serviceDelegate.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceDelegate.onBind(intent);
    }
}
