/*
 * Enum of notification channel ids; its one constant carries the id string given to the
 * notification builder.
 */
package de.pelrelin.android.openvpn.shared.util;

public enum NotificationChannelId
{
    CONNECTION_STATUS_ID("CONNECTION_STATUS_ID");

    public String channelId;

    NotificationChannelId(String channelId)
    {
        this.channelId = channelId;
    }
}
