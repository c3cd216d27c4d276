/*
 * Fills the OpenVPN protocol spinner for a server and reacts when the user picks a protocol there.
 * With no proxy mode set, the spinner lists the server's protocols in sorted order and preselects
 * the held protocol, the stored default, or the first entry. With a proxy mode active, it lists
 * only that mode's protocol. Both the selection listener and the proxy branch pull the protocol
 * back through the fragment's tunnel configuration holder, rebuild the port/auth spinner, and then
 * notify the fragment.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite.Protocol;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragmentCallback;

/**
 * Handles the openvpn protocol spinner.
 */
public final class OpenVpnProtocolViewHolder {
	public final OnOpenVpnProtocolValueChanged onProtocolValueChanged;

	public final Spinner openvpnProtocolSpinner;

	public final Context viewContext;

	public final QualeLioPreferences preferences;

	public final QualeLioServerSite.Protocol selectedProtocol;

	public interface OnOpenVpnProtocolValueChanged {}
	
	public OpenVpnProtocolViewHolder(
			View rootView,
			final VpnMainAdvancedFragmentCallback onProtocolValueChanged,
			QualeLioServerSite.Protocol selectedProtocol) {
		openvpnProtocolSpinner = rootView.findViewById(R.id.vpn_main_openvpn_protocol_spinner);
		preferences = new QualeLioPreferences(rootView.getContext().getApplicationContext());
		viewContext = rootView.getContext();

		// The callback passed in is stored under the interface type, so
		// VpnMainAdvancedFragmentCallback must implement OnOpenVpnProtocolValueChanged for this to
		// compile.
		this.onProtocolValueChanged = onProtocolValueChanged;
		this.selectedProtocol = selectedProtocol;

		// The order matters here: the fragment's protocol is read from the spinner first, and the
		// port/auth refresh reads that same spinner, so both see the new choice before the
		// fragment is told.
		openvpnProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				VpnMainAdvancedFragment fragment = (VpnMainAdvancedFragment) onProtocolValueChanged.fragment;
				fragment.selectedProtocol = fragment.vpnTunnelConfigurationViewHolder.getSelectedProtocol();
				fragment.vpnTunnelConfigurationViewHolder.refreshOpenVpnPortAuthSpinner(fragment.currentVpnServer);
				fragment.onConnectionParametersChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Function to initialize the spinner with supported protocol and pick proper protocol.
	 */
	public void setOpenvpnProtocolSpinner(QualeLioServerSite currentServer) {
		if (preferences.customProxyType().equals(ProxyType.NONE)) {
			// No proxy mode: offer the protocols the server supports
			List<Protocol> protocols = currentServer.supportedProtocols();
			// Sorting here also fixes the order shown in the spinner, and the indexes used in
			// setSelection come from this sorted list.
			Collections.sort(protocols);
			ProtocolAdapter proxyAdapter = new ProtocolAdapter(viewContext, protocols);
			openvpnProtocolSpinner.setAdapter(proxyAdapter);
			// A protocol handed in at construction takes priority over the stored default.
			Protocol preferredProtocol = selectedProtocol == null ? preferences.defaultProtocol() : selectedProtocol;
			if (currentServer.supports(preferredProtocol)) {
				openvpnProtocolSpinner.setSelection(protocols.indexOf(preferredProtocol));
			} else {
				// Falls back to the first protocol in sorted order.
				openvpnProtocolSpinner.setSelection(protocols.indexOf(protocols.isEmpty() ? Protocol.UDP : protocols.get(0)));
			}
		} else {
			// Only the protocol of the active proxy mode is offered
			Protocol proxyType = preferences.customProxyType() == ProxyType.CUSTOM ? Protocol.CustomProxy : preferences.customProxyType() == ProxyType.STEALTH ? Protocol.StealthProxy : null;
			ProtocolAdapter proxyAdapter = new ProtocolAdapter(viewContext, Collections.singletonList(proxyType));
			openvpnProtocolSpinner.setAdapter(proxyAdapter);
			openvpnProtocolSpinner.setSelection(0);
			// Runs the same steps as the selection listener right away, so the fragment's protocol
			// and port/auth list follow the single proxy entry without waiting for a selection
			// event.
			VpnMainAdvancedFragment fragment = (VpnMainAdvancedFragment) ((VpnMainAdvancedFragmentCallback) onProtocolValueChanged).fragment;
			fragment.selectedProtocol = fragment.vpnTunnelConfigurationViewHolder.getSelectedProtocol();
			fragment.vpnTunnelConfigurationViewHolder.refreshOpenVpnPortAuthSpinner(fragment.currentVpnServer);
			fragment.onConnectionParametersChanged();
		}
	}

}
