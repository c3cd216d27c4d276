/*
 * Binds the WireGuard port/auth and cipher spinners from the root view. A change in either one
 * triggers the same reaction: the fragment stored in the callback runs onCipherChange and then
 * onConnectionParametersChanged. The order lets the cipher change be processed before the fragment
 * reacts to the new connection parameters.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragmentCallback;

public final class WireGuardCipherPortAuthViewHolder {
	
	public interface OnSelectedConfigurationChange {}

	public final OnSelectedConfigurationChange onSelectedConfigurationChange;

	public final Spinner wireguardPortAuthSpinner;

	public final Spinner wireguardCipherSpinner;

	public final Context viewContext;

	/**
	 * The callback is stored under OnSelectedConfigurationChange, so
	 * VpnMainAdvancedFragmentCallback must implement that interface.
	 */
	public WireGuardCipherPortAuthViewHolder(View rootView, VpnMainAdvancedFragmentCallback onSelectedConfigurationChange) {
		viewContext = rootView.getContext();

		wireguardPortAuthSpinner = rootView.findViewById(R.id.vpn_main_wireguard_port_auth_spinner);
		wireguardCipherSpinner = rootView.findViewById(R.id.vpn_main_wireguard_cipher_spinner);

		this.onSelectedConfigurationChange = onSelectedConfigurationChange;

		wireguardPortAuthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The callback's fragment field is cast to VpnMainAdvancedFragment, so the
				// callback must hold that fragment type.
				VpnMainAdvancedFragment fragment = (VpnMainAdvancedFragment) onSelectedConfigurationChange.fragment;
				fragment.onCipherChange();
				fragment.onConnectionParametersChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Gives the same reaction as the port/auth spinner, so either selection recomputes the
		// cipher and the connection parameters.
		wireguardCipherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				VpnMainAdvancedFragment fragment = (VpnMainAdvancedFragment) onSelectedConfigurationChange.fragment;
				fragment.onCipherChange();
				fragment.onConnectionParametersChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
