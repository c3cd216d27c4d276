/*
 * Behaviour from Oreo: services are started as foreground services, a low-importance notification
 * channel is created, and mock locations gain vertical, speed and bearing accuracy.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.annotation.RequiresApi;

import de.pelrelin.android.openvpn.shared.util.NotificationChannelId;

import net.qualelio.openvpn.client.api14.QualeLioActivity;

@RequiresApi(api = Build.VERSION_CODES.O)
public class ApiLevel26 extends ApiLevel24
{
	public ApiLevel26()
	{
	}

	@Override
	public final void setMockLocation(Location location, double latitude, double longitude)
	{
		// Fills the base fields through super before adding accuracies that exist only from API
		// 26.
		super.setMockLocation(location, latitude, longitude);

		location.setVerticalAccuracyMeters(9f);
		location.setSpeedAccuracyMetersPerSecond(0.01f);
		location.setBearingAccuracyDegrees(0.1f);
	}

	@Override
	public final void setNotificationChannel(QualeLioActivity context, String name, String description)
	{
		// The id is always CONNECTION_STATUS_ID, whatever the caller passes; the second parameter
		// becomes the visible channel name.
		final NotificationChannel channel = new NotificationChannel(NotificationChannelId.CONNECTION_STATUS_ID.channelId, name, NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(description);
		// Register the channel with the system; you can't change the importance
		// or other notification behaviors after this
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
		// Without a NotificationManager, the channel is simply not created.
		if (null != notificationManager)
		{
			notificationManager.createNotificationChannel(channel);
		}
	}


	@Override
	public final void startServiceInForegroundIfNecessary(Context context, Intent serviceIntent)
	{
		// The started service must call startForeground shortly afterwards, or the system stops
		// it.
		context.startForegroundService(serviceIntent);
	}


}
