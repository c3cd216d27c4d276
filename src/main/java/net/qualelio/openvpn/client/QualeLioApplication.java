/*
 * Runs once per process start to bring the app to a usable state before any screen appears.
 * onCreate queues a location job, refreshes the security provider and removes the legacy OpenVPN
 * setup, and on SDK 22 and older asks an older OpenVPN daemon that may still be running to stop,
 * through its management socket. It then rewrites preferences left by older builds into their
 * current keys in five numbered steps. Steps 1 to 4 are mostly staged on one shared editor that is
 * committed before the DNS list step, which uses its own editors. Finally it creates the single
 * MockLocation instance and logs the app version.
 */
package net.qualelio.openvpn.client;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.util.Util;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.migration.MigrationLegacyService;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClient;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualeLioApplication extends Application
{
	/**
	 * The account server client the login uses.
	 */
	public QualeLioAPIClient provGetQualeLioAPIClient()
	{
		// Builds a fresh client from the application context on every call; nothing is cached
		// here.
		return new QualeLioAPIClientImpl(getApplicationContext());
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();

        Context context = getApplicationContext();
		// The MY_LOCATION job is queued first, so it is already scheduled if any later step in
		// onCreate throws.
		WorkerService.enqueueWork(context, new Intent(context, WorkerService.class).setAction("MY_LOCATION"));

		final ApiLevel14 api = ApiLevel14.API_LEVEL;
		api.updateAndroidSecurityProvider(getApplicationContext());
		api.deleteLegacyOpenVpn(getApplicationContext());

		// send a signal to the old openvpn service to shut it down
		final Context legacyContext = getApplicationContext();
		final PackageManager packageManager = getPackageManager();
		final QualeLioPreferences versionPreferences = new QualeLioPreferences(getApplicationContext());
		// The version check and the shutdown signal run only on SDK 22 and older; newer systems go
		// straight to the preference migration.
		if (Build.VERSION.SDK_INT <= 22)
		{
			final SharedPreferences versionPrefs = versionPreferences.prefs;
			// A missing key reads as 0, so a start where the key was never written counts as an
			// old version.
			final long lastVersion = versionPrefs.getLong("qualelio.app.version", 0L);
			long currentVersion = 0L;
			try
			{
				// If the package lookup fails, currentVersion stays 0 and 0 is stored, so the next
				// start again sees an old version and repeats the attempt.
				currentVersion = packageManager.getPackageInfo(legacyContext.getPackageName(), PackageManager.GET_META_DATA).versionCode;
			}
			catch(PackageManager.NameNotFoundException ignored)
			{
			}
			// The current version is saved before the comparison, so after an upgrade to, say,
			// 14000120 the signal is sent on that start only: the next start reads 14000120, which
			// is above 14000115.
			versionPrefs.edit().putLong("qualelio.app.version", currentVersion).apply();

			if (lastVersion <= 14000115L)
			{
				final File socketFile = new File(legacyContext.getDir("mgmt", Context.MODE_PRIVATE), "mgmt.socket");
				final LocalSocketAddress address = new LocalSocketAddress(socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
				LocalSocket socket = null;
				try
				{
					socket = new LocalSocket();
					// A failed connect means nothing is listening on the socket; the socket is
					// closed and set to null so that no command is sent.
					socket.connect(address);
				}
				catch(IOException e)
				{
					Util.closeQuietly(socket);
					socket = null;
				}
				if (socket != null)
				{
					PrintWriter writer = null;
					try
					{
						writer = new PrintWriter(socket.getOutputStream());
						// The command is flushed at once because the writer is closed right after.
						writer.println("signal SIGTERM");
						writer.flush();
					}
					catch(IOException e)
					{
						MigrationLegacyService.LOGGER.error("Unable to send the termination signal to the OpenVpn service.", e);
					}
					finally
					{
						if (writer != null)
							Util.closeQuietly(writer);
					}
					Util.closeQuietly(socket);
				}
			}
		}

		// migrate preferences
		final QualeLioPreferences preferences = new QualeLioPreferences(getApplicationContext());
		final SharedPreferences prefs = preferences.prefs;
		// One editor collects the removals and rewrites of steps 1 to 4, and a single commit below
		// writes them together.
		final SharedPreferences.Editor editor = prefs.edit();

		//1 port migration
		if (prefs.contains("default-port"))
			editor.remove("default-port");
		if (prefs.contains("network.resolve_remote_hostnames_with_fallback_ips"))
			editor.remove("network.resolve_remote_hostnames_with_fallback_ips");

		//2 username and password
		if (prefs.contains("username") && prefs.contains("password"))
			preferences.setCredentials(prefs.getString("username", ""), prefs.getString("password", ""), editor);
		// The plain username and password keys are removed whether or not both existed. When both
		// were present, their values were first passed to setCredentials on this same editor.
		if (prefs.contains("username"))
			editor.remove("username");
		if (prefs.contains("password"))
			editor.remove("password");

		//3 nameserver
		if (prefs.contains("nameservers.custom-dns.dns1") || prefs.contains("nameservers.custom-dns.dns2"))
		{
			try
			{
				// Converts the old dns1/dns2 pair to the current form. An invalid stored address
				// throws IllegalArgumentException and leads to the fallback below.
				preferences.setNameServer(preferences.getCustomNameServer_OLD());
			}
			catch(IllegalArgumentException e)
			{
				QualeLioPreferences.LOGGER.debug("Wrong nameserver saved in preference. Revert to Default.");
				final List<InetAddress> defaultServers = new ArrayList<>();
				// The fallback writes through its own editor and commits at once, separately from
				// the batch committed after step 4.
				final SharedPreferences.Editor dnsEditor = prefs.edit();
				dnsEditor.putString("nameservers.custom-dns.name", "VPN DNS");
				final List<String> addresses = new ArrayList<>();
				for (InetAddress server : defaultServers)
				{
					addresses.add(server == null ? "" : InetAddresses.toAddrString(server));
				}
				dnsEditor.putString("nameservers.custom-dns.dns", TextUtils.join(",", addresses));
				dnsEditor.commit();
			}
		}
		// The old dns1 and dns2 keys are dropped in both the success case and the fallback case.
		if (prefs.contains("nameservers.custom-dns.dns1"))
			editor.remove("nameservers.custom-dns.dns1");
		if (prefs.contains("nameservers.custom-dns.dns2"))
			editor.remove("nameservers.custom-dns.dns2");

		//4 custom proxy type, unknown values fall back to NONE
		if (prefs.contains("custom_proxy_type"))
		{
			final String proxyType = prefs.getString("custom_proxy_type", null);
			if (proxyType == null)
			{
				editor.putString("custom_proxy_type", "NONE");
			}
			else
			{
				try
				{
					// Matching ignores case: a stored "stealth" is rewritten as "STEALTH". A value
					// that names no ProxyType makes valueOf throw, and the key is set to NONE.
					editor.putString("custom_proxy_type", ProxyType.valueOf(proxyType.toUpperCase(Locale.ROOT)).name());
				}
				catch(IllegalArgumentException e)
				{
					editor.putString("custom_proxy_type", "NONE");
				}
			}
		}

		// Committed synchronously so that steps 1 to 4 are on disk before step 5 reads prefs and
		// opens its own editors.
		editor.commit();

		//5 custom dns lists
		if (prefs.contains("nameservers.custom-dns.count") && prefs.contains("nameservers.custom-dns.items.0dns1"))
		{
			// Step 5 runs only when the old per-item layout is present, detected through item 0's
			// dns1 key; count bounds both loops below.
			final int count = prefs.getInt("nameservers.custom-dns.count", 0);
			final ImmutableList.Builder builder = ImmutableList.builder();
			for (int i = 0; i < count; i++)
			{
				try
				{
					// An entry that fails to load is logged and skipped, so one bad item does not
					// stop the others from being saved.
					DNSList.addNameserverToBuilder_OLD(prefs, builder, i);
				}
				catch(RuntimeException e)
				{
					DNSList.LOGGER.error("Can't load custom server with custom dns from preferences", e);
				}
			}
			DNSList.save(prefs, builder.build());

			final SharedPreferences.Editor dnsListEditor = prefs.edit();
			// Removes the old per-item keys once the new list is saved. With count 2 it drops
			// items.0dns1, items.0dns2, items.1dns1 and items.1dns2.
			for (int i = 0; i < count; i++)
			{
				if (prefs.contains("nameservers.custom-dns.items." + i + "dns1"))
					dnsListEditor.remove("nameservers.custom-dns.items." + i + "dns1");
				if (prefs.contains("nameservers.custom-dns.items." + i + "dns2"))
					dnsListEditor.remove("nameservers.custom-dns.items." + i + "dns2");
			}
			dnsListEditor.commit();
		}

		//6
		if (MockLocation.instance == null) // prevent second instantiation
        {
            MockLocation.instance = new MockLocation(this);
        }

		final Logger log = LoggerFactory.getLogger(QualeLioApplication.class);
		try
		{
			// If the package cannot be found, the exception is swallowed and the start banner is
			// not logged.
			PackageInfo info = getApplicationContext().getPackageManager().
					getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			log.info("*****************************************************");
			log.info("{} app start. Version {}",
							 getApplicationContext().getString(R.string.app_name), info.versionName);
			log.info("*****************************************************");
		}
		catch(PackageManager.NameNotFoundException ignored)
		{

		}

    }
}
