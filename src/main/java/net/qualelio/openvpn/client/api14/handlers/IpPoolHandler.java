/*
 * Points the daemon's remote at the pool's first IP address and reshuffles the pool when state
 * events keep recurring. onRemote rewrites the host each time it is called, and onState counts
 * state events so that the pool order changes after more than three of them, letting the next
 * onRemote pick a different address.
 */
package net.qualelio.openvpn.client.api14.handlers;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;

import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolException;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return the first ip of the ip pool
 */
public class IpPoolHandler extends AbstractOpenVpnLifeCycleHandler
{
	public static final Logger LOGGER = LoggerFactory.getLogger(IpPoolHandler.class);
	public final IpPoolList pool;
	/**
	 * Counts state events since the last ordinal-8 state, which is the only thing that resets it.
	 */
	public int counter;

	public IpPoolHandler(IpPoolList pool)
	{
		super();
		this.pool = pool;
		this.counter = 0;
	}

	@Override
	public void onState(OpenVpnGenericState state)
	{
		switch (EnumUnboxing.ordinal(state.state))
		{
			case 8:
				// No break here: ordinal 8 resets the counter and then falls into the increment.
				// Trace: an 8 gives 1, and three 9s then give 2, 3 and 4, where the last one
				// shuffles; every further 9 shuffles again because the counter keeps rising.
				counter = 0;
			case 9:
				if (++counter > 3)
				{
					// more than 3 state changes since the last reset, change the
					// remote ip and keep trying
					shuffle();
				}
				break;
		}
	}

	@Override
	public void onOpenVpnTerminated(int exit)
	{

	}

	@Override
	public void onOpenVpnFailedToStart()
	{

	}

	@Override
	public Remote onRemote(Remote remote)
	{

		try
		{
			remote.host = InetAddresses.toAddrString(pool.getFirstIp());
			remote.modified = true;
		}
		catch (IpPoolException e)
		{
			// On failure the remote is returned with its host and modified flag untouched.
			LOGGER.error("Impossible to retrieve a valid IP", e);
		}

		return remote;
	}

	public void shuffle()
	{
		pool.shuffleIps();
	}

}
