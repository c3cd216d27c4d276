package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.net.VpnService;

import de.pelrelin.android.openvpn.service.impl.IfConfig;
import de.pelrelin.android.openvpn.shared.util.CidrPrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import net.qualelio.openvpn.client.api14.network.NetworkEvent;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public final class QualeLioVpnService$MyIfConfig extends IfConfig
{
	public final QualeLioVpnService service;

	public QualeLioVpnService$MyIfConfig(QualeLioVpnService service)
	{
		this.service = service;
		this.routes = new ArrayList<CidrPrefix>(4);
		this.dnsServers = new ArrayList<>(4);
		// Marker kept until establish is first called.
		this.hashOfConfigWhenEstablishWasCalled = "never called";
	}

	@Override
	protected VpnService vpnService()
	{
		return service;
	}

	@Override
	public Collection localRoutes()
	{
		try
		{
			NetworkEvent latest = null;

			if (service.vpnStateController.networkConnectivityMonitor != null)
			{
				latest = service.vpnStateController.networkConnectivityMonitor.getLatestNetworkEvent();
			}

			if (latest == null || !(latest.isEthernet || latest.isWifi || latest.isBluetooth))
			{
				QualeLioVpnService.LOGGER.debug("====> networkType (other).");
				return Collections.emptyList();
			}

			QualeLioVpnService.LOGGER.debug("Ethernet {}, Wi-Fi {}, Bluetooth {}", latest.isEthernet, latest.isWifi, latest.isBluetooth);

			boolean bypassLocal = new QualeLioPreferences(service.getApplicationContext()).prefs.getBoolean("network.bypass_lan", false);

			if (bypassLocal)
			{
				Context context = service.getApplicationContext();
				LocalRoutesLoader loader = new LocalRoutesLoader(context);
				Set<CidrPrefix> localRoutes = LocalRoutesLoader.loadLocalRoutes(context, loader.strategy);

				// Never bypass the default routes
				localRoutes.remove(CidrPrefix.createCidrPrefix(0, "0.0.0.0"));
				// The two /1 halves together cover all of IPv4, so they act as a default route as
				// well.
				localRoutes.remove(CidrPrefix.createCidrPrefix(1, "128.0.0.0"));
				localRoutes.remove(CidrPrefix.createCidrPrefix(1, "0.0.0.0"));

				return localRoutes;
			}
			else
			{
				return Collections.emptyList();
			}
		}
		catch (Throwable e)
		{
			QualeLioVpnService.LOGGER.debug("===========>" + e.getMessage(), e);
			return Collections.emptyList();
		}
	}
}
