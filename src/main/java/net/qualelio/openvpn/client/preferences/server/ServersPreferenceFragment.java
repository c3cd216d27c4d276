/*
 * Shows a preference screen that lists the saved dedicated servers, with an "add" entry from the
 * XML resource always placed first. onCreatePreferences loads the XML, keeps a reference to the
 * add entry, then builds the list; onDeleted and onEditFinished rebuild it from shared
 * preferences. Tapping any ServerPreference opens a ServerPreferenceDialogFragment that gets the
 * preference key and has this fragment as its target. The context saved in onAttach is used to
 * build every server row.
 */
package net.qualelio.openvpn.client.preferences.server;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.preferences.BasePreferenceFragment;
import net.qualelio.openvpn.client.util.IsoCountryCode;

@Keep
public class ServersPreferenceFragment extends BasePreferenceFragment {
	/**
	 * Saved in onAttach and used to build rows and resolve strings, so addServers relies on the
	 * fragment being attached first.
	 */
	private Context context;
	private ServerPreference newServerButtonPreference;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.servers_preference_fragment, rootKey);
		// Must run before updatePreferenceScreen, because removeAll drops the add entry from the
		// screen and this field is then the only way to add it back.
		initNewServerButtonPreference();
		updatePreferenceScreen();
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		if (preference instanceof ServerPreference) {
			String preferenceKey = preference.getKey();
			ServerPreferenceDialogFragment dialog = new ServerPreferenceDialogFragment();
			Bundle args = new Bundle(1);
			args.putString("key", preferenceKey);
			dialog.setArguments(args);
			// The target fragment is how the dialog can find this fragment again; the key in the
			// arguments identifies which server row was tapped.
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), null);
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	public void onDeleted() {
		updatePreferenceScreen();
	}

	public void onEditFinished() {
		updatePreferenceScreen();
	}

	private void initNewServerButtonPreference() {
		newServerButtonPreference = (ServerPreference) findPreference("dedicated_ip_add");
		// The same object is re-added on every rebuild, so its callback is set only once.
		newServerButtonPreference.callback = this;
	}

	private void updatePreferenceScreen() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		// Every rebuild starts from an empty screen, so the add entry is always first and no old
		// server rows remain.
		preferenceScreen.removeAll();

		addNewServerButton(preferenceScreen);
		addServers(preferenceScreen);
	}

	private void addNewServerButton(PreferenceScreen preferenceScreen) {
		preferenceScreen.addPreference(newServerButtonPreference);
	}

	private void addServers(PreferenceScreen preferenceScreen) {
		int index = 0;
		// The list is read fresh from shared preferences on each rebuild; positionIndex numbers
		// the rows 0, 1, 2 in iteration order.
		for (DedicatedIp server : new DedicatedIpList(getPreferenceManager().getSharedPreferences())) {

			ServerPreference serverPreference = new ServerPreference(context, null, 0);
			// Empty defaults are set before init runs, and the real server values replace them
			// further down.
			serverPreference.positionIndex = -1;
			serverPreference.serverCountryCode = IsoCountryCode.NULL;
			serverPreference.serverIp = "";
			serverPreference.comment = "";
			serverPreference.wireGuardPort = "";
			serverPreference.init(context);
			serverPreference.setDialogTitle(context.getResources().getString(R.string.server_edit));
			serverPreference.positionIndex = index++;
			serverPreference.server = server;

			{
				IsoCountryCode serverCountryCode = server.countryCode;
				String serverIp = server.address;
				serverPreference.serverCountryCode = serverCountryCode;
				serverPreference.serverIp = serverIp;
				serverPreference.comment = server.comment;
				String serverWireGuardPort;
				// The port becomes text only when WireGuard is supported, e.g. 51820 gives
				// "51820"; otherwise the row gets an empty string.
				if (server.isWireGuardSupport()) {
					serverWireGuardPort = Integer.toString(server.wireGuardPort);
				} else {
					serverWireGuardPort = "";
				}
				serverPreference.wireGuardPort = serverWireGuardPort;
				serverPreference.callback = this;
				// The server address becomes the preference key, and that key is what
				// onDisplayPreferenceDialog passes to the dialog.
				serverPreference.setKey(serverIp);
			}

			preferenceScreen.addPreference(serverPreference);
		}
	}
}
