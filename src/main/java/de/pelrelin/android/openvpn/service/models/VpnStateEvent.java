/*
 * Snapshot of the VPN's state for display, combining an OpenVPN-reported state with traffic
 * counts, TLS details and the service's own VpnProcessState. The main constructor derives
 * connected and disconnected flags and a connecting-phase string resource from the reported
 * state's ordinal. A second constructor builds a fixed disconnected event without OpenVPN data.
 * getVirtualVpnStateMessageResourceId, isConnecting, isPaused and isResumable read only the final
 * fields set at construction.
 */
package de.pelrelin.android.openvpn.service.models;

import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_MOBILE_NETWORK;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_OFFLINE;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_SCREEN_OFF;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.PAUSED_USER;
import static de.pelrelin.android.openvpn.service.impl.VpnProcessState.RUNNING;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import de.pelrelin.android.openvpn.service.api.TrafficByteCount;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;
import de.pelrelin.android.openvpn.service.impl.VpnProcessState;

import net.qualelio.openvpn.client.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VpnStateEvent {
    public static final Logger LOGGER = LoggerFactory.getLogger(VpnStateEvent.class);

    public final String openVpnStateName;
    public final boolean requiresCredentials;
    /**
     * Milliseconds, converted from the reported seconds.
     */
    public final long timestamp;
    public final String localIp;
    public final String remoteIp;
    public final String tlsInformation;
    public final TrafficByteCount trafficByteCount;

    public final VpnProcessState currentVpnProcessState;

    public final boolean isConnected;
    public final boolean isDisconnected;
    /**
     * String resource for the connecting phase, or -1 when the reported ordinal has no case.
     */
    public final int connectingResourceId;
    public final String connectingResourceIdString;

    public VpnStateEvent(OpenVpnGenericState state, TrafficByteCount trafficByteCount, String tlsInformation, VpnProcessState vpnProcessState) {
        this.openVpnStateName = state.name;
        this.requiresCredentials = OpenVpnGenericState.getNeedsCredentials(state.credentialsRequest);
        // The multiplication runs as long because of 1000L, so 5 seconds becomes 5000 without int
        // overflow.
        this.timestamp = state.timestampInSeconds * 1000L;
        this.localIp = state.localIp;
        this.remoteIp = state.remoteIp;
        this.tlsInformation = tlsInformation;

        this.trafficByteCount = trafficByteCount;

        this.currentVpnProcessState = vpnProcessState;
        // Both flags compare the reported state by ordinal through EnumUnboxing, 9 for connected
        // and 11 for disconnected.
        this.isConnected = EnumUnboxing.equals(state.state, 9);
        this.isDisconnected = EnumUnboxing.equals(state.state, 11);

        // Maps the reported ordinal to a resource id and a label; ordinals 0 to 7, 9 and 10 have
        // cases, while 8, 11 and any other value fall to -1 and "UNKNOWN".
        switch (EnumUnboxing.ordinal(state.state)) {
            case 0:
                connectingResourceId = R.string.vpn_state_connecting;
                connectingResourceIdString = "CONNECTING";
                break;
            case 3:
                connectingResourceId = R.string.vpn_state_wait;
                connectingResourceIdString = "WAIT";
                break;
            case 4:
                connectingResourceId = R.string.vpn_state_auth;
                connectingResourceIdString = "AUTH";
                break;
            case 5:
                connectingResourceId = R.string.vpn_state_get_config;
                connectingResourceIdString = "GET_CONFIG";
                break;
            case 6:
                connectingResourceId = R.string.vpn_state_assign_ip;
                connectingResourceIdString = "ASSIGN_IP";
                break;
            case 7:
                connectingResourceId = R.string.vpn_state_add_routes;
                connectingResourceIdString = "ADD_ROUTES";
                break;
            case 9:
                connectingResourceId = R.string.vpn_state_reconnecting;
                connectingResourceIdString = "RECONNECTING";
                break;
            case 10:
                connectingResourceId = R.string.vpn_state_exiting;
                connectingResourceIdString = "EXITING";
                break;
            case 2:
                connectingResourceId = R.string.vpn_state_resolve;
                connectingResourceIdString = "RESOLVE";
                break;
            case 1:
                connectingResourceId = R.string.vpn_state_tcp_connect;
                connectingResourceIdString = "TCP_CONNECT";
                break;
            default:
                connectingResourceId = -1;
                connectingResourceIdString = "UNKNOWN";
        }

    }

    /**
     * Checks run in a fixed order: PAUSED_OFFLINE first, then RUNNING split by the connection
     * flags, then the three other paused states, and anything else, such as INITIAL_STATE, falls
     * through to connecting. The fields are copied into locals only for the diagnostic log lines.
     */
    public final int getVirtualVpnStateMessageResourceId() {
        VpnProcessState currentVpnState = currentVpnProcessState;
        String connectingResourceIdString = this.connectingResourceIdString;
        String openVpnStateName = this.openVpnStateName;
        boolean isConnected = this.isConnected;
        boolean isDisconnected = this.isDisconnected;

        if (currentVpnState.equals(PAUSED_OFFLINE)) {
            return R.string.vpn_state_offline;
        }

        // While RUNNING the answer is connected, connecting while the tunnel is being set up, or
        // disabled otherwise.
        if (currentVpnState.equals(RUNNING)) {
            if (isConnected) {
                LOGGER.warn("WARNING unexpected Network configuration");
                LOGGER.warn("currentVpnState: " + currentVpnState);
                LOGGER.warn("connectingResourceIdString: " + connectingResourceIdString);
                LOGGER.warn("openVpnStateName: " + openVpnStateName);
                LOGGER.warn("isConnected: " + isConnected);
                LOGGER.warn("isDisconnected: " + isDisconnected);
                return R.string.vpn_state_connected;
            } else if (isConnecting()) {
                return R.string.vpn_state_connecting;
            } else {
                // Reached only when isDisconnected is true, since isConnecting covers the case
                // where both flags are false; for example the hard-coded event from the second
                // constructor with RUNNING lands here and yields disabled.
                LOGGER.warn("WARNING erroneous Network configuration");
                LOGGER.warn("currentVpnState: " + currentVpnState);
                LOGGER.warn("connectingResourceIdString: " + connectingResourceIdString);
                LOGGER.warn("openVpnStateName: " + openVpnStateName);
                LOGGER.warn("isConnected: " + isConnected);
                LOGGER.warn("isDisconnected: " + isDisconnected);
                LOGGER.warn("In this situation, the VPN is not enabled, or is about to terminate. Return 'Disabled' state.");
                return R.string.vpn_state_disabled;
            }
        }

        if (currentVpnState.equals(PAUSED_USER))
            return R.string.vpn_state_paused_user;

        if (currentVpnState.equals(PAUSED_SCREEN_OFF))
            return R.string.vpn_state_paused_screen_off;

        if (currentVpnState.equals(PAUSED_MOBILE_NETWORK))
            return R.string.vpn_state_paused_mobile_network;

        // Fallback for any state not checked above.
        return R.string.vpn_state_connecting;
    }

    /**
     * Connecting means neither flag is set, so an event built by the second constructor, with
     * isDisconnected true, is never connecting.
     */
    public final boolean isConnecting() {
        return !isConnected && !isDisconnected;
    }

    /**
     * Only the four PAUSED_ states count; RUNNING and INITIAL_STATE do not.
     */
    public final boolean isPaused() {
        return currentVpnProcessState.equals(PAUSED_USER)
                || currentVpnProcessState.equals(PAUSED_SCREEN_OFF)
                || currentVpnProcessState.equals(PAUSED_MOBILE_NETWORK)
                || currentVpnProcessState.equals(PAUSED_OFFLINE);
    }

    /**
     * Simplifies to not connected and disconnected, outside PAUSED_OFFLINE. For example, the
     * second constructor with PAUSED_USER gives true, while with PAUSED_OFFLINE it gives false.
     */
    public final boolean isResumable() {
        return !isConnected && !isConnecting() && !currentVpnProcessState.equals(VpnProcessState.PAUSED_OFFLINE);
    }

    @Override
    public final String toString() {
        return "VpnStateEvent{" +
                "requiresCredentials=" + requiresCredentials +
                ", timestamp=" + timestamp +
                ", localIp='" + localIp + '\'' +
                ", remoteIp='" + remoteIp + '\'' +
                ", tlsInformation='" + tlsInformation + '\'' +
                ", trafficByteCount=" + trafficByteCount +
                ", currentVpnState=" + currentVpnProcessState +
                ", isConnected=" + isConnected +
                ", isDisconnected=" + isDisconnected +
                ", connectingResourceId=" + connectingResourceId +
                ", connectingResourceIdString='" + connectingResourceIdString + '\'' +
                ", openVpnStateName='" + openVpnStateName + '\'' +
                '}';
    }

    /**
     * Builds a synthetic exiting event: empty strings, zero timestamp, zero traffic, disconnected
     * and not connected, with the exiting resource. It needs no OpenVPN state, so it serves when
     * none is available.
     */
    public VpnStateEvent(VpnProcessState vpnProcessState) {
        this.openVpnStateName = "EXITING - hard coded";
        this.requiresCredentials = false;
        this.timestamp = 0;
        this.localIp = "";
        this.remoteIp = "";
        this.tlsInformation = "";
        this.trafficByteCount = new TrafficByteCount(0, 0);

        this.currentVpnProcessState = vpnProcessState;
        this.isConnected = false;
        this.isDisconnected = true;
        this.connectingResourceId = R.string.vpn_state_exiting;
        this.connectingResourceIdString = "EXITING - hard coded";
    }
}
