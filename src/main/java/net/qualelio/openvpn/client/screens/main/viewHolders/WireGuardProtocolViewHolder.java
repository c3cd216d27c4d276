package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.QualeLioServerSite.Protocol;

/**
 * Handles the WireGuard protocol spinner.
 */
public final class WireGuardProtocolViewHolder {

	public final Spinner wireguardProtocolSpinner;

	public final Context viewContext;

	/**
	 * Only looks up the spinner. It has no adapter until setWireGuardProtocolSpinner is called.
	 */
	public WireGuardProtocolViewHolder(View rootView) {
		wireguardProtocolSpinner = rootView.findViewById(R.id.vpn_main_wireguard_protocol_spinner);

		viewContext = rootView.getContext();
	}

	/**
	 * Function to initialize the spinner with the protocols WireGuard supports.
	 */
	public void setWireGuardProtocolSpinner() {
		List<Protocol> protocols = new ArrayList<>();
		// UDP is the only protocol offered for WireGuard.
		protocols.add(Protocol.UDP);

		// The closed view and the dropdown use different layouts. With the single UDP entry, the
		// selection is always UDP.
		ArrayAdapter<Protocol> wireguardProtocolsAdapter = new ArrayAdapter<>(viewContext, R.layout.protocol_spinner_item, protocols);
		wireguardProtocolsAdapter.setDropDownViewResource(R.layout.large_spinner_item);
		wireguardProtocolSpinner.setAdapter(wireguardProtocolsAdapter);
	}

}
