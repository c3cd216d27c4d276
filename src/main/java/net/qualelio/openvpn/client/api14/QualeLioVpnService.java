/*
 * Runs the VPN as a foreground Android service whose start intents are queued onto a background
 * HandlerThread and carried out one at a time by ServiceHandler. onCreate wires preferences,
 * config, a DaemonMonitorHolder and a VpnStateController together. onStartCommand checks VPN
 * permission, creates the handler thread on demand and forwards each intent as a message. Enabling
 * registers the controller and notification handler on the EventBus and starts screen and network
 * monitoring, which then drive the daemon; disabling goes through _access$400, which stops the
 * daemon, quits the thread and stops the service. The static serviceInstance and serviceHandler
 * together tell callers whether the service is running, and MyIfConfig supplies the tunnel setup
 * with local routes to leave outside the VPN.
 */
package net.qualelio.openvpn.client.api14;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import de.pelrelin.android.openvpn.events.VpnServiceStarted;
import de.pelrelin.android.openvpn.events.VpnServiceStopped;
import de.pelrelin.android.openvpn.service.api.OpenVpnCredentials;
import de.pelrelin.android.openvpn.service.impl.DaemonMonitor;
import de.pelrelin.android.openvpn.service.impl.IfConfig;
import de.pelrelin.android.openvpn.service.impl.IfConfigFactory;
import de.pelrelin.android.openvpn.service.impl.NullDaemonMonitor;
import de.pelrelin.android.openvpn.service.impl.PreparingVPNServiceActivity;
import de.pelrelin.android.openvpn.service.impl.VpnStateController;
import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.NotificationBuilder;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import net.qualelio.openvpn.client.api14.network.NetworkConnectivityMonitor;
import net.qualelio.openvpn.client.api14.network.NetworkEvent;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.notifications.NotificationHandler;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualeLioVpnService extends VpnService
{
	public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioVpnService.class);

	/**
	 * Weak so that isServiceStarted can reach the live service without keeping a destroyed one in
	 * memory; set in onCreate and cleared in onDestroy.
	 */
	public static WeakReference serviceInstance = null;

	public static boolean isServiceStarted()
	{
		// True only when an instance is reachable, its serviceHandler is set and that handler's
		// looper thread is still alive; a dead thread counts as stopped even if the field was
		// never cleared.
		return serviceInstance != null
			&& serviceInstance.get() != null
			&& (((QualeLioVpnService) serviceInstance.get()).serviceHandler != null
			&& ((QualeLioVpnService) serviceInstance.get()).serviceHandler.getLooper().getThread().isAlive());
	}

	/**
	 * Shuts the service down for the DISABLE action. It stops the daemon and detaches
	 * serviceHandler under the service lock, so onStartCommand builds a fresh thread for the next
	 * intent. It then quits that looper, announces the stop, clears the quick settings tile and
	 * stops the service.
	 */
	public static void _access$400(QualeLioVpnService service)
	{
		service.daemonMonitorholder.daemonStop();

		Handler handler;
		synchronized (service)
		{
			handler = service.serviceHandler;
			service.serviceHandler = null;
		}
		if (handler != null)
		{
			// Reached from handleMessage, this quits the handler's own looper; the thread ends
			// once the current message returns, and queued messages are dropped.
			handler.getLooper().quit();
		}

		EventBus.getDefault().post(new VpnServiceStopped());

		ApiLevel14.API_LEVEL.updateQuickSettingsTile(service.getApplicationContext(), false);

		service.stopSelf();
	}

	// Holds the service, the daemon monitor and the daemon creator
	public DaemonMonitorHolder daemonMonitorholder;
	/**
	 * Shared by ServiceHandler, MyIfConfig and onDestroy; it holds the pause flag, network
	 * monitor, screen receiver and notification handler that the actions toggle.
	 */
	public VpnStateController vpnStateController;

	@Override
	public void onCreate()
	{
		super.onCreate();

		serviceInstance = new WeakReference(this);

		final QualeLioPreferences tgPrefs = new QualeLioPreferences(getApplicationContext());

		QualeLioConfigImpl tgConfig = new QualeLioConfigImpl(getApplicationContext());

		NotificationBuilder tgUtil = new NotificationBuilder(getApplicationContext(), tgPrefs);

		// Raise the foreground notification as soon as possible
		ApiLevel14.API_LEVEL.startForegroundService(this, tgUtil.buildInitial());

		GetDefaultQualelioSite getDefaultSite = new GetDefaultQualelioSite(tgPrefs, tgConfig);

		daemonMonitorholder = new DaemonMonitorHolder(this);

		// The controller takes the holder, and the creator below takes the controller, so
		// the daemon creator can only be filled after this.
		vpnStateController = new VpnStateController(
			getApplicationContext(),
			daemonMonitorholder,
			new NotificationHandler(getApplicationContext(), tgPrefs, getDefaultSite, EventBus.getDefault(), tgUtil));

		this.daemonMonitorholder.daemonCreator =
			new DefaultVpnProtocolDaemonCreator(getApplicationContext(), tgPrefs, tgConfig, getDefaultSite, vpnStateController, new MyIfConfigFactory(this));

		// Registered only after the holder's creator is set, so credentials posted on the bus
		// reach a fully wired holder.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy()
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("{}", getClass());
		}

		// Repeats the teardown of stopMonitoring and undoes the registrations of startMonitoring,
		// because the system can destroy the service without a DISABLE ever being handled.
		EventBus.getDefault().unregister(this);

		// Quits the looper without taking the lock; any intents still queued on it are dropped.
		if (serviceHandler != null)
		{
			serviceHandler.getLooper().quit();
			serviceHandler = null;
		}

		if (daemonMonitorholder != null)
		{
			daemonMonitorholder.daemonStop();
			daemonMonitorholder = null;
		}
		if (vpnStateController != null)
		{
			if (vpnStateController.screenStatusReceiver != null)
			{
				vpnStateController.context.getApplicationContext().unregisterReceiver(vpnStateController.screenStatusReceiver);
				vpnStateController.screenStatusReceiver = null;
			}

			NetworkConnectivityMonitor networkConnectivityMonitor = vpnStateController.networkConnectivityMonitor;
			if (networkConnectivityMonitor != null)
			{
				networkConnectivityMonitor.stop();
				vpnStateController.networkConnectivityMonitor = null;
			}

			NotificationHandler notificationHandler = vpnStateController.notificationHandler;
			((NotificationManager) notificationHandler.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

			EventBus eventBus = notificationHandler.eventBus;
			// The notification handler is on the bus only if startMonitoring registered it, so it
			// is checked before unregistering.
			if (eventBus.isRegistered(notificationHandler))
			{
				eventBus.unregister(notificationHandler);
			}

			if (EventBus.getDefault().isRegistered(vpnStateController))
			{
				EventBus.getDefault().unregister(vpnStateController);
			}

			vpnStateController = null;
		}
		// Clearing the reference makes isServiceStarted report false from here on.
		serviceInstance = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Raise the foreground notification as soon as possible
		QualeLioPreferences tgPrefs = new QualeLioPreferences(getApplicationContext());
		ApiLevel14.API_LEVEL.startForegroundService(this, new NotificationBuilder(getApplicationContext(), tgPrefs).buildInitial());

		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("{} {} {}", getClass(), intent, startId);
		}

		// The system passes a null intent when it restarts a sticky service after killing it;
		// nothing is queued and no further restart is requested.
		if (intent == null)
		{
			return START_NOT_STICKY;
		}

		// prepare returns null once the user has granted VPN permission; otherwise the preparing
		// activity is shown and no action runs.
		Intent prepareIntent = VpnService.prepare(this.getApplicationContext());

		if (prepareIntent == null)
		{
			// A repeated enable while the handler thread is alive is ignored, and the service
			// stays sticky.
			if (isServiceStarted() && ("QualeLio.Vpn.ENABLE".equals(intent.getAction()) || VpnService.SERVICE_INTERFACE.equals(intent.getAction())))
			{
				LOGGER.warn("VPN_CONNECT intent received when the service was already running");
				return START_STICKY;
			}
			else if (!isServiceStarted() && "QualeLio.Vpn.DISABLE".equals(intent.getAction()))
			{
				// Letting this through would create a handler thread only to stop it, so the
				// disable is dropped.
				LOGGER.warn("VPN_DISABLE intent received when the service was not running");
				return START_NOT_STICKY;
			}
			// Shares its lock with _access$400, which clears serviceHandler, so checking for and
			// creating the handler cannot interleave with a shutdown.
			synchronized (this)
			{
				ServiceHandler handler = serviceHandler;
				// A handler whose thread has quit is replaced, because messages sent to a quit
				// looper are not delivered.
				if (handler == null || !handler.getLooper().getThread().isAlive())
				{
					HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
					thread.start();

					// Notify everybody that we are starting.
					EventBus.getDefault().post(new VpnServiceStarted());

					ApiLevel14.API_LEVEL.updateQuickSettingsTile(getApplicationContext(), true);

					handler = new ServiceHandler(this, thread.getLooper());
					serviceHandler = handler;
				}

				// Each intent becomes one message, so actions run strictly in arrival order on the
				// single handler thread.
				Message msg = handler.obtainMessage();
				msg.obj = intent;
				handler.sendMessage(msg);
			}
			return START_STICKY;
		}
		else
		{
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			prepareIntent = new Intent(this, PreparingVPNServiceActivity.class);
			prepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			prepareIntent.setAction("PREPARE_VPN_SERVICE");
			startActivity(prepareIntent);
		}

		return START_NOT_STICKY;
	}

	public ServiceHandler serviceHandler;

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void supplyCredentials(OpenVpnCredentials credentials)
	{
		DaemonMonitor daemonMonitor = daemonMonitorholder.daemonMonitor;

		// Credentials are dropped, not queued, when the daemon monitor is not alive; the bus
		// delivers this call off the main thread.
		if (!daemonMonitor.isAlive())
		{
			LOGGER.info("Unable to supply the credentials. DaemonMonitor is not running");
			return;
		}

		daemonMonitor.supplyUsernamePassword(credentials.username, credentials.password);
	}

	/**
	 * Makes the tunnel configuration of this service for the daemon monitors.
	 */
	public static final class MyIfConfigFactory implements IfConfigFactory
	{
		public final QualeLioVpnService service;

		public MyIfConfigFactory(QualeLioVpnService service)
		{
			this.service = service;
		}

		@Override
		public IfConfig createIfConfig()
		{
			// Each call returns a new MyIfConfig bound to this service.
			return new MyIfConfig(service);
		}
	}

	/**
	 * Carries out the service's intents, one at a time, on the service thread.
	 */
	public static final class ServiceHandler extends Handler
	{
		public final QualeLioVpnService service;

		public ServiceHandler(QualeLioVpnService service, Looper looper)
		{
			super(looper);
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg)
		{
			final Intent intent = (Intent) msg.obj;
			// A missing action becomes the empty string because switching on a null String throws
			// NullPointerException; it then falls to the default branch.
			final String action = intent.getAction() == null ? "" : intent.getAction();
			final VpnStateController controller = service.vpnStateController;
			LOGGER.info("Service action {}", action);
			switch (action)
			{
				case "QualeLio.Vpn.ENABLE":
				case VpnService.SERVICE_INTERFACE:
					// Any enable, including a system start through SERVICE_INTERFACE, clears a
					// user pause first.
					controller.isUserPaused.set(false);
					startMonitoring(controller);
					break;
				case "QualeLio.Vpn.DISABLE":
					stopMonitoring(controller);
					// Monitoring stops first so that no network or screen event can restart the
					// daemon during shutdown.
					QualeLioVpnService._access$400(service);
					break;
				case "QualeLio.Vpn.PAUSE":
					// The pause flag makes later RECONNECT and APPLY actions skip restarting the
					// daemon until RESUME or ENABLE clears it.
					controller.isUserPaused.set(true);
					service.daemonMonitorholder.disconnect();
					break;
				case "QualeLio.Vpn.RESUME":
					controller.isUserPaused.set(false);
					service.daemonMonitorholder.daemonStart();
					break;
				case "QualeLio.Vpn.RECONNECT":
				case "QualeLio.Vpn.APPLY":
					if (!controller.isUserPaused.get())
						service.daemonMonitorholder.daemonStart();
					break;
				default:
					LOGGER.warn("Unknown service action {}", action);
			}
		}

		/**
		 * The network monitor and the screen receiver drive the daemon from here on: the monitor's
		 * first network state starts it.
		 */
		private void startMonitoring(VpnStateController controller)
		{
			final Context context = service.getApplicationContext();
			// Registration is checked because EventBus throws when a subscriber registers twice,
			// which a second ENABLE would otherwise cause.
			if (!EventBus.getDefault().isRegistered(controller))
				EventBus.getDefault().register(controller);
			final NotificationHandler notificationHandler = controller.notificationHandler;
			if (!notificationHandler.eventBus.isRegistered(notificationHandler))
				notificationHandler.eventBus.register(notificationHandler);
			if (controller.screenStatusReceiver == null)
			{
				// Created once per monitoring session to listen for screen on and off;
				// stopMonitoring and onDestroy null it, so the next enable registers it again.
				controller.screenStatusReceiver = new ScreenStatusReceiver(EventBus.getDefault(), controller.preferences);
				final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				context.registerReceiver(controller.screenStatusReceiver, filter);
			}
			if (controller.networkConnectivityMonitor == null)
			{
				controller.networkConnectivityMonitor = ApiLevel14.API_LEVEL.createNetworkConnectivityMonitor(context, controller.networkStateMachine);
				controller.networkConnectivityMonitor.start();
			}
			else
			{
				// An existing monitor does not report its first state again, so the daemon is
				// started directly.
				service.daemonMonitorholder.daemonStart();
			}
		}

		private void stopMonitoring(VpnStateController controller)
		{
			if (controller.networkConnectivityMonitor != null)
			{
				controller.networkConnectivityMonitor.stop();
				controller.networkConnectivityMonitor = null;
			}
			if (controller.screenStatusReceiver != null)
			{
				// Unregisters from the application context, the same context the receiver was
				// registered on.
				service.getApplicationContext().unregisterReceiver(controller.screenStatusReceiver);
				controller.screenStatusReceiver = null;
			}
		}
	}

	public static final class MyIfConfig extends IfConfig
	{
		public final QualeLioVpnService service;

		public MyIfConfig(QualeLioVpnService service)
		{
			this.service = service;
			this.routes = new ArrayList<CidrPrefix>(4);
			this.dnsServers = new ArrayList<>(4);
			this.hashOfConfigWhenEstablishWasCalled = "never called";
		}

		@Override
		protected VpnService vpnService()
		{
			return service;
		}

		@Override
		public Collection localRoutes()
		{
			try
			{
				NetworkEvent latest = null;

				// The monitor is null before ENABLE and after DISABLE, which leaves latest null
				// and the result empty.
				if (service.vpnStateController.networkConnectivityMonitor != null)
				{
					latest = service.vpnStateController.networkConnectivityMonitor.getLatestNetworkEvent();
				}

				// LAN bypass applies only on Ethernet, Wi-Fi or Bluetooth; any other network type,
				// or no event yet, yields no local routes.
				if (latest == null || !(latest.isEthernet || latest.isWifi || latest.isBluetooth))
				{
					QualeLioVpnService.LOGGER.debug("====> networkType (other).");
					return Collections.emptyList();
				}

				QualeLioVpnService.LOGGER.debug("Ethernet {}, Wi-Fi {}, Bluetooth {}", latest.isEthernet, latest.isWifi, latest.isBluetooth);

				// Bypass is opt-in: the preference defaults to false.
				boolean bypassLocal = new QualeLioPreferences(service.getApplicationContext()).prefs.getBoolean("network.bypass_lan", false);

				if (bypassLocal)
				{
					Context context = service.getApplicationContext();
					LocalRoutesLoader loader = new LocalRoutesLoader(context);
					Set<CidrPrefix> localRoutes = LocalRoutesLoader.loadLocalRoutes(context, loader.strategy);

					// Never bypass the default routes
					localRoutes.remove(CidrPrefix.createCidrPrefix(0, "0.0.0.0"));
					localRoutes.remove(CidrPrefix.createCidrPrefix(1, "128.0.0.0"));
					localRoutes.remove(CidrPrefix.createCidrPrefix(1, "0.0.0.0"));

					return localRoutes;
				}
				else
				{
					return Collections.emptyList();
				}
			}
			catch (Throwable e)
			{
				// Any failure while reading the network state or loading routes yields no local
				// routes instead of propagating.
				QualeLioVpnService.LOGGER.debug("===========>" + e.getMessage(), e);
				return Collections.emptyList();
			}
		}
	}
}
