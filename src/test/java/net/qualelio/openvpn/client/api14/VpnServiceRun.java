package net.qualelio.openvpn.client.api14;

import android.content.Intent;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;

import net.qualelio.openvpn.client.VpnHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The VPN service as the system runs it in a test: started with the app's actions, ended once stopped. */
final class VpnServiceRun {
    private ServiceController<QualeLioVpnService> controller;

    void send(String action) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), QualeLioVpnService.class).setAction(action);
        if (controller == null) {
            controller = Robolectric.buildService(QualeLioVpnService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    QualeLioVpnService service() {
        return controller.get();
    }

    /** Stops the tunnel; the system then ends the stopped service. */
    void end() {
        if (controller != null) {
            send("QualeLio.Vpn.DISABLE");
            VpnHost.await(() -> state().isDisconnected);
            controller.destroy();
        }
    }

    static VpnStateEvent state() {
        return VpnServiceStateHolder.instance.getVpnState();
    }
}
