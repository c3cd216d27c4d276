/*
 * Groups the tunnel, protocol and cipher/port-auth view holders for both OpenVPN and WireGuard,
 * all built from one root view. The getters check which tunnel is selected and read the matching
 * spinner. They fall back to "" or UDP when nothing is selected. refreshOpenVpnPortAuthSpinner
 * rebuilds the OpenVPN port/auth and cipher spinners for a server using the protocol currently
 * shown. OpenVpnProtocolViewHolder calls it after each protocol change.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.CipherAdapter;
import net.qualelio.openvpn.client.PortAuthAdapter;
import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite.Protocol;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragmentCallback;

public final class VpnTunnelConfigurationViewHolder {

	public final VpnTunnelViewHolder vpnTunnelViewHolder;
	public final OpenVpnProtocolViewHolder openVpnProtocolViewHolder;
	public final OpenVpnCipherPortAuthViewHolder openvpnCipherPortAuthViewHolder;
	public final WireGuardProtocolViewHolder wireGuardProtocolViewHolder;
	public final WireGuardCipherPortAuthViewHolder wireGuardCipherPortAuthViewHolder;

	public VpnTunnelConfigurationViewHolder(
			View rootView,
			VpnTunnelViewHolder.OnVpnTunnelValueChanged vpnTunnelValueChanged,
			VpnProtocol vpnProtocol,
			VpnMainAdvancedFragmentCallback protocolOnItemSelected,
			Protocol selectedProtocol,
			VpnMainAdvancedFragmentCallback openVpnCipherListener,
			String currentSelectedCipher,
			String selectedCipherName,
			VpnMainAdvancedFragmentCallback wireGuardCipherListener) {
		this.vpnTunnelViewHolder = new VpnTunnelViewHolder(rootView, vpnTunnelValueChanged, vpnProtocol);
		this.openVpnProtocolViewHolder = new OpenVpnProtocolViewHolder(rootView, protocolOnItemSelected, selectedProtocol);
		this.wireGuardProtocolViewHolder = new WireGuardProtocolViewHolder(rootView);
		this.openvpnCipherPortAuthViewHolder = new OpenVpnCipherPortAuthViewHolder(rootView, openVpnCipherListener, currentSelectedCipher, selectedCipherName);
		this.wireGuardCipherPortAuthViewHolder = new WireGuardCipherPortAuthViewHolder(rootView, wireGuardCipherListener);
	}
	
	public String getSelectedCipherName() {
		if (vpnTunnelViewHolder.getSelectedVpnTunnel() == VpnProtocol.OpenVpn) {
			// An empty selection gives "" rather than null, so callers never receive null here.
			return openvpnCipherPortAuthViewHolder.openvpnCipherSpinner.getSelectedItem() != null ? (String) openvpnCipherPortAuthViewHolder.openvpnCipherSpinner.getSelectedItem() : "";
		} else {
			return wireGuardCipherPortAuthViewHolder.wireguardCipherSpinner.getSelectedItem() != null ? (String) wireGuardCipherPortAuthViewHolder.wireguardCipherSpinner.getSelectedItem() : "";
		}
	}

	public String getSelectedPortAuth() {
		if (vpnTunnelViewHolder.getSelectedVpnTunnel() == VpnProtocol.OpenVpn) {
			// OpenVPN port/auth entries are SpinnerConfigCipher objects, and their cipher id is
			// the returned value.
			SpinnerConfigCipher selectedPortAuth = (SpinnerConfigCipher) openvpnCipherPortAuthViewHolder.openvpnPortAuthSpinner.getSelectedItem();
			return selectedPortAuth == null || selectedPortAuth.getCipherId() == null ? "" : selectedPortAuth.getCipherId();
		} else {
			Object selectedWireGuardPortAuth = wireGuardCipherPortAuthViewHolder.wireguardPortAuthSpinner.getSelectedItem();
			// WireGuard port/auth entries are Integers, returned as their decimal text.
			return selectedWireGuardPortAuth == null ? "" : ((Integer) selectedWireGuardPortAuth).toString();
		}
	}
	
	public Protocol getSelectedProtocol() {
		if (vpnTunnelViewHolder.getSelectedVpnTunnel() == VpnProtocol.OpenVpn) {
			// Return the selected protocol
			Protocol selectedProtocol = (Protocol) openVpnProtocolViewHolder.openvpnProtocolSpinner.getSelectedItem();
			// Defaults to UDP when the spinner has no selection yet, for example before an adapter
			// is set.
			return selectedProtocol != null ? selectedProtocol : Protocol.UDP;
		}

		Protocol selectedProtocol = (Protocol) wireGuardProtocolViewHolder.wireguardProtocolSpinner.getSelectedItem();
		return selectedProtocol != null ? selectedProtocol : Protocol.UDP;
	}

	public void refreshOpenVpnPortAuthSpinner(QualeLioServerSite serverSite){
		Protocol selectedProtocol = (Protocol) openVpnProtocolViewHolder.openvpnProtocolSpinner.getSelectedItem();
		if (selectedProtocol == null) {
			selectedProtocol = Protocol.UDP;
		}

		ArrayList<SpinnerConfigCipher> spinnerConfigCipherList = SpinnerConfigCipher.getSpinnerConfigCipherList(serverSite, selectedProtocol);
		// Stealth ciphers are filtered out. The size of this list then decides the fallback below.
		List<OpenVpnConfigCipher> supportedCiphers = SpinnerConfigCipher.filterStealthCiphers(serverSite.supportedCiphers(selectedProtocol));
		QualeLioPreferences preferences = openvpnCipherPortAuthViewHolder.preferences;

		// Port/auth to select: the chosen one, else the default, else the only cipher or "Auto"
		String selectedPortAuth = openvpnCipherPortAuthViewHolder.selectedPortAuth;
		if (selectedPortAuth == null) {
			selectedPortAuth = preferences.defaultSpinnerPortAuth();
		}
		if (selectedPortAuth == null) {
			// For example, if exactly one cipher remains, its id is used. With zero or several,
			// the text "Auto" is used.
			selectedPortAuth = supportedCiphers.size() == 1 ? supportedCiphers.get(0).getCipherId() : "Auto";
		}

		Context viewContext = openvpnCipherPortAuthViewHolder.viewContext;
		PortAuthAdapter portAuthAdapter = new PortAuthAdapter(viewContext, spinnerConfigCipherList);
		String defaultCipher = preferences.defaultCipher();
		Spinner openvpnPortAuthSpinner = openvpnCipherPortAuthViewHolder.openvpnPortAuthSpinner;
		// When a default cipher is stored but is not among the new entries, the spinner is moved
		// to position 0 without firing an animation.
		if (defaultCipher != null) {
			boolean defaultCipherFound = false;
			for (SpinnerConfigCipher spinnerConfigCipher : spinnerConfigCipherList) {
				if (defaultCipher.equals(spinnerConfigCipher.getCipherId())) {
					defaultCipherFound = true;
					break;
				}
			}
			if (!defaultCipherFound) {
				openvpnPortAuthSpinner.setSelection(0, false);
			}
		}

		// The previously chosen cipher is given to the adapter before the adapter is attached to
		// the spinner.
		portAuthAdapter.setRandomlySelectedPortAuth(openvpnCipherPortAuthViewHolder.currentSelectedCipher);
		openvpnPortAuthSpinner.setAdapter(portAuthAdapter);
		CipherAdapter cipherAdapter = new CipherAdapter(viewContext);
		// A new cipher adapter is attached each time. It is filled only inside the try below, once
		// a matching spinner cipher is found.
		openvpnCipherPortAuthViewHolder.openvpnCipherSpinner.setAdapter(cipherAdapter);
		try {
			SpinnerConfigCipher spinnerCipher = serverSite.getSpinnerCipher(selectedProtocol, selectedPortAuth);
			// Linear search using equals. If nothing matches, the port/auth selection keeps its
			// current position.
			for (int position = 0; position < portAuthAdapter.getCount(); position++) {
				if (portAuthAdapter.getItem(position).equals(spinnerCipher)) {
					openvpnPortAuthSpinner.setSelection(position, false);
					break;
				}
			}
			cipherAdapter.setCipherNameListInSpinner(spinnerCipher);
			// The stored cipher name is applied again only after the name list is filled, so there
			// are entries to select from.
			openvpnCipherPortAuthViewHolder.refreshCipherNameSelection(openvpnCipherPortAuthViewHolder.selectedCipherName);
		} catch (CipherNotFound ignored) {
			// The site has no cipher for this protocol and port/auth
		}
	}
}
