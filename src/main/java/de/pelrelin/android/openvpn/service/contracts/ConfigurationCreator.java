/*
 * Builds identifier strings for VPN configurations from a protocol, a server site and, for
 * OpenVPN, the transport protocol, device identifier and username. getConfigurationId picks one of
 * two builders based on the VPN protocol. The OpenVPN id is hashed with SHA-256. The WireGuard id
 * stays as plain joined text.
 */
package de.pelrelin.android.openvpn.service.contracts;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

public final class ConfigurationCreator {

    /**
     * Any protocol other than WireGuard or OpenVpn takes the default branch and returns an empty
     * string. The protocol, deviceIdentifier and username are used only for OpenVpn.
     */
    public static String getConfigurationId(final VpnProtocol vpnProtocol, QualeLioServerSite serverName, QualeLioServerSite.Protocol protocol, final String deviceIdentifier, final String username) {
        switch (vpnProtocol) {
            default:
                return "";
            case WireGuard:
                return getWireGuardConfigurationId(serverName);
            case OpenVpn:
                return getOpenVPNConfigurationId(serverName, protocol, deviceIdentifier, username);
        }
    }

    public static String getOpenVPNConfigurationId(QualeLioServerSite serverName, QualeLioServerSite.Protocol protocol, String deviceIdentifier, String username) {
        // The parts are joined with no separators, so the id depends on their order.
        String uniqueId = VpnProtocol.OpenVpn.toString().concat(serverName.getId()).concat(protocol.name()).concat(deviceIdentifier).concat(username);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(uniqueId.getBytes("UTF-8"));
            // A signum of 1 makes BigInteger read the 32 digest bytes as a non-negative number.
            // %064x pads with zeros, so the result is always 64 hex digits, even when the leading
            // bytes are zero.
            return String.format("%064x", new BigInteger(1, hash));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // fall back to the unhashed id
            return uniqueId;
        }
    }

    /**
     * No hashing here: the id is the WireGuard protocol text followed directly by the site id.
     */
    public static String getWireGuardConfigurationId(QualeLioServerSite serverName) {
        return VpnProtocol.WireGuard.toString().concat(serverName.getId());
    }
}
