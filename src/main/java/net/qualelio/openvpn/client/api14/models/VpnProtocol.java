/*
 * Chooses how a VPN connection is built and shown for each of two protocols, OpenVpn and
 * WireGuard. Each constant implements three steps. create builds a DaemonMonitor from the shared
 * fields of a DefaultVpnProtocolDaemonCreator, and isSupported checks a server site.
 * refreshConfiguration shows the spinners of its own protocol and hides the other protocol's. Both
 * create bodies run while holding the creator object's lock, so two creates on the same creator
 * never interleave.
 */
package net.qualelio.openvpn.client.api14.models;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;


import com.google.common.base.Optional;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.DaemonMonitor;
import de.pelrelin.android.openvpn.service.impl.DaemonMonitorImpl;
import de.pelrelin.android.openvpn.service.impl.DefaultSocketManager;
import de.pelrelin.android.openvpn.service.impl.EventBusLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnConfigurationCreator;
import de.pelrelin.android.openvpn.service.impl.OpenVpnUsageTrackingLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.WireGuardDaemonMonitorImpl;
import de.pelrelin.android.openvpn.service.impl.WireGuardWithCustomConfigDaemonMonitorImpl;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.api14.DefaultVpnProtocolDaemonCreator;
import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.api14.handlers.WireGuardLifeCycleHandlerFactory;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.viewHolders.OpenVpnCipherPortAuthViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.OpenVpnProtocolViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.VpnTunnelConfigurationViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.WireGuardCipherPortAuthViewHolder;
import net.qualelio.openvpn.client.screens.main.viewHolders.WireGuardProtocolViewHolder;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;
import net.qualelio.openvpn.client.wgutil.WireGuardKeyRefresherAPI;

import org.json.JSONObject;

public enum VpnProtocol {
    OpenVpn {
        // Builds an OpenVPN config file from the settings and the default-site supplier, then
        // falls back to the default configuration; it returns null when neither attempt gives an
        // existing file.
        @Override
        public final DaemonMonitor create(final DefaultVpnProtocolDaemonCreator protocolDaemonCreator) {
            DefaultVpnProtocolDaemonCreator.LOGGER.info("Create OpenVpnDaemonMonitor");
            final DaemonMonitorImpl daemonMonitor;
            // Same lock object as WireGuard.create, so switching protocols mid-creation waits for
            // the running create to finish.
            synchronized (protocolDaemonCreator) {
                final OpenVpnConfigurationCreator configurationCreator = new OpenVpnConfigurationCreator(
                        protocolDaemonCreator.applicationContext,
                        protocolDaemonCreator.preferences,
                        protocolDaemonCreator.getDefaultQualelioSite
                );
                // A null result and a path missing on disk are both treated as failure and trigger
                // the fallback.
                File configFile = configurationCreator.create();
                if (configFile == null || !configFile.exists()) {
                    // fall back to the default configuration
                    configFile = configurationCreator.createDefaultConfiguration();
                    if (configFile == null || !configFile.exists()) {
                        DefaultVpnProtocolDaemonCreator.LOGGER.error("Unable to create the configuration file from the settings. ");
                        return null;
                    }
                }
                if (DefaultVpnProtocolDaemonCreator.LOGGER.isTraceEnabled()) {
                    DefaultVpnProtocolDaemonCreator.LOGGER.trace(configFile.toString());
                }
                // The monitor is built from the file inside the lock and only returned after the
                // lock is released.
                daemonMonitor = protocolDaemonCreator.newDaemonMonitor(configFile);
            }
            return daemonMonitor;
        }


        // Depends on the site alone; the config argument is not read for OpenVPN.
        @Override
        public final boolean isSupported(final QualeLioConfigImpl qualeLioConfig, final QualeLioServerSite qualeLioServerSite) {
            return qualeLioServerSite.isOpenVPNSupported();
        }


        // Fills the OpenVPN protocol spinner for the site, then shows the three OpenVPN spinners
        // and sets the three WireGuard spinners to GONE, so only one protocol's controls are
        // visible.
        @Override
        public final void refreshConfiguration(
                final VpnTunnelConfigurationViewHolder viewHolders,
                final QualeLioServerSite qualeLioServerSite
        ) {
            OpenVpnProtocolViewHolder  mainActivityVpnConfigurationViewHolder = viewHolders.openVpnProtocolViewHolder;
            mainActivityVpnConfigurationViewHolder.setOpenvpnProtocolSpinner(qualeLioServerSite);

            mainActivityVpnConfigurationViewHolder.openvpnProtocolSpinner.setVisibility(View.VISIBLE);
            viewHolders.wireGuardProtocolViewHolder.wireguardProtocolSpinner.setVisibility(View.GONE);

            final OpenVpnCipherPortAuthViewHolder vpn = viewHolders.openvpnCipherPortAuthViewHolder;
            vpn.openvpnPortAuthSpinner.setVisibility(View.VISIBLE);
            vpn.openvpnCipherSpinner.setVisibility(View.VISIBLE);

            final WireGuardCipherPortAuthViewHolder wireguard = viewHolders.wireGuardCipherPortAuthViewHolder;
            wireguard.wireguardPortAuthSpinner.setVisibility(View.GONE);
            wireguard.wireguardCipherSpinner.setVisibility(View.GONE);
        }
    },
    WireGuard {
        // Optionally refreshes a dedicated-IP key, stores a configuration id and assembles the
        // lifecycle handlers. It then returns a custom-config monitor when a personal server
        // matches the site, or a standard monitor whose settings come from the site.
        @Override
        public final DaemonMonitor create(final DefaultVpnProtocolDaemonCreator protocolDaemonCreator) {
            DefaultVpnProtocolDaemonCreator.LOGGER.info("Create WireGuardDaemonMonitor");
            synchronized (protocolDaemonCreator) {
                final QualeLioPreferences preferences = protocolDaemonCreator.preferences;
                QualeLioServerSite site = protocolDaemonCreator.getDefaultQualelioSite.execute();
                // The pool list comes from the site as first fetched, before any key refresh, and
                // is what the WireGuard lifecycle handler receives.
                final IpPoolList ipPoolListForWireGuard = protocolDaemonCreator.qualeLioConfig.getIpPoolListForWireGuard(site);
                final JSONObject credentials = preferences.getCredentials();
                // Credentials count only when both the username and password keys are present.
                final boolean hasCredentials = credentials.has("username") && credentials.has("password");

                // a managed dedicated IP gets a fresh WireGuard key before connecting, if enabled
                if (hasCredentials
                        && !preferences.prefs.getString("security-token", "").isEmpty()
                        && site.hasDedicatedIp()
                        && site.isManagedDedicatedIp()
                        && site.hasDedicatedWireGuardPrivateKey()
                        && preferences.prefs.getBoolean("network.refresh_dedicated_ip_wireguard_private_key_on_connecting", true)) {
                    // Runs only when all six conditions hold: the refresh preference defaults to
                    // true when unset, and a missing security-token reads as empty and blocks the
                    // refresh.
                    new WireGuardKeyRefresherAPI(site, preferences).tryToRefreshWireGuardKey();
                    // Fetches the site again so the configuration id, the personal-server match
                    // and the key given to the monitor all use the site as it is after the
                    // refresh.
                    site = protocolDaemonCreator.getDefaultQualelioSite.execute();
                }

                final QualeLioServerSite.Protocol protocol = preferences.defaultProtocol();
                final String spinnerCipher = preferences.prefs.getString("default-spinner-cipher", "Auto");
                final String cipherName = preferences.prefs.getString("default-cipher-name", "AES-128-GCM");
                // Parts are joined with no separators: with site id "x1", protocol name "P" and
                // the defaults "Auto" and "AES-128-GCM", the id is "WireGuardx1PAutoAES-128-GCM".
                final String configurationId = "WireGuard".concat(site.getId()).concat(protocol.name())
                        .concat(spinnerCipher).concat(cipherName);
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so the id is readable before the monitor is built.
                preferences.prefs.edit().putString("qualelio.vpn.current.connection.configuration.id", configurationId).apply();

                final WireGuardLifeCycleHandlerFactory lifeCycleHandlerFactory = new WireGuardLifeCycleHandlerFactory(
                        protocolDaemonCreator.applicationContext,
                        preferences,
                        protocolDaemonCreator.qualeLioConfig,
                        protocolDaemonCreator.getDefaultQualelioSite
                );
                final EventBusLifeCycleHandler eventBusLifeCycleHandler = new EventBusLifeCycleHandler(
                        protocolDaemonCreator.applicationContext,
                        protocolDaemonCreator.vpnStateController
                );
                // Three handlers in this order are wrapped into a single
                // OpenVpnLifeCycleHandlerImpl, which both kinds of monitor receive.
                final List lifeCycleHandlers = Arrays.asList(new AbstractOpenVpnLifeCycleHandler[]{
                        eventBusLifeCycleHandler,
                        new OpenVpnUsageTrackingLifeCycleHandler(protocolDaemonCreator.applicationContext),
                        lifeCycleHandlerFactory.createWireGuardLifeCycleHandler(ipPoolListForWireGuard)
                });
                final OpenVpnLifeCycleHandlerImpl lifeCycleHandler = new OpenVpnLifeCycleHandlerImpl(lifeCycleHandlers);

                final File finalConfigDir = protocolDaemonCreator.qualeLioConfig.finalConfigDir;
                // Personal servers are read through PreferenceManager's default SharedPreferences
                // for the application context.
                final ArrayList<PersonalRemoteVpnServer> personalRemoteVpnServers =
                        PersonalRemoteVpnServer.getPersonalRemoteVpnServerList(
                                PreferenceManager.getDefaultSharedPreferences(protocolDaemonCreator.applicationContext));

                // look for a personal server matching the selected site
                Optional<PersonalRemoteVpnServer> personalRemoteVpnServer = Optional.absent();
                // The first server whose site, resolved against finalConfigDir, equals the
                // selected site wins; later matches are ignored.
                for (final PersonalRemoteVpnServer server : personalRemoteVpnServers) {
                    if (site.equals(server.getQualeLioServerSite(finalConfigDir))) {
                        personalRemoteVpnServer = Optional.of(server);
                        break;
                    }
                }

                // A matching personal server skips the forceDynamic and dedicated-key settings
                // below entirely.
                if (personalRemoteVpnServer.isPresent()) {
                    return new WireGuardWithCustomConfigDaemonMonitorImpl(
                            protocolDaemonCreator.applicationContext,
                            protocolDaemonCreator.ifConfigFactory,
                            lifeCycleHandler,
                            new DefaultSocketManager(protocolDaemonCreator.applicationContext),
                            personalRemoteVpnServer.get()
                    );
                }

                // Standard monitor: forceDynamic and the private key are reset first, then set
                // from the site.
                final WireGuardDaemonMonitorImpl daemonMonitor = new WireGuardDaemonMonitorImpl(
                        protocolDaemonCreator.applicationContext,
                        protocolDaemonCreator.ifConfigFactory,
                        lifeCycleHandler,
                        new DefaultSocketManager(protocolDaemonCreator.applicationContext)
                );
                daemonMonitor.forceDynamic = false;
                daemonMonitor.dedicatedWireGuardPrivateKey = Optional.absent();
                // Without a dedicated IP, forceDynamic becomes true and no key is passed; with a
                // dedicated IP but no dedicated key, both keep their reset values.
                if (!site.hasDedicatedIp()) {
                    daemonMonitor.forceDynamic = true;
                } else if (site.hasDedicatedWireGuardPrivateKey()) {
                    // The key is passed as the site's Base64 form, only when the site has a
                    // dedicated IP and a dedicated key.
                    daemonMonitor.dedicatedWireGuardPrivateKey = Optional.of(site.getDedicatedWireGuardPrivateKeyBase64());
                }
                return daemonMonitor;
            }
        }


        @Override
        public final boolean isSupported(final QualeLioConfigImpl qualeLioConfig, final QualeLioServerSite qualeLioServerSite) {
            // When the API-level helper reports no WireGuard support, the answer is false whatever
            // the site says.
            if (!ApiLevel14.API_LEVEL.isWireGuardSupported()) {
                return false;
            }
            // Otherwise the site decides, using the WireGuard JSON from the config passed in.
            return qualeLioServerSite.isWireGuardSupported(qualeLioConfig.configProperties.wireGuardJson);
        }


        // Hides the OpenVPN spinners, fills and shows the WireGuard protocol spinner, then
        // rebuilds the adapters of the WireGuard port and cipher spinners.
        @Override
        public final void refreshConfiguration(
                final VpnTunnelConfigurationViewHolder viewHolders,
                final QualeLioServerSite qualeLioServerSite
        ) {
            OpenVpnProtocolViewHolder  mainActivityVpnConfigurationViewHolder = viewHolders.openVpnProtocolViewHolder;
            mainActivityVpnConfigurationViewHolder.openvpnProtocolSpinner.setVisibility(View.GONE);

            final WireGuardProtocolViewHolder startVpnViewHolder = viewHolders.wireGuardProtocolViewHolder;
            startVpnViewHolder.setWireGuardProtocolSpinner();
            startVpnViewHolder.wireguardProtocolSpinner.setVisibility(View.VISIBLE);

            final OpenVpnCipherPortAuthViewHolder vpn = viewHolders.openvpnCipherPortAuthViewHolder;
            vpn.openvpnPortAuthSpinner.setVisibility(View.GONE);
            vpn.openvpnCipherSpinner.setVisibility(View.GONE);

            final WireGuardCipherPortAuthViewHolder wireguard = viewHolders.wireGuardCipherPortAuthViewHolder;
            final Context context = wireguard.viewContext;
            final Spinner nameSpinner = wireguard.wireguardPortAuthSpinner;
            final Spinner idSpinner = wireguard.wireguardCipherSpinner;

            {
                // Ports come from a fresh QualeLioConfigImpl on each refresh; an empty list leaves
                // the port spinner with no entries.
                final ArrayList<Integer> wireguardPorts = qualeLioServerSite.getWireGuardPorts(
                        new QualeLioConfigImpl(context).configProperties.wireGuardJson);
                // Rows use portauthspinneritem with its start_port_auth text view, the drop-down
                // uses the large layout, and each Integer is shown through its toString.
                final ArrayAdapter<Integer> portDataAdapter =
                        new ArrayAdapter<>(
                                context,
                                R.layout.portauthspinneritem,
                                R.id.start_port_auth,
                                wireguardPorts
                        );
                portDataAdapter.setDropDownViewResource(R.layout.portauthspinneritemlarge);
                nameSpinner.setAdapter(portDataAdapter);
            }

            {
                // The cipher spinner always offers exactly one entry, the chacha20_cipher string
                // resource.
                final List<String> cipherList = new ArrayList<>();
                cipherList.add(context.getString(R.string.chacha20_cipher));
                final ArrayAdapter<String> idSpinnerDataAdapter = new ArrayAdapter<>(
                        context,
                        R.layout.cipherspinneritem,
                        R.id.start_cipher,
                        cipherList
                );
                idSpinnerDataAdapter.setDropDownViewResource(R.layout.cipherspinneritemlarge);
                idSpinner.setAdapter(idSpinnerDataAdapter);
            }

            // Both spinners are made visible only after their new adapters are set.
            nameSpinner.setVisibility(View.VISIBLE);
            idSpinner.setVisibility(View.VISIBLE);
        }
    };

    VpnProtocol() {
    }


    /**
     * Builds the monitor for this protocol from the creator's context, preferences and config; the
     * OpenVpn implementation can return null.
     */
    public abstract DaemonMonitor create(DefaultVpnProtocolDaemonCreator creator);


    /**
     * Whether the given site can use this protocol under the given config.
     */
    public abstract boolean isSupported(QualeLioConfigImpl qualeLioConfig, QualeLioServerSite qualeLioServerSite);


    /**
     * Switches the shared view holders to this protocol's controls for the given site.
     */
    public abstract void refreshConfiguration(VpnTunnelConfigurationViewHolder viewHolders, QualeLioServerSite site);

}
