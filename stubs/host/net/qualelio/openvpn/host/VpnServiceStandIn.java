package net.qualelio.openvpn.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Host stand-in (Robolectric shadow) for android.net.VpnService: protecting a socket from the
 * tunnel succeeds, as it does for the app that holds the VPN.
 */
@Implements(VpnService.class)
public class VpnServiceStandIn extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
