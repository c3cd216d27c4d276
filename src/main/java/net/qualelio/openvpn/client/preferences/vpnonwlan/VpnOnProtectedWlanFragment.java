/*
 * A preference fragment on the WLAN base fragment that can also act as a listener for changes to
 * shared preference values.
 */
package net.qualelio.openvpn.client.preferences.vpnonwlan;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;

import net.qualelio.openvpn.client.preferences.vpnonwlan.base.BaseVpnOnWlanFragment;

@Keep
public class VpnOnProtectedWlanFragment extends BaseVpnOnWlanFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
	}
}
