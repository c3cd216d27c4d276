/*
 * Picks the server site to use by default. execute reads a stored "default-server" id from the
 * preferences. With no id, it orders every site from the config with a CompareByNameString built
 * from the current location and returns the first one. With an id, it returns the site whose id
 * matches. Both paths fall back to getFirstOrDefaultServer, which returns the config's first site,
 * or the shared NullQualeLioServerSite when the list is empty.
 */
package net.qualelio.openvpn.client.config;

import android.location.Location;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.ArrayList;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode.CompareByNameString;
import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GetDefaultQualelioSite {

    public static final Logger LOGGER = LoggerFactory.getLogger(GetDefaultQualelioSite.class);

    public final QualeLioPreferences preferences;

    public final QualeLioConfigImpl qualeLioConfig;

    public GetDefaultQualelioSite(final QualeLioPreferences preferences, final QualeLioConfigImpl qualeLioConfig) {
        this.preferences = preferences;
        this.qualeLioConfig = qualeLioConfig;
    }

    /**
     * Find the default QualeLio server site.
     * If no default has been set, use the first server sorted relative to the current location.
     *
     * @return the default server site, the first server site, or the null server site if there are none
     */
    public final QualeLioServerSite execute() {
        final String defaultServerSiteId = this.preferences.prefs.getString("default-server", null);

        if (defaultServerSiteId == null) {
            final Location myLocation = this.preferences.getMyLocation();
            // ImmutableSortedSet keeps only one of any sites the comparator ranks as equal, and
            // the first element in its order is the answer.
            final ImmutableSortedSet.Builder<QualeLioServerSite> serverSiteImmutableSortedSet = new ImmutableSortedSet.Builder<QualeLioServerSite>(new CompareByNameString(1, myLocation));
            serverSiteImmutableSortedSet.addAll(this.qualeLioConfig.getServerSites());
            final ImmutableSortedSet<QualeLioServerSite> build = serverSiteImmutableSortedSet.build();
            final ImmutableList<QualeLioServerSite> serverSiteList = build.asList();
            final UnmodifiableIterator<QualeLioServerSite> sorted_iterator = serverSiteList.listIterator(0);
            // An empty site list leaves the iterator empty, so the fallback below returns the null
            // site.
            if (sorted_iterator.hasNext()) {
                return sorted_iterator.next();
            } else {
                return this.getFirstOrDefaultServer();
            }
        }

        // ServerNotFound is thrown and caught right here only to reach the shared fallback when no
        // site id equals the stored id, such as an id absent from the current site list.
        try {
            for (final QualeLioServerSite qualelioSite : this.qualeLioConfig.getServerSites()) {
                if (qualelioSite.getId()
                                .equals(defaultServerSiteId)) {
                    return qualelioSite;
                }
            }
            throw new ServerNotFound();
        } catch (final ServerNotFound ignored) {
            return this.getFirstOrDefaultServer();
        }
    }

    /**
     * Returns the first site in plain list order, not in location order, so it can differ from the
     * result of the no-default path in execute.
     */
    public final QualeLioServerSite getFirstOrDefaultServer() {
        final ArrayList<QualeLioServerSite> serverSiteList = this.qualeLioConfig.getServerSites();
        if (!serverSiteList.isEmpty()) {
            return serverSiteList.get(0);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("No servers found!");
        }
        // Callers always get a site object rather than null.
        return NullQualeLioServerSite.INSTANCE;
    }
}
