/*
 * Loads and stores DedicatedIp entries in SharedPreferences under a count key and per-index keys,
 * one per field. The WireGuard private key goes through a Salsa20 instance built from the nonce
 * and key arrays, and the result is kept as Base64 text. The constructor decodes that text and
 * runs it through a Salsa20 built from the same arrays. Entries that fail to load are skipped one
 * by one, and the result sits in a mutable field. Iteration is read-only, replace swaps one entry
 * in place, and save rewrites the whole stored list.
 */
package net.qualelio.openvpn.client.config;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance object holding all dedicated ips.
 * Additionally it provides functions to save a new dedicated ips list to the
 * shared preferences and load the dedicated ips list aswell.
 */
public final class DedicatedIpList implements Iterable<DedicatedIp> {
    /**
     * Logger for this class.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(DedicatedIpList.class);

    /** Key material used to encrypt the stored WireGuard private keys. */
    public static final char[] nonce = {
            '3', 'F', 'I', 'p', '8', 'R', 'Q', 'y'
    };
    /**
     * Used only together with nonce: the constructor and save each build their Salsa20 from both
     * arrays as UTF-8 bytes.
     */
    public static final char[] key = {
            'C', 'h', 'Z', 'Z', 't', 'z', 'h', 'q', 'M', 'P', 'b', '7', 'A', 'y', 'R', 'N', 'Z', 'y', '9', 'l', 't', 'F', '8', 'M', '9', '4', 'C', 'U', 'O', 'm', 'M', 'I'
    };

    /**
     * Mutable after loading: replace edits it, and save takes such a list to persist.
     */
    public ArrayList<DedicatedIp> dedicatedIps;

    /**
     * Retrieves the dedicated ip list saved in the shared preferences.
     */
    public DedicatedIpList(SharedPreferences sharedPref) {
        ImmutableList.Builder<DedicatedIp> builder = ImmutableList.builder();
        try {
            // An UnsupportedEncodingException from here or from decoding a key ends the whole
            // load. Only the entries already added to builder are kept.
            Salsa20 binaryBitmap = new Salsa20(new String(nonce).getBytes("UTF-8"), new String(key).getBytes("UTF-8"));

            int dedicatedIpCounter = sharedPref.getInt("servers.dedicated-ip.count", 0);
            for (int dedicatedIpIdx=0; dedicatedIpIdx<dedicatedIpCounter; dedicatedIpIdx++) {
                // Each index loads independently. A RuntimeException skips only that entry: for
                // example, NullPointerException from DedicatedIp when the dedicated-ip-address key
                // is absent (default null), or IllegalArgumentException from bad Base64 text.
                try {
                    IsoCountryCode countryCode = IsoCountryCode.forIsoCode(sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".country-code", "---"));
                    String comment = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".comment", "");
                    String address = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".ip-address", "");
                    String dedicatedIp = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".dedicated-ip-address", null);
                    String type = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".type", null);
                    String protocol = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".protocol", null);
                    int port = sharedPref.getInt("servers.dedicated-ip.items." + dedicatedIpIdx + ".port", -1);
                    String ports = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".ports", null);
                    // The default "" becomes the tunnel set {""}.
                    String tunnelType = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".tunnel-type", "");
                    int wireGuardPort = sharedPref.getInt("servers.dedicated-ip.items." + dedicatedIpIdx + ".wireguard-port", -1);
                    String wireguardPriKey64 = sharedPref.getString("servers.dedicated-ip.items." + dedicatedIpIdx + ".wireguard-privatekey", "");
                    // An absent key gives "", which decodes to an empty byte array before it
                    // reaches the cipher.
                    String wireGuardPrvKey = new String(binaryBitmap.crypt(Base64.decode(wireguardPriKey64, Base64.DEFAULT)), "UTF-8");
                    builder.add(new DedicatedIp(countryCode, comment, address,
                            protocol, port, ports, dedicatedIp, type, tunnelType, wireGuardPort, wireGuardPrvKey));
                } catch (RuntimeException e) {
                    LOGGER.error("Can't load custom server with dedicated ip from preferences", e);
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Impossible to retrieve Dedicated IP list", e);
        }
        // Copied into an ArrayList so replace can edit it. Positions follow load order, so a
        // skipped entry shifts the later ones down.
        dedicatedIps = new ArrayList(builder.build());
    }

    /**
     * Replaces the dedicated ips stored in the shared preferences.
     *
     * @param sharedPref shared Preferences
     * @param dedicatedIps  dedicated ips to store
     */
    public static void save(SharedPreferences sharedPref, ArrayList<DedicatedIp> dedicatedIps) {
        try {
            Salsa20 binaryBitmap = new Salsa20(new String(nonce).getBytes("UTF-8"), new String(key).getBytes("UTF-8"));

            SharedPreferences.Editor editor = sharedPref.edit();

            // delete the current settings
            int dedicatedIpCounter = sharedPref.getInt("servers.dedicated-ip.count", 0);
            // Removes every key up to the previously stored count before writing, so shrinking the
            // list leaves no stale indexes.
            for (int i=0; i<dedicatedIpCounter; i++) {
                editor.remove("servers.dedicated-ip.items." + i + ".country-code");
                editor.remove("servers.dedicated-ip.items." + i + ".comment");
                editor.remove("servers.dedicated-ip.items." + i + ".ip-address");
                editor.remove("servers.dedicated-ip.items." + i + ".dedicated-ip-address");
                editor.remove("servers.dedicated-ip.items." + i + ".type");
                editor.remove("servers.dedicated-ip.items." + i + ".protocol");
                editor.remove("servers.dedicated-ip.items." + i + ".port");
                editor.remove("servers.dedicated-ip.items." + i + ".ports");
                editor.remove("servers.dedicated-ip.items." + i + ".tunnel-type");
                editor.remove("servers.dedicated-ip.items." + i + ".wireguard-port");
                editor.remove("servers.dedicated-ip.items." + i + ".wireguard-privatekey");
            }
            editor.remove("servers.dedicated-ip.count");

            int index = 0;
            // The count equals the number of items written below, since index advances once per
            // entry.
            editor.putInt("servers.dedicated-ip.count", dedicatedIps.size());
            for (DedicatedIp dedicatedIp : dedicatedIps) {
                // The country is stored as its alpha-3 code, which the constructor passes to
                // IsoCountryCode.forIsoCode.
                editor.putString("servers.dedicated-ip.items." + index + ".country-code", dedicatedIp.countryCode.isoAlpha3Code);
                editor.putString("servers.dedicated-ip.items." + index + ".comment", dedicatedIp.comment);
                editor.putString("servers.dedicated-ip.items." + index + ".ip-address", dedicatedIp.address);
                editor.putString("servers.dedicated-ip.items." + index + ".dedicated-ip-address", dedicatedIp.dedicatedIp);
                editor.putString("servers.dedicated-ip.items." + index + ".type", dedicatedIp.type);
                editor.putString("servers.dedicated-ip.items." + index + ".protocol", dedicatedIp.protocol);
                editor.putInt("servers.dedicated-ip.items." + index + ".port", dedicatedIp.port);
                editor.putString("servers.dedicated-ip.items." + index + ".ports", dedicatedIp.ports);
                // The set is flattened back to the ';' string that the constructor splits again.
                editor.putString("servers.dedicated-ip.items." + index + ".tunnel-type", DedicatedIp.tunnelTypeSetToString(dedicatedIp.tunnelType));
                editor.putInt("servers.dedicated-ip.items." + index + ".wireguard-port", dedicatedIp.wireGuardPort);
                byte[] crypt = binaryBitmap.crypt(dedicatedIp.wireGuardPriKey.getBytes("UTF-8"));
                // NO_WRAP keeps the Base64 value on one line, and Base64.DEFAULT decoding in the
                // constructor accepts it.
                editor.putString("servers.dedicated-ip.items." + index + ".wireguard-privatekey", Base64.encodeToString(crypt, Base64.NO_WRAP));
                index++;
            }

            // commit writes synchronously. If an encoding failure is thrown before this point,
            // none of the removals or puts are applied.
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Impossible to update Dedicated IP list", e);
        }
    }

    @Override
    public Iterator<DedicatedIp> iterator() {
        // Guava's UnmodifiableIterator rejects remove with UnsupportedOperationException, so
        // entries can be read in a for-each loop but not deleted through it. The view reads the
        // live list, so changing dedicatedIps during iteration makes next throw
        // ConcurrentModificationException.
        final Iterator<DedicatedIp> iterator = dedicatedIps.iterator();
        if (iterator instanceof UnmodifiableIterator) {
            return (UnmodifiableIterator<DedicatedIp>) iterator;
        }
        // read-only view of the list iterator
        return new UnmodifiableIterator<DedicatedIp>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public DedicatedIp next() {
                return iterator.next();
            }
        };
    }

    public void replace(int index, DedicatedIp newValues) {
        // Out-of-range indexes, including negative ones, are logged and ignored. In range,
        // removing and then inserting at the same index keeps every other entry's position.
        if (index >= 0 && index < dedicatedIps.size()) {
            dedicatedIps.remove(index);
            dedicatedIps.add(index, newValues);
        } else {
            LOGGER.error("Can not replace index {} in the list", index);
        }
    }
}
