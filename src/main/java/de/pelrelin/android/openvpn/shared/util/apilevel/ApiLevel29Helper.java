/*
 * Static wrappers around the API 29 VpnService metering call and the typed startForeground
 * overload.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;

@RequiresApi(api = Build.VERSION_CODES.Q)
public abstract class ApiLevel29Helper
{
	public static void setMetered(VpnService.Builder builder)
	{
		// Passing false marks the VPN network as unmetered.
		builder.setMetered(false);
	}

	public static void startForeground(QualeLioVpnService qualeLioVpnService, Notification notification)
	{
		// Same notification id 1 as ApiLevel14, now declaring the connected-device foreground
		// service type.
		qualeLioVpnService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
	}
}
