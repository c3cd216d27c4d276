package de.pelrelin.android.openvpn.service.models;

/**
 * The output of a network state transition, kept as an int code as NetworkStateTransition's
 * table holds it, and handed to a Visitor by dispatch.
 */
public final class NetworkStateOutputAction {
    /** The state is kept; nothing to do. */
    public static final int NONE = 1;
    /** Paused while offline and paused on a mobile network swap; the VPN stays paused. */
    public static final int SWITCH_PAUSE_REASON = 2;
    public static final int PAUSE = 3;
    public static final int RESUME = 4;
    public static final int RECONNECT = 5;

    private NetworkStateOutputAction() {
    }

    public interface Visitor {
        void none();

        void switchPauseReason();

        void pause();

        void resume();

        void reconnect();
    }

    public static void dispatch(int action, Visitor visitor) {
        switch (action) {
            case NONE:
                visitor.none();
                break;
            case SWITCH_PAUSE_REASON:
                visitor.switchPauseReason();
                break;
            case PAUSE:
                visitor.pause();
                break;
            case RESUME:
                visitor.resume();
                break;
            case RECONNECT:
                visitor.reconnect();
                break;
            default:
                throw new IllegalArgumentException("Unknown network state output " + action);
        }
    }
}
