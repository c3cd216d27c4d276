/*
 * Starts the VPN service in the foreground with notification id 1234 and an explicit
 * system-exempted foreground service type, overriding the inherited start.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;

public final class ApiLevel34 extends ApiLevel33
{
    @Override
    public final void startForegroundService(QualeLioVpnService service, Notification notification) {
        service.startForeground(1234, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
