/*
 * From API 5 on, the foreground hook promotes the service by calling startForeground with the
 * given id and notification.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;

@TargetApi(5)
public class ApiLevel5 extends ApiLevel3
{
    @Override
    public void serviceStartForegroundContractCalledIfNecessary(Service service, int id, Notification notification) {
        service.startForeground(id, notification);
    }
}
