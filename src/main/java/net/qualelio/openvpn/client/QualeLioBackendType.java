/*
 * Supplies a fixed component name pointing at the OpenVPN service class inside this application's
 * package, returning the same instance on every call.
 */
package net.qualelio.openvpn.client;

import android.content.ComponentName;

public class QualeLioBackendType implements BackendType
{
    private final ComponentName serviceName = new ComponentName("net.qualelio.openvpn.client", "net.qualelio.openvpn.client.api14.OpenVpnService");

    QualeLioBackendType() {}

    @Override
    public ComponentName getServiceName()
    {
        return serviceName;
    }
}
