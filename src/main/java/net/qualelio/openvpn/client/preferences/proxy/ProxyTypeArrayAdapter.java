/*
 * An ArrayAdapter over the ProxyType values for a spinner. STEALTH is shown only when the
 * ShadowSocks file exists in app storage. Each row shows the type's name resource, aligned to the
 * end.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.qualelio.openvpn.client.api14.handlers.ShadowSocksHandler;

public class ProxyTypeArrayAdapter extends ArrayAdapter<ProxyType>{

    public ProxyTypeArrayAdapter(Context context, int spinnerItemId) {
        super(context, spinnerItemId);
        addAll(ProxyType.values());

        // Checked once at construction, so a file added later shows up only in a new adapter.
        if (!ShadowSocksHandler.getShadowSocksFileName(getContext()).exists())
            remove(ProxyType.STEALTH);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        ProxyType type = getItem(position);
        if (type != null) {
            // proxyNameRes is a string resource id, so the label follows the current locale.
            view.setText(type.proxyNameRes);
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Same text and alignment as the drop-down, so the closed spinner matches the list.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ProxyType type = getItem(position);
        if (type != null) {
            view.setText(type.proxyNameRes);
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        return view;
    }

}
