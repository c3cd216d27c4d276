package net.qualelio.openvpn.client.api14;

import de.pelrelin.android.openvpn.service.impl.DaemonMonitor;
import de.pelrelin.android.openvpn.service.impl.NullDaemonMonitor;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the VPN service's current daemon monitor: starts a new one for the selected tunnel and
 * stops it. Between runs it holds NullDaemonMonitor.
 */
public final class DaemonMonitorHolder
{
	public static final Logger LOGGER = LoggerFactory.getLogger(DaemonMonitorHolder.class);

	public final QualeLioVpnService service;
	public DaemonMonitor daemonMonitor = NullDaemonMonitor.INSTANCE;
	public DefaultVpnProtocolDaemonCreator daemonCreator;

	public DaemonMonitorHolder(QualeLioVpnService service)
	{
		this.service = service;
	}

	/**
	 * Stops any running daemon, then starts one for the tunnel chosen in the preferences.
	 */
	public synchronized void daemonStart()
	{
		daemonStop();
		final VpnProtocol vpnProtocol = new QualeLioPreferences(service.getApplicationContext()).getDefaultVpnProtocol();
		final DaemonMonitor monitor = vpnProtocol.create(daemonCreator);
		if (monitor == null)
		{
			LOGGER.error("No daemon monitor for {}", vpnProtocol);
			return;
		}
		daemonMonitor = monitor;
		if (!monitor.start())
		{
			LOGGER.error("Starting the {} daemon failed", vpnProtocol);
		}
	}

	/**
	 * Stops the daemon and waits for it to end.
	 */
	public synchronized void daemonStop()
	{
		final DaemonMonitor monitor = daemonMonitor;
		daemonMonitor = NullDaemonMonitor.INSTANCE;
		monitor.stop();
		try
		{
			monitor.waitForTermination();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Pauses the VPN: the daemon ends, the service keeps running for a later resume.
	 */
	public void disconnect()
	{
		daemonStop();
	}
}
