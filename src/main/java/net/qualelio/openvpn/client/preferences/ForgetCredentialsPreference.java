/*
 * Settings entry that lets the user erase saved login data after a confirmation dialog. It is
 * enabled only while both a username and a password are stored, a check made fresh on every query.
 * Confirming clears the credentials, removes the security token, empties the dedicated IP list and
 * resets a stored timestamp to 0. It then calls notifyChanged so the entry redraws and reads as
 * disabled.
 */
package net.qualelio.openvpn.client.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.preference.Preference;

import java.util.ArrayList;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DedicatedIpList;

@Keep
public class ForgetCredentialsPreference extends Preference {

    public ForgetCredentialsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    private void forgetCredentials() {
        QualeLioPreferences preferences = new QualeLioPreferences(getContext());
        preferences.forgetCredentials();
        SharedPreferences sharedPreferences = preferences.prefs;
        // commit() writes the token removal synchronously, unlike the apply() used two lines
        // below.
        sharedPreferences.edit().remove("security-token").commit();
        DedicatedIpList.save(sharedPreferences, new ArrayList<>());
        // Resetting the stored time to 0 makes it look as if the API data was never stored.
        sharedPreferences.edit().putLong("last_torguardapi_stored", 0).apply();
        // This redraws the entry, so isEnabled is asked again and now returns false.
        notifyChanged();
    }

    private boolean hasCredentials() {
        QualeLioPreferences preferences = new QualeLioPreferences(getContext());
        String username = preferences.getUsername();
        String password = preferences.getPassword();
        // TextUtils.isEmpty treats null and "" alike, so a missing username or password disables
        // the entry.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    public final void onDeleteConfirmed(DialogInterface dialog, int which) {
        forgetCredentials();
    }

    /**
     * This handler is static because it needs no preference state. Cancelling only dismisses the
     * dialog and changes nothing.
     */
    public static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    @Override
    public boolean isEnabled() {
        return hasCredentials();
    }

    @Override
    public void onClick() {

        // Nothing is erased until the positive button calls onDeleteConfirmed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(R.string.forget_credentials_message)
                .setPositiveButton(R.string.forget_credentials_delete, this::onDeleteConfirmed)
                .setNegativeButton(R.string.cancel, ForgetCredentialsPreference::onCancelClicked);
        builder.create().show();
    }
}
