/*
 * A settings entry that opens AddPersonalRemoteVpnActivity when tapped; setPersistent(false) keeps
 * it from storing a value of its own in shared preferences.
 */
package net.qualelio.openvpn.client.preferences.server;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPersonalRemoteVpnPreference extends Preference {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddPersonalRemoteVpnPreference.class);

    public AddPersonalRemoteVpnPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    @Override
    public void onClick() {
        // Starts the activity from the preference's context, with no extras.
        Intent startIntent = new Intent(getContext(), AddPersonalRemoteVpnActivity.class);
        getContext().startActivity(startIntent);
    }
}
