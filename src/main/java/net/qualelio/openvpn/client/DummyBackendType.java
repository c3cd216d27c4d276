/*
 * Backend type whose service is one fixed component: the OpenVpnService class in the shared
 * package.
 */
package net.qualelio.openvpn.client;

import android.content.ComponentName;

@Deprecated
public class DummyBackendType implements BackendType
{
    private final ComponentName serviceName;

    DummyBackendType() {
        serviceName = new ComponentName("de.pelrelin.android.openvpn.shared", "net.qualelio.openvpn.client.api14.OpenVpnService");
    }

    @Override
    public ComponentName getServiceName() {
        return serviceName;
    }
}
