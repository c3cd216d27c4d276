/*
 * Builds the main settings screen from XML and wires the entries that depend on other settings or
 * on device support. The language choice recreates the activity through dispatcher kind 0. The
 * sleep timer enables or disables reconnect-on-screen-on through kind 2, and the same rule is
 * applied once at creation. Always-on VPN starts unavailable and becomes enabled only when the API
 * level supports it and a system VPN settings screen resolves. Reconnect on network change is
 * switched off when connectivity monitoring is unsupported. Proxy entries open their own dialog
 * fragment, and tapping always-on launches the system VPN settings.
 */
package net.qualelio.openvpn.client.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.preferences.proxy.ProxyPreference;
import net.qualelio.openvpn.client.preferences.proxy.ProxyPreferenceDialogFragment;

public class QualeLioPreferenceFragment extends BasePreferenceFragment {
    /**
     * One intent object serves both the resolve check and the launch, so the entry is enabled only
     * when this exact intent can start.
     */
    public final Intent androidVpnSettingsIntent = new Intent(android.provider.Settings.ACTION_VPN_SETTINGS);

    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.preference_fragment, rootKey);

        Preference preference = findPreference("general.language");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(
                    new PreferenceChangeDispatcher(0, this)
            );
        }

        Preference preferenceAlwaysOn = findPreference("vpn_always_on");

        if (preferenceAlwaysOn != null) {
            // The default is the unavailable state, so a failed API check, a missing context or an
            // unresolved intent each leave it disabled.
            preferenceAlwaysOn.setEnabled(false);
            preferenceAlwaysOn.setSummary(R.string.android_vpn_always_on_not_available);

            // check api level
            if (ApiLevel14.API_LEVEL.supportsAlwaysOnVPN()) {
                // check context, intent available
                Context context = getContext();
                if (context != null) {
                    PackageManager packageManager = context.getPackageManager();
                    // resolveActivity returns null when no installed activity handles this
                    // settings action.
                    if (androidVpnSettingsIntent.resolveActivity(packageManager) != null) {
                        preferenceAlwaysOn.setEnabled(true);
                        preferenceAlwaysOn.setSummary(R.string.android_vpn_always_on_summary);
                    }
                }
            }
        }

        Preference reconnectOnScreenOn = findPreference("network.reconnectonscreenbackon");
        final ListPreference sleepTimer = (ListPreference) findPreference("network.sleepstart");
        if (reconnectOnScreenOn != null && sleepTimer != null) {
            // This sets the initial state by the same "-1" rule the dispatcher applies later, so
            // the screen is consistent before any change.
            reconnectOnScreenOn.setEnabled(!sleepTimer.getValue().equals("-1"));
            sleepTimer.setOnPreferenceChangeListener(
                    new PreferenceChangeDispatcher(2, reconnectOnScreenOn)
            );
        }

        SwitchPreference reconnect_on_network_change = findPreference("network.reconnect_on_network_change");
        Context context = getContext();
        if (reconnect_on_network_change != null && context != null) {
            if (ApiLevel14.API_LEVEL.supportsNetworkConnectivityMonitor(context)) {
                reconnect_on_network_change.setEnabled(true);
            } else {
                reconnect_on_network_change.setEnabled(false);
                // Unchecking as well as disabling keeps the switch from showing as on while the
                // feature is unavailable.
                reconnect_on_network_change.setChecked(false);
                reconnect_on_network_change.setSummary(R.string.reconnect_on_network_change_not_available_summary);
            }
        }
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // Proxy entries get a custom dialog, and other types fall through to the default dialog
        // handling.
        if (preference instanceof ProxyPreference) {
            FragmentManager fragmentManager = getFragmentManager();
            // Without a fragment manager, because the fragment is not attached, no dialog is
            // shown.
            if (fragmentManager == null) {
                return;
            }

            String key = preference.getKey();

            ProxyPreferenceDialogFragment f = new ProxyPreferenceDialogFragment();
            Bundle b = new Bundle(1);
            // The dialog receives the preference key under "key", and setTargetFragment below
            // links it back to this fragment.
            b.putString("key", key);
            f.setArguments(b);
            f.setTargetFragment(this, 0);
            f.show(fragmentManager, null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }


    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // Returning true marks the click as handled after launching the system VPN settings.
        if (preference.hasKey() && preference.getKey().equals("vpn_always_on")) {
            startActivity(androidVpnSettingsIntent);
            return true;
        } else if (preference.hasKey() && preference.getKey().equals("vpn.behaviour.resume.on.insecure.network")) {
            // For this key the click returns false without passing to the superclass handling.
            return false;
        }
        return super.onPreferenceTreeClick(preference);
    }


}
