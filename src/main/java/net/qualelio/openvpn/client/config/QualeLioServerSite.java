/*
 * Describes a VPN server site: identity, location, dedicated IP, and the OpenVPN and WireGuard
 * options it offers. Protocol maps each connection mode to the OpenVPN config file that a
 * QualeLioServerSiteImpl holds. Cipher lookups take a Protocol and a cipher id and throw
 * CipherNotFound when nothing matches.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface QualeLioServerSite {

    /**
     * Each constant resolves its config file against the site's baseDir, so callers go through
     * getOpenVpnConfigFile rather than reading the file names themselves.
     */
    enum Protocol {

	UDP		    		{ @Override public final File dispatch(QualeLioServerSiteImpl site) { return new File(site.baseDir, site.udpConfig); }},
	TCP     			{ @Override public final File dispatch(QualeLioServerSiteImpl site) { return new File(site.baseDir, site.tcpConfig); }},
	/**
	 * Both proxy modes reuse the TCP config file, since proxies carry OpenVPN over TCP; getCipher
	 * and supportedCiphers in the implementation apply the same mapping.
	 */
	StealthProxy      	{ @Override public final File dispatch(QualeLioServerSiteImpl site) { return new File(site.baseDir, site.tcpConfig); }},
	CustomProxy    	    { @Override public final File dispatch(QualeLioServerSiteImpl site) { return new File(site.baseDir, site.tcpConfig); }};

	public abstract File dispatch(QualeLioServerSiteImpl site);

    }

    boolean belongToRegion(String region);

    String dedicatedIp();

    OpenVpnConfigCipher getCipher(Protocol protocol, String cipherId) throws CipherNotFound;

    String getCityName();

    String getCountryCode();

    String getDedicatedWireGuardPrivateKeyBase64();

    String getId();

    GeoLocation getLocation();

    File getOpenVpnConfigFile(Protocol protocol);

    ArrayList getRemotes(List configLines);

    Location getServerSiteLocation();

    SpinnerConfigCipher getSpinnerCipher(Protocol protocol, String cipherId) throws CipherNotFound;

    String getSummary();

    String getTitle(Context context);

    ArrayList getWireGuardPorts(WireGuardJson wiregardJson);

    ArrayList getWireGuardRemotes(WireGuardJson wireGuardJson);

    boolean hasDedicatedIp();

    boolean hasDedicatedWireGuardPrivateKey();

    boolean isManagedDedicatedIp();

    boolean isOpenVPNSupported();

    boolean isWireGuardSupported(WireGuardJson wiregardJson);

    ArrayList readConfig(File configFile);

    boolean supportStealth();

    List supportedCiphers(Protocol protocol);

    List supportedProtocols();

    boolean supports(Protocol protocol);
}
