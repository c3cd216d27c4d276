/*
 * Sets the list sorting in preferences, sorts the site list read from the config, and compares the
 * ids in order. The alphabetical order does not follow the ids, since GBR-London comes after
 * NLD-Amsterdam; the reverse sorting must be exactly that list backwards. Proximity to the stored
 * location puts JPN-Tokyo first.
 */
package net.qualelio.openvpn.client.screens.serverslist;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.serverslist.sorting.SortServerListItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server list's sort orders over the bundled sites. */
@RunWith(RobolectricTestRunner.class)
public class SortServerListItemsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);

    private List<String> sorted(String sorting) {
        // commit writes synchronously, so SortServerListItems sees the new sorting.
        preferences.prefs.edit().putString("qualelio.server.list.sorting", sorting).commit();
        final List<String> ids = new ArrayList<>();
        // getSortedList yields untyped items, so each is cast to QualeLioServerSite to read its
        // id.
        for (Object site : new SortServerListItems(app, preferences).getSortedList(new QualeLioConfigImpl(app).getServerSites())) {
            ids.add(((QualeLioServerSite) site).getId());
        }
        return ids;
    }

    @Test
    public void eachSortingGivesItsOrder() {
        // The device is prepared first so the sites exist before they are read.
        VpnHost.prepareDevice(app);
        // the device stands in Seoul
        preferences.prefs.edit().putString("qualelio.my.location", "{\"latitude\": \"37.57\", \"longitude\": \"126.98\"}").commit();

        final List<String> byName = Arrays.asList("DEU-Frankfurt", "JPN-Tokyo", "NLD-Amsterdam", "GBR-London", "USA-Dallas");
        assertEquals(byName, sorted("sorting-alphabetical"));
        // The reverse sorting must give exactly the alphabetical list backwards.
        final List<String> reversed = new ArrayList<>(byName);
        Collections.reverse(reversed);
        assertEquals(reversed, sorted("sorting-reverse-alphabetical"));
        assertEquals(Arrays.asList("JPN-Tokyo", "DEU-Frankfurt", "NLD-Amsterdam", "GBR-London", "USA-Dallas"), sorted("sorting-proximity"));
    }
}
