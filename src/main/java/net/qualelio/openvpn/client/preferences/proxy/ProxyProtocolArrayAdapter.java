/*
 * An ArrayAdapter over every ProxyProtocol value. It uses the base adapter's TextView rows and
 * overrides their text with each protocol's name, aligned to the end.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ProxyProtocolArrayAdapter extends ArrayAdapter<ProxyProtocol>{

    public ProxyProtocolArrayAdapter(Context context, int spinnerItemId) {
        super(context, spinnerItemId);
        // Filled once, in declaration order of ProxyProtocol.values().
        addAll(ProxyProtocol.values());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast needs the spinnerItemId layout's root to be a TextView, as the base adapter's
        // default rows are.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        ProxyProtocol type = getItem(position);
        if (type != null) {
            // Replaces the base adapter's toString text with protocolName.
            view.setText(type.protocolName);
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ProxyProtocol type = getItem(position);
        if (type != null) {
            view.setText(type.protocolName);
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        return view;
    }

}
