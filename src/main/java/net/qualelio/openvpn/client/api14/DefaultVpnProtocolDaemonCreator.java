/*
 * Assembles the OpenVPN daemon monitor from the stored server choice and the current preferences.
 * newDaemonMonitor reads the default server site and protocol, gathers the site's remotes, and
 * combines them with DNS data into one IpPoolList. The pool handler, the optional stunnel handler
 * and the command-line builder all share that list. Lifecycle handlers are chosen from preferences
 * and a resource flag, grouped in an OpenVpnLifeCycleHandlerImpl, and that group is nested with
 * the event-bus and usage-tracking handlers inside an outer one. The fields are set only by the
 * constructor, so each call builds a new monitor from the state it reads at that moment.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.CmdLineBuilder;
import de.pelrelin.android.openvpn.service.impl.DaemonMonitorImpl;
import de.pelrelin.android.openvpn.service.impl.DefaultSocketManager;
import de.pelrelin.android.openvpn.service.impl.EventBusLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.IfConfigFactory;
import de.pelrelin.android.openvpn.service.impl.OpenVpnUsageTrackingLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.VpnStateController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.STunnelPreference;
import net.qualelio.openvpn.client.api14.handlers.IpPoolHandler;
import net.qualelio.openvpn.client.api14.handlers.LocalDnsJsonRefresherHandler;
import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.api14.handlers.STunnelHandler;
import net.qualelio.openvpn.client.api14.handlers.ShadowSocksHandler;
import net.qualelio.openvpn.client.api14.handlers.QualeLioAPIClientHandler;
import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite.Protocol;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolListFactory;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultVpnProtocolDaemonCreator
{
	public static final Logger LOGGER = LoggerFactory.getLogger(DefaultVpnProtocolDaemonCreator.class);

	public final Context applicationContext;
	public final QualeLioPreferences preferences;
	public final QualeLioConfigImpl qualeLioConfig;
	public final GetDefaultQualelioSite getDefaultQualelioSite;
	public final VpnStateController vpnStateController;
	public final IfConfigFactory ifConfigFactory;

	public DefaultVpnProtocolDaemonCreator(
			Context applicationContext,
			QualeLioPreferences preferences,
			QualeLioConfigImpl qualeLioConfig,
			GetDefaultQualelioSite getDefaultQualelioSite,
			VpnStateController vpnStateController,
			IfConfigFactory ifConfigFactory)
	{
		this.applicationContext = applicationContext;
		this.preferences = preferences;
		this.qualeLioConfig = qualeLioConfig;
		this.getDefaultQualelioSite = getDefaultQualelioSite;
		this.vpnStateController = vpnStateController;
		this.ifConfigFactory = ifConfigFactory;
	}

	/**
	 * Each call re-reads the site, protocol and preferences, so a changed server or setting takes
	 * effect on the next call. The pid file is passed through unchanged to the monitor.
	 */
	public final DaemonMonitorImpl newDaemonMonitor( File pid )
	{
		final QualeLioServerSite qualelioServerSite = getDefaultQualelioSite.execute();

		final SharedPreferences myPrefs = preferences.prefs;
		final Protocol protocol = preferences.defaultProtocol();
		// appPrefs are the config's own preferences and are wrapped in a new QualeLioPreferences
		// for the pool factory, while myPrefs decide which handlers are added below.
		final SharedPreferences appPrefs = qualeLioConfig.preferences;

		// remotes of the protocol's config, plus the dedicated ip when it is given as a hostname
		final ArrayList<String> remotes = qualelioServerSite.getRemotes(
				qualelioServerSite.readConfig(qualelioServerSite.getOpenVpnConfigFile(protocol)));
		if (qualelioServerSite.hasDedicatedIp() && !InetAddresses.isInetAddress(qualelioServerSite.dedicatedIp()))
		{
			remotes.add(qualelioServerSite.dedicatedIp());
		}

		// The pool combines the remotes with dns.json from the final config directory and with the
		// cached DNS JSON.
		final IpPoolList ipPoolList = new IpPoolListFactory(
				new QualeLioPreferences(appPrefs),
				qualelioServerSite,
				QualeLioConfigImpl.loadDnsJson(new File(qualeLioConfig.finalConfigDir, "dns.json")),
				qualeLioConfig.loadCacheDnsJson(),
				remotes
		).getIpPoolList();

		final EventBusLifeCycleHandler eventBusLifeCycleHandler = new EventBusLifeCycleHandler(
				applicationContext,
				vpnStateController
		);
		final OpenVpnUsageTrackingLifeCycleHandler openVpnUsageTrackingHandler = new OpenVpnUsageTrackingLifeCycleHandler(
				applicationContext
		);

		final List<AbstractOpenVpnLifeCycleHandler> list = new ArrayList<>();
		// The IP pool handler comes first in the inner list, then the context-based handler, then
		// the optional handlers in the order below.
		list.add(new IpPoolHandler(ipPoolList));
		list.add(new OpenVpnLifeCycleHandlerImpl(applicationContext));
		// DNS cache refresh defaults to on, so an unset key adds this handler.
		if (myPrefs.getBoolean("network.refresh_dns_cache_on_connected", true))
		{
			list.add(new LocalDnsJsonRefresherHandler(applicationContext));
		}
		// Whether the account API handler is added depends on a boolean resource fixed in the
		// build, not on a user preference.
		if (applicationContext.getResources().getBoolean(R.bool.isApiEnabled))
		{
			list.add(new QualeLioAPIClientHandler(applicationContext));
		}
		final STunnelPreference stunnelPreference = new STunnelPreference();


        try {
            // The site is fetched again for the cipher lookup. Stunnel is added only when it is
            // enabled, the protocol is TCP and that cipher defines a stunnel port; UDP or an
            // absent port skips it.
            final Protocol myProto = preferences.defaultProtocol();
            final OpenVpnConfigCipher cipher = getDefaultQualelioSite.execute().getCipher(myProto, preferences.defaultCipher());
            if (myPrefs.getBoolean("stunnel-enabled", false) &&
                    myProto == Protocol.TCP &&
                    cipher.stunnelPort.isPresent()) {
                // Uses the same ipPoolList as the pool handler and the command-line builder.
                list.add(new STunnelHandler(applicationContext, stunnelPreference, ipPoolList));
            }
        } catch (CipherNotFound e) {
        	// stunnel stays off without a known cipher
        }
		// Only the STEALTH proxy type adds the ShadowSocks handler; every other proxy type adds
		// nothing here.
		if(preferences.customProxyType() == ProxyType.STEALTH)
		{
			list.add(new ShadowSocksHandler(applicationContext));
		}
		// The preference-dependent handlers form one inner handler, placed after the event-bus and
		// usage-tracking handlers in the outer list.
		List<? extends AbstractOpenVpnLifeCycleHandler> lifeCycleHandlers =
				Arrays.asList(
						eventBusLifeCycleHandler,
						openVpnUsageTrackingHandler,
						new OpenVpnLifeCycleHandlerImpl(list)
				);

		final OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler = new OpenVpnLifeCycleHandlerImpl(lifeCycleHandlers);
		final CmdLineBuilder cmdLineBuilder = new CmdLineBuilder(applicationContext, ipPoolList);
        // Set on the builder before it is passed to the monitor.
        cmdLineBuilder.isManagementClient = true;

		// The monitor gets the pid file, the builder, the interface config factory, the nested
		// handler and a new socket manager.
		return new DaemonMonitorImpl(
				applicationContext,
				pid,
				cmdLineBuilder,
				ifConfigFactory,
				openVpnLifeCycleHandler,
				new DefaultSocketManager(applicationContext));
	}
}
