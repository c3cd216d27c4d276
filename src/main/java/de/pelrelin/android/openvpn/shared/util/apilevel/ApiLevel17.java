/*
 * Behaviour from API 17, used for JELLY_BEAN_MR1 and MR2. Locale and configuration go through the
 * newer Configuration calls, and mock locations also get the elapsed-realtime stamp.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.SystemClock;

import java.util.Locale;

public class ApiLevel17 extends ApiLevel14
{
	public ApiLevel17()
	{
	}
	
	@Override
	public final void setLocale(Configuration configuration, Locale locale)
	{
		configuration.setLocale(locale);
	}
	
	@Override
	public final Context updateConfiguration(Configuration configuration, Context usedIfContextWrappedIsNullContext)
	{
		// Returns a new context carrying the configuration and leaves the argument's resources
		// unchanged.
		return usedIfContextWrappedIsNullContext.createConfigurationContext(configuration);
	}

	@Override
	public void setMockLocation(Location location, double latitude, double longitude)
	{
		super.setMockLocation(location, latitude, longitude);

		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	}
}
