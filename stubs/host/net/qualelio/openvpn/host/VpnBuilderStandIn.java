/*
 * Records the addresses, routes, DNS servers, app lists, session and MTU set on a
 * VpnService.Builder, and on establish stores this record in lastEstablished and returns a
 * read-write descriptor on a plain cache file.
 */
package net.qualelio.openvpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in (Robolectric shadow) for VpnService.Builder: records what the app configures and
 * hands back a stand-in tunnel descriptor (a file in the app's cache folder).
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderStandIn {
    /** What the last established tunnel was configured with. */
    public static volatile VpnBuilderStandIn lastEstablished;

    @RealObject
    VpnService.Builder builder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public String session;
    public int mtu;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    /**
     * Does nothing here, unlike Android, where the tunnel built afterwards lets apps bypass it.
     */
    @Implementation
    protected VpnService.Builder allowBypass() {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android's establish gives null when the app is not prepared; this stub always opens the
        // file.
        final File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        tun.createNewFile();
        lastEstablished = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
