/*
 * Mutable result of a setup request, with fields set directly by the poster.
 */
package net.qualelio.openvpn.client.events;

public final class WireGuardSetUpResponse {
    public boolean localError;
    public boolean responseReceived;
    public int statusCode;
    public String response;
    public WireGuardSetUpResponse() {}

    /**
     * Marks that no response arrived, with status -1 and an empty body rather than null.
     */
    public WireGuardSetUpResponse(final boolean localError) {
        this.localError = localError;
        responseReceived = false;
        statusCode = -1;
        response = "";
    }
}
