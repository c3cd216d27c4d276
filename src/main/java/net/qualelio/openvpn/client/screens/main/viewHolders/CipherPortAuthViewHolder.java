/*
 * Drives the port/auth and cipher choice on the main screen. For OpenVPN both are spinners:
 * refreshPortAuthSpinner builds fresh adapters from the server site and preselects entries.
 * Picking a port/auth entry refills the cipher spinner with that entry's cipher names, reselects a
 * cipher and notifies OnSelectedCipherChange. Picking a cipher copies it into the cipher text and
 * also notifies. For WireGuard both spinners are hidden and fixed texts are shown.
 * refreshCipherNameSelection casts and uses the cipher spinner's adapter, so
 * refreshPortAuthSpinner must have set that adapter before either listener runs.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.pelrelin.android.openvpn.shared.R;

import java.util.List;

import net.qualelio.openvpn.client.CipherAdapter;
import net.qualelio.openvpn.client.PortAuthAdapter;
import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public class CipherPortAuthViewHolder implements VpnProtocol.VpnTunnelConfigurationShower {

    public final Spinner portAuthSpinner;
    public final TextView portAuthValue;
    public final Spinner cipherSpinner;
    public final TextView cipherValue;
    public final Context viewContext;
    public final QualeLioPreferences preferences;
    /**
     * Preselection values given to the constructor. Either may be null, and then the code falls
     * back to stored preferences.
     */
    public final String selectedPortAuth;
    public final String selectedCipherName;
    public final OnSelectedCipherChange onSelectedCipherChange;
    /**
     * The last cipher passed to setPortAuthSpinnerText. It is kept so that an adapter built later
     * by refreshPortAuthSpinner can still receive it.
     */
    public OpenVpnConfigCipher currentSelectedCipher;

    public CipherPortAuthViewHolder(final View v, final OnSelectedCipherChange onSelectedCipherChange, String selectedPortAuth, String selectedCipherName) {
        portAuthSpinner = v.findViewById(R.id.vpn_main_port_auth_spinner);
        portAuthValue = v.findViewById(R.id.vpn_main_port_auth_value);
        cipherSpinner = v.findViewById(R.id.vpn_main_cipher_spinner);
        cipherValue = v.findViewById(R.id.vpn_main_cipher_value);
        viewContext = v.getContext();
        this.preferences = new QualeLioPreferences(v.getContext());
        this.onSelectedCipherChange = onSelectedCipherChange;
        this.selectedPortAuth = selectedPortAuth;
        this.selectedCipherName = selectedCipherName;

        portAuthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A null selection leaves the cipher list as it was. The cipher is then reselected
                // using the constructor's cipher name, or the stored default when that name is
                // null.
                final SpinnerConfigCipher spinnerConfigCipher = getSelectedConfigCipher();
                if (spinnerConfigCipher != null) {
                    ((CipherAdapter) cipherSpinner.getAdapter()).setCipherNameListInSpinner(spinnerConfigCipher);
                }
                refreshCipherNameSelection(selectedCipherName);
                onSelectedCipherChange.onCipherChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        cipherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Passing the current selection makes refreshCipherNameSelection find it and copy
                // it into cipherValue, so the text view stays in sync with the spinner.
                refreshCipherNameSelection(getSelectedCipherName());
                onSelectedCipherChange.onCipherChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
    }

    /**
     * get the selected cipher name
     * @return the cipher name, or an empty string if nothing is selected
     */
    @NonNull
    public String getSelectedCipherName() {
        // The cast assumes the cipher adapter's items are Strings.
        return (String) (cipherSpinner.getSelectedItem() != null ? cipherSpinner.getSelectedItem() : "");
    }

    /**
     * get selected {@link SpinnerConfigCipher}
     * @return {@link SpinnerConfigCipher}
     */
    public SpinnerConfigCipher getSelectedConfigCipher() {
        return (SpinnerConfigCipher) portAuthSpinner.getSelectedItem();
    }

    /**
     * Select the given cipher name in the cipher spinner, falling back to the stored
     * default cipher name and then to the first entry.
     */
    public final void refreshCipherNameSelection(@Nullable final String selectedName) {
        // A null name is looked up under "default-cipher-name", with "AES-128-GCM" used when that
        // key is absent. A non-null name is used as given, even when it is empty.
        final String cipherName = selectedName != null ? selectedName : preferences.prefs.getString("default-cipher-name", "AES-128-GCM");
        final CipherAdapter adapter = (CipherAdapter) cipherSpinner.getAdapter();
        // With an empty adapter the method returns early, leaving both the selection and
        // cipherValue untouched.
        if (adapter.isEmpty()) return;
        boolean found = false;
        for (int i = 0; i < adapter.getCount(); ++i) {
            final String candidate = adapter.getItem(i);
            // Matching is exact and case-sensitive, and the first matching index wins. Passing
            // false to setSelection selects without animating.
            if (candidate!= null && candidate.equals(cipherName)) {
                cipherSpinner.setSelection(i, false);
                found = true;
                break;
            }
        }
        final String selectedCipher;
        // For example, with items ["AES-128-GCM", "AES-256-GCM"] and the name "BF-CBC", nothing
        // matches, so index 0 is selected and "AES-128-GCM" is shown.
        if (!found) {
            selectedCipher = adapter.getItem(0);
            cipherSpinner.setSelection(0, false);
        } else {
            selectedCipher = cipherName;
        }
        cipherValue.setText(selectedCipher);
    }

    @Override
    public void refreshOpenVPNConfiguration(QualeLioServerSite<?> serverSite) {
        // OpenVPN mode only swaps visibility to show the spinners. Refilling them is done by
        // refreshPortAuthSpinner.
        portAuthSpinner.setVisibility(View.VISIBLE);
        portAuthValue.setVisibility(View.GONE);
        cipherSpinner.setVisibility(View.VISIBLE);
        cipherValue.setVisibility(View.GONE);
    }

    /**
     * Refill the spinner and let the user select a cipher. Set the default value
     * to default-cipher
     *
     * @param site VpnSite
     * @param directProtocol {@link QualeLioServerSite.Protocol}
     */
    public void refreshPortAuthSpinner(QualeLioServerSite<?> site, QualeLioServerSite.Protocol directProtocol) {

        final List<SpinnerConfigCipher> spinnerConfigCipherList = SpinnerConfigCipher.getSpinnerConfigCipherList(site, directProtocol);
        List<OpenVpnConfigCipher> stealthOpenVpnConfigCipherList = SpinnerConfigCipher.filterStealthCiphers(site.supportedCiphers(directProtocol));

        // Fallback chain: the constructor's port/auth, then the stored default spinner cipher. If
        // both are null, the id of the only stealth cipher is used when exactly one exists, and
        // otherwise "Auto".
        String selectedSpinnerCipher = this.selectedPortAuth != null ?
                this.selectedPortAuth
                : preferences.defaultSpinnerCipher();
        // This local holds a port/auth id used to look up the SpinnerConfigCipher. It shadows the
        // field of the same name, and the field is what later selects the cipher name.
        String selectedCipherName = selectedSpinnerCipher != null ?
                selectedSpinnerCipher
                : (stealthOpenVpnConfigCipherList.size() == 1 ? stealthOpenVpnConfigCipherList.get(0).getCipherId() : "Auto");

        final PortAuthAdapter portAuthAdapter = new PortAuthAdapter(viewContext, spinnerConfigCipherList);
        // If a stored default cipher id matches none of the new list's ids, portAuthSpinner is
        // moved to position 0 without animation.
        String defaultCipherName = preferences.defaultCipher();
        if (defaultCipherName != null) {
            boolean isAvailable = false;
            for (SpinnerConfigCipher configCipher : spinnerConfigCipherList) {
                if (defaultCipherName.equals(configCipher.getCipherId())) {
                    isAvailable = true;
                    break;
                }
            }
            if (!isAvailable) {
                portAuthSpinner.setSelection(0, false);
            }
        }
        // The new adapter receives the cipher stored by setPortAuthSpinnerText before it is
        // attached, so a value set while no adapter existed still reaches it.
        portAuthAdapter.setRandomlySelectedPortAuth(currentSelectedCipher);
        portAuthSpinner.setAdapter(portAuthAdapter);

        // The cipher spinner gets a fresh empty adapter, which is filled only when the lookup
        // below succeeds.
        final CipherAdapter cipherAdapter = new CipherAdapter(viewContext);
        cipherSpinner.setAdapter(cipherAdapter);

        try {
            // If this throws CipherNotFound, the catch leaves the cipher spinner empty and the
            // port/auth spinner at whatever position it already had.
            final SpinnerConfigCipher selectedConfigCipher = site.getSpinnerCipher(directProtocol, selectedCipherName);

            final Spinner s = portAuthSpinner;

            // A linear search by equals. When no item matches, the selection is left unchanged.
            for (int i = 0; i < portAuthAdapter.getCount(); ++i) {
                if (portAuthAdapter.getItem(i).equals(selectedConfigCipher)) {
                    s.setSelection(i, false);
                    break;
                }
            }

            // Loads the cipher names of the chosen entry, then selects using the constructor's
            // cipher name, with the fallbacks of refreshCipherNameSelection.
            cipherAdapter.setCipherNameListInSpinner(selectedConfigCipher);
            refreshCipherNameSelection(this.selectedCipherName);

        } catch (final CipherNotFound cipherNotFound) {
            // ignored.
        }

    }

    @Override
    public void refreshWireGuardConfiguration(QualeLioServerSite<?> serverSite) {
        // WireGuard shows the not-available string for port/auth and the ChaCha20 cipher string,
        // with both spinners hidden.
        portAuthValue.setText(R.string.na);
        cipherValue.setText(R.string.chacha20_cipher);

        portAuthSpinner.setVisibility(View.GONE);
        portAuthValue.setVisibility(View.VISIBLE);
        cipherSpinner.setVisibility(View.GONE);
        cipherValue.setVisibility(View.VISIBLE);
    }

    /**
     * The value is stored even when no adapter exists yet, and refreshPortAuthSpinner hands it to
     * the adapter it creates.
     */
    public void setPortAuthSpinnerText(final OpenVpnConfigCipher currentSelectedCipher) {
        this.currentSelectedCipher = currentSelectedCipher;
        if (this.portAuthSpinner.getAdapter() != null) {
            ((PortAuthAdapter) portAuthSpinner.getAdapter()).setRandomlySelectedPortAuth(this.currentSelectedCipher);
        }
    }

    /**
     * Fired after each selection made through either spinner.
     */
    public interface OnSelectedCipherChange {
        void onCipherChange();
    }
}
