/*
 * Keeps a scheduled refresh of a local DNS JSON running while the daemon is in one state, and
 * stops it on the other handled states, on termination or on a failed start. startUpdates
 * schedules the shared refresher hourly on the scheduler's executor and stores the Future on the
 * scheduler. stopUpdates flags the refresher as aborted and cancels that Future.
 */
package net.qualelio.openvpn.client.api14.handlers;

import android.content.Context;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;

import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.qualelio.openvpn.client.config.hostnameresolvers.DnsJsonRefresherScheduler;
import net.qualelio.openvpn.client.config.hostnameresolvers.LocalDnsJsonRefresher;

public final class LocalDnsJsonRefresherHandler extends AbstractOpenVpnLifeCycleHandler
{
	public final DnsJsonRefresherScheduler dnsRefresherScheduler;

	public LocalDnsJsonRefresherHandler(Context context)
	{
		this.dnsRefresherScheduler = new DnsJsonRefresherScheduler(context);
	}

	/**
	 * Refresh the JSON every hour, starting 3 minutes after an hour has passed since the last update
	 */
	@Override
	public void onState(OpenVpnGenericState generic)
	{
		switch (EnumUnboxing.ordinal(generic.state))
		{
			case 8:
				startUpdates();
				break;
			case 9:
			case 10:
				stopUpdates();
				break;
		}
	}

	@Override
	public void onOpenVpnTerminated(int code)
	{
		stopUpdates();
	}

	@Override
	public void onOpenVpnFailedToStart()
	{
		stopUpdates();
	}

	private void startUpdates()
	{
		try
		{
			Future future = dnsRefresherScheduler.future;
			// A live schedule is kept, so repeated ordinal-8 states do not stack refreshers; a
			// cancelled one is replaced.
			if (future != null && !future.isCancelled())
			{
				return;
			}

			Date lastUpdate = dnsRefresherScheduler.dnsJsonRefresher.getLastUpdate();
			Date now = new Date();
			// Both times are reduced to minutes since the epoch before they are subtracted.
			int lastUpdateMinutes = Math.round(lastUpdate.getTime() / 1000L / 60L);
			int minutesSinceUpdate = Math.round(now.getTime() / 1000L / 60L) - lastUpdateMinutes;

			ScheduledExecutorService scheduler = dnsRefresherScheduler.scheduler;
			LocalDnsJsonRefresher dnsJsonRefresher = dnsRefresherScheduler.dnsJsonRefresher;

			int delay;
			// Example: a last update 20 minutes ago gives a delay of 60 - 20 + 3 = 43 minutes; one
			// 90 minutes ago gives 0 + 3 = 3.
			if (minutesSinceUpdate >= 60)
			{
				delay = 0;
			}
			else
			{
				delay = 60 - minutesSinceUpdate;
			}
			delay += 3;

			dnsRefresherScheduler.future = scheduler.scheduleAtFixedRate(dnsJsonRefresher, delay, 60L, TimeUnit.MINUTES);
		}
		catch (RejectedExecutionException e)
		{
			// The executor refused the task, so the error is logged and no refresh is scheduled.
			DnsJsonRefresherScheduler.LOGGER.error("Refresher task rejected", e);
		}
	}

	private void stopUpdates()
	{
		dnsRefresherScheduler.dnsJsonRefresher.aborted = true;

		Future future = dnsRefresherScheduler.future;
		if (future != null)
		{
			// cancel(true) also interrupts a refresh that is running; the aborted flag stays set
			// after this.
			future.cancel(true);
		}
	}
}
