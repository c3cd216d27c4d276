/*
 * Runs a VPN service that hands the tunnel work to a delegate built in createServiceDelegate,
 * along with an interface-config factory, a command-line builder and a handler list. Creating the
 * delegate also registers a broadcast receiver for user-present and connectivity changes, which
 * onDestroy unregisters. The inner MyIfConfig is how the delegate calls back into this service. It
 * protects sockets, derives local bypass routes from the kernel routing table, and builds the
 * tunnel interface with VpnService.Builder, applying per-app include or exclude rules, the chosen
 * DNS servers and an optional IPv6 block. The constructor stores the newest instance in the static
 * INSTANCE.
 */
package net.qualelio.openvpn.client.api14;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import de.pelrelin.android.openvpn.service.impl.CmdLineBuilder14;
import de.pelrelin.android.openvpn.service.impl.IfConfig;
import de.pelrelin.android.openvpn.service.impl.IfConfigFactory;
import de.pelrelin.android.openvpn.service.impl.OpenVpnServiceImpl;
import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.ByteOrderTools;
import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.JniUtil;
import de.pelrelin.android.openvpn.shared.util.NotificationUtil;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;
import de.pelrelin.android.openvpn.shared.util.service.DelegatingVpnService;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.qualelio.openvpn.client.QualeLioLibApi4Application;
import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.api14.handlers.OpenVpnHandlerListFactoryImpl;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.config.RestrictedApp;
import net.qualelio.openvpn.client.config.RestrictedAppList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenVpnService extends DelegatingVpnService<OpenVpnServiceImpl> {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenVpnService.class);
	public static OpenVpnService INSTANCE;
	/**
	 * Registered and unregistered on the application context; both calls must use that same
	 * context.
	 */
	private QualeLioBroadcastReceiver receiver = new QualeLioBroadcastReceiver();

	public OpenVpnService() {
		INSTANCE = this;
	}

	@Override
	protected OpenVpnServiceImpl createServiceDelegate() {
		// register on network broadcast
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registration happens together with delegate creation; the matching unregister is in
		// onDestroy.
		getApplicationContext().registerReceiver(receiver, intentFilter);

		OpenVpnHandlerListFactoryImpl handlerListFactory = new OpenVpnHandlerListFactoryImpl(getApplicationContext(), this);
		// The delegate gets this service and MyIfConfigFactory, so its interface setup runs
		// through the methods of MyIfConfig below.
		return OpenVpnServiceImpl.createOpenVpnService(this, new MyIfConfigFactory(), new CmdLineBuilder14(getApplicationContext()), handlerListFactory);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getApplicationContext().unregisterReceiver(receiver);
	}

	@Override
	protected void createNotificationBuilder() {
		// Tapping the notification opens the component named by the package and main-activity
		// string resources, with request code 0 and no flags.
		NotificationUtil.setIntentToNotificationBuilder(getApplicationContext(),
				PendingIntent.getActivity(getApplicationContext(), 0, new Intent().setClassName(
						getApplicationContext().getString(R.string.package_name),
						getApplicationContext().getString(R.string.main_activity)), 0));
		// Starts the notification in the disconnected state, with the disconnected icon and text.
		NotificationUtil.refreshNotificationBuilder(getApplicationContext(), R.drawable.tgicon_disconnected,
                QualeLioLibApi4Application.getAppNameTag(), getString(R.string.vpn_not_connected));
	}

    private class MyIfConfigFactory implements IfConfigFactory {
        @Override
        public IfConfig createIfConfig() {
            // A fresh MyIfConfig per call; all of them share this service's context and
            // preferences.
            return new MyIfConfig();
        }

    }

    enum NetworkInterfaceType {
        WLAN,
        LAN,
        UNKOWN;
        /**
         * Matching is exact and case-sensitive, so callers upper-case first; any other string,
         * including null, gives UNKOWN.
         */
        static NetworkInterfaceType parse(final String in) {
            if ("WLAN".equals(in))
                return WLAN;
            if ("LAN".equals(in))
                return LAN;
            return UNKOWN;
        }
    }

    private class MyIfConfig extends IfConfig {

        @Override
        protected void protect(final FileDescriptor socket) {
            // Protecting the socket keeps its traffic off the tunnel so the connection itself uses
            // the underlying network; JniUtil turns the FileDescriptor into the int the platform
            // call takes.
            OpenVpnService.this.protect(JniUtil.asInt(socket));
        }

        @Override
        protected Iterable<CidrPrefix> localRoutes() {
            // Any failure, such as getActiveNetworkInfo returning null when no network is up, is
            // logged and yields an empty route list.
            try {
                // check whether the currently active network is a local one
                final ConnectivityManager cm = (ConnectivityManager) OpenVpnService.this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // add routes for local network (wifi, bluetooth or ethernet)
                final int networkType = cm.getActiveNetworkInfo().getType();
                // Only Wi-Fi, Bluetooth and Ethernet count as local networks; other types such as
                // mobile data get no bypass routes.
                if (networkType == ConnectivityManager.TYPE_WIFI
                        || networkType == ConnectivityManager.TYPE_BLUETOOTH
                        || networkType == ConnectivityManager.TYPE_ETHERNET)
                {
                    LOGGER.debug("====> networkType (local): " + networkType);

                    final QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getApplicationContext());
                    // Even on a local network, bypass routes are added only when the LAN-bypass
                    // preference is on.
                    if (qualeLioPreferences.networkBypassLan()) {
                        return loadLocalRoutes();
                    }
                } else {
                    LOGGER.debug("====> networkType (other): " + networkType);
                }

            } catch (Throwable ex) {
                LOGGER.debug("===========>" + ex.getMessage(), ex);
            }
            return Collections.emptyList();
        }

        private Iterable<CidrPrefix> loadLocalRoutes() {
            try {
                // Each /proc/net/route row is whitespace-separated: column 1 holds the destination
                // and column 7 the mask, both as hex.
                final LineNumberReader lnr = new LineNumberReader(new FileReader("/proc/net/route"));
                try {
                    final Set<CidrPrefix> routes = new HashSet<CidrPrefix>();
                    // skip header line
                    lnr.readLine();
                    for (String line; (line = lnr.readLine()) != null;) {
                        final String[] st = line.split("\\s+");
                        // Rows with fewer than eight fields are skipped instead of raising an
                        // index error.
                        if (st.length < 8) {
                            continue;
                        }
                        final String devName = st[0];
                        final String ipStr = st[1];
                        final String mask = st[7];
                        // The hex value is converted to network byte order before formatting as a
                        // dotted quad.
                        final String ip = CidrPrefix.formatIp(ByteOrderTools.uint_h2n_from_hex(ipStr));
                        final String subnetMask = CidrPrefix.formatIp(ByteOrderTools.uint_h2n_from_hex(mask));

                        routes.add(CidrPrefix.createCidrPrefix(ip, subnetMask));
                    }

                    // remove local default routes
                    routes.remove(CidrPrefix.createCidrPrefix("0.0.0.0", 0));
                    routes.remove(CidrPrefix.createCidrPrefix("0.0.0.0", 1));
                    routes.remove(CidrPrefix.createCidrPrefix("128.0.0.0", 1));
                    return routes;
                } catch (IOException ex) {
                    return Collections.emptyList();
                } finally {
                    // Closed on both the success and IOException paths; a FileNotFoundException
                    // comes from the constructor, before there is a reader to close.
                    IOUtils.closeQuietly(lnr);
                }
            } catch (FileNotFoundException ex) {
                return Collections.emptyList();
            }
        }

        private NetworkInterfaceType networkType(final String intf) {
            try {
                // Reads /sys/class/net/<intf>/uevent and returns the type from the first DEVTYPE=
                // line; a missing file, a read error or no such line gives UNKOWN.
                final LineNumberReader lnr = new LineNumberReader(new FileReader("/sys/class/net/" + intf + "/uevent"));
                try {
                    for (;;) {
                        final String line = lnr.readLine();
                        if (line == null)
                            return NetworkInterfaceType.UNKOWN;

                        final String devtypePrefix = "DEVTYPE=";
                        if (!line.startsWith(devtypePrefix))
                            continue;
                        final String line_wo_prefix = line.substring(devtypePrefix.length());
                        // Locale.US upper-casing lets "wlan" match WLAN whatever the device
                        // locale.
                        return NetworkInterfaceType.parse(line_wo_prefix.toUpperCase(Locale.US));
                    }
                } catch (IOException ex) {
                    return NetworkInterfaceType.UNKOWN;
                } finally {
                    IOUtils.closeQuietly(lnr);
                }
            } catch (FileNotFoundException ex) {
                return NetworkInterfaceType.UNKOWN;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void addRestrictedAppsToVPN(VpnService.Builder builder) {
            // Per-app rules need platform support, hence the Lollipop target; without it the
            // builder is left unchanged.
            if (!ApiLevel.get().supportsRestrictedVpnApps()) {
                return;
            }

            final QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getApplicationContext());
            if( ! qualeLioPreferences.restrictedAppsActive()) {
                return;
            }
            // The mode decides whether the listed apps are kept out of the tunnel or are the only
            // apps routed through it.
            final RestrictedAppList.Restricted mode = qualeLioPreferences.restrictedAppsMode();
            final List<RestrictedApp> applications = qualeLioPreferences.restrictedAppsList(getApplicationContext().getPackageManager());

            for(final RestrictedApp restrictedApp : applications) {
                final String packageName = restrictedApp.getPackageName();
                try {
                    switch (mode) {
                        case EXCLUDE: {
                            builder.addDisallowedApplication(packageName);
                            LOGGER.debug("====> add disallowed app");
                            break;
                        }
                        case INCLUDE: {
                            builder.addAllowedApplication(packageName);
                            LOGGER.debug("====> add allowed app");
                            break;
                        }
                        default: {
                            LOGGER.debug("Unexpected switch value " + mode);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is logged and shown as a toast, and the loop goes on with
                    // the remaining apps.
                    LOGGER.error("application name for package " + packageName + " not found", e);
                    Toast.makeText(getApplicationContext(),"Cannot exclude or include application with package name " + packageName, Toast.LENGTH_LONG).show();
                }
            }
            if(mode == RestrictedAppList.Restricted.INCLUDE) {
                try {
                    // we have to always add QualeLio, otherwise we cannot communicate
                    builder.addAllowedApplication(getApplicationContext().getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    LOGGER.error("cannot find my own app info", e);
                }
            }
        }

        @Override
        protected ParcelFileDescriptor establish(final CidrPrefix ipv4Address, final int mtu, final String dns, final Iterable<CidrPrefix> routes, final Iterable<String> dnsServers) {
            // This is VpnService.Builder, reachable as Builder because the outer class extends
            // VpnService.
            final Builder builder = new Builder();
            builder.setSession(QualeLioLibApi4Application.getAppSessionTag());
            // Per-app rules are applied before the address, routes and DNS, all ahead of
            // establish.
            addRestrictedAppsToVPN(builder);

            builder.addAddress(ipv4Address.getIp(), ipv4Address.getPrefixLength());
            builder.setMtu(mtu);
            for (final CidrPrefix route : routes) {
                builder.addRoute(route.getIp(), route.getPrefixLength());
            }

            // The preference is read on each establish, so a changed DNS choice applies to the
            // next tunnel.
            final Nameserver customNameServer = new QualeLioPreferences(getApplicationContext()).getCustomNameServer();
            if(customNameServer.isDefault()) {
                // default: use the DNS servers pushed by the VPN
                LOGGER.debug("Using VPN DNS");
                for (final String dnsserver : dnsServers) {
                    builder.addDnsServer(dnsserver);
                }
            } else {
                // use custom Nameserver
                LOGGER.debug("Using Nameserver: " + customNameServer.getName());

                // set IPs
                final List<String> dnsServerList = customNameServer.getDnsAsString();
                if (dnsServerList.isEmpty()) {
                    // if no IPs are set: use default
                    LOGGER.warn("Warning, no IPs are set for this Nameserver. Revert to default (VPN DNS)");
                    for (final String dnsserver : dnsServers) {
                        builder.addDnsServer(dnsserver);
                    }
                } else {
                    // Custom servers are added in their stored order.
                    for(int i = 0; i < dnsServerList.size(); i++) {
                            builder.addDnsServer(dnsServerList.get(i));
                    }
                }
            }

            // Block IPv6 leak
            if(QualeLioPreferences.networkPreventIPv6Leak(getApplicationContext())) {
                builder.addAddress("[FD00:1234::1]", 64); // this MUST be ULA subnet
                builder.addRoute("[::]", 0);
            }
            // The resulting tunnel file descriptor goes back to the IfConfig caller.
            return builder.establish();
        }
    }
}
