/*
 * Lists the protocols a custom proxy can use, each carrying the string resource of its label,
 * which is also the text that gets saved.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import net.qualelio.openvpn.client.R;

public enum ProxyProtocol {

    HTTP(R.string.proxy_protocol_http),
    SOCKS5(R.string.proxy_protocol_socks_5);

    public final int protocolName;

    ProxyProtocol(int protocolName) {
        this.protocolName = protocolName;
    }
}
