/*
 * Builds the client-side settings of one WireGuard tunnel, either from an uploaded INI-style
 * WireGuard config file or from a JSON answer from a server. Both parsers gather the interface
 * address, key pair, peer public key, allowed IPs, endpoint, keepalive, optional preshared key and
 * DNS servers into local values and pass them to the constructor, which groups them into a
 * WireGuardInterface and a WireGuardPeer. The upload path reads at most 1024 bytes and parses the
 * text without touching keys, then derives a missing public key by running the wg tool through the
 * key pair. Every failure surfaces as a WireGuardException whose message is a short error code.
 */
package net.qualelio.openvpn.client.wgutil;

import com.google.common.base.Optional;
import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.EndPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import net.qualelio.openvpn.client.preferences.server.AddPersonalRemoteVpnActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Data class that contains interface and peer configuration of a wireguard profile
public final class WireGuardClientConfiguration {

    // Logger
    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardClientConfiguration.class);

    /**
     * Interface half: the local addresses plus the key pair, whose public key may still be filled
     * in after construction.
     */
    public final WireGuardInterface wgInterface;
    public final WireGuardPeer wgPeer;
    /**
     * Raw list holding the InetAddress objects parsed from DNS entries, in input order; duplicates
     * are kept.
     */
    public final ArrayList dns;
    /**
     * Keeps the exact input this object was parsed from: the config text for uploads, the JSON
     * string for server answers.
     */
    public final String originalContent;

    public WireGuardClientConfiguration(
            String originalContent,
            WireGuardKeyPair keyPair,
            HashSet<CidrPrefix> addresses,
            Optional<EndPoint> endpoint,
            Optional<Integer> keepalive,
            HashSet<CidrPrefix> allowedIPs,
            WireGuardKey peerPublicKey,
            Optional<WireGuardKey> presharedKey,
            ArrayList dns) {
        // The sets and list are stored as passed, not copied, so later changes by the caller show
        // through in this object.
        this.originalContent = originalContent;
        this.wgInterface = new WireGuardInterface(addresses, keyPair);
        this.wgPeer = new WireGuardPeer(allowedIPs, endpoint, keepalive, peerPublicKey, presharedKey);
        this.dns = dns;
    }

    // Generates a WireGuardClientConfiguration from an upload wireguard config file
    public static WireGuardClientConfiguration parseWireGuardConfigurationWithKeyCheck(AddPersonalRemoteVpnActivity c, InputStream is) throws WireGuardException {

        // Read the profile file in
        try {
            // One byte more than the limit, so a read that fills the whole buffer (1025 bytes)
            // proves the input exceeds 1024 bytes.
            byte[] inputBuffer = new byte[1024 + 1];

            // Read the config file in
            int readBytes = is.read(inputBuffer);
            if (readBytes > 1024) {
                LOGGER.error("WireGuard: configuration too big");
                throw new WireGuardException("configuration-malformed");
            }
            // A read returning -1 (end of stream at once) or 0 bytes both count as an empty
            // configuration.
            if (readBytes <= 0) {
                LOGGER.error("WireGuard: configuration is empty");
                throw new WireGuardException("configuration-malformed");
            }

            // Only the bytes actually read are decoded, using the platform default charset.
            String configString = new String(Arrays.copyOfRange(inputBuffer, 0, readBytes));
            WireGuardClientConfiguration profile = parseWireGuardConfigurationWithoutKeyCheck(configString);

            // Generate the profiles public key
            WireGuardKeyPair keyPair = profile.wgInterface.keyPair;
            // The public key is null only when the text had a PrivateKey line, because that
            // constructor leaves it unset; without one, the default pair holds empty keys and
            // nothing is generated. Generation runs the wg tool and can throw WireGuardException.
            if (keyPair.publicKey == null)
                keyPair.publicKey = keyPair.generatePublicKeyFromPrivateKey(c);

            return profile;

        } catch (IOException e) {
            LOGGER.error("WireGuard: configuration could not be read", e);
            throw new WireGuardException("configuration-read-error");
        }
    }

    // Generate a WireGuardClientConfiguration from string
    public static WireGuardClientConfiguration parseWireGuardConfigurationWithoutKeyCheck(final String configuration) throws WireGuardException {
        // Count the [Peer] sections
        int peerCount = 0;
        int peerIndex = 0;
        // Each hit moves the search start one character past the match, so every occurrence is
        // counted, including ones inside comment lines; text with two [Peer] headers yields 2 and
        // is rejected below.
        while ((peerIndex = configuration.indexOf("[Peer]", peerIndex)) != -1) {
            peerCount++;
            peerIndex++;
        }

        // Rejected here when the peer count is not one, or when none of the listed key names
        // appears anywhere. Per-line checks below catch other problems.
        if (peerCount != 1 || (!configuration.contains("PrivateKey")
                && !configuration.contains("Address")
                && !configuration.contains("PublicKey")
                && !configuration.contains("AllowedIps")
                && !configuration.contains("Endpoint"))) {

            LOGGER.error("WireGuard: configuration malformed");

            throw new WireGuardException("configuration-malformed");
        }

        BufferedReader reader = new BufferedReader(new StringReader(configuration));

        try {
            // Defaults used when a key is missing: an empty key pair and peer key, empty sets and
            // list, absent optionals. The loop requires none of the keys, so a file without an
            // Endpoint line still parses.
            WireGuardKeyPair keyPair = new WireGuardKeyPair();
            HashSet<CidrPrefix> addresses = new HashSet<>();
            ArrayList dns = new ArrayList<String>();
            WireGuardKey peerPublicKey = new WireGuardKey("");
            HashSet<CidrPrefix> allowedIPs = new HashSet<>();
            Optional<WireGuardKey> presharedKey = Optional.absent();
            Optional<EndPoint> endpoint = Optional.absent();
            Optional<Integer> keepalive = Optional.absent();

            // Read in each line
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose very first character is '#' are skipped; this check runs before
                // trimming, so an indented comment goes on to the '=' check.
                if (line.startsWith("#"))
                    continue;

                line = line.trim();

                // Section headers are skipped without tracking which section is open, so each key
                // is assigned by name alone, whichever section it appears in.
                if (line.isEmpty()
                        || line.compareTo("[Interface]") == 0
                        || line.compareTo("[Peer]") == 0)
                    continue;

                // Splits at the first '=', which keeps base64 padding in the value: 'PrivateKey =
                // abc=' gives the key 'PrivateKey' and the value 'abc='.
                int equalsIndex = line.indexOf("=");
                if (equalsIndex < 0) {
                    LOGGER.error("WireGuard: configuration malformed");
                    throw new WireGuardException("configuration-malformed");
                }
                String key = line.substring(0, equalsIndex).trim();
                String value = line.substring(equalsIndex + 1).trim();

                // Keys compare case-sensitively, and unknown keys fall through every branch and
                // are ignored. A repeated key overwrites its earlier value, except Address, DNS
                // and AllowedIPs, which accumulate.
                if (key.compareTo("PrivateKey") == 0) {
                    keyPair = new WireGuardKeyPair(value);
                } else if (key.compareTo("Address") == 0) {
                    addresses.add(CidrPrefix.parseNotNormalizedCidr(value));
                } else if (key.compareTo("DNS") == 0) {
                    // Each comma-separated entry must be an IP literal; InetAddresses.forString
                    // throws IllegalArgumentException otherwise, which the outer catch turns into
                    // configuration-read-error.
                    String[] dns_servers = value.split(",");
                    for (int i = 0; i < dns_servers.length; i++)
                        dns.add(InetAddresses.forString(dns_servers[i].trim()));
                } else if (key.compareTo("PublicKey") == 0) {
                    peerPublicKey = new WireGuardKey(value);
                } else if (key.compareTo("PresharedKey") == 0) {
                    presharedKey = Optional.of(new WireGuardKey(value));
                } else if (key.compareTo("AllowedIPs") == 0) {
                    String[] allowed_ip = value.split(",");

                    for (int i = 0; i < allowed_ip.length; i++) {
                        try {
                            CidrPrefix tempCidr = CidrPrefix.parseCidr(allowed_ip[i].trim());
                            allowedIPs.add(tempCidr);
                        } catch (Exception e) {
                            LOGGER.error("WireGuard: allowed ip malformed: {}", value);
                        }
                    }

                    // The set spans all AllowedIPs lines seen so far, so this throws only when no
                    // valid entry has been parsed yet; a file with no AllowedIPs line never
                    // reaches this and returns an empty set.
                    if (allowedIPs.isEmpty()) {
                        LOGGER.error("WireGuard: no valid allowed ip found in configuration");
                        LOGGER.error("WireGuard: configuration malformed");
                        throw new WireGuardException("configuration-malformed");
                    }

                } else if (key.compareTo("PersistentKeepalive") == 0) {
                    // Integer.parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so a non-numeric keepalive ends as
                    // configuration-read-error.
                    keepalive = Optional.of(Integer.parseInt(value));
                } else if (key.compareTo("Endpoint") == 0) {
                    EndPoint temp_endpoint = EndPoint.parse(value);
                    endpoint = Optional.of(temp_endpoint);
                }
            }

            // The full input string, not just the parsed parts, becomes originalContent.
            return new WireGuardClientConfiguration(
                    configuration,
                    keyPair,
                    addresses,
                    endpoint,
                    keepalive,
                    allowedIPs,
                    peerPublicKey,
                    presharedKey,
                    dns);

        } catch (IOException | IllegalArgumentException e) {
            // Parse errors signalled by IllegalArgumentException land here and get the read-error
            // code, not configuration-malformed.
            LOGGER.error("WireGuard: error while reading configuration", e);
            throw new WireGuardException("configuration-read-error");
        }
    }


    // Parses the WireGuard server answer to WireGuardClientConfiguration
    public static WireGuardClientConfiguration parseWireGuardServerResponse(WireGuardKeyPair wgKeyPair, String serverAnswer) throws WireGuardException {

        // Parse Server answer
        JSONObject obj;

        LOGGER.debug("Parsing server response...");
        try {
            obj = new JSONObject(serverAnswer);

        } catch (JSONException e1) {
            LOGGER.error("WireGuard: malformed server answer {}", serverAnswer);
            throw new WireGuardException("server-answer-malformed");
        }

        // A syntactically valid but empty object such as {} is rejected separately from malformed
        // JSON.
        if (obj.length() == 0) {
            LOGGER.error("WireGuard: empty configuration from server received");
            throw new WireGuardException("server-answer-malformed");
        }

        // The presence of an Error key alone is enough to reject the answer; its value is only
        // logged.
        if (obj.has("Error")) {
            LOGGER.error("WireGuard: error while getting configuration from server {}", obj.toString());
            throw new WireGuardException("server-answered-error");
        }

        LOGGER.debug("Parsing server local ip...");
        // Parsing Server
        CidrPrefix server_local_ip;
        try {
            // client_ipv4 becomes the only interface address; getString throws JSONException when
            // the key is missing.
            server_local_ip = CidrPrefix.parseNotNormalizedCidr(
                    obj.getString(
                            "client_ipv4"));
        } catch (IllegalArgumentException | JSONException e) {
            LOGGER.error("It was not possible to parse the local IP from server response: {}", obj.toString(), e);
            throw new WireGuardException("parsing-server-answer-failed");
        }

        LOGGER.debug("Parsing server endpoint...");
        EndPoint server_endpoint;
        try {
            // Host and port arrive as two fields and are joined as host:port before parsing;
            // getInt throws JSONException when the port is missing or not a number.
            server_endpoint = EndPoint.parse(
                    obj.getString("vpn_server_address") +
                            ":" + obj.getInt("vpn_server_port")
            );
        } catch (IllegalArgumentException | JSONException e) {
            LOGGER.error("It was not possible to parse the EndPoint from server response: {}", obj.toString(), e);
            throw new WireGuardException("parsing-server-answer-failed");
        }

        LOGGER.debug("Parsing allowedIp...");
        CidrPrefix allowed_ip;
        try {
            // routes is read as a single CIDR string and becomes the only allowed IP.
            allowed_ip = CidrPrefix.parseCidr(
                    obj.getString("routes")
            );
        } catch (IllegalArgumentException | JSONException e) {
            LOGGER.error("It was not possible to parse the allowedIp (aka routes) from server response: {}", obj.toString(), e);
            throw new WireGuardException("parsing-server-answer-failed");
        }

        LOGGER.debug("Parsing server Public Key...");
        WireGuardKey server_publickey;
        try {
            // The key text is taken as is; no base64 or length check happens here.
            server_publickey = new WireGuardKey(
                    obj.getString("server_public_key")
            );
        } catch (JSONException e) {
            LOGGER.error("It was not possible to parse the server publicKey from server response: {}", obj.toString(), e);
            throw new WireGuardException("parsing-server-answer-failed");
        }

        ArrayList server_dns = new ArrayList();
        try {
            // Each array element must be a string; a missing dns key or a non-string element
            // throws JSONException.
            JSONArray temp_array = obj.getJSONArray("dns");
            for (int i = 0; i < temp_array.length(); i++)
                server_dns.add(
                        InetAddresses.forString(
                                temp_array.getString(i)
                        )
                );
        } catch (JSONException e) {
            LOGGER.error("It was not possible to parse the dns list from server response: {}", obj.toString(), e);
            throw new WireGuardException("parsing-server-answer-failed");
        }


        HashSet<CidrPrefix> addresses = new HashSet<>();
        addresses.add(server_local_ip);

        HashSet<CidrPrefix> allowedIPs = new HashSet<>();
        allowedIPs.add(allowed_ip);

        Optional<EndPoint> endpoint = Optional.of(server_endpoint);
        // Server-provided tunnels always get a keepalive of 15 (seconds, in WireGuard terms) and
        // no preshared key.
        Optional<Integer> keepalive = Optional.of(15);
        Optional<WireGuardKey> optional_server_pk = Optional.absent();

        // The raw JSON answer is stored as originalContent, and the caller's key pair is used
        // unchanged.
        return new WireGuardClientConfiguration(
                serverAnswer,
                wgKeyPair,
                addresses,
                endpoint,
                keepalive,
                allowedIPs,
                server_publickey,
                optional_server_pk,
                server_dns);

    }

}
