/*
 * Binds the main screen's remote-IP row (pin checkbox, label, address text and remove link) to the
 * per-server pinned-IP preferences and the shared VPN state. The checkbox and remove listeners
 * write preferences and then redraw through updatePinnedIpStatus. Callers also use that method to
 * show another server. It replaces currentVpnServer, so the listeners act on the server most
 * recently passed in.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;


import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.config.NullQualeLioServerSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public class RemoteIpViewHolder {
	public final CheckBox remoteIpCheck;
	public final TextView remoteIpLabel, removePinnedIp, remoteIpValue;
	public final QualeLioPreferences preferences;
	/**
	 * Starts as the null server site, which the constructor's closing visibility check already
	 * reads.
	 */
	public QualeLioServerSite currentVpnServer = NullQualeLioServerSite.INSTANCE;

	public RemoteIpViewHolder(View view) {
		remoteIpValue = view.findViewById(R.id.vpn_main_remote_ip_value);
		remoteIpCheck = view.findViewById(R.id.vpn_main_remote_ip_check);
		remoteIpLabel = view.findViewById(R.id.vpn_main_remote_ip_label);
		removePinnedIp = view.findViewById(R.id.vpn_main_remove_pinned_ip);
		preferences = new QualeLioPreferences(view.getContext().getApplicationContext());
		remoteIpCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Disable pinning
			if (!isChecked) {
				// Unchecking only disables pinning and keeps the stored address, so it can still
				// be shown, struck through while disconnected, and re-enabled later.
				preferences.setIsPinnedIpEnabled(currentVpnServer.getId(), false);
				updatePinnedIpStatus(currentVpnServer);
			} else {
				// Enable pinning: try the current remote IP, then the last pinned IP
				String ip = VpnServiceStateHolder.instance.getVpnState().remoteIp;
				// Falls back to the stored address when the tunnel reports no remote IP, for
				// example when re-checking while disconnected.
				if (ip == null || ip.isEmpty()) ip = preferences.pinnedIp(currentVpnServer.getId());
				// Only a parseable IPv4 or IPv6 literal is pinned; otherwise no preference is
				// written and the row is not redrawn.
				if (ip != null && !ip.isEmpty() && InetAddresses.isInetAddress(ip)) {
					// Addresses under the well-known NAT64 prefix 64:ff9b:: only get a short
					// warning toast; they are still pinned.
					if (ip.startsWith("64:ff9b::")) {
						Toast.makeText(remoteIpValue.getContext(), R.string.message_pinning_ipv6_translated_address, Toast.LENGTH_SHORT).show();
					}
					preferences.setIsPinnedIpEnabled(currentVpnServer.getId(), true);
					// The address goes straight into the backing SharedPreferences under the
					// per-server key public.<id>.pinned-ip; apply() saves it asynchronously.
					preferences.prefs.edit().putString(String.format("public.%s.pinned-ip", currentVpnServer.getId()), ip).apply();
					updatePinnedIpStatus(currentVpnServer);
				}
			}
		});
		removePinnedIp.setOnClickListener(v -> {
			preferences.setIsPinnedIpEnabled(currentVpnServer.getId(), false);
			// Unlike unchecking, removing also deletes the stored address key.
			preferences.prefs.edit().remove(String.format("public.%s.pinned-ip", currentVpnServer.getId())).apply();
			updatePinnedIpStatus(currentVpnServer);
		});
		setRemovePinnedIpVisibility();
	}

	public final boolean hasPinnedIp(QualeLioServerSite server) {
		return preferences.pinnedIp(server.getId()).length() > 0;
	}

	public void setRemovePinnedIpVisibility() {
		// The remove link shows only while the VPN service is stopped and the server has a pinned
		// address.
		if (QualeLioVpnService.isServiceStarted() || !hasPinnedIp(currentVpnServer)) removePinnedIp.setVisibility(View.GONE);
		else removePinnedIp.setVisibility(View.VISIBLE);
	}

	public void updatePinnedIpStatus(QualeLioServerSite currentVpnServer) {
		this.currentVpnServer = currentVpnServer;

		// There are three cases. A dedicated IP overrides pinning and hides both controls. A
		// stored pin shows that address beside the checkbox. Otherwise the live remote IP, or n/a,
		// is shown.
		if (currentVpnServer.hasDedicatedIp()) {
			remoteIpCheck.setVisibility(View.GONE);
			removePinnedIp.setVisibility(View.GONE);
			remoteIpValue.setText(currentVpnServer.dedicatedIp());
			// Strike-through is cleared in every branch except the disabled-pin one, because the
			// same TextView is reused across servers.
			remoteIpValue.setPaintFlags(remoteIpValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		} else if (hasPinnedIp(currentVpnServer)) {
			remoteIpValue.setText(preferences.pinnedIp(currentVpnServer.getId()));
			remoteIpCheck.setVisibility(View.VISIBLE);
			setRemovePinnedIpVisibility();
			if (preferences.isPinnedIpEnabled(currentVpnServer.getId())) {
				remoteIpCheck.setChecked(true);
				remoteIpValue.setPaintFlags(remoteIpValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				remoteIpCheck.setChecked(false);
				// A stored but disabled pin is struck through only while disconnected, marking it
				// inactive; while connected it is shown plain.
				if (VpnServiceStateHolder.instance.getVpnState().isDisconnected) {
					remoteIpValue.setPaintFlags(remoteIpValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					remoteIpValue.setPaintFlags(remoteIpValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}
		} else {
			// With nothing pinned, the checkbox is offered only while connected, because checking
			// it then needs a live remote IP to pin.
			if (VpnServiceStateHolder.instance.getVpnState().isConnected) {
				remoteIpCheck.setVisibility(View.VISIBLE);
				removePinnedIp.setVisibility(View.GONE);
			} else {
				remoteIpCheck.setVisibility(View.GONE);
				removePinnedIp.setVisibility(View.GONE);
			}
			String ip = VpnServiceStateHolder.instance.getVpnState().remoteIp;
			if (ip == null || ip.isEmpty()) ip = remoteIpValue.getContext().getString(R.string.na);
			remoteIpValue.setText(ip);
			remoteIpValue.setPaintFlags(remoteIpValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}

	/**
	 * Sets the row directly, bypassing preferences; checkVisible takes a View visibility constant
	 * such as View.GONE, and a null or empty newValue shows defaultValue.
	 */
	public final void updateRemoteIp(int checkVisible, boolean checkChecked, String label, String defaultValue, String newValue) {
		remoteIpCheck.setVisibility(checkVisible);
		remoteIpCheck.setChecked(checkChecked);
		remoteIpLabel.setText(label);
		if (newValue == null || newValue.length() == 0) newValue = defaultValue;
		remoteIpValue.setText(newValue);
	}
}
