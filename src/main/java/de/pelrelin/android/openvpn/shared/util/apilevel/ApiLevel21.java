/*
 * Behaviour from Lollipop: the security-provider update is dropped, VPN bypass and leanback launch
 * intents are used, and the network monitor depends on the CHANGE_NETWORK_STATE permission.
 * createNetworkConnectivityMonitor asks supportsNetworkConnectivityMonitor, which subclasses may
 * override, and falls back to a null monitor when the answer is no. The class also switches to the
 * PIE OpenVPN binary, enables WireGuard and power-save checks, and adds an in-app review request
 * gated on Google Play services.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;

import net.qualelio.openvpn.client.QualeLioActivity;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitor;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorNullImpl;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorPostApi21;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

@RequiresApi(api = 21)
public class ApiLevel21 extends ApiLevel19
{
	public ApiLevel21()
	{
	}

	/**
	 * Final no-op, so no subclass can bring the provider update back.
	 */
	@Override
	public final void updateAndroidSecurityProvider(Context context)
	{
		// NOP
	}

	@Override
	public final void allowBypass(VpnService.Builder builder)
	{
		builder.allowBypass();
	}

	@Override
	public final boolean canBeLaunchedByUser(PackageManager packageManager, String packageName)
	{
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		return launchIntent != null || packageManager.getLeanbackLaunchIntentForPackage(packageName) != null;
	}

	@Override
	public boolean supportsNetworkConnectivityMonitor(Context context)
	{
		if (!hasPermission(context))
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Can not access NetworkConnectivityMonitor, missing permission CHANGE_NETWORK_STATE. Feature is disabled!");
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public boolean supportsRestrictedVpnApps()
	{
		return true;
	}

	public boolean hasPermission(Context context)
	{
		// Asks PackageManager whether the app's own package holds CHANGE_NETWORK_STATE.
		return context.getPackageManager().checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public final NetworkConnectivityMonitor createNetworkConnectivityMonitor(Context context, NetworkStateMachineImpl twilightManager)
	{
		NetworkConnectivityMonitor networkConnectivityMonitor;

		// Dispatch picks the running class's supportsNetworkConnectivityMonitor, for example
		// ApiLevel24's final override. Without the permission, a
		// NetworkConnectivityMonitorNullImpl is built and still receives the state machine.
		if (!supportsNetworkConnectivityMonitor(context))
		{
			networkConnectivityMonitor = new NetworkConnectivityMonitorNullImpl(twilightManager);
			if (NetworkConnectivityMonitorNullImpl.LOGGER.isDebugEnabled())
				NetworkConnectivityMonitorNullImpl.LOGGER.debug("NetworkConnectivityMonitor (Disabled): get instance");
		}
		else
		{
			networkConnectivityMonitor = new NetworkConnectivityMonitorPostApi21(context, new QualeLioPreferences(context), twilightManager);
		}
		return networkConnectivityMonitor;
	}

	@Override
	public final File getOpenVpnInstallPath(Context context)
	{
		return new File(context.getApplicationInfo().nativeLibraryDir, "libopenvpn-pie.so");
	}

	@Override
	public boolean hasKitKatVpnBug()
	{
		// Returns false again after ApiLevel19's true.
		return false;
	}

	@Override
	public boolean checkForPowerSavingMode(Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Reads the system's current battery saver state on each call.
		return pm.isPowerSaveMode();
	}

	@Override
	public final boolean isWireGuardSupported()
	{
		return true;
	}


	@Override
	public final void askInAppReviewIfPossible(QualeLioActivity activity) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		// A review is attempted only when Play services report SUCCESS for the required version
		// code; any other result is just logged.
		int result = googleApiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		boolean isGooglePlayServicesAvailable = (result == ConnectionResult.SUCCESS);
		if(isGooglePlayServicesAvailable)
		{
			LOGGER.info("Google Play available");
			ReviewManager reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
			Task<ReviewInfo> request = reviewManager.requestReviewFlow();
			// Both steps are asynchronous: a failed review request is dropped silently, and a
			// launched flow only logs when it completes.
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					ReviewInfo reviewInfo = task.getResult();
					Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
					flow.addOnCompleteListener	(task1 -> LOGGER.info("ReviewInfo task is completed {}", task1.getResult()));
				}
			});
		}
		else
		{
			LOGGER.info("Google Play not available");
		}
	}
}
