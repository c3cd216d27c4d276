/*
 * A settings row that erases the stored credentials after the user confirms in an alert dialog.
 * The row is enabled only while both the username and the password in QualeLioPreferences are
 * non-empty. After deletion, notifyChanged makes the row refresh, so it reads isEnabled again and
 * greys itself out.
 */
package net.qualelio.openvpn.client.api14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.QualeLioPreferences;

public class ForgetCredentialsPreference extends Preference {

    public ForgetCredentialsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The row stores no value of its own; its state comes entirely from QualeLioPreferences.
        setPersistent(false);
    }

    @Override
    public boolean isEnabled() {
        // Recomputed from preferences on every call, with nothing cached.
        return hasCredentials();
    }

    @Override
    protected void onClick() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder
                .setPositiveButton(R.string.forget_credentials_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        forgetCredentials();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }

    private boolean hasCredentials() {
        QualeLioPreferences preferences = new QualeLioPreferences(getContext());
        String username = preferences.getUsername();
        String password = preferences.getPassword();
        // A null or empty username or password disables the row.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    private void forgetCredentials() {
        new QualeLioPreferences(getContext()).forgetCredentials();
        // Without this call the row would stay enabled after the credentials are gone.
        notifyChanged();
    }

}
