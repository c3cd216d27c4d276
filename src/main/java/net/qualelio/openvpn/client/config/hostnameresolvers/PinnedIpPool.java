/*
 * Serves the address the user pinned for one server site. It reads the preferences on every call,
 * so a changed or removed pin takes effect without rebuilding the pool.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import androidx.annotation.NonNull;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PinnedIpPool implements IpPoolInterface {
    public static final Logger LOGGER = LoggerFactory.getLogger(PinnedIpPool.class);

    @NonNull
    public final QualeLioPreferences preferences;

    @NonNull
    public final String serverSiteId;

    public PinnedIpPool(@NonNull final QualeLioPreferences preferences, @NonNull final String serverSiteId) {
        this.preferences = preferences;
        this.serverSiteId = serverSiteId;
    }

    @Override
    public void shuffleIps() {
        // nothing to shuffle in unique ip
    }

    @NonNull
    @Override
    public String prettyPrint() {
        return "Type: PINNED_STATIC_IP\n";
    }

    @NonNull
    public static InetAddress getValidAddress(final String pinnedIp) throws IpPoolException {
        if (InetAddresses.isInetAddress(pinnedIp)) {
            final InetAddress inetAddress = InetAddresses.forString(pinnedIp);
            if (inetAddress == null || inetAddress.isAnyLocalAddress()) {
                throw new IpPoolException("no-valid-ip-found");
            }
            return inetAddress;
        } else {
            throw new IpPoolException("no-valid-ip-found");
        }

    }

    @NonNull
    @Override
    public InetAddress getFirstIp() throws IpPoolException {
        LOGGER.debug("Getting IP from PinnedIpPool");

        // A disabled pin is treated like an invalid one: getValidAddress throws instead of
        // returning an address.
        final String pinnedIp = preferences.isPinnedIpEnabled(serverSiteId) ? preferences.pinnedIp(serverSiteId) : "";
        return getValidAddress(pinnedIp);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean hasAddress() {
        // Runs the same check as getFirstIp and turns its exception into false, which lets
        // IpPoolList skip this pool when no valid pin is set.
        final String pinnedIp = preferences.isPinnedIpEnabled(serverSiteId) ? preferences.pinnedIp(serverSiteId) : "";
        try {
            //noinspection UnusedAssignment
            final InetAddress ignored = getValidAddress(pinnedIp);
            return true;
        } catch (IpPoolException e) {
            return false;
        }
    }
}
