package net.qualelio.openvpn.client.screens.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

/**
 * Answers the network sleep suggestion. Callback 0 stores sleep start "0" and turns on reconnect
 * when the screen comes back on; any other value only records the answer. Both clear
 * qualelio.suggestion.network.sleep so onResume stops asking.
 */
public final class NetworkSleepDialogListener implements DialogInterface.OnClickListener {

    public final QualeLioPreferences preferences;
    public final int callback;

    public NetworkSleepDialogListener(QualeLioPreferences preferences, int callback) {
        this.callback = callback;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.callback) {
            case 0: {
                SharedPreferences sharedPreferences = preferences.prefs;
                sharedPreferences.edit().putString("network.sleepstart", "0").apply();
                sharedPreferences.edit().putBoolean("network.reconnectonscreenbackon", true).commit();
                sharedPreferences.edit().putBoolean("qualelio.suggestion.network.sleep", false).apply();
                break;
            }

            default: {
                SharedPreferences sharedPreferences = preferences.prefs;
                sharedPreferences.edit().putBoolean("qualelio.suggestion.network.sleep", false).apply();
            }
        }
    }
}
