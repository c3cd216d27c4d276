/*
 * Models one server site, either a regular country and city site or one backed by a dedicated IP,
 * and answers which protocols, ciphers, config files and remote hosts it offers. The constructor
 * works out the supported protocol set and filters the cipher list once, and the later lookups
 * only read those fields. OpenVPN config paths come from Protocol.dispatch, readConfig turns such
 * a file into lines, and getRemotes pulls host names from those lines. WireGuard data comes from
 * the dedicated IP or from the serverSites tree of a WireGuardJson. Equality and hashing both rest
 * on getId.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;
import android.location.Location;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.client.util.Region;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QualeLioServerSiteImpl implements QualeLioServerSite {

    public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioServerSiteImpl.class);

    /**
     * Directory that the udpConfig and tcpConfig file names are resolved against.
     */
    public final File baseDir;
    public final String countryCode;
    public final String cityName;
    public final String udpConfig;
    public final String tcpConfig;
    public final boolean supportsBitTorrent;
    public final boolean isStealth;
    /**
     * With a dedicated IP that has a positive port, this holds only the matching ciphers;
     * otherwise it is the very list passed to the constructor.
     */
    public final ArrayList supportedCiphers;
    public final DedicatedIp dedicatedIp;
    /**
     * Filled only in the constructor and may end up empty when neither config file exists.
     */
    public final HashSet supportedProtocols;
    public final GeoLocation location;

    public QualeLioServerSiteImpl(String countryCode, String cityName, String udpConfig,
                                  String tcpConfig, boolean isStealth,
                                  boolean supportsBitTorrent, File baseDir,
                                  ArrayList supportedCiphers, GeoLocation location, DedicatedIp dedicatedIp) {
        // countryCode, cityName, udpConfig, tcpConfig and baseDir are required; dedicatedIp and
        // location are stored without a check.
        if (countryCode == null) {
            throw new NullPointerException("countryCode");
        }
        if (cityName == null) {
            throw new NullPointerException("cityName");
        }
        if (udpConfig == null) {
            throw new NullPointerException("udpConfig");
        }
        if (tcpConfig == null) {
            throw new NullPointerException("tcpConfig");
        }
        if (baseDir == null) {
            throw new NullPointerException("baseDir");
        }
        this.baseDir = baseDir;
        this.countryCode = countryCode;
        this.cityName = cityName;
        this.udpConfig = udpConfig;
        this.tcpConfig = tcpConfig;
        this.isStealth = isStealth;
        this.supportsBitTorrent = supportsBitTorrent;
        this.dedicatedIp = dedicatedIp;

        supportedProtocols = new HashSet(2);
        Protocol protocol = Protocol.UDP;
        Protocol protocol2 = Protocol.TCP;
        // A dedicated IP with a protocol string fixes the site to that single protocol, and no
        // config file is checked. Only the exact string "tcp" gives TCP, and any other non-empty
        // value gives UDP, so "TCP" maps to UDP.
        if (dedicatedIp != null && dedicatedIp.protocol != null && !dedicatedIp.protocol.isEmpty()) {
            String p = dedicatedIp.protocol;
            if (p != null && !p.isEmpty()) {
                protocol = p.equals("tcp") ? protocol2 : Protocol.UDP;
            } else {
                protocol = null;
            }
            supportedProtocols.add(protocol);
        } else {
            // A regular site lists a protocol only when its file name is non-empty and names an
            // existing regular file under baseDir.
            if (!udpConfig.isEmpty()) {
                if (new File(baseDir, udpConfig).isFile()) {
                    supportedProtocols.add(Protocol.UDP);
                }
            }
            if (!tcpConfig.isEmpty()) {
                if (new File(baseDir, tcpConfig).isFile()) {
                    supportedProtocols.add(Protocol.TCP);
                }
            }
        }
        // For a dedicated port, a cipher is kept only if it uses that port, has no scramble method
        // and matches the dedicated protocol. For example, port 1194 with protocol "udp" keeps the
        // unscrambled UDP ciphers on 1194. An empty protocol gives null here, so only ciphers
        // whose protocol is null survive.
        if (dedicatedIp != null && dedicatedIp.port > 0) {
            this.supportedCiphers = new ArrayList();
            int port = dedicatedIp.port;
            String p = dedicatedIp.protocol;
            Protocol dedicatedProtocol = p != null && !p.isEmpty() ? p.equals("tcp") ? Protocol.TCP : Protocol.UDP : null;
            Iterator all = supportedCiphers.iterator();
            while (all.hasNext()) {
                OpenVpnConfigCipher cipher = (OpenVpnConfigCipher) all.next();
                if (cipher.port.intValue() == port && !cipher.scrambleMethod.isPresent()
                        && cipher.protocol == dedicatedProtocol) {
                    this.supportedCiphers.add(cipher);
                }
            }
        } else {
            this.supportedCiphers = supportedCiphers;
        }
        this.location = location;
    }

    @Override
    public boolean belongToRegion(String region) {
        // The region name is compared exactly, case included, against the names of
        // EnumUnboxing.values(4).
        IsoCountryCode countryCode = IsoCountryCode.forIsoCode(getCountryCode());
        int regionId = countryCode.region;
        // defaults to region 1 when no region name matches
        int matchedRegion = 1;
        for (int id : EnumUnboxing.values(4)) {
            if (Region.getNameRegion(id).equals(region)) {
                matchedRegion = id;
                break;
            }
        }
        // Because an unmatched name falls back to region 1, an unknown region name still returns
        // true for sites whose country lies in region 1.
        return EnumUnboxing.equals(regionId, matchedRegion);
    }

    @Override
    public String dedicatedIp() {
        if(this.dedicatedIp != null)
            return this.dedicatedIp.dedicatedIp;
        else
            return null;
    }

    /**
     * Two sites are equal when their ids match: regular sites compare by country and city,
     * dedicated sites by IP. Two regular sites with the same country and city but different config
     * files therefore count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && QualeLioServerSiteImpl.class == other.getClass()) {
            QualeLioServerSiteImpl delegate = (QualeLioServerSiteImpl) other;
            return getId().equals(delegate.getId());
        } else {
            return false;
        }
    }

    /**
     * Proxy modes look up TCP ciphers, matching the file Protocol.dispatch picks for them. The
     * first cipher in list order with the same protocol and id wins.
     */
    @Override
    public OpenVpnConfigCipher getCipher(Protocol protocol, String cipherId) throws CipherNotFound {
        if (protocol == Protocol.CustomProxy || protocol == Protocol.StealthProxy) {
            protocol = Protocol.TCP;
        }
        Iterator iter = supportedCiphers.iterator();
        while (iter.hasNext()) {
            OpenVpnConfigCipher cipher = (OpenVpnConfigCipher) iter.next();
            if (cipher.protocol == protocol && cipher.getCipherId().equals(cipherId)) {
                return cipher;
            }
        }
        throw new CipherNotFound();
    }

    @Override
    public String getCityName() {
        return cityName;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getDedicatedWireGuardPrivateKeyBase64() {
        if (dedicatedIp == null) {
            return null;
        }
        return dedicatedIp.wireGuardPriKey;
    }

    /**
     * The result is "dedicated-ip-" plus the IP when a dedicated IP exists, else country and city
     * joined by a dash, such as "DE-Berlin". A dedicated IP whose address is null gives
     * "dedicated-ip-null".
     */
    @Override
    public String getId() {
        if (hasDedicatedIp())
            return "dedicated-ip-" + dedicatedIp();
        else
            return countryCode + "-" + cityName;
    }

    @Override
    public GeoLocation getLocation() {
        return location;
    }

    /**
     * UDP resolves to udpConfig and every other mode to tcpConfig; the returned file is not
     * checked for existence.
     */
    @Override
    public File getOpenVpnConfigFile(Protocol protocol) {
        return protocol.dispatch(this);
    }

    @Override
    public ArrayList getRemotes(List configLines) {
        ArrayList remotes = new ArrayList();
        ListIterator iterator = configLines.listIterator();
        // matches() must cover the whole trimmed line, case-insensitively, with an optional
        // numeric port, and group 1 is the host. "remote host1 443" yields "host1", but "remote
        // host1 443 udp" is skipped because of the trailing token.
        Pattern remotePattern = Pattern.compile("remote\\s+(\\S+)(\\s+\\d+)?", Pattern.CASE_INSENSITIVE);
        while (iterator.hasNext()) {
            String line = ((String) iterator.next()).trim();
            Matcher remoteMatcher = remotePattern.matcher(line);
            if (remoteMatcher.matches()) {
                remotes.add(remoteMatcher.group(1));
            }
        }
        return remotes;
    }

    @Override
    public Location getServerSiteLocation() {
        // The location field must be non-null here; the provider name is built from country and
        // city.
        Location location = new Location(countryCode + "-" + cityName + "-location");
        location.setLatitude(this.location.latitude);
        location.setLongitude(this.location.longitude);
        return location;
    }

    @Override
    public SpinnerConfigCipher getSpinnerCipher(Protocol protocol, String cipherId) throws CipherNotFound {
        // Searches the cipher list that SpinnerConfigCipher builds for this site and protocol,
        // returning the first id match.
        Iterator iter = SpinnerConfigCipher.getSpinnerConfigCipherList(this, protocol).iterator();
        while (iter.hasNext()) {
            SpinnerConfigCipher cipher = (SpinnerConfigCipher) iter.next();
            if (cipher.getCipherId().equals(cipherId)) {
                return cipher;
            }
        }
        throw new CipherNotFound();
    }

    @Override
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        // A dedicated IP supplies its own summary; otherwise the city name is used with
        // surrounding whitespace trimmed.
        if (dedicatedIp != null) {
            sb.append(dedicatedIp.getSummary());
        } else {
            sb.append(cityName.trim());
        }
        return sb.toString();
    }

    @Override
    public String getTitle(Context context) {
        StringBuilder sb = new StringBuilder();
        if (dedicatedIp != null) {
            sb.append(dedicatedIp.getTitle(context));
        } else {
            // Known ISO codes become the localized country name through a string resource; unknown
            // codes are shown raw.
            if (IsoCountryCode.hasCountryCode(countryCode)) {
                sb.append(context.getResources().getString(IsoCountryCode.forIsoCode(countryCode).nameId));
            } else {
                sb.append(countryCode);
            }
        }
        return sb.toString();
    }

    @Override
    public ArrayList getWireGuardPorts(WireGuardJson wiregardJson) {
        // A dedicated IP with WireGuard gives a one-element list holding its port. A dedicated IP
        // without WireGuard falls through to the JSON lookup by country and city.
        if (hasDedicatedIp() && dedicatedIp.isWireGuardSupport()) {
            ArrayList ports = new ArrayList();
            ports.add(dedicatedIp.wireGuardPort);
            return ports;
        } else {
            String countryCode = getCountryCode();
            String cityName = getCityName();
            if (wiregardJson.supportsWireGuard(countryCode, cityName)) {
                try {
                    ArrayList ports = new ArrayList();
                    // Reads serverSites, then the country, then the city, then the ports array. A
                    // JSONException from a missing key or a non-integer entry is logged and falls
                    // through to an empty list, and any ports already collected are dropped.
                    JSONArray ja = wiregardJson.json.getJSONObject("serverSites").getJSONObject(countryCode).getJSONObject(cityName).getJSONArray("ports");
                    if (ja != null) {
                        for (int i = 0; i < ja.length(); i++) {
                            ports.add(ja.getInt(i));
                        }
                    }
                    return ports;
                } catch (JSONException e) {
                    WireGuardJson.LOGGER.warn("No WireGuard servers found for site {}-{}", countryCode, cityName);
                }
            }
            return new ArrayList();
        }
    }

    @Override
    public ArrayList getWireGuardRemotes(WireGuardJson wireGuardJson) {
        // Unlike getWireGuardPorts, this never consults the dedicated IP; it always reads the
        // servers array for this country and city.
        String countryCode = getCountryCode();
        String cityName = getCityName();
        if (wireGuardJson.supportsWireGuard(countryCode, cityName)) {
            try {
                ArrayList remotes = new ArrayList();
                JSONArray ja = wireGuardJson.json.getJSONObject("serverSites").getJSONObject(countryCode).getJSONObject(cityName).getJSONArray("servers");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        remotes.add(ja.getString(i));
                    }
                }
                return remotes;
            } catch (JSONException e) {
                WireGuardJson.LOGGER.warn("No WireGuard servers found for site {}-{}", countryCode, cityName);
            }
        }
        return new ArrayList();
    }

    @Override
    public boolean hasDedicatedIp() {
        return null != dedicatedIp;
    }

    @Override
    public boolean hasDedicatedWireGuardPrivateKey() {
        if (dedicatedIp == null) {
            return false;
        }
        // True only when the dedicated IP carries a non-empty private key string.
        return !dedicatedIp.wireGuardPriKey.isEmpty();
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean isManagedDedicatedIp() {
        return dedicatedIp != null && dedicatedIp.isServerManagedDedicatedServer();
    }

    @Override
    public boolean isOpenVPNSupported() {
        if (hasDedicatedIp()) {
            // The substring check is case-sensitive; regular sites always report OpenVPN support.
            return dedicatedIp.tunnelType.contains("OpenVPN");
        } else {
            return true;
        }
    }

    @Override
    public boolean isWireGuardSupported(WireGuardJson wiregardJson) {
        if (hasDedicatedIp()) {
            return dedicatedIp.isWireGuardSupport();
        } else {
            return wiregardJson.supportsWireGuard(countryCode, cityName);
        }
    }

    /**
     * Each line is read with the platform default charset. Any IOException, including a missing
     * file when opening, is logged and returns an empty list, so callers cannot tell a failure
     * from an empty file.
     */
    @Override
    public ArrayList readConfig(File configFile) {
        FileInputStream fis = null;
        try {
            ArrayList serverConfig;
            fis = new FileInputStream(configFile);
            InputStreamReader in = new InputStreamReader(fis);
            BufferedReader inReader = null;
            try {
                inReader = new BufferedReader(in);
                serverConfig = new ArrayList();
                for (String line = inReader.readLine(); line != null; line = inReader.readLine()) {
                    serverConfig.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Can not read config file", e);
                return new ArrayList(0);
            } finally {
                // The inner finally closes the reader chain, and the outer one closes the stream
                // quietly in case the reader was never built.
                IOUtils.closeQuietly(inReader);
            }
            return serverConfig;
        } catch (IOException e) {
            LOGGER.error("Can not read config file", e);
            return new ArrayList(0);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public boolean supportStealth() {
        Iterator iter = supportedCiphers.iterator();
        while (iter.hasNext()) {
            if (((OpenVpnConfigCipher) iter.next()).scrambleMethod.isPresent()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List supportedCiphers(Protocol protocol) {
        // Proxy modes map to TCP, as in getCipher. The result is a new list in the original cipher
        // order, so callers may change it.
        if (protocol == Protocol.CustomProxy || protocol == Protocol.StealthProxy) {
            protocol = Protocol.TCP;
        }
        ArrayList ciphers = new ArrayList();
        Iterator iter = supportedCiphers.iterator();
        while (iter.hasNext()) {
            OpenVpnConfigCipher cipher = (OpenVpnConfigCipher) iter.next();
            if (protocol == cipher.protocol) {
                ciphers.add(cipher);
            }
        }
        return ciphers;
    }

    @Override
    public List supportedProtocols() {
        // Returns a copy so callers cannot change the set; the element order follows the HashSet
        // and is not fixed.
        return new ArrayList(supportedProtocols);
    }

    @Override
    public boolean supports(Protocol protocol) {
        return supportedProtocols.contains(protocol);
    }

    @Override
    public String toString() {
        final StringBuilder whiteSB = new StringBuilder("ServerSiteImpl{");
        whiteSB.append("baseDir=").append(baseDir);
        whiteSB.append(", countryCode='").append(countryCode).append('\'');
        whiteSB.append(", cityName='").append(cityName).append('\'');
        whiteSB.append(", udpConfig='").append(udpConfig).append('\'');
        whiteSB.append(", tcpConfig='").append(tcpConfig).append('\'');
        whiteSB.append(", supportsBitTorrent=").append(supportsBitTorrent);
        whiteSB.append(", isStealth=").append(isStealth);
        whiteSB.append(", supportedCiphers=").append(supportedCiphers);
        // Reports the computed stealth flag next to the stored isStealth, and the two can differ.
        whiteSB.append(", supportStealth=").append(supportStealth());
        whiteSB.append(", dedicatedIp=").append(dedicatedIp);
        whiteSB.append(", supportedProtocols=").append(supportedProtocols);
        whiteSB.append(", location=").append(location);
        whiteSB.append('}');
        return whiteSB.toString();
    }

}
