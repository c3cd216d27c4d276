/*
 * On API 11 and later, returns a plain Notification.Builder for the context and ignores the
 * channel name.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;

@TargetApi(11)
public class ApiLevel11 extends ApiLevel5
{
    @Override
    public Notification.Builder getNotificationBuilderWithChannelIfNecessary(Context context, String channelName) {
        return new Notification.Builder(context);
    }
}
