/*
 * Supplies the component name of the service a backend runs in.
 */
package net.qualelio.openvpn.client;

import android.content.ComponentName;

public interface BackendType
{
    public ComponentName getServiceName();
}
