/*
 * Each lookup mode decides, from the cipher config, whether useDirectIp returns true. DNS always
 * gives false, DIRECT_IP always gives true, and the stealth-only mode decides by the cipher.
 */
package net.qualelio.openvpn.client;

import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;

public enum ServerIpLookupType
{
    DNS {
        @Override
        public boolean useDirectIp(OpenVpnConfigCipher cipher) {
            return false;
        }
    },
    DIRECT_IP {
        @Override
        public boolean useDirectIp(OpenVpnConfigCipher cipher) {
            return true;
        }
    },
    DIRECT_IP_STEALTH_ONLY {
        @Override
        public boolean useDirectIp(OpenVpnConfigCipher cipher) {
            // True only when the cipher has a scramble method.
            return cipher.scrambleMethod.isPresent();
        }
    }
    ;

    public abstract boolean useDirectIp(OpenVpnConfigCipher cipher);
}
