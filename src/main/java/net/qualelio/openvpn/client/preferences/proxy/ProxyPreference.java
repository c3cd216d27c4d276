/*
 * Provides a dialog-backed settings entry for the proxy choice, whose summary line describes the
 * stored setting. Each constructor chains to the four-argument one, which takes the default
 * SharedPreferences and sets the summary from them. The public fields hold the dialog's choices.
 * ProxyPreferenceDialogFragment fills them from storage when they are null and writes them back on
 * a positive close. It then calls getCustomProxyPreferenceSummary for a fresh summary.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class ProxyPreference extends DialogPreference {
    /**
     * Default shared preferences, the same store the dialog reads and writes under keys such as
     * custom_proxy_type.
     */
    public final SharedPreferences sharedPreferences;
    /**
     * These fields stay null until the dialog first loads them, then keep the values from its last
     * positive close.
     */
    public ProxyType selectedProxyType;
    public ProxyProtocol selectedProxyProtocol;
    public String customAddress;
    public String customPort;
    public String selectedStealthProxyId;

    public ProxyPreference(Context context) {
        this(context, null);
    }

    public ProxyPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public ProxyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public ProxyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);

        setSummary(getCustomProxyPreferenceSummary(context));
    }

    public final String getCustomProxyPreferenceSummary(Context context){

        QualeLioPreferences qualeLioPreferences =
                new QualeLioPreferences(context);

        ProxyType proxyType =
                qualeLioPreferences.customProxyType();

        SharedPreferences prefs =
                qualeLioPreferences.prefs;

        String customProxyType = prefs.getString("custom_proxy_protocol_type", "HTTP");
        String proxyAddress = prefs.getString("custom_proxy_address", "");
        String proxyPort = prefs.getString("custom_proxy_port", "");

        String stealthIsoCode = "";
        String stealthServerCity = "";

        // The stealth server id has the form "<country code>-<city>"
        String selectedStealthProxyServer = prefs.getString("stealth_proxy_server_id", "");
        if (selectedStealthProxyServer != null && selectedStealthProxyServer.length() > 0) {
            // For the id "fr-paris", the part before the first dash, "fr", becomes the ISO code.
            String stealthServer = selectedStealthProxyServer.split("-")[0];
            stealthIsoCode = stealthServer;
        }

        // A code IsoCountryCode does not know falls back to its NULL entry, whose name resource is
        // still looked up below.
        IsoCountryCode isoCountryCode =
                IsoCountryCode.hasCountryCode(stealthIsoCode) ?
                        IsoCountryCode.forIsoCode(stealthIsoCode) : IsoCountryCode.NULL;

        if (selectedStealthProxyServer != null && selectedStealthProxyServer.length() > 0) {
            String[] split = selectedStealthProxyServer.split("-");
            // The city is taken only when there are exactly two parts; a city containing a dash
            // gives more parts and leaves the city empty.
            if (split.length == 2) {
                stealthServerCity = split[1];
            }
        }

        String countryNameFromIso = getContext().getString(isoCountryCode.nameId);

        StringBuilder proxyPreferenceSummary = new StringBuilder();

        if(proxyType == ProxyType.STEALTH){
            proxyPreferenceSummary.append("Stealth: " + countryNameFromIso + " - " +  stealthServerCity);
        } else if(proxyType == ProxyType.CUSTOM) {
            proxyPreferenceSummary.append(customProxyType + "://" + proxyAddress + ":" + proxyPort);
        } else {
            proxyPreferenceSummary.append(context.getString(R.string.direct_internet_connection));
        }

        return proxyPreferenceSummary.toString();
    }

    @Override
    public final int getDialogLayoutResource() {
        return R.layout.proxy_preference;
    }
}
