package de.pelrelin.android.openvpn.service;

import de.pelrelin.android.openvpn.service.api.TrafficByteCount;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;
import de.pelrelin.android.openvpn.service.impl.VpnProcessState;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;

import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

/**
 * The process-wide latest VPN state: the service's life-cycle handler writes it, the screens read
 * it. It starts as a disconnected state.
 */
public final class VpnServiceStateHolder {
    public static final VpnServiceStateHolder instance = new VpnServiceStateHolder();

    public final AtomicReference<VpnStateEvent> currentState = new AtomicReference<>(new VpnStateEvent(
            new OpenVpnGenericState(11, 1, 0, "EXITING"), new TrafficByteCount(0, 0), "n/a", VpnProcessState.INITIAL_STATE));
    public final EventBus eventBus = EventBus.getDefault();

    public VpnStateEvent getVpnState() {
        return currentState.get();
    }
}
