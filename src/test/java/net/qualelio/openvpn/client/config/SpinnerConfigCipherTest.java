/*
 * Checks the text the port spinner shows. An empty cipher list gives the automatic entry, and a
 * single cipher's port is padded on the left to four characters with figure spaces (U+2007). So
 * 443 gets one figure space, while 1194 stays as it is.
 */
package net.qualelio.openvpn.client.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.base.Optional;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The port spinner's entries, as the main screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class SpinnerConfigCipherTest {
    final Application app = RuntimeEnvironment.getApplication();

    private String displayPort(int port) {
        // A one-cipher list where only the port varies and every optional value is absent.
        final ArrayList<OpenVpnConfigCipher> ciphers = new ArrayList<>();
        ciphers.add(new OpenVpnConfigCipher("AES-128-GCM", new ArrayList<>(), port, QualeLioServerSite.Protocol.UDP,
                Optional.absent(), Optional.absent(), Optional.absent(), false, Optional.absent(), Optional.absent(), Optional.absent()));
        return new SpinnerConfigCipher(ciphers).getDisplayPort(app);
    }

    @Test
    public void portsLineUpInFourColumnsAndTheAutomaticEntryStaysWhole() {
        assertEquals("Automatic port", new SpinnerConfigCipher(new ArrayList()).getDisplayPort(app));
        assertEquals("\u2007443", displayPort(443));
        assertEquals("1194", displayPort(1194));
    }
}
