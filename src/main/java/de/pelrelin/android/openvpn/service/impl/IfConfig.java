/*
 * Collects the tunnel settings that the daemon pushes and turns them into an Android VPN
 * interface. setIfconfig stores the local address, MTU and mode, setRoute appends routes, and the
 * caller fills the DNS list, all in public mutable fields. establish() then drops redundant routes
 * and cuts each prefix from localRoutes() out of the remote routes by splitting enclosing prefixes
 * in half. It applies the app restriction, DNS, IPv6 and LAN bypass preferences, opens the tunnel
 * and clears the captured fields. Subclasses supply the VpnService and the local routes.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.CidrPrefixes;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.config.RestrictedAppList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Captures the interface configuration before it's published to the VPN service.

From OpenVPN manual:

<pre>--ifconfig l rn
          Configure  tun  or  tap device with IP address l and
          "fake netmask" rn.

          "fake netmask": With most VPN topologies, only  the
          l  parameter is relevant, and rn should be set equal
          to the value "255.255.255.255".  The rn  parameter
          only  becomes significant when this directive is used
          to  perform  older  ICMP-based  ping  heartbeat (see
          --ping) in --user/--group (UID-downgraded) mode under
          Windows  when  using  --dev  tun,  and  --topology p2p
          (--topology subnet has replaced this  older  method;
          see --topology for more details).  In either case, rn
          should be set equal to a /30 subnet (such  as  255.255.255.252).

          If --dev tun is specified, this option will  define
          the  local  and  remote endpoints of the TUN device.
          If --dev  tap  is  specified,  this  option  will  define
          the  local IP address and subnet mask of the TAP
          interface.</pre>
*/
public abstract class IfConfig
{
    public static final Logger LOGGER = LoggerFactory.getLogger(IfConfig.class);

    public CidrPrefix localIp;
    public int mtu;
    /**
     * Fourth token of the ifconfig string; setIfconfig checks it for "net30", and it is part of
     * the config hash.
     */
    public String mode;
    /**
     * Must refer to a list before establish or hashOfCurrentConfig runs; establish empties it in
     * place rather than replacing it.
     */
    public ArrayList<String> dnsServers;
    /**
     * Must refer to a list before setRoute, establish or hashOfCurrentConfig runs; entries are
     * already normalised by setRoute, and establish clears the list in place.
     */
    public ArrayList<CidrPrefix> routes;
    public String hashOfConfigWhenEstablishWasCalled;


    /**
     * Needs localIp set and both lists non-null. It returns the descriptor from Builder.establish,
     * which may be null, and consumes the captured configuration.
     */
    public final ParcelFileDescriptor establish()
    {
        // Copies only the list reference; its entries are handed to the builder before the same
        // list is cleared at the end.
        final ArrayList<String> dnsServers = this.dnsServers;
        // Taken before the fields are reset below, so the stored hash describes the configuration
        // this tunnel was built from.
        hashOfConfigWhenEstablishWasCalled = hashOfCurrentConfig();

        // Collect the remote routes, skipping routes already covered by another one
        final CidrPrefixes remoteRoutes = new CidrPrefixes();
        // A TreeSet orders the prefixes by their comparison and drops entries that compare equal.
        remoteRoutes.routes = new TreeSet<>();
      nextRoute:
        for (CidrPrefix prefix : routes)
        {
            for (CidrPrefix candidate : remoteRoutes.routes)
            {
                if (candidate.contains(prefix))
                {
                    // this route's already present
                    continue nextRoute;
                }
            }
            remoteRoutes.coalesce(prefix);
            remoteRoutes.routes.add(prefix);
        }

        LOGGER.debug("====> local routes: " + localRoutes());
        LOGGER.debug("====> remote routes, no hole: " + remoteRoutes);

        for (CidrPrefix localRoute : localRoutes())
        {
          scanRemoteRoutes:
            while (true)
            {
              nextRemoteRoute:
                for (CidrPrefix remoteRoute : remoteRoutes.routes)
                {
                    // A strictly larger remote route falls through to the split below. An equal
                    // one is removed and ends the work for this local route. Any other route is
                    // left alone.
                    if (!remoteRoute.equals(localRoute) &&
                        remoteRoute.contains(localRoute))
                    {
                        System.err.println(remoteRoute + " contains " + localRoute);
                    }
                    else if (remoteRoute.equals(localRoute))
                    {
                        System.err.println(remoteRoute + " equals " + localRoute);
                        remoteRoutes.routes.remove(remoteRoute);
                        break scanRemoteRoutes;
                    }
                    else // doesn't contain
                    {
                        continue nextRemoteRoute;
                    }
                    // The set is modified during iteration here and in the equal branch, so both
                    // leave the for loop at once. Continuing the labelled while loop restarts with
                    // a fresh iterator instead of advancing the stale one.
                    remoteRoutes.routes.remove(remoteRoute);

                    final int parentLength = remoteRoute.length;
                    final int currentLength = parentLength + 1;
                    final long parentMask = CidrPrefix.maskFor(parentLength);
                    final long parentAddress = CidrPrefix.asLong(remoteRoute.address);
                    final long lowerAddress = parentAddress & parentMask;
                    final long higherAddress = lowerAddress | (1L << 32 - currentLength);
                    System.err.printf("splitting %s to %s/%d and %s/%d\n",
                        remoteRoute.toString(),
                        CidrPrefix.show(lowerAddress), currentLength,
                        CidrPrefix.show(higherAddress), currentLength);

                    remoteRoutes.routes.add(CidrPrefix.createCidrPrefix(currentLength, CidrPrefix.show(lowerAddress)));
                    remoteRoutes.routes.add(CidrPrefix.createCidrPrefix(currentLength, CidrPrefix.show(higherAddress)));

                    // the remote routes changed, scan them again
                    continue scanRemoteRoutes;
                }
                // Reached only when a full pass finds no remote route that contains or equals the
                // local route, so nothing is left to cut.
                break;
            }
            remoteRoutes.coalesce(localRoute);
        }
        LOGGER.debug("====> remote routes, with hole: " + remoteRoutes);
        LOGGER.debug("====> dns servers: " + dnsServers);

        final CidrPrefix localIp = this.localIp;
        final int mtu = this.mtu;
        final VpnService vpnService = vpnService();
        // Builder is an inner class of VpnService, so it is created bound to this service
        // instance.
        final VpnService.Builder builder = vpnService.new Builder();
        builder.setSession(vpnService.getString(R.string.app_name));

        // Enable restricted apps (if supported and enabled in preferences)
        if (ApiLevel14.API_LEVEL.supportsRestrictedVpnApps())
        {
            QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(vpnService.getApplicationContext());
            SharedPreferences getPrefs = qualeLioPreferences.prefs;
            if (getPrefs.getBoolean("restrictedApps.active", false))
            {
                // INCLUDE is the fallback, and a stored mode name that matches no constant keeps
                // it because the IllegalArgumentException is swallowed.
                RestrictedAppList.Restricted mode = RestrictedAppList.Restricted.INCLUDE;
                try
                {
                    String modeString = getPrefs.getString("restrictedApps.mode", mode.name());
                    mode = RestrictedAppList.Restricted.valueOf(modeString);
                }
                catch (IllegalArgumentException ignored) {}

                // Apply allowed and disallowed apps to the near to be established VPN tunnel
                Set<String> restrictedApps = new HashSet<>();
                // Package names are read from indexed keys up to the stored count. A missing key
                // yields an empty string, and the HashSet drops duplicate names.
                int mCount = getPrefs.getInt("restrictedApps.count", 0);
                for (int i = 0; i < mCount; i++)
                {
                    String pkgName = getPrefs.getString(RestrictedAppList.getPreferencesKey(i), "");
                    restrictedApps.add(pkgName);
                }
                Collection<String> restrictedAppsImmutable = Collections.unmodifiableCollection(restrictedApps);
                for (String pkg : restrictedAppsImmutable)
                {
                    try
                    {
                        // The mode is fixed before the loop, so every package goes to the same
                        // list. The platform builder does not accept a mix of allowed and
                        // disallowed apps.
                        switch (mode)
                        {
                            case INCLUDE:
                                builder.addAllowedApplication(pkg);
                                QualeLioVpnService.LOGGER.debug("====> add allowed app");
                                break;
                            case EXCLUDE:
                                builder.addDisallowedApplication(pkg);
                                QualeLioVpnService.LOGGER.debug("====> add disallowed app");
                                break;
                            default:
                                QualeLioVpnService.LOGGER.debug("Unexpected switch value " + mode);
                                break;
                        }
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        QualeLioVpnService.LOGGER.error("application name for package " + pkg + " not found", e);
                        Toast.makeText(vpnService.getApplicationContext(),
                            "Cannot exclude or include application with package name " + pkg,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }

                // In include mode, this app itself is added to the allowed apps as well.
                if (mode == RestrictedAppList.Restricted.INCLUDE)
                {
                    try
                    {
                        final String myPackageName = vpnService.getApplicationContext().getPackageName();
                        builder.addAllowedApplication(myPackageName);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        QualeLioVpnService.LOGGER.error("cannot find my own app info", e);
                    }
                }
            }
        }

        // localIp is dereferenced here, so setIfconfig must have run since the last establish.
        builder.addAddress(localIp.address, localIp.length);
        builder.setMtu(mtu);
        for (CidrPrefix route : remoteRoutes)
        {
            builder.addRoute(route.address, route.length);
        }

        QualeLioPreferences qualeLioPrefs = new QualeLioPreferences(vpnService.getApplicationContext());
        final Nameserver nameserver = qualeLioPrefs.getCustomNameServer();
        // The default nameserver uses the servers pushed for the VPN. A custom one replaces them
        // with its own addresses unless it has none.
        if (nameserver.isDefault)
        {
            QualeLioVpnService.LOGGER.debug("Using VPN DNS");
            for (String dnsServer : dnsServers)
            {
                builder.addDnsServer(dnsServer);
            }
        }
        else
        {
            QualeLioVpnService.LOGGER.debug("Using Nameserver: " + nameserver.name);
            // Are IPs are set?
            ArrayList<String> ips = nameserver.getDnsAsString();
            if (ips.isEmpty())
            {
                // No IPs are set. Warn and use current VPN resolver.
                QualeLioVpnService.LOGGER.warn("Warning, no IPs are set for this Nameserver. Revert to default (VPN DNS)");
                for (String dnsServer : dnsServers)
                {
                    builder.addDnsServer(dnsServer);
                }
            }
            else
            {
                for (int i = 0; i < ips.size(); i++)
                {
                    builder.addDnsServer(ips.get(i));
                }
            }
        }

        // Default: IPv6 leaks are prevented
        Context context = vpnService.getApplicationContext();
        QualeLioPreferences prefs = new QualeLioPreferences(context);
        SharedPreferences getPrefs = prefs.prefs;
        // On by default. A private IPv6 address plus the ::/0 route sends all IPv6 traffic into
        // the tunnel instead of the underlying network.
        if (getPrefs.getBoolean("network.prevent_ipv6_leak", true))
        {
            builder.addAddress("[FD00:1234::1]", 64); // Add a dummy IPv6 address
            builder.addRoute("[::]", 0);
        }

        // Default is: Block LAN
        QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(vpnService.getApplicationContext());
        SharedPreferences bypassPrefs = qualeLioPreferences.prefs;
        // Off by default, so LAN traffic stays in the tunnel unless the preference enables bypass.
        if (bypassPrefs.getBoolean("network.bypass_lan", false))
        {
            ApiLevel14.API_LEVEL.allowBypass(builder);
        }

        ApiLevel14.API_LEVEL.setMetered(builder);

        // Returns null if the service is not prepared for VPN use; that value is passed back to
        // the caller unchanged.
        final ParcelFileDescriptor descriptor = builder.establish();

        // Reset the captured configuration
        this.localIp = null;
        this.mtu = 0;
        this.mode = null;
        routes.clear();
        dnsServers.clear();
        return descriptor;
    }

    /**
     * Appends address, prefix length, MTU, mode, every route and every DNS server with no
     * separators, skipping a null localIp or mode. Equal strings mean these fields matched.
     */
    public final String hashOfCurrentConfig()
    {
        final StringBuilder builder = new StringBuilder();
        final CidrPrefix localIp = this.localIp;
        if (localIp != null)
        {
            builder.append(localIp.address);
            builder.append(localIp.length);
        }
        builder.append(mtu);
        final String mode = this.mode;
        if (mode != null)
        {
            builder.append(mode);
        }
        for (CidrPrefix route : routes)
        {
            builder.append(route.address);
            builder.append(route.length);
        }
        for (String dnsServer : dnsServers)
        {
            builder.append(dnsServer);
        }
        return builder.toString();
    }

    /**
     * Service whose Builder creates the tunnel and whose context supplies the app name and
     * preferences.
     */
    protected abstract VpnService vpnService();

    /**
     * Prefixes that establish removes from the tunnel's routes. It is called once for logging and
     * once for the cut loop.
     */
    public abstract Collection<CidrPrefix> localRoutes();

    /**
     * Expects at least four space-separated tokens: local address, netmask, MTU and mode. Fewer
     * tokens throw ArrayIndexOutOfBoundsException, and a non-numeric MTU throws
     * NumberFormatException.
     */
    public final void setIfconfig(String ifconfig) {
        String [] param = ifconfig.split(" ");
        String local = param[0];
        String netmask = param[1];
        mtu = Integer.parseInt(param[2]);
        mode = param[3];

        CidrPrefix prefix = new CidrPrefix(local, netmask);

        // 30/31 bisnetwork fake netmask correction
        if ((prefix.length == 32) && !netmask.equals("255.255.255.255")
                && Math.abs(CidrPrefix.asLong(netmask) - CidrPrefix.asLong(prefix.address)) == 1L) {
            if (mode.equals("net30"))
                prefix.length = 30;
            else
                prefix.length = 31;
        }
        localIp = prefix;
    }

    /**
     * Takes at least "destination netmask". Extra tokens are ignored, and shorter input is logged
     * and dropped. Duplicates are kept here and collapsed later by establish.
     */
    public final void setRoute(String route) {

        LOGGER.debug("====> setRoute: " + route);

        String [] param = route.split(" ");
        if (param.length < 2){
            LOGGER.debug("Can not add invalid routing prefix: " + route);
            return;
        }

        String dest = param[0];
        String netmask = param[1];

        final CidrPrefix prefix = new CidrPrefix(dest, netmask);

        // it doesn't make sense to have a implicit routing to a /32?
        assert(!((prefix.length == 32) && !netmask.equals("255.255.255.255")));
        prefix.normalise();

        routes.add(prefix);
    }
}
