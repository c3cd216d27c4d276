/*
 * Checks that the application's onCreate rewrites preferences kept in an older layout. Each test
 * writes old keys straight into the default SharedPreferences, calls onCreate by hand, and then
 * reads the results two ways: through the app's own readers (QualeLioPreferences, DNSList) and as
 * raw keys, to prove the old keys are gone. The first test covers credentials, proxy type and
 * custom DNS together. The second covers only how a recognised proxy type is stored.
 */
package net.qualelio.openvpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QualeLioApplicationTest {

    /**
     * The cast only succeeds when the test environment has created QualeLioApplication as the
     * application object.
     */
    private final QualeLioApplication app = (QualeLioApplication) RuntimeEnvironment.getApplication();
    /**
     * This is the same default preferences file that the migration reads and writes, so raw keys
     * written here are the ones onCreate finds.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startMigratesTheOldPreferences() {
        // commit writes synchronously, so every old key is in place before onCreate runs. The
        // custom DNS list uses a count key plus items.<index><field> keys; here there is one item,
        // at index 0.
        prefs.edit()
                .putString("username", "alice")
                .putString("password", "s3cret")
                .putString("custom_proxy_type", "carrier-pigeon")
                .putString("nameservers.custom-dns.name", "Home")
                .putString("nameservers.custom-dns.dns1", "10.0.0.53")
                .putInt("nameservers.custom-dns.count", 1)
                .putString("nameservers.custom-dns.items.0name", "Office")
                .putString("nameservers.custom-dns.items.0dns1", "10.1.0.1")
                .putString("nameservers.custom-dns.items.0dns2", "10.1.0.2")
                .commit();

        // The migration runs at this explicit call, after the old keys exist.
        app.onCreate();

        final QualeLioPreferences preferences = new QualeLioPreferences(app);
        assertEquals("alice", preferences.getUsername());
        assertEquals("s3cret", preferences.getPassword());
        assertFalse(prefs.contains("username"));
        assertFalse(prefs.contains("password"));
        // The credentials entry must not contain the user name in readable form.
        assertFalse("stored encrypted", prefs.getString("credentials", "").contains("alice"));

        // An unrecognised proxy type is replaced with NONE instead of being kept.
        assertEquals("NONE", prefs.getString("custom_proxy_type", null));

        // The single custom nameserver, stored as a name plus dns1, comes back as one Nameserver
        // whose first address is dns1.
        final Nameserver nameserver = preferences.getCustomNameServer();
        assertEquals("Home", nameserver.name);
        assertEquals("10.0.0.53", nameserver.getDnsAsString().get(0));
        assertFalse(prefs.contains("nameservers.custom-dns.dns1"));

        // DNSList rebuilds the list from the migrated keys: exactly one entry, with its addresses
        // in dns1, dns2 order.
        final List<Nameserver> custom = new DNSList(app, prefs).customDNSes;
        assertEquals(1, custom.size());
        assertEquals("Office", custom.get(0).name);
        assertEquals("10.1.0.1,10.1.0.2", String.join(",", custom.get(0).getDnsAsString()));
        assertFalse(prefs.contains("nameservers.custom-dns.items.0dns1"));
    }

    @Test
    public void knownProxyTypeIsKeptInItsCanonicalForm() {
        prefs.edit().putString("custom_proxy_type", "stealth").commit();

        app.onCreate();

        // A known type written in lower case is stored upper-case, so stealth becomes STEALTH, and
        // stealthActive then reports true.
        assertEquals("STEALTH", prefs.getString("custom_proxy_type", null));
        assertTrue(new QualeLioPreferences(app).stealthActive());
    }
}
