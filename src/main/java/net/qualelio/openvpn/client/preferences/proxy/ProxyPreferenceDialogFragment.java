/*
 * Runs the proxy settings dialog for a ProxyPreference. onBindDialogView finds the views and fills
 * the three spinners and two text fields from the preference's fields, loading each from shared
 * preferences while it is still null, then shows the view group for the chosen type. Choosing
 * CUSTOM attaches a text watcher that keeps the OK button enabled only for a valid address and
 * port. On a positive result, onDialogClosed copies the widget values into the preference, saves
 * the fields the chosen type uses and refreshes the summary.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.common.net.InetAddresses;

import java.util.Locale;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.R;

public class ProxyPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * View groups and divider toggled by setupLayout; they are set in onBindDialogView, so
     * setupLayout must not run before it.
     */
    public Group customProxyViews;
    public Group stealthProxyViews;
    public View dividerLine;

    public Spinner proxyTypeSpinner;
    public Spinner proxyProtocolSpinner;

    public Spinner stealthProxySpinner;

    public TextInputEditText proxyAddressEditText;
    public TextInputEditText proxyPortEditText;

    /**
     * Runs validateInput after every edit; attached only while CUSTOM is selected.
     */
    public final TextWatcher inputValidator = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput();
        }
    };

    // Enables the positive button only for a valid IP address and a port in 1..65535
    private void validateInput() {
        // Returns early when no dialog exists yet, since the button lives on it.
        Dialog alertDialog = getDialog();
        if (alertDialog == null) {
            return;
        }

        Button button = ((AlertDialog) alertDialog)
                .getButton(AlertDialog.BUTTON_POSITIVE);

        String port = proxyPortEditText.getText().toString();

        // Guava's check accepts only IPv4 or IPv6 literals, so a hostname disables the button.
        boolean validAddress = InetAddresses.isInetAddress(proxyAddressEditText.getText().toString());
        boolean validPortFormat = port.matches("\\d{1,5}");
        // The digit check comes first so Integer.valueOf never sees empty or non-numeric text. ""
        // and "80a" fail the format check, "70000" and "0" pass it but fail the range check, and
        // "8080" passes both.
        boolean validPortRange = validPortFormat
                && Integer.valueOf(port).intValue() <= 65535
                && Integer.valueOf(port).intValue() > 0;

        button.setEnabled(validAddress && validPortFormat && validPortRange);
    }

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Context context = getContext();

        if (context != null) {

            proxyTypeSpinner =
                    view.findViewById(R.id.spinner_proxy_type);

            proxyProtocolSpinner =
                    view.findViewById(R.id.spinner_proxy_protocol);

            stealthProxySpinner =
                    view.findViewById(R.id.spinner_stealth_proxy);

            proxyAddressEditText =
                    view.findViewById(R.id.edit_proxy_address);

            proxyPortEditText =
                    view.findViewById(R.id.edit_proxy_port);

            customProxyViews = view.findViewById(R.id.custom_proxy_views);
            stealthProxyViews = view.findViewById(R.id.stealth_proxy_views);

            dividerLine = view.findViewById(R.id.divider_line);

            DialogPreference preference = getPreference();

            // The fields below act as a cache on the preference: each is read from shared
            // preferences only when null, so reopening shows the last confirmed values.
            if (preference instanceof ProxyPreference) {

                ProxyPreference proxyPreference =
                        (ProxyPreference) preference;

                // Stealth proxies need the bundled shadowsocks binary: without it the adapter
                // leaves STEALTH out.
                ArrayAdapter<ProxyType> proxyTypeArrayAdapter =
                        new ProxyTypeArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item);

                proxyTypeSpinner.setAdapter(proxyTypeArrayAdapter);

                if (proxyPreference.selectedProxyType == null) {
                    // Stored values are enum names; uppercasing with the ROOT locale avoids
                    // locale-specific case rules, and valueOf throws IllegalArgumentException for
                    // text that names no constant.
                    proxyPreference.selectedProxyType =
                            ProxyType.valueOf(proxyPreference.sharedPreferences
                                    .getString("custom_proxy_type", ProxyType.NONE.toString()
                                    ).toUpperCase(Locale.ROOT));
                }

                ProxyType proxyType =
                        proxyPreference.selectedProxyType;

                // Selecting by ordinal requires the adapter to list the types in declaration
                // order: NONE, CUSTOM, STEALTH.
                proxyTypeSpinner.setSelection(proxyType.ordinal());

                proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        ProxyType selectedProxyType = (ProxyType) parent.getSelectedItem();

                        setupLayout(selectedProxyType);

                        // Only a CUSTOM proxy is entered by hand: its address and port get the
                        // validator and are checked at once.
                        if (selectedProxyType == ProxyType.CUSTOM) {
                            proxyAddressEditText.addTextChangedListener(inputValidator);
                            proxyPortEditText.addTextChangedListener(inputValidator);
                            validateInput();
                            return;
                        }
                        // Other types need no address, so the validator goes and the positive
                        // button, which CUSTOM edits may have disabled, is enabled again.
                        proxyAddressEditText.removeTextChangedListener(inputValidator);
                        proxyPortEditText.removeTextChangedListener(inputValidator);
                        // getDialog can be null while the fragment is not showing a dialog, hence
                        // the check.
                        AlertDialog dialog = (AlertDialog) getDialog();
                        if (dialog != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                ArrayAdapter<ProxyProtocol> proxyProtocolArrayAdapter =
                        new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item);

                // Both protocols are added in declaration order, so the ordinal used below is the
                // matching position.
                proxyProtocolArrayAdapter.addAll(ProxyProtocol.values());

                proxyProtocolSpinner.setAdapter(proxyProtocolArrayAdapter);

                if (proxyPreference.selectedProxyProtocol == null) {
                    // The protocol is saved as its label text from protocolName, so it reads back
                    // only if that text, uppercased, is a constant name such as HTTP.
                    proxyPreference.selectedProxyProtocol =
                            ProxyProtocol.valueOf(proxyPreference.sharedPreferences
                                    .getString("custom_proxy_protocol_type", ProxyProtocol.HTTP.toString()
                                    ).toUpperCase(Locale.ROOT));
                }

                ProxyProtocol proxyProtocol =
                        proxyPreference.selectedProxyProtocol;

                proxyProtocolSpinner.setSelection(proxyProtocol.ordinal());

                // Address and port default to empty strings, which validateInput rejects if CUSTOM
                // is then chosen.
                if (proxyPreference.customAddress == null)
                    proxyPreference.customAddress = proxyPreference.sharedPreferences
                            .getString("custom_proxy_address", "");

                proxyAddressEditText.setText(proxyPreference.customAddress);

                if (proxyPreference.customPort == null)
                    proxyPreference.customPort = proxyPreference.sharedPreferences
                            .getString("custom_proxy_port", "");

                proxyPortEditText.setText(proxyPreference.customPort);

                // Items of this adapter are cast to StealthProxy below and again when the dialog
                // closes.
                ArrayAdapter stealthProxyServerAdapter = new ProtocolAdapter(context, 3);

                stealthProxySpinner.setAdapter(stealthProxyServerAdapter);

                if (proxyPreference.selectedStealthProxyId == null)
                    proxyPreference.selectedStealthProxyId = proxyPreference.sharedPreferences
                            .getString("stealth_proxy_server_id", "");

                String selectedStealthProxyServerId = proxyPreference.selectedStealthProxyId;

                // Falls back to the first server when the stored id is empty or matches no item.
                int selectedStealthProxyIndex = 0;

                for (int i = 0; i < stealthProxyServerAdapter.getCount(); i++) {
                    // Matching is by getId, the "country-city" string, not by StealthProxy.equals.
                    if (((StealthProxy) stealthProxyServerAdapter.getItem(i)).getId().equals(selectedStealthProxyServerId)) {
                        selectedStealthProxyIndex = i;
                        break;
                    }
                }

                stealthProxySpinner.setSelection(selectedStealthProxyIndex);

                if (proxyPreference.selectedProxyType == null)
                    proxyPreference.selectedProxyType =
                            ProxyType.valueOf(proxyPreference.sharedPreferences
                                    .getString("custom_proxy_type", ProxyType.NONE.toString()
                                    ).toUpperCase(Locale.ROOT));

                // Shows the group for the loaded type even before the spinner reports a selection.
                setupLayout(proxyPreference.selectedProxyType);
            }
        }
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {

        // On cancel nothing is copied, so the preference keeps its previous fields.
        if (positiveResult) {
            DialogPreference preference = getPreference();

            if (preference instanceof ProxyPreference) {

                ProxyPreference proxyPreference =
                        (ProxyPreference) preference;

                // All five fields are copied whatever the type, but only the ones for the selected
                // type are saved below.
                proxyPreference.selectedProxyType =
                        (ProxyType) proxyTypeSpinner.getSelectedItem();

                proxyPreference.selectedProxyProtocol =
                        (ProxyProtocol) proxyProtocolSpinner.getSelectedItem();

                proxyPreference.customAddress =
                        proxyAddressEditText.getText().toString();

                proxyPreference.customPort =
                        proxyPortEditText.getText().toString();

                // This cast and the getId call need the stealth spinner to have a selected item.
                proxyPreference.selectedStealthProxyId =
                        ((StealthProxy) stealthProxySpinner.getSelectedItem()).getId();

                SharedPreferences.Editor editor =
                        proxyPreference.sharedPreferences.edit();

                Context context = proxyPreference.getContext();

                // The type is saved as its name() so valueOf can read it back.
                editor.putString("custom_proxy_type", proxyPreference.selectedProxyType.name());

                // Choosing NONE leaves the stored stealth and custom values unchanged in storage.
                if (ProxyType.STEALTH.equals(proxyPreference.selectedProxyType)) {
                    editor.putString("stealth_proxy_server_id", proxyPreference.selectedStealthProxyId);
                } else if (ProxyType.CUSTOM.equals(proxyPreference.selectedProxyType)) {
                    editor.putString("custom_proxy_protocol_type", context.getString(proxyPreference.selectedProxyProtocol.protocolName));
                    editor.putString("custom_proxy_address", proxyPreference.customAddress);
                    editor.putString("custom_proxy_port", proxyPreference.customPort);
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the summary computed next already sees the new values.
                editor.apply();

                proxyPreference.setSummary(proxyPreference.getCustomProxyPreferenceSummary(context));
            }
        }
    }

    /**
     * Shows at most one of the two groups; the divider is visible exactly when one is, so NONE
     * hides all three.
     */
    public final void setupLayout(ProxyType proxyType) {

        switch (proxyType) {
            case NONE:
                customProxyViews.setVisibility(View.GONE);
                stealthProxyViews.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
                break;

            case CUSTOM:

                stealthProxyViews.setVisibility(View.GONE);
                customProxyViews.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);

                break;

            case STEALTH:

                customProxyViews.setVisibility(View.GONE);
                stealthProxyViews.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);

                break;
        }
    }
}
