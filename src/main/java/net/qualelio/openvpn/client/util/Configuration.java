/*
 * Loads the bundled /config.properties resource once, through the shared INSTANCE, and derives
 * startup settings from it: the URL of the configuration text file, an optional signing key and
 * empty default credentials. A missing or unreadable file leaves the properties empty, so each
 * setting takes its fallback instead of failing.
 */
package net.qualelio.openvpn.client.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

    public static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

    public static final Configuration INSTANCE = new Configuration();

    public final URL urlToConfigTxt;
    public final String defaultUserName;
    public final String defaultPassword;
    /**
     * The Ed25519 public key (base64) that signs downloaded configurations; null keeps the key
     * the app embeds.
     */
    public final String configSigningKey;

    public Configuration() {

        // Load bundled properties
        InputStream is = Configuration.class.getResourceAsStream("/config.properties");

        Properties props = new Properties();
        // A missing resource is only logged at debug level; the empty Properties then returns null
        // for every key.
        if (is == null) {
            LOGGER.debug("Configuration: config.properties not found");
        } else {
            try {
                props.load(is);
            } catch (IOException e) {
                LOGGER.error("Reading Configuration Properties", e);
            } finally {
                // Closing in finally releases the stream whether load succeeds or throws.
                IOUtils.closeQuietly(is);
            }
        }

        String bugSenseApiKey = props.getProperty("BugSenseApiKey");
        // A missing or blank key counts as disabled; the value only decides which debug line is
        // logged.
        if (bugSenseApiKey == null || TextUtils.isEmpty(bugSenseApiKey.trim())) {
            bugSenseApiKey = "disabled";
        }
        if ("disabled".equals(bugSenseApiKey)) {
            LOGGER.debug("BugSense is disabled");
        } else {
            LOGGER.debug("BugSense is enabled");
        }

        defaultUserName = "";
        defaultPassword = "";
        try {
            String u = props.getProperty("debug.defaults.urlToConfigTxt");
            if (u == null || TextUtils.isEmpty(u.trim())) {
                u = "https://updates.provider.example/Config/Android.txt";
            }
            if (u.startsWith("http:")) {
                u = u.replaceFirst("^http:", "https:");
            }
            urlToConfigTxt = new URL(u);
        } catch (MalformedURLException e) {
            // Because this is thrown from the constructor, a bad value makes initializing
            // INSTANCE, and so the class itself, fail.
            throw new IllegalArgumentException("value of config property debug.defaults.urlToConfigTxt is not a valid URL", e);
        }

        // Null when the property is absent; a blank value is kept exactly as given.
        configSigningKey = props.getProperty("debug.defaults.configSigningKey");

        String hgChangeSet = props.getProperty("HgChangeSet");
        if (hgChangeSet != null) {
            TextUtils.isEmpty(hgChangeSet.trim());
        }

    }
}
