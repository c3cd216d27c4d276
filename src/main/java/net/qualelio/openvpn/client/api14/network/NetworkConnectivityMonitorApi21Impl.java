/*
 * Tracks whether a network with internet capability is available, and restarts the daemon monitor
 * when the underlying link changes. start stores the monitor supplier and registers two callbacks
 * on one internet-capable request. The state callback sets the isOnline flag from capability and
 * loss events, and compares link identities to decide when to restart. stop unregisters both
 * callbacks and drops the supplier, so it must follow a start.
 */
package net.qualelio.openvpn.client.api14.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.google.common.base.Supplier;

import de.pelrelin.android.openvpn.service.impl.DaemonMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkConnectivityMonitorApi21Impl implements NetworkConnectivityMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityMonitorApi21Impl.class);

    private final ConnectivityManager connectivityManager;
    private final NetworkConnectivityLogger networkConnectivityLogger = new NetworkConnectivityLogger();
    /**
     * Set by start and cleared by stop; the callback reads it to find the monitor to restart.
     */
    private Supplier<DaemonMonitor> daemonMonitor;


    /**
     * Stays false until a capability report includes INTERNET.
     */
    private boolean isOnline = false;

    public NetworkConnectivityMonitorApi21Impl(Context context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): create new instance");
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void start(Supplier<DaemonMonitor> daemonMonitor) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): start");
        this.daemonMonitor = daemonMonitor;
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Both callbacks use the same request, and stop unregisters both.
        connectivityManager.requestNetwork(networkRequest, networkConnectivityLogger);
        connectivityManager.requestNetwork(networkRequest, networkCallback);
    }

    @Override
    public void stop() {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): stop");
        connectivityManager.unregisterNetworkCallback(networkCallback);
        connectivityManager.unregisterNetworkCallback(networkConnectivityLogger);
        // With the supplier gone, any later link change skips the restart because of the null
        // check in the callback.
        this.daemonMonitor = null;
    }

    @Override
    public boolean isOnline() {
        return this.isOnline;
    }

    private void setOnline() {
        if (this.isOnline)
            return;
        this.isOnline = true;
    }

    private void setOffline() {
        if (!this.isOnline)
            return;
        this.isOnline = false;
    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        private String currentLinkId = "";
        private LinkProperties currentLinkProperties;
        @Override
        public void onAvailable(Network network) {}
        @Override
        public void onLosing(Network network, int maxMsToLive) {}
        @Override
        public void onLost(Network network) {
            setOffline();
        }
        @Override
        public void onUnavailable() {
            setOffline();
        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // A capability report without INTERNET marks the monitor offline even while the
            // network stays connected.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                setOnline();
            else
                setOffline();
        }
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // Only a change in interface name or address list counts; DNS or route changes alone
            // give the same id and are ignored.
            final String newLinkId = buildLinkId(linkProperties);
            if (newLinkId.equals(currentLinkId)) {
                return;
            }
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("NetworkConnectivityMonitor (ApiLevel21): link changed from {} to {}", currentLinkProperties, linkProperties);

            // Copied to a local so that a stop() clearing the field between the null check and
            // get() cannot cause a null dereference.
            final Supplier<DaemonMonitor> supplier = daemonMonitor;
            if(supplier!=null) {
                final DaemonMonitor monitor = supplier.get();
                if(monitor!=null)
                    monitor.restart();
            }
            // Stored only after the restart call, so if restart throws, the next report of the
            // same link is compared against the old id and tries again.
            this.currentLinkId = newLinkId;
            this.currentLinkProperties = linkProperties;
        }
        // Identifies a link by its interface name and addresses
        private String buildLinkId(LinkProperties linkProperties) {
            StringBuilder id = new StringBuilder();
            id.append(linkProperties.getInterfaceName()).append(';');
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                id.append(linkAddress.getAddress().getHostAddress()).append(';');
            }
            return id.toString();
        }
    };
}
