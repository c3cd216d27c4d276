package net.qualelio.openvpn.client.api14;

import android.content.Context;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the local routes strategy, read once from ApiLevel14 when constructed.
 */
public final class LocalRoutesLoader
{
	public static final Logger LOGGER = LoggerFactory.getLogger(LocalRoutesLoader.class);

	public final int strategy;

	public LocalRoutesLoader(Context context)
	{
		final ApiLevel14 api = ApiLevel14.API_LEVEL;
		final int strategy = api.getLocalRoutesLoaderStrategy();
		this.strategy = strategy;
	}
}
