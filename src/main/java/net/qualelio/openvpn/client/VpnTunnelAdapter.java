/*
 * Spinner adapter over a list of VpnProtocol values. The closed spinner shows each protocol as the
 * text returned by its name(), in the tunnel item layout. The open drop-down list uses the larger
 * item layout set in the constructor.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;

import java.util.List;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;

public class VpnTunnelAdapter extends ArrayAdapter<VpnProtocol> {
    public LayoutInflater inflater;

    public VpnTunnelAdapter(Context context, List<VpnProtocol> protocolList) {
        super(context, R.layout.vpn_tunnel_spinner_item, protocolList);
        // The base class builds drop-down rows from this layout, not from the layout passed to
        // super.
        setDropDownViewResource(R.layout.large_spinner_item);
        inflater = LayoutInflater.from(context);

    }

    /**
     * Only delegates, so drop-down rows use the base class's default text binding rather than the
     * name() text set in getView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnProtocol protocol = getItem(position);
        // For a null item the recycled view is returned unchanged, and it may itself be null.
        if (protocol == null)
            return convertView;

        // Reuses a recycled row when the list offers one and inflates a new row only when it does
        // not.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.vpn_tunnel_spinner_item, parent, false);

        TextView tv = convertView.findViewById(R.id.vpn_tunnel_item);
        tv.setText(protocol.name());

        return convertView;
    }
}
