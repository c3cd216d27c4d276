/*
 * Builds OpenVpnGenericState values from three kinds of daemon report: a numeric progress code, an
 * exit, reconnect or IP-assignment event, and a connected event. Each constructor only chooses the
 * arguments for a superclass constructor. The two lookup helpers translate one progress code into
 * a code and name pair.
 */
package de.pelrelin.android.openvpn.service.impl;

public final class OpenVpnStateAuth extends OpenVpnGenericState {
    // maps the OpenVPN progress code to the state code
    private static int stateCode(int state) {
        // Progress 1 becomes 8, 4 becomes 1, 8 becomes 3, 9 becomes 2 and 10 becomes 4. Code 6
        // maps to itself. Any other input, 5 included, falls through to 5.
        switch (state) {
            case 6:
                return 6;
            case 1:
                return 8;
            case 4:
                return 1;
            case 8:
                return 3;
            case 9:
                return 2;
            case 10:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Uses the same case labels as stateCode, so each code stays paired with its name, for example
     * 9 with "TCP_CONNECT" and any unlisted input with "AUTH". Changing one switch without the
     * other breaks that pairing.
     */
    private static String stateName(int state) {
        switch (state) {
            case 6:
                return "GET_CONFIG";
            case 1:
                return "ADD_ROUTES";
            case 4:
                return "CONNECTING";
            case 8:
                return "RESOLVE";
            case 9:
                return "TCP_CONNECT";
            case 10:
                return "WAIT";
            default:
                return "AUTH";
        }
    }

    public OpenVpnStateAuth
            (
                    long timestampInSeconds,
                    int profileId,
                    int state
            )
    {
        super(
                stateCode(state),
                profileId,
                timestampInSeconds,
                stateName(state)
        );
    }
    public OpenVpnStateAuth
            (
                    int profileId,
                    int state,
                    long timestampInSeconds,
                    String localIp
            )
    {
        // State 5 gives "EXITING" with code 11, and 7 gives "RECONNECTING" with code 10. Any other
        // state gives "ASSIGN_IP" with code 7. For 5 and 7, localIp fills the fourth argument and
        // the fifth is empty; otherwise the fourth is empty and localIp moves to the fifth.
        super(
                state == 5 ? "EXITING" : state == 7 ? "RECONNECTING" : "ASSIGN_IP",
                state == 5 ? 11 : state == 7 ? 10 : 7,
                timestampInSeconds,
                (state == 5 || state == 7) ? localIp : "",
                (state == 5 || state == 7) ? "" : localIp,
                "",
                profileId
        );
    }
    public OpenVpnStateAuth
            (
                    long timestampInSeconds,
                    String detail,
                    String localIp,
                    String remoteIp,
                    int profileId
            )
    {
        // Code 9 is the value OpenVpnUsageTrackingLifeCycleHandler treats as the start of a
        // connection.
        super(
                "CONNECTED", 9,
                timestampInSeconds,
                detail, localIp, remoteIp,
                profileId
        );
    }
}
