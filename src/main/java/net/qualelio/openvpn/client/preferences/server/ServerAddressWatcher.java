package net.qualelio.openvpn.client.preferences.server;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

import com.google.common.net.InetAddresses;

/**
 * Keeps the server dialog's OK button enabled only while the address field holds an IP address.
 */
public final class ServerAddressWatcher implements TextWatcher {
    public final ServerPreferenceDialogFragment fragment;

    public ServerAddressWatcher(ServerPreferenceDialogFragment fragment) {
        this.fragment = fragment;
    }

    private void setPositiveButtonEnabled(boolean enabled) {
        final AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // With no dialog there is no button to update.
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    /**
     * Edits disable the button; only afterTextChanged enables it again.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        setPositiveButtonEnabled(false);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        setPositiveButtonEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        setPositiveButtonEnabled(InetAddresses.isInetAddress(fragment.serverAddress.getEditText().getText().toString()));
    }
}
