/*
 * Spinner adapter over the IsoCountryCode values in the order sortedValues returns. Each row shows
 * the country's flag and name. The closed spinner and its drop-down share one row layout.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.util.IsoCountryCode;

class IsoCountryCodeAdapter extends ArrayAdapter<IsoCountryCode> {
    private final LayoutInflater mInflater;

    public IsoCountryCodeAdapter(Context context) {
        // The text view id goes to the base class, but getView below does all the binding itself.
        super(context, R.layout.simple_spinner_item_with_icon, android.R.id.text1, IsoCountryCode.sortedValues(context));
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent and false takes layout parameters from the parent without
            // attaching the row to it.
            convertView = mInflater.inflate(R.layout.simple_spinner_item_with_icon, parent, false);
        }

        IsoCountryCode item = getItem(position);

        ((ImageView)convertView.findViewById(android.R.id.icon1)).setImageResource(item.flagId);
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.nameId);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same flag-and-name binding as the closed spinner.
        return getView(position, convertView, parent);
    }
}
