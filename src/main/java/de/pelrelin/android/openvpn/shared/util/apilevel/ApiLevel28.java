package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.annotation.TargetApi;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

/**
 * API 28 step of the ApiLevel chain; anything not defined here comes from ApiLevel27. The three
 * methods below return descriptive text, not a capability value.
 */
@TargetApi(28)
public class ApiLevel28 extends ApiLevel27
{
    public String hasNetworkCapabilitiesForeground(NetworkCapabilities networkCapabilities) {
        return "It will be a boolean - We must change the compile version to 28 to get this information";
    }

    public String hasNetworkCapabilitiesNotRoaming(NetworkCapabilities networkCapabilities) {
        return "It will be a boolean - We must change the compile version to 28 to get this information";
    }

    public String getPrivateDnsServerNameFromLinkProperties(LinkProperties linkProperties) {
        return "We must change the compile version to 28 to get this information";
    }
}
