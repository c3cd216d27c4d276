/*
 * Wraps the main screen's tunnel-protocol spinner and forwards each selection to the
 * OnVpnTunnelValueChanged callback, which reads the choice back through getSelectedVpnTunnel. The
 * protocol given to the constructor and the stored default preference serve only as fallbacks when
 * the spinner holds no selection.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public class VpnTunnelViewHolder {
	public final Spinner vpnTunnelSpinner;
	public final QualeLioPreferences preferences;
	public final Context viewContext;
	public final OnVpnTunnelValueChanged onVpnTunnelValueChanged;
	/**
	 * May be null, in which case the stored default protocol is the last fallback.
	 */
	public final VpnProtocol selectedVpnTunnel;

	public VpnTunnelViewHolder(View view, OnVpnTunnelValueChanged onVpnTunnelValueChanged, VpnProtocol selectedVpnTunnel) {
		vpnTunnelSpinner = view.findViewById(R.id.vpn_main_vpn_tunnel_spinner);
		preferences = new QualeLioPreferences(view.getContext().getApplicationContext());
		viewContext = view.getContext();
		this.onVpnTunnelValueChanged = onVpnTunnelValueChanged;
		this.selectedVpnTunnel = selectedVpnTunnel;

		vpnTunnelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position and id are not passed on, so the callback has to call
				// getSelectedVpnTunnel to learn the new protocol.
				VpnTunnelViewHolder.this.onVpnTunnelValueChanged.onVpnTunnelValueChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * The tunnel shown in the spinner, else the one chosen before, else the stored default.
	 */
	public VpnProtocol getSelectedVpnTunnel() {
		// getSelectedItem is null when the spinner has no adapter or no items; the cast expects
		// the adapter to hold VpnProtocol values.
		final VpnProtocol selected = (VpnProtocol) vpnTunnelSpinner.getSelectedItem();
		if (selected != null) {
			return selected;
		}
		return selectedVpnTunnel != null ? selectedVpnTunnel : preferences.getDefaultVpnProtocol();
	}

	public interface OnVpnTunnelValueChanged {
		void onVpnTunnelValueChanged();
	}
}
