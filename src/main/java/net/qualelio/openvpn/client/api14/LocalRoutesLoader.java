/*
 * Collects the IPv4 networks reachable without a gateway on the current link, using one of three
 * strategies picked by the API-level helper. An instance only records that strategy number.
 * loadLocalRoutes takes the strategy as an argument and reads either the kernel route file or the
 * active network's LinkProperties. If reading the file fails, the result holds only the routes
 * read before the failure; no active link properties give an empty set.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;

import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalRoutesLoader
{
	public static final Logger LOGGER = LoggerFactory.getLogger(LocalRoutesLoader.class);

	public final int strategy;

	public LocalRoutesLoader(Context context)
	{
		final ApiLevel14 api = ApiLevel14.API_LEVEL;
		final int strategy = api.getLocalRoutesLoaderStrategy();
		// Only the strategy number is kept; the context is not stored.
		this.strategy = strategy;
	}

	/**
	 * The IPv4 networks of the local link, which the tunnel leaves out when LAN bypass is on.
	 * Strategy 3 reads the kernel's routing table, which SDK 29 and later no longer let apps read;
	 * strategy 2 takes the routes and strategy 1 the addresses of the active network.
	 */
	public static Set<CidrPrefix> loadLocalRoutes(Context context, int strategy)
	{
		final Set<CidrPrefix> routes = new HashSet<>();
		if (strategy == 3)
		{
			try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route")))
			{
				// Skips the column header line.
				reader.readLine();
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Iface Destination Gateway Flags RefCnt Use Metric Mask, little-endian hex
					final String[] fields = line.trim().split("\\s+");
					// Keeps only routes whose gateway column is all zeros, that is, directly
					// connected ones. The length check ensures the Mask column at index 7 exists.
					if (fields.length > 7 && "00000000".equals(fields[2]))
					{
						final CidrPrefix prefix = new CidrPrefix(hexToAddress(fields[1]), hexToAddress(fields[7]));
						// Normalised before it is added, as in the link-address branch.
						prefix.normalise();
						routes.add(prefix);
					}
				}
			}
			catch (IOException | RuntimeException e)
			{
				LOGGER.warn("Unable to read the routing table", e);
			}
			return routes;
		}
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
		// Without properties for the active network the set stays empty.
		if (linkProperties == null)
			return routes;
		if (strategy == 2)
		{
			for (RouteInfo route : linkProperties.getRoutes())
			{
				// Keeps IPv4 routes that have no gateway; routes through a gateway and IPv6 routes
				// are skipped.
				if (!route.hasGateway() && route.getDestination().getAddress() instanceof Inet4Address)
					routes.add(CidrPrefix.createCidrPrefix(route.getDestination().getPrefixLength(), route.getDestination().getAddress().getHostAddress()));
			}
		}
		else
		{
			// Any strategy value other than 2 or 3 uses the link addresses, each a host address
			// with its prefix length.
			for (LinkAddress address : linkProperties.getLinkAddresses())
			{
				if (address.getAddress() instanceof Inet4Address)
				{
					final CidrPrefix prefix = CidrPrefix.createCidrPrefix(address.getPrefixLength(), address.getAddress().getHostAddress());
					prefix.normalise();
					routes.add(prefix);
				}
			}
		}
		return routes;
	}

	private static String hexToAddress(String hex)
	{
		// The kernel writes addresses little-endian, so the lowest byte becomes the first octet:
		// for example 0100A8C0 gives 192.168.0.1.
		final long value = Long.parseLong(hex, 16);
		return (value & 0xff) + "." + ((value >> 8) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 24) & 0xff);
	}
}
