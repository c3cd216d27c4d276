/*
 * Shows a fixed alert dialog with a warning icon and a title and message from string resources.
 * Its single neutral button dismisses the fragment, which closes the dialog with it.
 */
package net.qualelio.openvpn.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_dialog_title)
                .setMessage(R.string.alert_dialog_message)
                .setNeutralButton(R.string.alert_dialog_cancel, (dialog, id) -> dismiss())
                .create();
    }
}
