/*
 * Common contract for starting, stopping and querying the network connectivity monitors.
 */
package net.qualelio.openvpn.client.api14.network;

public interface NetworkConnectivityMonitor
{
    public void start();

    public void stop();

    public NetworkEvent getLatestNetworkEvent();

    public boolean isOnline();


}
