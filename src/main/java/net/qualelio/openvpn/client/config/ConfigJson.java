/*
 * Turns a JSON configuration file into a list of OpenVpnConfigCipher entries for the client.
 * newConfigJson opens config5.json in a given directory and passes the stream to the stream
 * constructor. That constructor parses the text into the json field, or logs the failure and keeps
 * an empty object. getDefaultCiphers reads the "default" object through the static getCiphers; if
 * that throws or yields nothing, it returns a built-in list of sixteen entries. Every constructor
 * assigns json exactly once and never leaves it null, so getDefaultCiphers works on any instance.
 */
package net.qualelio.openvpn.client.config;

import net.qualelio.openvpn.client.util.Utilities;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads config.json.
 * 
 * if no config was retrieved, we provide the hardcoded default config.
 *
 */
public final class ConfigJson {

    public static final Logger LOGGER;

    static {
        LOGGER = LoggerFactory.getLogger(ConfigJson.class);
    }

    /**
     * Parsed configuration root. When nothing could be loaded it is an empty object, so lookups on
     * it throw JSONException rather than NullPointerException.
     */
    public final JSONObject json;

    /**
     * Creates an instance with an empty json object. getDefaultCiphers on it finds no "default"
     * key and returns the built-in list.
     */
    public ConfigJson() {
        json = new JSONObject();
    }
    
    /**
     * Reads the whole stream into a string and parses it, leaving the stream open for the caller
     * to close. A JSON syntax error, a read error or any other runtime exception is logged and
     * leaves json empty, so construction does not fail.
     */
    public ConfigJson(FileInputStream fis) {
        JSONObject json1;
        try {
            json1 = new JSONObject(Utilities.inputStreamToString(fis));
        } catch (JSONException e1) {
            LOGGER.error("Parsing config.json to JSONObject failed", e1);
            json1 = new JSONObject();
        } catch (IOException e2) {
            LOGGER.error("Parsing config.json to JSONObject failed", e2);
            json1 = new JSONObject();
        } catch (RuntimeException e3) {
            LOGGER.error("Parsing config.json to JSONObject failed", e3);
            json1 = new JSONObject();
        }
        // Assigned through json1 so the final field is set exactly once, whichever branch ran.
        json = json1;
    }
    
    /**
     * Builds one OpenVpnConfigCipher per object in the given object's "supportedCiphers" array, in
     * array order. Each object needs the keys "ciphers", "cipher", "port" and "protocol". One
     * missing key throws JSONException out of the whole call, so one bad entry loses the entire
     * list. Optional keys that are absent become Optional.absent().
     */
    public static ArrayList getCiphers(JSONObject json1) throws JSONException {
        JSONArray jciphers = json1.getJSONArray("supportedCiphers");
        ArrayList ciphers = new ArrayList();
        for (int i = 0; i < jciphers.length(); ++i) {
            JSONObject juciphers = (JSONObject)jciphers.get(i);
            ArrayList ciphersL = new ArrayList();
            JSONArray arrJuciphers = juciphers.getJSONArray("ciphers");
            for ( int j = 0; j < arrJuciphers.length(); j++) {
                ciphersL.add(arrJuciphers.getString(j));
            }
            String cipher = juciphers.getString("cipher");
            Integer port = juciphers.getInt("port");
            // The string must match a Protocol constant name exactly. Otherwise valueOf throws
            // IllegalArgumentException, which getDefaultCiphers catches before falling back.
            QualeLioServerSite.Protocol protocol = QualeLioServerSite.Protocol.valueOf(juciphers.getString("protocol"));
            Optional auth = juciphers.has("auth") ? Optional.of(juciphers.getString("auth")) : Optional.absent();
            Optional tlscrypt = juciphers.has("tlscrypt") ? Optional.of(juciphers.getString("tlscrypt")) : Optional.absent();
            Optional tlskey = juciphers.has("tlskey") ? Optional.of(juciphers.getString("tlskey")) : Optional.absent();
            // A missing key gives false without getBoolean being called; the flag is true only
            // when the key exists and holds true.
            boolean defaultC = juciphers.has("default") && juciphers.getBoolean("default") ? true : false;
            Optional scrambleMethod = juciphers.has("scrambleMethod") ? Optional.of(juciphers.getString("scrambleMethod")) : Optional.absent();
            Optional scrambleMask = juciphers.has("scrambleMask") ? Optional.of(juciphers.getString("scrambleMask")) : Optional.absent();
            Optional stunnelPort = Optional.absent();
            // Read with getInt, so a value that cannot be read as an int throws JSONException for
            // the whole list.
            if (juciphers.has("stunnel-port")) {
                Integer v = juciphers.getInt("stunnel-port");
                stunnelPort = Optional.of(v);
            }
            OpenVpnConfigCipher cph = new OpenVpnConfigCipher(cipher, ciphersL, port, protocol, auth, tlscrypt, tlskey, defaultC, scrambleMethod, scrambleMask, stunnelPort);
            // Entries whose cipherName is the string "none" are dropped, so the result can be
            // empty even when the array has elements. For example, a single entry with
            // "cipher":"none" yields an empty list, and getDefaultCiphers then uses its built-in
            // list.
            if (!"none".equals(cph.cipherName)) {
                ciphers.add(cph);
            }
        }
        return ciphers;
    }
    
    /**
     * Opens config5.json in configDir and parses it. A missing file is logged, and the empty
     * instance created up front is returned. Read and parse failures are handled inside the stream
     * constructor, so this method does not throw for them.
     */
    public static ConfigJson newConfigJson(File configDir) {
        ConfigJson cfg = new ConfigJson();
    
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(configDir, "config5.json"));
            final ConfigJson result = new ConfigJson(fis);
            return result;
        } catch (final FileNotFoundException fnfe) {
            LOGGER.error("Loading config.json failed", fnfe);
            return cfg;
        } finally {
            // Runs on both return paths. closeQuietly ignores the null fis left when opening
            // fails.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Returns the ciphers under the "default" key, or the built-in list when that key is absent or
     * malformed or yields no entries. Example: a protocol of "SCTP" makes valueOf throw, the catch
     * leaves ciphers as the empty list from the line above, and all sixteen built-in entries are
     * returned. A new list is built on each call.
     */
    public final ArrayList getDefaultCiphers() {
        ArrayList ciphers = new ArrayList();
        
        try {
            ciphers = getCiphers(json.getJSONObject("default"));
        } catch (JSONException e) {
            LOGGER.error("Cannot parse json", e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Cannot parse json", e);
        }
        
        // config json does not provide this stuff, so we do hardcode it here
        if (ciphers.isEmpty()) {
            ciphers = new ArrayList();
            // The same five cipher names, in this order, go to every built-in entry, and the
            // single toAdd list object is passed to all of them.
            List<String> baseCiph = Arrays.<String>asList("AES-128-GCM", "AES-256-GCM", "AES-256-CBC", "AES-128-CBC", "BF-CBC");
            ArrayList<String> toAdd = new ArrayList<String>(baseCiph);

            // Normal connections
            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 995, QualeLioServerSite.Protocol.UDP, Optional.<String>absent(), Optional.<String>absent(), Optional.<String>absent(), false, Optional.<String>absent(), Optional.<String>absent(), Optional.<Integer>absent()));
            
            // Arguments follow the order used in getCiphers: cipher, cipher list, port, protocol,
            // auth, tlscrypt, tlskey, default flag, scramble method, scramble mask, stunnel port.
            // This UDP entry on port 1912 is one of two marked default; the other is its TCP twin
            // below.
            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 1912, QualeLioServerSite.Protocol.UDP, Optional.of("SHA256"), Optional.<String>absent(), Optional.of("ta.key"), true, Optional.<String>absent(), Optional.<String>absent(), Optional.<Integer>absent()));

            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 1195, QualeLioServerSite.Protocol.UDP, Optional.of("SHA256"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.<String>absent(), Optional.<String>absent(), Optional.<Integer>absent()));
            // Unlike the other entries, the port 53 entries put "ta.key" in the tlscrypt slot and
            // leave tlskey absent.
            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 53, QualeLioServerSite.Protocol.UDP, Optional.of("SHA256"), Optional.of("ta.key"), Optional.<String>absent(), false, Optional.<String>absent(), Optional.<String>absent(), Optional.<Integer>absent()));

            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 1215, QualeLioServerSite.Protocol.UDP, Optional.of("SHA512"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.<String>absent(), Optional.<String>absent(), Optional.<Integer>absent()));
            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 389, QualeLioServerSite.Protocol.UDP, Optional.of("SHA512"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.<String>absent(), Optional.<String>absent(), Optional.<Integer>absent()));

            // scrambled connection
            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 4443, QualeLioServerSite.Protocol.UDP, Optional.of("SHA256"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.of("obfuscate"), Optional.of("2nfQpQaZ6qT242wdpzerQZlnOiycuS"), Optional.<Integer>absent()));

            // TCP connections with stunnel port
            ciphers.add(new OpenVpnConfigCipher("BF-CBC", toAdd, 443, QualeLioServerSite.Protocol.TCP, Optional.<String>absent(), Optional.<String>absent(), Optional.<String>absent(), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8444)));
            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 80, QualeLioServerSite.Protocol.TCP, Optional.<String>absent(), Optional.<String>absent(), Optional.<String>absent(), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8445)));
            // From here on, the TCP entries repeat the seven UDP entries with the same cipher,
            // port, auth and key settings, each adding its own stunnel port. The UDP entries carry
            // none.
            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 995, QualeLioServerSite.Protocol.TCP, Optional.<String>absent(), Optional.<String>absent(), Optional.<String>absent(), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8446)));

            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 1912, QualeLioServerSite.Protocol.TCP, Optional.of("SHA256"), Optional.<String>absent(), Optional.of("ta.key"), true, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8447)));

            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 1195, QualeLioServerSite.Protocol.TCP, Optional.of("SHA256"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8448)));
            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 53, QualeLioServerSite.Protocol.TCP, Optional.of("SHA256"), Optional.of("ta.key"), Optional.<String>absent(), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8453)));

            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 1215, QualeLioServerSite.Protocol.TCP, Optional.of("SHA512"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8449)));
            ciphers.add(new OpenVpnConfigCipher("AES-256-CBC", toAdd, 389, QualeLioServerSite.Protocol.TCP, Optional.of("SHA512"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.<String>absent(), Optional.<String>absent(), Optional.of(8451)));

            // scrambled connection
            ciphers.add(new OpenVpnConfigCipher("AES-128-CBC", toAdd, 4443, QualeLioServerSite.Protocol.TCP, Optional.of("SHA256"), Optional.<String>absent(), Optional.of("ta.key"), false, Optional.of("obfuscate"), Optional.of("2nfQpQaZ6qT242wdpzerQZlnOiycuS"), Optional.of(8450)));

        }
        
        return ciphers;
    }
}
