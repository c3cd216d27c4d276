package net.qualelio.openvpn.client.api14.handlers;

import android.content.Context;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

/**
 * Builds the WireGuard counterpart of the OpenVPN handler chain: the remote from the IP pool on
 * the chosen WireGuard port, the DNS cache refresh and the account query.
 */
public final class WireGuardLifeCycleHandlerFactory {
    public final Context context;
    public final QualeLioPreferences preferences;
    public final QualeLioConfigImpl qualeLioConfig;
    public final GetDefaultQualelioSite getDefaultQualelioSite;

    public WireGuardLifeCycleHandlerFactory(Context context, QualeLioPreferences preferences, QualeLioConfigImpl qualeLioConfig,
            GetDefaultQualelioSite getDefaultQualelioSite) {
        this.context = context;
        this.preferences = preferences;
        this.qualeLioConfig = qualeLioConfig;
        this.getDefaultQualelioSite = getDefaultQualelioSite;
    }

    public AbstractOpenVpnLifeCycleHandler createWireGuardLifeCycleHandler(IpPoolList ipPoolList) {
        final List ports = new ArrayList(getDefaultQualelioSite.execute().getWireGuardPorts(qualeLioConfig.configProperties.wireGuardJson));
        // The port chosen on the main screen is stored as the port/auth choice; "Auto" or none
        // leaves the choice to the port list.
        Integer preferredPort = null;
        try {
            preferredPort = Integer.valueOf(preferences.defaultCipher());
        } catch (NumberFormatException e) {
            // not a port
        }
        final List<AbstractOpenVpnLifeCycleHandler> handlers = new ArrayList<>();
        handlers.add(new WireGuardIpPoolHandler(ipPoolList, ports, preferredPort));
        if (preferences.refreshDnsCacheOnConnected()) {
            handlers.add(new LocalDnsJsonRefresherHandler(context));
        }
        if (context.getResources().getBoolean(R.bool.isApiEnabled)) {
            handlers.add(new QualeLioAPIClientHandler(context));
        }
        return new OpenVpnLifeCycleHandlerImpl(handlers);
    }
}
