/*
 * Shows the VPN-on-WLAN settings from XML and, once the view exists, fills a category with one
 * checkbox per wifi network configured on the device. Each checkbox uses a per-SSID preference
 * key, so ticking it stores that network's exclusion directly in the shared preferences. Its
 * starting state comes from the stored exclusion for that SSID.
 */
package net.qualelio.openvpn.client.api14;

import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.view.View;

import de.pelrelin.android.openvpn.shared.R;

import java.util.List;

import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.WifiOnWLanPreference;

public class WifiOnWLanPreferenceFragment extends BasicPreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.vpn_on_wlan_preference_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        PreferenceCategory excludedWifiList = (PreferenceCategory) findPreference("network.vpn_on_wlan.excluded_wifi_list");

        QualeLioPreferences prefs = new QualeLioPreferences(getActivity());

        // one checkbox per configured wifi to exclude it from VPN on WLAN
        List<WifiConfiguration> configuredWifiList = WifiOnWLanPreference.getConfiguredWifiList(getActivity());
        // Clearing the category first keeps a recreated view from showing the checkboxes twice.
        excludedWifiList.removeAll();
        for (WifiConfiguration wifiConfig : configuredWifiList)
        {
            // The SSID is used as it stands for both the title and the key, so two configurations
            // with the same SSID share one checkbox setting.
            String ssid = wifiConfig.SSID;
            CheckBoxPreference checkBox = new CheckBoxPreference(getActivity());
            checkBox.setTitle(ssid);
            checkBox.setKey(QualeLioPreferences.createPreferenceKeyToExcludeAWifiinVpnOnWLan(ssid));
            checkBox.setChecked(prefs.isWifiExcludedFromVpnOnWLan(ssid));
            excludedWifiList.addPreference(checkBox);
        }
    }
}
