/*
 * Picks, once per process, one implementation of Android-version-dependent behaviour and exposes
 * it as API_LEVEL. ApiLevel14 holds the oldest behaviour, and each subclass overrides only what
 * changes from its version on. The static initializer walks a table of SDK levels from newest to
 * oldest and maps the first level the device reaches to a class. If no level fits, it fails class
 * loading with a RuntimeException. Calls made through API_LEVEL reach the overrides for the
 * running device. Most methods here are no-ops or return false, standing for features absent at
 * the oldest level.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.VpnService;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.webkit.WebView;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachineImpl;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.util.Locale;

import net.qualelio.openvpn.client.QualeLioActivity;
import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitor;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorBase;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitorPreApi21;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiLevel14
{
	/**
	 * Assigned at the very end of the static initializer, so it is still null while the
	 * implementation is being chosen; code run from the selection must not use it.
	 */
	public static final Logger LOGGER;

	/**
	 * The single instance selected for the running SDK, set once during class initialization.
	 */
	public static final ApiLevel14 API_LEVEL;
	static
	{
		final int REQUESTED_API_LEVEL = Build.VERSION.SDK_INT;
		ApiLevel14 apiLevel = null;
		// Only these levels are tried, so a device level between two entries resolves to the lower
		// one: SDK 28 matches P and SDK 32 matches R.
		int[] levels = new int[]
		{
				Build.VERSION_CODES.CUPCAKE,
				Build.VERSION_CODES.ECLAIR,
				Build.VERSION_CODES.HONEYCOMB,
				Build.VERSION_CODES.ICE_CREAM_SANDWICH,
				Build.VERSION_CODES.JELLY_BEAN_MR1,
				Build.VERSION_CODES.KITKAT,
				Build.VERSION_CODES.LOLLIPOP,
				Build.VERSION_CODES.M,
				Build.VERSION_CODES.N,
				Build.VERSION_CODES.O,
				Build.VERSION_CODES.O_MR1,
				Build.VERSION_CODES.P,
				Build.VERSION_CODES.Q,
				Build.VERSION_CODES.R,
				Build.VERSION_CODES.TIRAMISU,
				Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
		};
		// Scanning from the last entry down finds the highest listed level not above the device's.
		// SDK 22 skips every newer entry and stops at LOLLIPOP (21), giving ApiLevel21. SDK 35
		// stops at UPSIDE_DOWN_CAKE (34), giving ApiLevel34.
		for (int i = levels.length - 1; i >= 0; i--)
		{
			if (REQUESTED_API_LEVEL >= levels[i])
			{
				final int level = levels[i];
				switch(level)
				{
					case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1: // fall through
					case Build.VERSION_CODES.JELLY_BEAN: // fall through
					case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
						apiLevel = new  ApiLevel14();
						break;

					case Build.VERSION_CODES.KITKAT:
					case Build.VERSION_CODES.KITKAT_WATCH:
						apiLevel = new  ApiLevel19();
						break;

					case Build.VERSION_CODES.JELLY_BEAN_MR1:
					case Build.VERSION_CODES.JELLY_BEAN_MR2:
						apiLevel = new  ApiLevel17();
						break;

					case Build.VERSION_CODES.LOLLIPOP:
					case Build.VERSION_CODES.LOLLIPOP_MR1:
						apiLevel = new  ApiLevel21();
						break;

					case Build.VERSION_CODES.M:
						apiLevel = new  ApiLevel23();
						break;

					case Build.VERSION_CODES.N:
					case Build.VERSION_CODES.N_MR1:
						apiLevel = new  ApiLevel24();
						break;

					case Build.VERSION_CODES.O:
						apiLevel = new  ApiLevel26();
						break;

					case Build.VERSION_CODES.O_MR1:
					case Build.VERSION_CODES.P:
						apiLevel = new  ApiLevel27();
						break;

					case Build.VERSION_CODES.Q:
						apiLevel = new  ApiLevel29();
						break;

					case Build.VERSION_CODES.R:
						apiLevel = new  ApiLevel30();
						break;

					case Build.VERSION_CODES.TIRAMISU:
						apiLevel = new  ApiLevel33();
						break;

					case Build.VERSION_CODES.UPSIDE_DOWN_CAKE:
						apiLevel = new  ApiLevel34();
						break;

					// A device below ICE_CREAM_SANDWICH matches HONEYCOMB, ECLAIR or CUPCAKE, none
					// of which has a case, so class loading aborts here.
					default:
						throw new RuntimeException("Failed to load abstraction layer for api level " + level);

				}
				ApiLevelLoader.LOGGER.debug("Successfully loaded api abstraction layer " + apiLevel.getClass().getSimpleName());
				// Stops at the first, and therefore highest, match so that a lower entry cannot
				// overwrite the choice.
				break;
			}
		}
		// Reached only when the device level is below every table entry.
		if (null == apiLevel)
		{
			throw new RuntimeException(String.format(Locale.ROOT, "No ApiLevel implementation for SDK version %d found", REQUESTED_API_LEVEL));
		}
		API_LEVEL = apiLevel;
		LOGGER = LoggerFactory.getLogger(ApiLevel14.class);
	}

	public ApiLevel14()
	{
	}

	/**
	 * Installs or updates the security provider through Google Play services. Only the two Play
	 * services exceptions are caught and logged, so the app goes on without the update; any other
	 * exception propagates. ApiLevel21 turns this into a no-op.
	 */
	public void updateAndroidSecurityProvider(Context context)
	{
		try
		{
			ProviderInstaller.installIfNeeded(context);
		}
		catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
		{
			// Thrown when Google Play Services is not installed, up-to-date, or enabled
			LOGGER.error("Unable to update the Android Security Provider. Google Play Services not installed.", e);
		}
	}

	@SuppressWarnings("deprecation")
	public void setLocale(Configuration configuration, Locale locale)
	{
		// Writes the deprecated public field directly; ApiLevel17 replaces this with
		// Configuration.setLocale.
		configuration.locale = locale;
	}

	@SuppressWarnings("deprecation")
	public Context updateConfiguration(Configuration configuration, Context usedIfContextWrappedIsNullContext)
	{
		// Changes the resources of the given context in place and hands back that same context.
		// ApiLevel17 instead returns a new context, so callers must use the returned context
		// rather than the argument.
		usedIfContextWrappedIsNullContext.getResources().updateConfiguration(configuration, usedIfContextWrappedIsNullContext.getResources().getDisplayMetrics());
		return usedIfContextWrappedIsNullContext;
	}

	@SuppressWarnings("deprecation")
	public Spanned getSpannableFromHtml(String html)
	{
		// Single-argument form; ApiLevel24 passes FROM_HTML_MODE_LEGACY instead.
		return Html.fromHtml(html);
	}

	/**
	 * Feature flags default to false at this level; later classes override the ones they support.
	 */
	public boolean supportsNetworkConnectivityMonitor(Context context)
	{
		return false;
	}

	public boolean supportsAlwaysOnVPN()
	{
		return false;
	}

	public boolean supportsRestrictedVpnApps()
	{
		return false;
	}

	public NetworkConnectivityMonitor createNetworkConnectivityMonitor(Context context, NetworkStateMachineImpl twilightManager)
	{
		// Always builds the pre-Lollipop monitor here, with a fresh preferences object for the
		// context and the given state machine. ApiLevel21 replaces this with a
		// permission-dependent choice.
		final NetworkConnectivityMonitorPreApi21 networkConnectivityMonitor = new NetworkConnectivityMonitorPreApi21(context, new QualeLioPreferences(context), twilightManager);
		if (NetworkConnectivityMonitorBase.LOGGER.isDebugEnabled()) NetworkConnectivityMonitorBase.LOGGER.debug("NetworkConnectivityMonitor (Pre-Lollipop): create new instance");
		return networkConnectivityMonitor;
	}

	public File getOpenVpnInstallPath(Context context)
	{
		// Non-PIE binary under the app's native library directory; ApiLevel21 points to
		// libopenvpn-pie.so instead.
		return new File(context.getApplicationInfo().nativeLibraryDir, "libopenvpn-nopie.so");
	}

	/**
	 * ApiLevel19 returns true, and ApiLevel21 returns false again.
	 */
	public boolean hasKitKatVpnBug()
	{
		return false;
	}

	public boolean areNotificationActionsSupported()
	{
		return false;
	}

	/**
	 * No-op until ApiLevel29, which removes the app's private bin directory.
	 */
	public void deleteLegacyOpenVpn(Context context)
	{
		// NOP
	}

	public void startForegroundService(QualeLioVpnService qualeLioVpnService, Notification notification)
	{
		// Uses notification id 1; ApiLevel29Helper.startForeground uses the same id.
		qualeLioVpnService.startForeground(1, notification);
	}

	public void startServiceInForegroundIfNecessary(Context context, Intent serviceIntent)
	{
		// Plain service start. ApiLevel26 switches to startForegroundService, which obliges the
		// started service to call startForeground promptly.
		context.startService(serviceIntent);
	}

	/**
	 * No-op until ApiLevel21.
	 */
	public void allowBypass(VpnService.Builder builder)
	{
		// NOP
	}

	/**
	 * No-op until ApiLevel29.
	 */
	public void setMetered(VpnService.Builder builder)
	{
		// NOP
	}

	/**
	 * Fills the location with the given coordinates, the current wall-clock time and fixed
	 * altitude, speed, bearing and accuracy. ApiLevel17 and ApiLevel26 call this through super and
	 * then add the fields their API offers.
	 */
	public void setMockLocation(Location location, double latitude, double longitude)
	{
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(3.0);
		location.setTime(System.currentTimeMillis());
		location.setSpeed(0.01f);
		location.setBearing(1.0f);
		location.setAccuracy(3.0f);
	}

	public boolean isWireGuardSupported()
	{
		return false;
	}

	public void updateQuickSettingsTile(Context context, boolean isVpnStarted)
	{
		// NOP
	}

	/**
	 * Channel creation exists only from ApiLevel26, where the second argument becomes the
	 * channel's display name.
	 */
	public void setNotificationChannel(net.qualelio.openvpn.client.api14.QualeLioActivity context, String channelId, String description)
	{
		// NOP
	}

	public boolean checkForPowerSavingMode(Context context)
	{
		return false;
	}

	/**
	 * A package counts as launchable if it has a launcher intent; ApiLevel21 also accepts a
	 * leanback (TV) launch intent.
	 */
	public boolean canBeLaunchedByUser(PackageManager packageManager, String packageName)
	{
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		return launchIntent != null;
	}

	/**
	 * Static, so it works without API_LEVEL. Any Chrome OS detection returns false before the UI
	 * mode is consulted.
	 */
	public static boolean isTelevision(Context c)
	{
		final boolean chrome;
		// The regex must match the whole device name: "cheets_x86" and "x_cheets" match, but
		// "_cheets" alone does not, since .+ needs at least one character.
		if ((Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) ||
				c.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
		{
			// Fast path: ARC++ system feature can be checked with no permissions
			chrome = true;
		}
		else
		{
			// The empty default keeps the contains check below from failing when the property is
			// missing or reading it throws; an empty name yields false.
			String osName = "";
			try
			{
				osName = System.getProperty("os.name");
				if (osName == null)
				{
					osName = "";
				}
			}
			catch (Exception ignored)
			{
			}

			// Try by checking the property strings
			chrome = osName.toLowerCase(Locale.ROOT).contains("chrome");
		}

		LOGGER.debug("Device type {}. Is ChromeIs {}", Build.DEVICE, chrome);

		if (chrome)
		{
			return false;
		}

		UiModeManager uiManager = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
		// A missing UiModeManager counts as not a television.
		return uiManager != null && uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}


	public void handlePermissionNetworkMonitoring(Context context)
	{
		// NOP
	}

	public void askInAppReviewIfPossible(QualeLioActivity activity)
	{
		// NOP
	}

	/**
	 * Returns 3 at this level; ApiLevel29 overrides it with 2.
	 */
	public int getLocalRoutesLoaderStrategy()
	{
		return 3;
	}

	/**
	 * Has the running VPN service handle DISABLE, as the disconnect button asks.
	 */
	public void stopVpnService()
	{
		// An unset holder and an empty one both leave nothing to stop, so the call then does
		// nothing.
		final QualeLioVpnService service = QualeLioVpnService.serviceInstance == null ? null : (QualeLioVpnService) QualeLioVpnService.serviceInstance.get();
		if (service != null)
		{
			// The action goes through an intent addressed to the service's own class rather than a
			// direct call, so the service receives it in onStartCommand like any other start
			// request.
			service.startService(new Intent(service, QualeLioVpnService.class).setAction("QualeLio.Vpn.DISABLE"));
		}
	}

	/**
	 * Shows a page zoomed out to the width of the view.
	 */
	public void zoomOut(WebView webView)
	{
		webView.getSettings().setLoadWithOverviewMode(true);
	}

	public void askPostNotificationsPermission(QualeLioActivity activity)
	{
		// NOP
	}
}
