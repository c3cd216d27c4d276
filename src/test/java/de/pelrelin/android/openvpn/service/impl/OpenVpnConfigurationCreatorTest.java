/*
 * Checks the file that OpenVpnConfigurationCreator writes for the daemon, under Robolectric. Each
 * test writes preferences straight into shared preferences with commit, so the values are stored
 * before the creator reads them. It then reads the created file back as a list of lines and looks
 * for whole lines.
 */
package de.pelrelin.android.openvpn.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Files;
import java.util.List;

import net.qualelio.openvpn.client.VpnHost;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The proxy settings in the configuration the daemon is started with. */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnConfigurationCreatorTest {
    final Application app = RuntimeEnvironment.getApplication();
    final QualeLioPreferences preferences = new QualeLioPreferences(app);

    /**
     * A fresh creator is built on every call, so each preference change made between calls shows
     * up in the next file.
     */
    private List<String> daemonConfig() throws Exception {
        return Files.readAllLines(new OpenVpnConfigurationCreator(app, preferences,
                new GetDefaultQualelioSite(preferences, new QualeLioConfigImpl(app))).create().toPath());
    }

    @Test
    public void aCustomProxyOfEachProtocolTypeIsWrittenAndNoneWithout() throws Exception {
        VpnHost.prepareDevice(app);
        preferences.prefs.edit().putString("default-protocol", "TCP").putString("default-cipher", "AES-128-GCM/SHA256/4433")
                .putString("custom_proxy_type", "CUSTOM").putString("custom_proxy_address", "127.0.0.1")
                .putString("custom_proxy_port", "1080").putString("custom_proxy_protocol_type", "SOCKS5").commit();
        // contains on the line list needs an exact whole line, here the proxy keyword, then the
        // address, then the port.
        assertTrue(daemonConfig().contains("socks-proxy 127.0.0.1 1080"));

        preferences.prefs.edit().putString("custom_proxy_protocol_type", "HTTP").commit();
        assertTrue(daemonConfig().contains("http-proxy 127.0.0.1 1080"));

        preferences.prefs.edit().putString("custom_proxy_type", "NONE").commit();
        // toString joins every line into one string, so this fails if "proxy" appears anywhere in
        // the file.
        assertFalse(daemonConfig().toString().contains("proxy"));
    }

    @Test
    public void theServersRemoteLinesStayWithoutTheirPort() throws Exception {
        VpnHost.prepareDevice(app);
        preferences.prefs.edit().putString("default-protocol", "TCP").putString("default-cipher", "AES-128-GCM/SHA256/4433").commit();
        // The cipher preference ends in a port, 4433. The pattern "remote \S+" matches only a line
        // with one token after "remote", so a line such as "remote host 4433" would not count.
        assertTrue(daemonConfig().stream().anyMatch(line -> line.matches("remote \\S+")));
    }
}
