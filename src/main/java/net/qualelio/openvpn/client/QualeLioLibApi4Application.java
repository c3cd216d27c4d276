/*
 * Holds process-wide tags and an API-client flag in static fields that the constructor sets, and
 * runs the preference migration when the application is created.
 */
package net.qualelio.openvpn.client;

import android.app.Application;

public class QualeLioLibApi4Application extends Application {

	private static String APP_NAME_TAG;
	private static String APP_LOG_TAG;
	private static String APP_NOTIFICATION_TAG;
	private static String APP_SESSION_TAG;
	private static boolean TORGUARDAPICLIENT_ENABLE;

	/**
	 * Every tag gets the same value, and the API-client flag is reset to off, so a later instance
	 * overwrites whatever an earlier one set.
	 */
	public QualeLioLibApi4Application(String app_tag) {
		APP_NAME_TAG = app_tag;
		APP_LOG_TAG = app_tag;
		APP_NOTIFICATION_TAG = app_tag;
		APP_SESSION_TAG = app_tag;
		TORGUARDAPICLIENT_ENABLE = false;
	}

	public static String getAppNameTag() {
		return APP_NAME_TAG;
	}

	public static String getAppLogTag() {
		return APP_LOG_TAG ;
	}

	public static String getAppNotificationTag() {
		return APP_NOTIFICATION_TAG;
	}

	public static String getAppSessionTag() {
		return APP_SESSION_TAG;
	}

	/**
	 * The flag is static, so it is shared by every caller in the process rather than held per
	 * instance.
	 */
	public static void enableQualeLioAPIClient() {
		TORGUARDAPICLIENT_ENABLE = true;
	}

	public static void disableQualeLioAPIClient() {
		TORGUARDAPICLIENT_ENABLE = false;
	}

	public static boolean isQualeLioAPIClientEnabled() {
		return TORGUARDAPICLIENT_ENABLE;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Migration runs each time the application is created, so old keys are converted on every
		// process start.
		QualeLioPreferences gp = new QualeLioPreferences(getApplicationContext());
		gp.migrate();
	}
}
