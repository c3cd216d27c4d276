/*
 * Lists the three proxy modes with their label resources; the dialog selects them by ordinal and
 * stores them by name.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import net.qualelio.openvpn.client.R;

public enum ProxyType {
    NONE(R.string.proxy_type_none),
    CUSTOM(R.string.proxy_type_custom),
    STEALTH(R.string.proxy_type_stealth);

    public final int proxyNameRes;

    ProxyType(int proxyNameRes) {
        this.proxyNameRes = proxyNameRes;
    }
}
