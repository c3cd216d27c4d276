/*
 * Keeps the list of mock locations, loaded from numbered SharedPreferences keys and merged with
 * one default entry per server site. The constructor reads "mocklocation.count" stored items,
 * skipping any that fail to load, then puts at the front each server site's coordinates that are
 * not already present. save writes the current list back under the same keys. Iteration is
 * read-only, but the public locations field can be reassigned.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;

import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MockLocationCoordinatesList implements Iterable<MockLocationCoordinates> {
    public static final Logger LOGGER = LoggerFactory.getLogger(MockLocationCoordinatesList.class);


    public ArrayList<MockLocationCoordinates> locations;

    public MockLocationCoordinatesList(Context context, SharedPreferences prefs) {
        final ImmutableList.Builder<MockLocationCoordinates> builder = new ImmutableList.Builder<>();
        // Each missing key falls back to a default; with no stored count, no items are read.
        for (int i = 0, count = prefs.getInt("mocklocation.count", 0); i < count; ++i) {
            try {
                // Any RuntimeException in this block, for example parseDouble on a malformed
                // number, drops only item i; it is logged and later items still load.
                final String countryCodeString = prefs.getString("mocklocation.items." + i + ".country-code", "---");
                final IsoCountryCode isoCountryCode = IsoCountryCode.forIsoCode(countryCodeString);
                final String komment = prefs.getString("mocklocation.items." + i + ".comment", "");
                final String latitude = prefs.getString("mocklocation.items." + i + ".latitude", "0.0");
                final String longitude = prefs.getString("mocklocation.items." + i + ".longitude", "0.0");
                final String isDefault = prefs.getString("mocklocation.items." + i + ".isDefault", "false");
                final MockLocationCoordinates mockLocationCoordinates =
                    new MockLocationCoordinates(isoCountryCode, komment, Double.parseDouble(latitude), Double.parseDouble(longitude), Boolean.parseBoolean(isDefault));
                builder.add(mockLocationCoordinates);
            } catch (RuntimeException e) {
                LOGGER.error("Can't load custom mock location from preferences", e);
            }
        }
        // Copied into a mutable ArrayList because the merge below replaces the list.
        this.locations = new ArrayList<>(builder.build());
        final QualeLioConfigImpl qualeLioConfig = new QualeLioConfigImpl(context);
        final ArrayList<QualeLioServerSite> serverSiteList = qualeLioConfig.getServerSites();
        // Walking the sites from last to first and putting each new one at the front leaves the
        // new site entries in the config's own order, ahead of stored items. For example, sites A
        // and B with neither stored give A, B, then the stored list.
        for (int i = serverSiteList.size() - 1; i >= 0; i--) {
            final QualeLioServerSite serverSite = serverSiteList.get(i);
            final MockLocationCoordinates newCoordinate =
                new MockLocationCoordinates(IsoCountryCode.forIsoCode(serverSite.getCountryCode()), serverSite.getCityName(), serverSite.getLocation().latitude, serverSite.getLocation().longitude, true);
            // Matching uses full equality, so a site whose coordinates or city changed counts as
            // new. Sites already present are skipped, and earlier sites are still checked.
            if (!this.locations.contains(newCoordinate)) {
                this.locations = new ArrayList<>(new ImmutableList.Builder<MockLocationCoordinates>().add(newCoordinate)
                                                                                                     .addAll(this.locations)
                                                                                                     .build());
            }
        }
    }

    @Override
    public Iterator<MockLocationCoordinates> iterator() {
        return Iterators.unmodifiableIterator(this.locations.iterator());
    }

    /**
     * Makes the preferences match this list exactly, using the key layout the constructor reads.
     */
    public void save(SharedPreferences prefs) {
        final ArrayList<MockLocationCoordinates> mockLocationList = this.locations;
        final SharedPreferences.Editor editor = prefs.edit();

        int index = 0;
        // Removes the items of the old count first, so items beyond the new size do not linger;
        // lower indices are written again below in the same edit.
        for (int i = 0, count = prefs.getInt("mocklocation.count", 0); i < count; ++i) {
            editor.remove("mocklocation.items." + i + ".country-code");
            editor.remove("mocklocation.items." + i + ".comment");
            editor.remove("mocklocation.items." + i + ".latitude");
            editor.remove("mocklocation.items." + i + ".longitude");
            editor.remove("mocklocation.items." + i + ".isDefault");
        }
        editor.remove("mocklocation.count");
        editor.putInt("mocklocation.count", mockLocationList.size());
        
        for (MockLocationCoordinates location : mockLocationList) {
            // The country is stored as its isoAlpha3Code, which the constructor reads back through
            // IsoCountryCode.forIsoCode. The numbers and the flag are stored as strings and read
            // back with parseDouble and parseBoolean.
            editor.putString("mocklocation.items." + index + ".country-code", location.countryCode.isoAlpha3Code);
            editor.putString("mocklocation.items." + index + ".comment", location.comment);
            editor.putString("mocklocation.items." + index + ".latitude", Double.toString(location.latitude));
            editor.putString("mocklocation.items." + index + ".longitude", Double.toString(location.longitude));
            editor.putString("mocklocation.items." + index + ".isDefault", Boolean.toString(location.isDefault));
            index++;
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

}
