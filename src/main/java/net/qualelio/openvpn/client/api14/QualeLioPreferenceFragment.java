/*
 * Builds the general settings screen from an XML resource, then adjusts single entries to what the
 * device and installation support. onCreate runs four checks in a fixed order after the XML is
 * loaded, because each one looks up entries by key. Entries the platform cannot use are disabled,
 * and some are also unchecked and given an explanatory summary. The resume, pause and
 * preference-change hooks add nothing beyond the superclass.
 */
package net.qualelio.openvpn.client.api14;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

import java.io.File;

import net.qualelio.openvpn.client.api14.handlers.STunnelHandler;

public class QualeLioPreferenceFragment extends BasicPreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_fragment);

        setPreferenceAccordingToApiLevel();
        checkSTunnel();
        checkAlwayOnVPN();
        checkNetworkReconnectOnNetworkChange();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
    }

    public void setPreferenceAccordingToApiLevel() {
        // The result of findPreference is used without a null check, so on platforms without
        // restricted VPN apps the XML must define "restrictedVpnApps", or this throws a
        // NullPointerException.
        if( !ApiLevel.get().supportsRestrictedVpnApps() )
        {
            findPreference("restrictedVpnApps").setEnabled(false);
        }
    }

    public void checkSTunnel() {
        final File stunnelFile = STunnelHandler.getSTunnelFileName(getActivity());
        // The stunnel option is usable only when the stunnel file exists. Otherwise it is disabled
        // and forced unchecked, so a previously stored true cannot stay on, and its summary is
        // replaced.
        if( !stunnelFile.exists() ) {
            CheckBoxPreference stunnelPreference = (CheckBoxPreference) findPreference("stunnel-enabled");
            if (stunnelPreference != null) {
                stunnelPreference.setEnabled(false);
                stunnelPreference.setChecked(false);

                String summary = getResources().getString(R.string.stunnel_checkbox_summary_alternative);
                stunnelPreference.setSummary(summary);
            }
        }
    }

    public void checkAlwayOnVPN() {
        // On platforms with always-on VPN only the two summaries change; both checkboxes stay
        // enabled.
        if( ApiLevel.get().supportsAlwaysOnVPN()  ) {
            CheckBoxPreference autoConnectOnBootPreference = (CheckBoxPreference) findPreference("autoConnectOnBoot");
            if(autoConnectOnBootPreference != null){
                autoConnectOnBootPreference.setSummary(getResources().getString(R.string.autoconnectonboot_summary_alwaysonvpn));
            }

            CheckBoxPreference autoLoginPreference = (CheckBoxPreference) findPreference("autoLogin");
            if(autoLoginPreference != null){
                autoLoginPreference.setSummary(getResources().getString(R.string.autologinonconnect_summary_alwaysonvpn));
            }
        }
    }

    public void checkNetworkReconnectOnNetworkChange() {
        // Unlike the lookups in the other checks, this entry is not null-checked, so a missing key
        // throws in either branch.
        CheckBoxPreference reconnectOnNetworkChange = (CheckBoxPreference) findPreference("network.reconnect_on_network_change");
        boolean networkConnectivityMonitorsAvailable = ApiLevel.get().supportsNetworkConnectivityMonitor(getActivity().getApplicationContext());
        if( networkConnectivityMonitorsAvailable )
        {
            reconnectOnNetworkChange.setEnabled(true);
        }
        else
        {
            reconnectOnNetworkChange.setEnabled(false);
            // The entry is unchecked as well as disabled, so a true value set earlier does not
            // remain in place on devices without connectivity monitoring.
            reconnectOnNetworkChange.setChecked(false);
            reconnectOnNetworkChange.setSummary(R.string.reconnect_on_network_change_not_available_summary);
        }
    }
}
