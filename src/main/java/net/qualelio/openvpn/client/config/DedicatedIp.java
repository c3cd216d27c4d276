/*
 * Holds one dedicated server entry: either user-added, with a country and a comment, or
 * server-managed, with a non-empty type. It also carries the OpenVPN port and protocol and the
 * WireGuard port and private key. Tunnel types arrive as one ';'-separated string and are kept as
 * a set, and tunnelTypeSetToString turns the set back into that string for storage.
 * mergeDedicatedIp combines two entries that share an address and a dedicated IP, taking port and
 * protocol from the side whose set holds an empty token. getSummary and getTitle render display
 * text, getServerSite wraps the entry in a server site, and equals and hashCode cover every field.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;


import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.util.IsoCountryCode;

/**
 * Immutable class holding the information necessary to reach an OpenVPN/WireGuard remote server.
 */
public final class DedicatedIp {
    public final String address;
    public final int wireGuardPort;
    /**
     * For user-added entries, the short constructors set this equal to address.
     */
    public final String dedicatedIp;

    /**
     * location (country) informtion
     */
    public final IsoCountryCode countryCode;
    public final String comment;

    /**
     * connection information
     */
    public final String protocol;
    public final int port;
    public final String ports;
    /**
     * Parsed from the tunnel-type string; "" gives a set holding just the empty string.
     */
    public final HashSet tunnelType;

    /**
     * additional infos only for server managed dedicated ips
     */
    public final String type;

    /**
     * wireguard
     */
    public final String wireGuardPriKey;

    /**
     * User-added entry without WireGuard: the tunnel set is {""}, port and WireGuard port are -1,
     * there is no type, and the private key is empty.
     */
    public DedicatedIp(final IsoCountryCode countryCode, final String comment, final String address) {
        this(countryCode, comment, address,
                null, -1, null,
                address, null, "", -1, "");
    }

    /**
     * User-added WireGuard entry. isWireGuardSupport is true only when wireGuardPort is above 0.
     */
    public DedicatedIp(final IsoCountryCode countryCode, final String comment, final String address, final int wireGuardPort) {
        this(countryCode, comment, address,
                null, -1, null,
                address, null, "WireGuard", wireGuardPort, "");
    }

    /**
     * Create a new DedicatedIp instance without country code and comment.
     */
    public DedicatedIp(final String address, final String protocol, final int port, final String ports, final String dedicatedIp,
                       final String type, final String tunnelType, final int wireGuardPort, final String wireGuardPriKey) {
        // Used for server-managed entries and merge results, so the country is IsoCountryCode.NULL
        // and the comment is empty.
        this(IsoCountryCode.NULL, "", address,
                protocol, port, ports,
                dedicatedIp, type, tunnelType, wireGuardPort, wireGuardPriKey);
    }

    /**
     * Constructs an "immutable" representation of a DedicatedIp.
     *
     * @param address           Mandatory, 32bit (IPv4) or 128bit (IPv6) internet address
     * @param comment          Mandatory, user definable name
     * @param countryCode Mandatory
     * @param dedicatedIp Mandatory, the dedicated ip address
     */
    public DedicatedIp(final IsoCountryCode countryCode, final String comment, final String address,
                       final String protocol, final int port, final String ports,
                       final String dedicatedIp,
                       final String type, final String tunnelType, final int wireGuardPort, final String wireGuardPriKey
    ) {
        Preconditions.checkNotNull(countryCode, "countryCode");
        this.countryCode = countryCode;
        Preconditions.checkNotNull(comment, "comment");
        this.comment = comment;
        Preconditions.checkNotNull(address, "address");
        this.address = address;
        // Lower-cased so that equals treats "UDP" and "udp" as the same protocol; null stays null.
        this.protocol = protocol == null ? null : protocol.toLowerCase();
        this.port = port;
        this.ports = ports;
        Preconditions.checkNotNull(dedicatedIp, "dedicatedIp");
        this.dedicatedIp = dedicatedIp;
        this.type = type;
        // tunnelType must be non-null, or split throws NullPointerException. String.split drops
        // trailing empty tokens but keeps leading ones: "WireGuard;" gives {WireGuard},
        // ";WireGuard" gives {"", WireGuard}, and "" alone gives {""}.
        this.tunnelType = new HashSet(Arrays.asList(tunnelType.split(";")));
        this.wireGuardPort = wireGuardPort;
        this.wireGuardPriKey = wireGuardPriKey;
    }

    /**
     * Example: address "a", dedicatedIp "b", type "dedicated", tunnel set {WireGuard} and port
     * 51820 give "a ( b )\nWireGuard Port:51820". A user-added entry without WireGuard gives just
     * the address.
     */
    public String getSummary() {
        final StringBuilder sb = new StringBuilder();
        if (isServerManagedDedicatedServer()) {
            sb.append(address);
            if (dedicatedIp != null && !dedicatedIp.isEmpty()) {
                sb.append(" ( ");
                sb.append(dedicatedIp);
                sb.append(" )");
            }
        } else {
            sb.append(address);
        }

        if (isWireGuardSupport()) {
            sb.append("\nWireGuard Port:");
            sb.append(wireGuardPort);
        }

        return sb.toString();
    }

    public String getTitle(Context context) {
        StringBuilder titleValue = new StringBuilder();
        // A server-managed entry gets a fixed title: type "dedicated" selects the dedicated title,
        // and any other non-empty type selects the port-forward title.
        if (isServerManagedDedicatedServer()) {
            if (type != null && type.equals("dedicated")) {
                titleValue.append(context.getString(R.string.dedicated_ip_title));
            } else {
                titleValue.append(context.getString(R.string.dedicated_ip_port_forward_title));
            }
        } else {
            titleValue.append(context.getString(countryCode.nameId));

            // The comment is appended only when it has non-blank text, so a comment of spaces
            // leaves just the country name.
            String trimmedComment = comment.trim();
            if (!trimmedComment.isEmpty()) {
                titleValue.append(" - ");
                titleValue.append(trimmedComment);
            }
        }

        return titleValue.toString();
    }

    /**
     * get server site
     */
    public QualeLioServerSiteImpl getServerSite(File cacheDir) {

        // Select default ciphers
        ArrayList<String> defaultCiphers = ConfigJson.newConfigJson(cacheDir).getDefaultCiphers();

        // Built with the alpha-3 country code, the comment as name, the two dedicated config file
        // names, a zero GeoLocation and this entry. The default ciphers are read from the cached
        // config in cacheDir.
        QualeLioServerSiteImpl serverSite = new QualeLioServerSiteImpl(countryCode.isoAlpha3Code,
                comment,
                "dedicated-udp.conf", "dedicated-tcp.conf",
                false, false,
                cacheDir,
                defaultCiphers,
                new GeoLocation(0.0, 0.0),
                this);

        return serverSite;
    }

    /**
     * Server managed entries carry a non-empty type.
     */
    public boolean isServerManagedDedicatedServer() {
        return type != null && !type.isEmpty();
    }

    public boolean isWireGuardSupport() {
        // Requires both the WireGuard token and a positive port, so a WireGuard entry loaded with
        // port -1 is reported as unsupported.
        return tunnelType.contains("WireGuard") && wireGuardPort > 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(countryCode, comment, address, protocol, port, ports, dedicatedIp, type, tunnelType, wireGuardPort, wireGuardPriKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DedicatedIp dips = (DedicatedIp) o;
        // Compares the same eleven fields that hashCode hashes, so equal objects get equal hashes.
        // countryCode is compared with ==.
        return port == dips.port &&
                wireGuardPort == dips.wireGuardPort &&
                countryCode == dips.countryCode &&
                Objects.equals(comment, dips.comment) &&
                Objects.equals(address, dips.address) &&
                Objects.equals(protocol, dips.protocol) &&
                Objects.equals(ports, dips.ports) &&
                Objects.equals(dedicatedIp, dips.dedicatedIp) &&
                Objects.equals(type, dips.type) &&
                Objects.equals(tunnelType, dips.tunnelType) &&
                Objects.equals(wireGuardPriKey, dips.wireGuardPriKey);
    }

    public static DedicatedIp mergeDedicatedIp(DedicatedIp dip1, DedicatedIp dip2) throws DedicatedIpException {
        // 保存临时数据
        String tmpWireGuardPriKey1 = dip1.wireGuardPriKey;
        HashSet tmpTunnelType1 = dip1.tunnelType;
        String tmpWireGuardPriKey2 = dip2.wireGuardPriKey;
        HashSet tmpTunnelType2 = dip2.tunnelType;

        // Both entries must share address and dedicated IP; otherwise DedicatedIpException is
        // thrown and nothing is merged.
        if (!dip1.address.equals(dip2.address)) {
            throw new DedicatedIpException("DedicatedIp Merge failed: can not compare different ips");
        } else if (!dip1.dedicatedIp.equals(dip2.dedicatedIp)) {
            throw new DedicatedIpException("DedicatedIp Merge failed: can not compare different ips");
        } else {
            int tmpPort = 0;
            String tmpProtocol = "";
            // Port and protocol come from the side whose tunnel set holds the empty token while
            // the other's does not. If both or neither hold it, port stays 0 and protocol stays
            // "". Example: dip1 {""} with 1194 and udp, plus dip2 {WireGuard}, gives 1194 and udp.
            if (tmpTunnelType1.contains("") && !tmpTunnelType2.contains("")) {
                tmpPort = dip1.port;
                tmpProtocol = dip1.protocol;
            } else if (!tmpTunnelType1.contains("") && tmpTunnelType2.contains("")) {
                tmpPort = dip2.port;
                tmpProtocol = dip2.protocol;
            }

            // The union of both tunnel sets, flattened to the ';' string that the constructor
            // splits again.
            Set tmpTunnelTypes = new HashSet();
            tmpTunnelTypes.addAll(tmpTunnelType1);
            tmpTunnelTypes.addAll(tmpTunnelType2);
            String tunnelTypes = tunnelTypeSetToString(tmpTunnelTypes);

            // The first side with WireGuard support gives the port, else -1. The private key
            // likewise takes the first non-empty value, else "".
            int finalWireGuardPort = dip1.isWireGuardSupport()?dip1.wireGuardPort:(dip2.isWireGuardSupport()?dip2.wireGuardPort:-1);
            String finalWireGuardPrvKey = !tmpWireGuardPriKey1.isEmpty() ? tmpWireGuardPriKey1 : (!tmpWireGuardPriKey2.isEmpty() ? tmpWireGuardPriKey2 : "");
            // Differing types, including one side being null, collapse to "dedicated"; equal types
            // are kept as they are.
            String finalType = Objects.equals(dip1.type, dip2.type) ? dip1.type : "dedicated";
            // The nine-argument constructor drops country and comment. ports is taken from dip1
            // only.
            return new DedicatedIp(dip1.address, tmpProtocol, tmpPort, dip1.ports, dip1.dedicatedIp, finalType, tunnelTypes, finalWireGuardPort, finalWireGuardPrvKey);
        }
    }

    public static String tunnelTypeSetToString(Set tmpTunnelTypes) {
        StringBuilder sb = new StringBuilder();
        Iterator i = tmpTunnelTypes.iterator();

        // The separator is added before every element after the first, and the element is appended
        // in the loop's update step. With the set's iteration order, {A, B} gives "A;B" or "B;A".
        // An empty set gives "", and so does {""}, which the constructor parses back to {""}.
        for(int i2 = 0; i.hasNext(); sb.append((String)i.next())) {
            if (i2++ != 0) {
                sb.append(";");
            }
        }
        return sb.toString();
    }
}
