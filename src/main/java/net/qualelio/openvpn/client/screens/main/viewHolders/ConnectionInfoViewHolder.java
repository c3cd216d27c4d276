/*
 * Groups the main screen's three connection view holders so they travel as one object; it only
 * holds the references and adds no behaviour.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

/**
 * The main screen's connection rows: connected time, traffic and remote IP.
 */
public final class ConnectionInfoViewHolder {
    public final ConnectionTimeViewHolder connectionTime;
    public final TrafficCounterViewHolder trafficCounter;
    public final RemoteIpViewHolder remoteIp;

    public ConnectionInfoViewHolder(ConnectionTimeViewHolder connectionTime, TrafficCounterViewHolder trafficCounter, RemoteIpViewHolder remoteIp) {
        this.connectionTime = connectionTime;
        this.trafficCounter = trafficCounter;
        this.remoteIp = remoteIp;
    }
}
