/*
 * Empty implementation of QualeLioServerSite, returned when no sites exist so that callers can use
 * a site without checking for null. Most queries answer with empty strings, false, or empty lists.
 * The exceptions are: a loopback dedicatedIp, a /dev/null config file, a location at 0,0, and the
 * two cipher lookups, which throw CipherNotFound. getDedicatedWireGuardPrivateKeyBase64 is the
 * only method that returns null.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NullQualeLioServerSite implements QualeLioServerSite {

    /**
     * Single shared instance, returned by GetDefaultQualelioSite when the server list is empty.
     */
    public static final NullQualeLioServerSite INSTANCE = new NullQualeLioServerSite();

    @Override
    public String getId() {
        return "";
    }

    /**
     * Ignores the file and returns a new empty list on each call, so callers may add to it.
     */
    @Override
    public ArrayList<URI> readConfig(final File config_txt) {
        return new ArrayList<>();
    }

    @Override
    public String dedicatedIp() {
        // Returns the loopback address even though hasDedicatedIp reports false.
        return "127.0.0.1";
    }

    @Override
    public String getTitle(final Context context) {
        return "";
    }

    @Override
    public boolean hasDedicatedIp() {
        return false;
    }

    @Override
    public File getOpenVpnConfigFile(final Protocol protocol) {
        // Points at /dev/null for any protocol, so reading it yields no content.
        return new File("/dev/null");
    }

    @Override
    public ArrayList getRemotes(final List domainKeys) {
        return new ArrayList<>();
    }

    @Override
    public List<Protocol> supportedProtocols() {
        // Collections.emptyList cannot be modified, unlike the new ArrayList results of the other
        // methods, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public boolean supports(final Protocol protocol) {
        return false;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public String getCountryCode() {
        return "";
    }

    @Override
    public boolean isManagedDedicatedIp() {
        return false;
    }

    @Override
    public boolean hasDedicatedWireGuardPrivateKey() {
        return false;
    }

    @Override
    public String getDedicatedWireGuardPrivateKeyBase64() {
        // hasDedicatedWireGuardPrivateKey is false, so callers that check it first never read this
        // null.
        return null;
    }

    @Override
    public Location getServerSiteLocation() {
        // Builds a new Location at 0,0 with provider "--location" on each call, matching the 0,0
        // of getLocation.
        final Location dummyLocation = new Location("--location");

        dummyLocation.setLatitude(0);
        dummyLocation.setLongitude(0);

        return dummyLocation;
    }

    @Override
    public String getCityName() {
        return "";
    }

    @Override
    public GeoLocation getLocation() {
        return new GeoLocation(0d, 0d);
    }

    @Override
    public boolean supportStealth() {
        return false;
    }

    @Override
    public boolean belongToRegion(final String region) {
        return false;
    }

    @Override
    public ArrayList<URI> getWireGuardRemotes(final WireGuardJson wireGuardJson) {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Integer> getWireGuardPorts(final WireGuardJson wireGuardJson) {
        return new ArrayList<>();
    }

    @Override
    public boolean isWireGuardSupported(final WireGuardJson wireGuardJson) {
        return false;
    }

    @Override
    public boolean isOpenVPNSupported() {
        return false;
    }

    @Override
    public OpenVpnConfigCipher getCipher(final Protocol protocol, final String cipherId) throws CipherNotFound {
        // Throws instead of returning a cipher, which is consistent with supportedCiphers being
        // empty.
        throw new CipherNotFound();
    }

    @Override
    public SpinnerConfigCipher getSpinnerCipher(final Protocol protocol, final String cipherId) throws CipherNotFound {
        throw new CipherNotFound();
    }

    @Override
    public List<OpenVpnConfigCipher> supportedCiphers(final Protocol protocol) {
        return Collections.emptyList();
    }
}
