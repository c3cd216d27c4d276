/*
 * Holds a fixed table of VPN process state transitions driven by network conditions: each row
 * pairs a starting VpnProcessState and a NetworkStateInput with the resulting state and an integer
 * output. The rows are plain immutable values. The class offers no lookup, so finding a transition
 * means matching fromState and input against the shared static list.
 */
package de.pelrelin.android.openvpn.service.models;

import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.INITIAL_STATE;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_MOBILE_NETWORK;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_OFFLINE;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_SCREEN_OFF;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_USER;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.RUNNING;
import static de.pelrelin.android.openvpn.service.models.NetworkStateInput.NETWORK_AIRPLANE_MODE;
import static de.pelrelin.android.openvpn.service.models.NetworkStateInput.NETWORK_CHANGE;
import static de.pelrelin.android.openvpn.service.models.NetworkStateInput.NETWORK_MOBILE;
import static de.pelrelin.android.openvpn.service.models.NetworkStateInput.NETWORK_OFFLINE;
import static de.pelrelin.android.openvpn.service.models.NetworkStateInput.NETWORK_ONLINE;

import com.google.common.collect.ImmutableList;

import de.pelrelin.android.openvpn.service.impl.VpnProcessState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkStateTransition {
    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkStateTransition.class);

    /**
     * Thirty rows, five per starting state, one for each NetworkStateInput, so every listed state
     * has exactly one row per input; adding a state or input needs matching rows to keep that
     * coverage. PAUSED_SCREEN_OFF maps every input back to itself, so network events never leave
     * it. PAUSED_USER moves to RUNNING on online, change or mobile input but stays on airplane or
     * offline input. RUNNING stays RUNNING on NETWORK_OFFLINE, yet airplane mode moves it to
     * PAUSED_OFFLINE.
     */
    public static final ImmutableList<NetworkStateTransition> transitions = ImmutableList.of(
            // Initial State
            new NetworkStateTransition(INITIAL_STATE, NETWORK_AIRPLANE_MODE, PAUSED_OFFLINE, 3),
            new NetworkStateTransition(INITIAL_STATE, NETWORK_OFFLINE, PAUSED_OFFLINE, 3),
            new NetworkStateTransition(INITIAL_STATE, NETWORK_ONLINE, RUNNING, 4),
            new NetworkStateTransition(INITIAL_STATE, NETWORK_CHANGE, RUNNING, 4),
            new NetworkStateTransition(INITIAL_STATE, NETWORK_MOBILE, PAUSED_MOBILE_NETWORK, 3),

            // PAUSED_OFFLINE State
            new NetworkStateTransition(PAUSED_OFFLINE, NETWORK_AIRPLANE_MODE, PAUSED_OFFLINE, 1),
            new NetworkStateTransition(PAUSED_OFFLINE, NETWORK_OFFLINE, PAUSED_OFFLINE, 1),
            new NetworkStateTransition(PAUSED_OFFLINE, NETWORK_ONLINE, RUNNING, 4),
            new NetworkStateTransition(PAUSED_OFFLINE, NETWORK_CHANGE, RUNNING, 4),
            new NetworkStateTransition(PAUSED_OFFLINE, NETWORK_MOBILE, PAUSED_MOBILE_NETWORK, 2),

            // RUNNING
            new NetworkStateTransition(RUNNING, NETWORK_AIRPLANE_MODE, PAUSED_OFFLINE, 3),
            new NetworkStateTransition(RUNNING, NETWORK_OFFLINE, RUNNING, 1),
            new NetworkStateTransition(RUNNING, NETWORK_ONLINE, RUNNING, 1),
            new NetworkStateTransition(RUNNING, NETWORK_CHANGE, RUNNING, 5),
            new NetworkStateTransition(RUNNING, NETWORK_MOBILE, PAUSED_MOBILE_NETWORK, 3),

            // PAUSED_MOBILE_NETWORK
            new NetworkStateTransition(PAUSED_MOBILE_NETWORK, NETWORK_AIRPLANE_MODE, PAUSED_OFFLINE, 2),
            new NetworkStateTransition(PAUSED_MOBILE_NETWORK, NETWORK_OFFLINE, PAUSED_OFFLINE, 2),
            new NetworkStateTransition(PAUSED_MOBILE_NETWORK, NETWORK_ONLINE, RUNNING, 4),
            new NetworkStateTransition(PAUSED_MOBILE_NETWORK, NETWORK_CHANGE, RUNNING, 4),
            new NetworkStateTransition(PAUSED_MOBILE_NETWORK, NETWORK_MOBILE, PAUSED_MOBILE_NETWORK, 1),

            // PAUSED_USER
            new NetworkStateTransition(PAUSED_USER, NETWORK_AIRPLANE_MODE, PAUSED_USER, 1),
            new NetworkStateTransition(PAUSED_USER, NETWORK_OFFLINE, PAUSED_USER, 1),
            new NetworkStateTransition(PAUSED_USER, NETWORK_ONLINE, RUNNING, 4),
            new NetworkStateTransition(PAUSED_USER, NETWORK_CHANGE, RUNNING, 4),
            new NetworkStateTransition(PAUSED_USER, NETWORK_MOBILE, RUNNING, 4),

            // PAUSED_SCREEN_OFF
            new NetworkStateTransition(PAUSED_SCREEN_OFF, NETWORK_AIRPLANE_MODE, PAUSED_SCREEN_OFF, 1),
            new NetworkStateTransition(PAUSED_SCREEN_OFF, NETWORK_OFFLINE, PAUSED_SCREEN_OFF, 1),
            new NetworkStateTransition(PAUSED_SCREEN_OFF, NETWORK_ONLINE, PAUSED_SCREEN_OFF, 1),
            new NetworkStateTransition(PAUSED_SCREEN_OFF, NETWORK_CHANGE, PAUSED_SCREEN_OFF, 1),
            new NetworkStateTransition(PAUSED_SCREEN_OFF, NETWORK_MOBILE, PAUSED_SCREEN_OFF, 1)
    );

    /**
     * State the row applies from; together with input it identifies the row.
     */
    public final VpnProcessState fromState;
    public final NetworkStateInput input;
    /**
     * State reached after the input; equals fromState in rows that keep the state.
     */
    public final VpnProcessState toState;
    /**
     * Integer carried with the row, from 1 to 5 in the table; rows that keep their state carry 1,
     * except RUNNING with NETWORK_CHANGE, which carries 5. It is stored unchanged.
     */
    public final int output;

    /**
     * Stores the four values as given, with no null or range checks.
     */
    public NetworkStateTransition(VpnProcessState fromState, NetworkStateInput input, VpnProcessState toState, int output) {
        this.fromState = fromState;
        this.input = input;
        this.toState = toState;
        this.output = output;
    }
}
