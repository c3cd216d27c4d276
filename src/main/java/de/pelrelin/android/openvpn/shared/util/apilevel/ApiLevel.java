/*
 * Declares the version-dependent platform operations the app calls through one shared instance:
 * locale and configuration updates, foreground service start, notification channels and
 * permissions, network connectivity monitoring, VPN builder options, television and touchscreen
 * checks, OpenVPN install paths and the quick settings tile. Each operation is abstract, so a
 * subclass supplies the behaviour. The shared instance in API_LEVEL is produced by
 * ApiLevelLoader.loadAbstractionForExecutionEnvironment() once, when the class is first
 * initialized. Callers use ApiLevel.API_LEVEL instead of constructing a subclass themselves.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.VpnService;
import android.text.Spanned;

import de.pelrelin.android.openvpn.service.models.NetworkStateMachine;

import java.io.File;
import java.util.Locale;

import net.qualelio.openvpn.client.api14.LocalRoutesLoader;
import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApiLevel
{
	/**
	 * Set during static initialization, before any caller can read it; it is public and not final,
	 * so any code may replace it later, and every later caller then gets the replacement.
	 */
	public static ApiLevel API_LEVEL = ApiLevelLoader.loadAbstractionForExecutionEnvironment();
	/**
	 * Shared logger for subclasses; nothing in this class writes to it.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(ApiLevel.class);

	public abstract void setLocale(Configuration config, Locale locale);
	public abstract Context updateConfiguration(Configuration config, Context context);
	public abstract boolean supportsAlwaysOnVPN();
	public abstract void startServiceInForegroundIfNecessary(Context context, Intent serviceIntent);
	public abstract void setNotificationChannel(Context context, String id, CharSequence name, String description);
	public abstract boolean supportsNetworkConnectivityMonitor(final Context context);
	/**
	 * Takes the state machine the monitor is built around; callers should check
	 * supportsNetworkConnectivityMonitor first.
	 */
	public abstract NetworkConnectivityMonitor createNetworkConnectivityMonitor(Context context, NetworkStateMachine stateMachine);
	public abstract boolean checkForPowerSavingMode(Context context);
	public abstract boolean canBeLaunchedByUser(PackageManager packageManager, String packageName);
	public abstract LocalRoutesLoader.LocalRoutesLoaderStrategy getLocalRoutesLoaderStrategy();
	public abstract void deleteLegacyOpenVpn(Context context);
	public abstract boolean hasTouchscreen(Context context);
	public abstract boolean isTelevision(Context context);
	public abstract boolean behavesLikeTelevision(Context context);
	public abstract void allowBypass(VpnService.Builder builder);
	public abstract void setMetered(VpnService.Builder builder, boolean metered);
	public abstract void setMockLocation(Location location, double latitude, double longitude);
	public abstract boolean areNotificationActionsSupported();
	public abstract boolean hasKitKatVpnBug();
	public abstract Spanned getSpannableFromHtml(String textToParse);
	public abstract void handlePermissionNetworkMonitoring(Context context);
	public abstract void askPostNotificationsPermission(Activity activity, int requestCode);
	public abstract void askInAppReviewIfPossible(Activity activity);
	public abstract void updateAndroidSecurityProvider(Context context);
	public abstract boolean supportsRestrictedVpnApps();
	/**
	 * Receives the ProcessBuilder itself, so any change applies only to processes started from it
	 * afterwards.
	 */
	public abstract void addNativeLibDirToLdLibraryPath(ProcessBuilder inPB, ApplicationInfo applicationInfo);
	public abstract boolean isWireGuardSupported();
	public abstract boolean prepareVpnService(Activity activity, int requestCode);
	public abstract File getOpenVpnInstallPath(Context context);
	public abstract void updateQuickSettingsTile(Context context, boolean connected);
}
