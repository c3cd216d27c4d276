package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import net.qualelio.openvpn.client.CipherAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragmentCallback;

/**
 * Holds the port/auth and cipher spinners. Choosing a port/auth reloads the cipher list.
 */
public final class OpenVpnCipherPortAuthViewHolder {
    public final QualeLioPreferences preferences;
    public final String selectedCipherName;
    public final Context viewContext;
    public final VpnMainAdvancedFragmentCallback onSelectedCipherChange;
    public final Spinner openvpnPortAuthSpinner;
    public final Spinner openvpnCipherSpinner;
    public OpenVpnConfigCipher currentSelectedCipher;
    public final String selectedPortAuth;

    public OpenVpnCipherPortAuthViewHolder(final View view, final VpnMainAdvancedFragmentCallback onSelectedCipherChange, final String selectedPortAuth, final String selectedCipherName) {
        this.openvpnPortAuthSpinner = view.findViewById(R.id.vpn_main_openvpn_port_auth_spinner);
        this.openvpnCipherSpinner = view.findViewById(R.id.vpn_main_openvpn_cipher_spinner);
        this.viewContext = view.getContext();
        this.preferences = new QualeLioPreferences(view.getContext());
        this.onSelectedCipherChange = onSelectedCipherChange;
        this.selectedPortAuth = selectedPortAuth;
        this.selectedCipherName = selectedCipherName;

        // Listener id 1 handles port/auth, id 0 handles the cipher.
        this.openvpnPortAuthSpinner.setOnItemSelectedListener(new OpenVpnCipherPortAuthViewHolder$1(this, 1));
        this.openvpnCipherSpinner.setOnItemSelectedListener(new OpenVpnCipherPortAuthViewHolder$1(this, 0));
    }

    public final void refreshCipherNameSelection(String selectedCipherName) {
        if (selectedCipherName == null) {
            // Null means no choice yet. The stored "default-cipher-name" is used, or "AES-128-GCM"
            // if none is stored.
            selectedCipherName = "AES-128-GCM";
            final SharedPreferences preferences = this.preferences.prefs;
            final String key = "default-cipher-name";
            selectedCipherName = preferences.getString(key, selectedCipherName);
        }
        final CipherAdapter itemAdapter = (CipherAdapter) this.openvpnCipherSpinner.getAdapter();
        // With no entries the current selection is left as is.
        if (itemAdapter.isEmpty()) return;
        String firstCipherName = null;
        for (int defaultPos = 0; defaultPos < itemAdapter.getCount(); ++defaultPos) {
            final String object = (String) itemAdapter.getItem(defaultPos);
            if (firstCipherName == null) {
                firstCipherName = object;
            }
            if (object != null && object.equals(selectedCipherName)) {
                // The first entry that matches wins. Passing false selects without animation.
                this.openvpnCipherSpinner.setSelection(defaultPos, false);
                return;
            }
        }
        // If no entry matches, the first entry is selected.
        this.openvpnCipherSpinner.setSelection(0, false);
    }

}
