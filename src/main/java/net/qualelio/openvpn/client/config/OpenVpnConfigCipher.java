/*
 * Immutable description of one OpenVPN cipher option for a server: cipher name, port, TCP or UDP,
 * an optional auth digest, at most one of a tls-crypt or tls-auth key, optional scramble settings
 * and an optional stunnel port. The constructor rejects invalid combinations up front. compareTo
 * orders options by auth, then port, then cipher name. getCipherId builds a slash-separated id
 * from the name, auth, port and stealth flag.
 */
package net.qualelio.openvpn.client.config;

import com.google.common.base.Optional;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public final class OpenVpnConfigCipher implements Comparable<OpenVpnConfigCipher> {

    public final String cipherName;
    public final ArrayList<String> cipherNameList;
    public final Integer port;
    public final QualeLioServerSite.Protocol protocol;
    public final Optional<String> auth;
    public final Optional<String> tlsCryptKey;
    public final Optional<String> tlsAuthKey;
    public final boolean isDefault;
    public final Optional<String> scrambleMethod;
    public final Optional<String> scrambleMask;
    public final Optional<Integer> stunnelPort;

    public OpenVpnConfigCipher(final String cipherName, final ArrayList<String> cipherNameList, final Integer port, final QualeLioServerSite.Protocol protocol, final Optional<String> auth, final Optional<String> tlsCryptKey, final Optional<String> tlsAuthKey, final boolean isDefault, final Optional<String> scrambleMethod, final Optional<String> scrambleMask, final Optional<Integer> stunnelPort) {
        // port, tlsCryptKey, tlsAuthKey and stunnelPort are dereferenced below, so a null in any
        // of them also throws NullPointerException, but without a field name.
        if (cipherName == null) {
            throw new NullPointerException("cipherName");
        } else if (protocol == null) {
            throw new NullPointerException("protocol");
        }
        // The boxed port is unboxed here; 0 and negative ports are rejected.
        if (port > 65565 || port < 1) {
            throw new InvalidParameterException("Invalid port");
        } else if (protocol != QualeLioServerSite.Protocol.TCP && protocol != QualeLioServerSite.Protocol.UDP) {
            throw new InvalidParameterException("Invalid protocol");
        } else if (tlsCryptKey.isPresent() && tlsAuthKey.isPresent()) {
            throw new InvalidParameterException("TlsCrypt and TlsAuth are mutually exclusive");
        }
        // An absent stunnel port skips this range check.
        if (stunnelPort.isPresent() && (stunnelPort.get() > 65565 || stunnelPort.get() < 1)) {
            throw new InvalidParameterException("Invalid stunnel port");
        }
        this.cipherName = cipherName;
        this.cipherNameList = cipherNameList;
        this.port = port;
        this.protocol = protocol;
        this.auth = auth;
        this.tlsCryptKey = tlsCryptKey;
        this.tlsAuthKey = tlsAuthKey;
        this.isDefault = isDefault;
        this.scrambleMethod = scrambleMethod;
        this.scrambleMask = scrambleMask;
        this.stunnelPort = stunnelPort;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final OpenVpnConfigCipher that = (OpenVpnConfigCipher) o;
        // Compares all eleven fields; Guava's Optional.equals treats two absent values as equal.
        return this.isDefault == that.isDefault && this.cipherName.equals(that.cipherName) && this.cipherNameList.equals(that.cipherNameList) && this.port.equals(that.port) && this.protocol == that.protocol && this.auth.equals(that.auth) && this.tlsCryptKey.equals(that.tlsCryptKey) && this.tlsAuthKey.equals(that.tlsAuthKey) && this.scrambleMethod.equals(that.scrambleMethod) && this.scrambleMask.equals(that.scrambleMask) && this.stunnelPort.equals(that.stunnelPort);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, chained with 31, so ciphers that are equal also hash
        // equally.
        int result = this.cipherName.hashCode();
        result = 31 * result + this.cipherNameList.hashCode();
        result = 31 * result + this.port.hashCode();
        result = 31 * result + this.protocol.hashCode();
        result = 31 * result + this.auth.hashCode();
        result = 31 * result + this.tlsCryptKey.hashCode();
        result = 31 * result + this.tlsAuthKey.hashCode();
        result = 31 * result + (this.isDefault ? 1 : 0);
        result = 31 * result + this.scrambleMethod.hashCode();
        result = 31 * result + this.scrambleMask.hashCode();
        result = 31 * result + this.stunnelPort.hashCode();
        return result;
    }

    @Override
    public int compareTo(final OpenVpnConfigCipher o) {
        // An absent auth sorts as "SHA1". For example, no auth on port 443 against "SHA256" on
        // port 80: "SHA1" is below "SHA256", so the first option comes first despite its higher
        // port.
        final String auth_1 = this.auth.or("SHA1");
        final String auth_2 = o.auth.or("SHA1");
        final Integer port_1 = this.port;
        final Integer port_2 = o.port;

        final int compareAuth = auth_1.compareTo(auth_2);
        if (compareAuth != 0) {
            return compareAuth;
        }

        // For the same auth, compare on port
        if (port_1.intValue() != port_2.intValue()) {
            // Returns -1 or 1 directly instead of subtracting the ports.
            return (port_1 < port_2) ? -1 : 1;
        }

        // Ties fall to the cipher name. compareTo can return 0 for options that equals says differ
        // (for example a different protocol or key), so a sorted set keeps only one of them.
        return this.cipherName.compareTo(o.cipherName);
    }

    public String getCipherId() {
        // For example, cipher "AES-256-GCM" with no auth, port 1194 and a scramble method gives
        // "AES-256-GCM/none/1194/StealthYes"; the protocol is not part of the id.
        return this.cipherName + "/" + this.auth.or("none") + "/" + this.port + (this.scrambleMethod.isPresent() ? "/StealthYes": "");
    }
}
