/*
 * Mutable received and sent byte totals; the instance inside the shared state event is updated in
 * place.
 */
package de.pelrelin.android.openvpn.service.api;

public final class TrafficByteCount {
    public long bytesReceived;
    public long bytesSent;

    public TrafficByteCount(long bytesReceived, long bytesSent) {
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
    }
}
