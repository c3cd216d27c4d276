/*
 * Shows the tunnel's sent and received byte totals as binary-unit text, or n/a for both when
 * neither has counted anything.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.view.View;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;

import java.util.Locale;

public class TrafficCounterViewHolder {
	public final TextView sentView, receivedView;

	public TrafficCounterViewHolder(View view) {
		sentView = view.findViewById(R.id.vpn_main_status_sent);
		receivedView = view.findViewById(R.id.vpn_main_status_received);
	}

	/**
	 * @param bytes byte count
	 * @return human readable byte count
	 */
	public static String humanReadableByteCount(long bytes) {
		int unit = 1024;
		// Below 1024 the plain count is shown, for example 512 B; this also keeps exp at least 1
		// for the prefix lookup.
		if (bytes < unit) return bytes + " B";
		// exp is the largest power of 1024 not above bytes. For 1536, the log ratio is about 1.06,
		// giving exp 1, prefix Ki and " 1.5 KiB". %4.1f pads the number to four characters, and
		// Locale.ROOT keeps a dot as the decimal point.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "i";
		return String.format(Locale.ROOT, "%4.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public void setByteCount(long bytesReceived, long bytesSent) {
		if (bytesReceived == 0 && bytesSent == 0) {
			sentView.setText(R.string.na);
			receivedView.setText(R.string.na);
		} else {
			sentView.setText(humanReadableByteCount(bytesSent));
			receivedView.setText(humanReadableByteCount(bytesReceived));
		}
	}
}
