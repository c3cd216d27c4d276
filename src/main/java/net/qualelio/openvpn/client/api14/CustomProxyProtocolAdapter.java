/*
 * Fills a spinner with the protocol_types display labels and maps spinner positions to the
 * parallel protocol_types_values array. Label i and value i share a position, so the two resources
 * must keep the same length and order. The values are read once, in the constructor; reload only
 * refreshes the labels.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.pelrelin.android.openvpn.shared.R;

public class CustomProxyProtocolAdapter extends ArrayAdapter<String> {

    private String[] customProxyValues;

    public CustomProxyProtocolAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);

        setDropDownViewResource(R.layout.large_spinner_item);

        customProxyValues = context.getResources().getStringArray(R.array.protocol_types_values);
        reload();
    }

    void reload() {
        clear();
        String[] items = getContext().getResources().getStringArray(R.array.protocol_types);
        for (String item : items) {
            add(item);
        }
        notifyDataSetChanged();
    }

    public void setSelection(Spinner spinner, String typeValue) {

        // Linear search: if no value matches typeValue, the spinner keeps its current selection.
        for (int i=0; i < customProxyValues.length; i++) {
            if (customProxyValues[i].equals(typeValue)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public String getProxyTypeSelected(Spinner spinner) {

        // The spinner position indexes the values array directly; with no selection the position
        // is -1 and the array access throws ArrayIndexOutOfBoundsException.
        return customProxyValues[(spinner.getSelectedItemPosition())];
    }

    public String getItemValue(int _position) {
        return customProxyValues[_position];
    }

}
