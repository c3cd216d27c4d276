package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.annotation.TargetApi;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

/**
 * API 28 step of the ApiLevel chain; anything not overridden here comes from ApiLevel27. The three
 * overrides below return descriptive text, not a capability value.
 */
@TargetApi(28)
public class ApiLevel28 extends ApiLevel27
{
    @Override
    public String hasNetworkCapabilitiesForeground(NetworkCapabilities networkCapabilities) {
        return "It will be a boolean - We must change the compile version to 28 to get this information";
    }

    @Override
    public String hasNetworkCapabilitiesNotRoaming(NetworkCapabilities networkCapabilities) {
        return "It will be a boolean - We must change the compile version to 28 to get this information";
    }

    @Override
    public String getPrivateDnsServerNameFromLinkProperties(LinkProperties linkProperties) {
        return "We must change the compile version to 28 to get this information";
    }
}
