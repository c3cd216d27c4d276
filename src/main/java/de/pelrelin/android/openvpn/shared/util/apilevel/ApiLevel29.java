/*
 * Behaviour from Android 10: removes the legacy bin directory, marks the VPN as not metered and
 * switches the local routes loader strategy to 2.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.content.Context;
import android.net.VpnService;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@RequiresApi(api = 29)
public class ApiLevel29 extends ApiLevel27
{
	public ApiLevel29()
	{
	}

	@Override
	public final void deleteLegacyOpenVpn(Context context)
	{
		// getDir creates the directory if it is missing, so the deletion always has a target;
		// failures are only logged.
		final File oldOpenVpnFolder = context.getDir("bin", Context.MODE_PRIVATE);
		try
		{
			FileUtils.deleteDirectory(oldOpenVpnFolder);
		}
		catch (IOException e)
		{
			LOGGER.error("Unable to delete legacy folder", e);
		}
	}

	@Override
	public int getLocalRoutesLoaderStrategy()
	{
		return 2;
	}

	@Override
	public final void setMetered(VpnService.Builder builder)
	{
		ApiLevel29Helper.setMetered(builder);
	}
}
