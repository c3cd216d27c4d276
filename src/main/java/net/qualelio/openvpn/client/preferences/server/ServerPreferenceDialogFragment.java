/*
 * Edit dialog for a ServerPreference. onBindDialogView builds the country spinner and fills the
 * fields from the preference, and on OK onDialogClosed copies the fields back and saves the
 * dedicated-IP list. A new entry (positionIndex below 0) is appended to the stored list, an
 * existing one is replaced at its index, and the callback is told afterwards. onStart enables OK
 * only when the address field holds an IP address literal.
 */
package net.qualelio.openvpn.client.preferences.server;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import java.util.ArrayList;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class ServerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * These views are found in onBindDialogView and read again in onStart and onDialogClosed.
     */
    public Spinner serverCountrySpinner;
    public TextInputLayout serverAddress;
    public TextInputLayout comment;
    public TextInputLayout wireguardPort;

    public ServerPreferenceDialogFragment() {
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Without a context no spinner adapter can be built, so the views are left unbound.
        if (getContext() == null) {
            return;
        }


        serverCountrySpinner = view.findViewById(R.id.server_country_spinner);
        serverAddress = view.findViewById(R.id.til_server_address);
        comment = view.findViewById(R.id.til_server_comment);
        wireguardPort = view.findViewById(R.id.til_wireguard_port);

        ArrayAdapter<IsoCountryCode> countryAdapter = new ProtocolAdapter(getContext(), 2);
        serverCountrySpinner.setAdapter(countryAdapter);

        DialogPreference preference = getPreference();
        // The add entry opens with empty fields. Other entries are prefilled from the preference,
        // and getPosition finds the spinner row of the stored country.
        if (!(preference instanceof AddServerPreference)) {
            ServerPreference serverPreference = (ServerPreference) preference;
            int serverCountryCodeIndex = countryAdapter.getPosition(serverPreference.serverCountryCode);
            serverCountrySpinner.setSelection(serverCountryCodeIndex);
            serverAddress.getEditText().setText(serverPreference.serverIp);
            comment.getEditText().setText(serverPreference.comment);
            wireguardPort.getEditText().setText(serverPreference.wireGuardPort);
        }

        // The watcher receives this fragment and listens to the address field while the dialog is
        // open.
        ServerAddressWatcher watcher = new ServerAddressWatcher(this);
        serverAddress.getEditText().addTextChangedListener(watcher);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof ServerPreference) {
                ServerPreference serverPreference = (ServerPreference) dialogPreference;
                // The typed values are written into the preference first, so getEditedDedicatedIp
                // builds the entry from what the user entered.
                serverPreference.serverCountryCode = (IsoCountryCode) serverCountrySpinner.getSelectedItem();
                serverPreference.serverIp = serverAddress.getEditText().getText().toString();
                serverPreference.comment = comment.getEditText().getText().toString();
                serverPreference.wireGuardPort = wireguardPort.getEditText().getText().toString();

                DedicatedIpList dedicatedIpList = new DedicatedIpList(serverPreference.sharedPreferences);

                //adds if new
                if (serverPreference.positionIndex < 0) {
                    DedicatedIp editedDedicatedIp = serverPreference.getEditedDedicatedIp();
                    // The new entry is appended through an ImmutableList copy wrapped in a new
                    // ArrayList, so it lands last and the stored list stays mutable.
                    dedicatedIpList.dedicatedIps = new ArrayList<>(ImmutableList.<DedicatedIp>builder()
                            .addAll(dedicatedIpList.dedicatedIps)
                            .add(editedDedicatedIp)
                            .build());
                } else {
                    dedicatedIpList.replace(serverPreference.positionIndex, serverPreference.getEditedDedicatedIp());
                }
                // Both branches save before the callback runs.
                DedicatedIpList.save(serverPreference.sharedPreferences, dedicatedIpList.dedicatedIps);

                if (serverPreference.callback != null) {
                    serverPreference.callback.onEditFinished();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d == null) {
            return;
        }

        // Saving is only allowed for a valid IP address
        String address = serverAddress.getEditText().getText().toString();
        boolean addressGood = InetAddresses.isInetAddress(address);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(addressGood);
    }
}
