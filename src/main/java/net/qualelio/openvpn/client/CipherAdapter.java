/*
 * Backs the cipher spinner. setCipherNameListInSpinner merges the cipher names of every config in
 * a SpinnerConfigCipher into one sorted list without duplicates, and both view methods write each
 * item's text into the start_cipher TextView of its row.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;

public final class CipherAdapter extends ArrayAdapter<String>
{
    /**
     * The textViewResourceId must name a TextView inside the row layout given as resource.
     */
    public CipherAdapter(Context context, int resource, int textViewResourceId )
    {
        super(context, resource, textViewResourceId);
    }

    /**
     * The main screen's cipher spinner, empty until setCipherNameListInSpinner fills it.
     */
    public CipherAdapter(Context context)
    {
        this(context, R.layout.cipherspinneritem, R.id.start_cipher);
        // The closed spinner uses the small row and the open list the large one. Both layouts must
        // contain start_cipher, because getView and getDropDownView both look it up and call
        // setText on it.
        setDropDownViewResource(R.layout.cipherspinneritemlarge);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        TextView cipherTextView = (TextView) v.findViewById(R.id.start_cipher);
        cipherTextView.setText(getItem(position));
        return v;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView cipherTextView = (TextView) v.findViewById(R.id.start_cipher);
        cipherTextView.setText(getItem(position));
        return v;
    }

    public final void setCipherNameListInSpinner(final SpinnerConfigCipher spinnerConfigCipher)
    {
        // Clearing first makes each call replace the items rather than append to them.
        clear();
        final ArrayList<OpenVpnConfigCipher> openVpnConfigCipherList = spinnerConfigCipher.configCipherList;

        /**
         * Fill the OpenVPN cipher spinner
         */
        final Set<String> cipherNameList = new HashSet<>();
        for (int i = 0; i < openVpnConfigCipherList.size(); i++) {
            final OpenVpnConfigCipher openVpnConfigCipher = openVpnConfigCipherList.get(i);
            cipherNameList.addAll(openVpnConfigCipher.cipherNameList);
        }
        // The HashSet drops names shared by several configs, and sorting restores a stable order.
        // Example: configs listing [B, A] and [A, C] give the set {A, B, C}, added as A, B, C.
        final ArrayList<String> cipherList = new ArrayList<>(cipherNameList);
        Collections.sort(cipherList);

        for (int i = 0; i < cipherList.size(); i++) {
            add(cipherList.get(i));
        }

        notifyDataSetChanged();
    }
}
