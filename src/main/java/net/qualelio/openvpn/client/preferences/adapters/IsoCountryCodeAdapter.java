/*
 * An ArrayAdapter that lists the country codes from ProtocolAdapter.countryCodes. Each row shows
 * the country's flag and localized name, in both the closed spinner and its drop-down.
 */
package net.qualelio.openvpn.client.preferences.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class IsoCountryCodeAdapter extends ArrayAdapter<IsoCountryCode> {

    public final LayoutInflater mInflater;

    public IsoCountryCodeAdapter(Context context) {
        // The layout and text id given here are the ones getView fills in itself, so the base
        // class only keeps the items.
        super(context, R.layout.simple_spinner_item_with_icon, android.R.id.text1, ProtocolAdapter.countryCodes(context));
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down reuses getView, so both show flag and name.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView;
        if (convertView == null) {
            // Inflates without attaching, so the parent's layout params apply while the list adds
            // the row itself.
            returnView = this.mInflater.inflate(R.layout.simple_spinner_item_with_icon, parent, false);
        } else {
            // we already have a View object to re-use
            returnView = convertView;
        }
        IsoCountryCode country = this.getItem(position);
        ImageView flag = returnView.findViewById(android.R.id.icon1);
        // Both flagId and nameId are resource ids, so the name is resolved in the current locale.
        flag.setImageResource(country.flagId);
        TextView countryName = returnView.findViewById(android.R.id.text1);
        countryName.setText(country.nameId);

        return returnView;
    }
}
