package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

/**
 * Chosen for SDK 23, where CHANGE_NETWORK_STATE is granted through the "modify system settings"
 * switch rather than at install.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class ApiLevel23 extends ApiLevel21
{
	public ApiLevel23()
	{
	}

	@Override
	public boolean supportsNetworkConnectivityMonitor(Context context)
	{
		return hasPermission(context) || Settings.System.canWrite(context);
	}

	/**
	 * Without the permission, opens the system screen where the user can allow it.
	 */
	@Override
	public void handlePermissionNetworkMonitoring(Context context)
	{
		if (supportsNetworkConnectivityMonitor(context))
			return;
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
