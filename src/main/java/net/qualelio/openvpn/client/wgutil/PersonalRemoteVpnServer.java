/*
 * Keeps user-supplied WireGuard servers in SharedPreferences under indexed keys and turns each one
 * into a server site. Loading reads the count key, then the country-code, comment and config keys
 * for each index. save rewrites that same key set from a list, and removeAll saves an empty list.
 * save stores the parsed configuration's originalContent under the config key, and the loader
 * parses that text again. getQualeLioServerSite builds a DedicatedIp from the country, the comment
 * and the peer endpoint.
 */
package net.qualelio.openvpn.client.wgutil;

import android.content.SharedPreferences;

import de.pelrelin.android.openvpn.shared.util.EndPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.QualeLioServerSiteImpl;
import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PersonalRemoteVpnServer {

    public final static Logger LOGGER = LoggerFactory
            .getLogger(PersonalRemoteVpnServer.class);

    public final IsoCountryCode countryCode;
    public final String comment;
    public final WireGuardClientConfiguration config;

    public PersonalRemoteVpnServer(IsoCountryCode countryCode, String comment,
                                   WireGuardClientConfiguration config) {
        this.countryCode = countryCode;
        this.comment = comment;
        this.config = config;
    }

    public static ArrayList<PersonalRemoteVpnServer> getPersonalRemoteVpnServerList(
            final SharedPreferences prefs) {
        final ArrayList<PersonalRemoteVpnServer> servers =
                new ArrayList<PersonalRemoteVpnServer>();
        // A missing count key yields 0, so a store that was never saved gives an empty list.
        final int count = prefs.getInt(
                "servers.personal-remote-vpn.count", 0);
        for (int i = 0; i < count; ++i) {
            try {
                final IsoCountryCode countryCode = IsoCountryCode
                        .forIsoCode(prefs.getString(
                                "servers.personal-remote-vpn.items." + i
                                        + ".country-code",
                                "---"));
                final String comment = prefs.getString(
                        "servers.personal-remote-vpn.items." +
                                i + ".comment",
                        "");
                final String cfg = prefs.getString(
                        "servers.personal-remote-vpn.items." + i +
                                ".config",
                        "");

                // Parsing skips the key check. A WireGuardException or RuntimeException while
                // reading index i drops only that entry, so the list can be shorter than count:
                // count 3 with item 1 broken returns items 0 and 2.
                servers.add(new PersonalRemoteVpnServer(countryCode, comment,
                        WireGuardClientConfiguration
                                .parseWireGuardConfigurationWithoutKeyCheck(
                                        cfg)));
            } catch (final WireGuardException | RuntimeException e) {
                LOGGER.error("Can't load Personal Remote Vpn server with " +
                        "config from preferences", e);
            }
        }
        return servers;
    }

    public static void save(final SharedPreferences prefs,
                            final List<PersonalRemoteVpnServer> servers) {
        SharedPreferences.Editor editor = prefs.edit();

        // The old count is read first so every stored index can be removed. With an old count of 5
        // and two new servers, items 0 to 4 are cleared; otherwise items 2 to 4 would linger as
        // stale keys.
        int count = prefs.getInt("servers.personal-remote-vpn.count", 0);

        for (int i = 0; i < count; ++i) {
            editor.remove("servers.personal-remote-vpn.items." + i
                    + ".country-code");
            editor.remove("servers.personal-remote-vpn.items." + i
                    + ".comment");
            editor.remove("servers.personal-remote-vpn.items." + i
                    + ".config");
        }
        editor.remove("servers.personal-remote-vpn.count");

        editor.putInt("servers.personal-remote-vpn.count",
                servers.size());

        // Indices restart at 0 and follow list order, which is the order the loader reads them
        // back.
        int i = 0;
        for (PersonalRemoteVpnServer server : servers) {
            // The loader hands this alpha-3 string back to forIsoCode.
            editor.putString("servers.personal-remote-vpn.items."
                            + i + ".country-code",
                    server.countryCode.isoAlpha3Code);

            editor.putString("servers.personal-remote-vpn.items."
                            + i + ".comment",
                    server.comment);

            editor.putString("servers.personal-remote-vpn.items."
                            + i + ".config",
                    server.config.originalContent);
            ++i;
        }
        // commit writes synchronously and blocks the calling thread until the preferences are
        // stored.
        editor.commit();
    }

    /**
     * Removes every stored personal server.
     */
    public static void removeAll(final SharedPreferences prefs) {
        // An empty list makes save delete every indexed key up to the old count and store a count
        // of 0.
        save(prefs, new ArrayList<PersonalRemoteVpnServer>());
    }

    public final QualeLioServerSiteImpl getQualeLioServerSite(final File cacheDir) {
        final WireGuardPeer wgPeer = this.config.wgPeer;
        // use defaults when the peer has no endpoint
        final String endpointHost = wgPeer.endpoint.isPresent()
                ? ((EndPoint) wgPeer.endpoint.get()).host : "0.0.0.0";
        final int endpointPort = wgPeer.endpoint.isPresent()
                ? ((EndPoint) wgPeer.endpoint.get()).port : 51820;

        final DedicatedIp dedicatedIp = new DedicatedIp(
                this.countryCode, this.comment, endpointHost, endpointPort
        );
        return dedicatedIp.getServerSite(cacheDir);
    }

}
