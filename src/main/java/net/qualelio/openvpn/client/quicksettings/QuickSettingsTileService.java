/*
 * Quick Settings tile that switches the VPN service on or off. Both onClick and updateTile read
 * the boolean "vpn.service.is.started" from the default shared preferences, treating a missing
 * value as false. onClick sends QualeLioVpnService a DISABLE intent when the flag is true and an
 * ENABLE intent otherwise. updateTile shows the same flag as active or inactive state, icon and
 * label, and runs when listening starts and when the tile is added.
 */
package net.qualelio.openvpn.client.quicksettings;

import android.graphics.drawable.Icon;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;


import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.api14.QualeLioVpnService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickSettingsTileService extends TileService {

	public static final Logger LOGGER = LoggerFactory.getLogger(QuickSettingsTileService.class);

	@Override
	public final IBinder onBind(final Intent intent) {
		// Asks the system to put the tile in listening mode, so onStartListening runs and the tile
		// is drawn from the current flag.
		TileService.requestListeningState(this, new ComponentName(this, QuickSettingsTileService.class));
		return super.onBind(intent);
	}

	@Override
	public final void onClick() {
		super.onClick();
		// The click only sends an intent and does not redraw the tile; the tile changes when
		// updateTile runs again.
		final boolean vpnServiceIsStarted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("vpn.service.is.started", false);

		if (vpnServiceIsStarted) {
			final Context context = getApplicationContext();
			final Intent startIntent = new Intent(context, QualeLioVpnService.class);
			startIntent.setAction("QualeLio.Vpn.DISABLE");
			ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, startIntent);
		} else {
			final Context context = getApplicationContext();
			final Intent startIntent = new Intent(context, QualeLioVpnService.class);
			startIntent.setAction("QualeLio.Vpn.ENABLE");
			ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(context, startIntent);
		}

	}

	@Override
	public final void onStartListening() {
		super.onStartListening();
		updateTile();
	}

	@Override
	public final void onTileAdded() {
		super.onTileAdded();
		updateTile();
	}

	public final void updateTile() {
		final boolean isStarted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("vpn.service.is.started", false);

		if (isStarted) {
			final Tile tile = getQsTile();
			// With no tile available, the method does nothing and the tile keeps its old look.
			if (tile != null) {
				tile.setState(Tile.STATE_ACTIVE);
				tile.setIcon(Icon.createWithResource(this, R.drawable.ic_connect_circle));
				tile.setLabel(getString(R.string.disable));
				tile.updateTile();
			}
		} else {
			final Tile tile = getQsTile();
			if (tile != null) {
				tile.setState(Tile.STATE_INACTIVE);
				tile.setIcon(Icon.createWithResource(this, R.drawable.ic_disconnect_circle));
				tile.setLabel(getString(R.string.enable));
				tile.updateTile();
			}
		}

	}
}
