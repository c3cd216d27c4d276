/*
 * Behaviour from Nougat: HTML uses legacy mode, always-on VPN and notification actions are
 * reported as supported, and the quick settings tile is refreshed after the VPN state changes.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.quicksettings.TileService;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.quicksettings.QuickSettingsTileService;

@RequiresApi(api = Build.VERSION_CODES.N)
public class ApiLevel24 extends ApiLevel23
{
	public ApiLevel24()
	{
	}


	@Override
	public final Spanned getSpannableFromHtml(String html)
	{
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	}

	@Override
	public final boolean supportsAlwaysOnVPN()
	{
		return true;
	}

	@Override
	public final boolean supportsNetworkConnectivityMonitor(Context context)
	{
		if (!hasPermission(context))
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Can not access NetworkConnectivityMonitor, missing permission CHANGE_NETWORK_STATE. Feature is disabled!");
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public final boolean areNotificationActionsSupported()
	{
		return true;
	}

	@Override
	public final void updateQuickSettingsTile(Context context, boolean isVpnStarted)
	{
		// The started flag is stored before the tile is asked to listen. apply updates the
		// in-memory preferences at once and writes to disk in the background.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		sharedPreferences.edit().putBoolean("vpn.service.is.started", isVpnStarted).apply();

		// Any failure to request the listening state shows a short toast and is logged rather than
		// thrown.
		try {
			TileService.requestListeningState(context, new ComponentName(context, QuickSettingsTileService.class));
		} catch (Exception exception) {
			Toast.makeText(context, context.getString(R.string.error_tile_update), Toast.LENGTH_SHORT).show();
			QuickSettingsTileService.LOGGER.error("Update tile throws exception", exception);
		}
	}
}
