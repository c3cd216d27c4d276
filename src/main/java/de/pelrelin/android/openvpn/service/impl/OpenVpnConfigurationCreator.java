/*
 * Builds the OpenVPN configuration file for a connection: it reads the selected site's template
 * for the chosen protocol, rewrites its lines from stored preferences and writes the result next
 * to the template. create() first checks protocol, port/auth entry, cipher name and template file,
 * showing a toast and returning null at the first failure. It then runs several in-place passes
 * over the line list: strip remote ports, drop template cipher and rport lines, and swap legacy
 * hosts using the static map. After that it appends cipher, auth, TLS, scramble, proxy, port and
 * persistence directives, caps remotes at 64, writes the file and stores an id of the choice.
 * createDefaultConfiguration() writes default server, protocol and cipher preferences and then
 * calls create().
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;


import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OpenVpnConfigurationCreator {

	public static final Logger LOGGER = LoggerFactory.getLogger( OpenVpnConfigurationCreator.class);

	public final Context context;
	public final QualeLioPreferences qualeLioPreferences;
	public final GetDefaultQualelioSite getDefaultQualelioSite;

	public OpenVpnConfigurationCreator(Context context, QualeLioPreferences qualeLioPreferences, GetDefaultQualelioSite getDefaultQualelioSite) {
		this.context = context;
		this.qualeLioPreferences = qualeLioPreferences;
		this.getDefaultQualelioSite = getDefaultQualelioSite;
	}

	/**
	 * Checked exceptions thrown inside create() reach the caller unchecked without being declared.
	 * Every failed check returns null, so callers must treat null as "nothing to connect with".
	 */
	@SneakyThrows
	public final File create() {
		final QualeLioServerSite qualeLioServerSite = getDefaultQualelioSite.execute();
		final SharedPreferences prefs = qualeLioPreferences.prefs;
		final QualeLioServerSite.Protocol selectedProtocol = this.qualeLioPreferences.defaultProtocol();
		// A null protocol means none has been chosen yet; nothing is read or written before this
		// return.
		if( selectedProtocol == null ) {
			Toast.makeText(context, context.getString( R.string.error_select_protocol_first), Toast.LENGTH_SHORT).show();
			LOGGER.debug("Please select a protocol before connecting.");
			return null;
		}
		final OpenVpnConfigCipher openVpnConfigCipher;
		final String selectedCipher = this.qualeLioPreferences.defaultCipher();
		try {
			// Looks up the site's port/auth entry for the protocol and the stored cipher id;
			// CipherNotFound means that combination is no longer offered by the site.
			openVpnConfigCipher = qualeLioServerSite.getCipher(selectedProtocol, selectedCipher);
		} catch (CipherNotFound cipherNotFound) {
			Toast.makeText(context, context.getString( R.string.error_port_auth_not_available), Toast.LENGTH_SHORT).show();
			LOGGER.debug("Port/Auth combination is no longer available. Please select another one.");
			return null;
		}
		final String selectedCipherName = prefs.getString("default-cipher-name", "AES-128-GCM");
		if( selectedCipherName == null ) {
			Toast.makeText(context, context.getString( R.string.error_select_cipher_first), Toast.LENGTH_SHORT).show();
			LOGGER.debug("Please select a Cipher combination before connecting.");
			return null;
		}
		final List<String> cipherNameList = openVpnConfigCipher.cipherNameList;
		final Optional<String> auth = openVpnConfigCipher.auth;
		// The stored cipher name must be one the chosen entry lists, so a name left over from
		// another entry is rejected here rather than written into the file.
		if( ! cipherNameList.contains( selectedCipherName )) {
			Toast.makeText(context, context.getString( R.string.error_cipher_not_available), Toast.LENGTH_SHORT).show();
			LOGGER.debug("Cipher is no longer available. Please select another one.");
			return null;
		}
		// The template must exist as a regular file; the toast names both the protocol and the
		// server id.
		File configFile = qualeLioServerSite.getOpenVpnConfigFile(selectedProtocol);
		if (!configFile.isFile()) {
			Toast.makeText(context, context.getResources().getString(R.string.error_cannot_open_configuration, selectedProtocol.name(), qualeLioServerSite.getId()), Toast.LENGTH_SHORT).show();
			LOGGER.debug(String.format(Locale.ROOT, "Can not open '%s' configuration for server '%s'.", selectedProtocol.name(), qualeLioServerSite.getId() ));
			return null;
		}
		// The passes below call set, remove and add through ListIterator, so the list returned
		// here must support all three.
		List<String> lines = qualeLioServerSite.readConfig(configFile);

		Pattern p1 = Pattern.compile("remote\\s+(\\S+)(\\s+\\d+)?", Pattern.CASE_INSENSITIVE);
		// Keeps each remote line that has a host and an optional numeric port, for example "remote
		// host 1194", stored in its trimmed form. Other remote forms are kept as they are.
		for (ListIterator<String> iterator= lines.listIterator(); iterator.hasNext(); ) {
			String line = iterator.next().trim();
			Matcher m1 = p1.matcher(line);
			if (m1.matches()) {
				iterator.set(line);
			}
		}

		// Second pass: "remote host 1194" becomes "remote host", because the port is supplied
		// later by the appended rport line. Every template "cipher X" and "rport N" line is
		// removed so that only the appended ones remain. The patterns use matches(), so a remote
		// line with a third token such as a protocol is left as it is.
		Pattern p2 = Pattern.compile("remote\\s+(\\S+)\\s+\\d+", Pattern.CASE_INSENSITIVE);
		Pattern p3 = Pattern.compile("cipher\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
		Pattern p4 = Pattern.compile("rport\\s+\\d+", Pattern.CASE_INSENSITIVE);
		for (ListIterator<String> iterator= lines.listIterator(); iterator.hasNext(); ){
			String line = iterator.next().trim();
			Matcher m2 = p2.matcher(line);
			Matcher m3 = p3.matcher(line);
			Matcher m4 = p4.matcher(line);
			if(m2.matches()) {
				// remove() followed by add() puts the rewritten line at the same position, so the
				// order of remotes is kept.
				iterator.remove();
				iterator.add("remote "+m2.group(1));
			} else if(m3.matches()) {
				iterator.remove();
			} else if(m4.matches()) {
				iterator.remove();
			}
		}

		// Third pass: only bare "remote host" lines match. A host found in the legacy map is
		// replaced, e.g. "remote uk.legacy-access.example" becomes "remote
		// uk.vpn-gateway.example". The pattern ignores case but the map lookup is exact, so the
		// host must appear in lowercase as in the map.
		Pattern p5 = Pattern.compile("remote\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
		for (ListIterator<String> iterator= lines.listIterator(); iterator.hasNext(); ){
			String line = iterator.next().trim();
			Matcher m5 = p5.matcher(line);
			if(m5.matches()) {
				String originalHost = m5.group(1);
				if( qualeLioAccess2SecureConnect.containsKey(originalHost) ) {
					String replacementHost = qualeLioAccess2SecureConnect.get(originalHost);
					LOGGER.debug("Replacing legacy hostname {} with {}", originalHost, replacementHost);
					iterator.remove();
					iterator.add("remote "+replacementHost);
				}
			}
		}
		// ncp-disable turns off OpenVPN cipher negotiation, so the single cipher line appended
		// next is the one used.
		lines.add("ncp-disable");

		lines.add(String.format(Locale.ROOT, "cipher %s", selectedCipherName ));

		Optional<String> scrambleMethod = openVpnConfigCipher.scrambleMethod;
		Optional<String> tlsAuthKey = openVpnConfigCipher.tlsAuthKey;
		Optional<String> tlsCryptKey = openVpnConfigCipher.tlsCryptKey;
		// Each directive is appended only when the port/auth entry carries the value. tls-crypt
		// and tls-auth are both written with a trailing direction argument of 1.
		if( auth.isPresent() )  {
			lines.add(String.format(Locale.ROOT, "auth %s", auth.or("SHA1")));
		}
		if( tlsCryptKey.isPresent() ) {
			lines.add(String.format(Locale.ROOT, "tls-crypt %s 1", tlsCryptKey.or("")));
		}
		if( tlsAuthKey.isPresent() ) {
			lines.add(String.format(Locale.ROOT, "tls-auth %s 1", tlsAuthKey.or("")));
		}
		if( scrambleMethod.isPresent() ) {
			String scrambleMethodNameAndArgs = scrambleMethod.or("");
			String mask = openVpnConfigCipher.scrambleMask.or("");
			// If the entry has a method but no mask, the mask part is empty and the directive ends
			// with a space.
			String scrambleDirective = String.format(Locale.ROOT, "scramble %s %s", scrambleMethodNameAndArgs, mask);
			lines.add(scrambleDirective);
		}
		if(qualeLioPreferences.customProxyType() == ProxyType.STEALTH ) {
			// pick a random local port for the stealth proxy and remember it
			final Random random = new Random();
			final int stealth_port = random.nextInt(10001) + 10001;
			final SharedPreferences.Editor r_editor = prefs.edit();
			r_editor.putInt("stealth_port", stealth_port);
			r_editor.commit();
			lines.add("socks-proxy 127.0.0.1 "+String.valueOf(stealth_port));
		}

		// Only the protocol types "SOCKS5" and "HTTP" add a line; an unset type counts as HTTP,
		// and any other value adds no proxy. Address and port are written as stored, or as empty
		// strings when unset.
		if (qualeLioPreferences.customProxyType() == ProxyType.CUSTOM) {
			LOGGER.debug( "custom_proxy_type = " + qualeLioPreferences.customProxyType());
			LOGGER.debug( "custom_proxy_address = " + prefs.getString("custom_proxy_address", ""));
			LOGGER.debug( "custom_proxy_port = " + prefs.getString("custom_proxy_port", ""));
			LOGGER.debug( "custom_proxy_protocol_type = " + prefs.getString("custom_proxy_protocol_type", "HTTP"));
			if (prefs.getString("custom_proxy_protocol_type", "HTTP").equals("SOCKS5")) {
				lines.add("socks-proxy " + prefs.getString("custom_proxy_address", "") + " " + prefs.getString("custom_proxy_port", ""));
				LOGGER.debug( "socks5-proxy");
			}
			if (prefs.getString("custom_proxy_protocol_type", "HTTP").equals("HTTP")) {
				lines.add("http-proxy " + prefs.getString("custom_proxy_address", "") + " " + prefs.getString("custom_proxy_port", ""));
				LOGGER.debug( "http-proxy");
			}
		}

		// This single port stands in for the per-remote ports removed in the second pass, so every
		// remote is reached on the entry's port.
		lines.add("rport " + openVpnConfigCipher.port);

		// Unless "persistentTun" is explicitly false, the tunnel is kept across restarts and
		// hostnames are resolved in advance.
		if( prefs.getBoolean("persistentTun", true) ) {
			lines.add("persist-tun");
			lines.add("preresolve");
		}

		LOGGER.debug( "Stripping 'remotes' exceeding 64 remote limit:" );
		// This counts every remote line, including ones with extra tokens, in list order; the
		// first 64 stay and later ones are removed, e.g. 70 remotes lose the last 6. "rport" and
		// "remote-random" do not match because whitespace must follow "remote".
		Pattern p6 = Pattern.compile("remote\\s+(\\S+)(.*)", Pattern.CASE_INSENSITIVE);
		int remotes = 0;
		for (ListIterator<String> iterator= lines.listIterator(); iterator.hasNext(); ) {
			String line = iterator.next().trim();
			Matcher m6 = p6.matcher(line);
			if (m6.matches()) {
				String remote = m6.group(1);
				remotes++;
				if (remotes > 64) {
					iterator.remove();
					LOGGER.debug( " - " + remote );
				}
			}
		}
		LOGGER.debug( "Done.");

		for (String line : lines) {
			LOGGER.debug( line );
		}

		// The output goes in the template's directory under the app name plus ".conf". An existing
		// file there is deleted first, so each call replaces the previous output.
		File configOutputFile = new File( configFile.getAbsoluteFile().getParentFile(), context.getString(R.string.app_name) + ".conf" );
		if( configOutputFile.exists()) {
			configOutputFile.delete();
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(configOutputFile);
			// Lines are joined with "\n" in UTF-8. closeQuietly in finally also handles a stream
			// that was never opened.
			IOUtils.writeLines(lines, "\n", fileOutputStream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
		// The id is stored only after the file has been written, so a failed write leaves the
		// previous id in place.
		final String openVPNConfigurationId = getOpenVPNConfigurationId(qualeLioServerSite, selectedProtocol, openVpnConfigCipher.getCipherId(), selectedCipherName);
		prefs.edit().putString("qualelio.vpn.current.connection.configuration.id", openVPNConfigurationId).apply();
		return configOutputFile;
	}

	/**
	 * Identifies an OpenVPN configuration, the way the main screen compares it with the stored one:
	 * tunnel name, server id, protocol, port/auth and cipher joined without separators.
	 */
	public static String getOpenVPNConfigurationId(QualeLioServerSite server, QualeLioServerSite.Protocol protocol, String portAuth, String cipherName) {
		// With server id "s1", protocol UDP, port/auth "p7" and cipher "AES-128-GCM", the result
		// is "OpenVpns1UDPp7AES-128-GCM".
		return "OpenVpn" + server.getId() + protocol.name() + portAuth + cipherName;
	}

	/**
	 * Writes a fixed server, protocol UDP and cipher AES-128-GCM into preferences, then builds the
	 * file through create(). The server is stored before the site is fetched, and the protocol
	 * before the cipher choices are read from preferences.
	 */
	public final File createDefaultConfiguration() {

		final SharedPreferences prefs = qualeLioPreferences.prefs;

		final String defaultServer = "USA-Dallas";
		prefs.edit().putString("default-server", defaultServer).apply();
		QualeLioServerSite qualeLioServerSite = getDefaultQualelioSite.execute();

		final QualeLioServerSite.Protocol defaultProtocol = QualeLioServerSite.Protocol.UDP;
		prefs.edit().putString("default-protocol", defaultProtocol.name()).apply();

		final SpinnerConfigCipher spinnerConfigCipher = SpinnerConfigCipher.getSpinnerConfigCipherFromPreferences(qualeLioPreferences, qualeLioServerSite, defaultProtocol);

		final String defaultCipherName = "AES-128-GCM";
		prefs.edit().putString("default-cipher-name", defaultCipherName).commit();

		try {
			// Finds the port/auth entry that offers AES-128-GCM and stores its cipher id under
			// "default-cipher". Without such an entry, the method returns null before create()
			// runs.
			final String defaultCipherId = spinnerConfigCipher.getConfigByCipherName(defaultCipherName).getCipherId();
			prefs.edit().putString("default-cipher", defaultCipherId).commit();
		} catch (CipherNotFound cipherNotFound) {
			Toast.makeText(context, context.getString( R.string.error_port_auth_not_available), Toast.LENGTH_SHORT).show();
			LOGGER.debug("Port/Auth combination is no longer available. Please select another one.");
			return null;
		}

		// create() repeats its own checks and can still return null.
		return create();
	}

	// Maps legacy server hostnames to their current replacements.
	public static final ImmutableMap<String, String> qualeLioAccess2SecureConnect;

	static {
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		builder.put("ny.east.usa.legacy-access.example", "us-ny.vpn-gateway.example");
		builder.put("nj.east.usa.legacy-access.example", "us-nj.vpn-gateway.example");
		builder.put("fl.east.usa.legacy-access.example", "us-fl.vpn-gateway.example");
		builder.put("la.west.usa.legacy-access.example", "us-la.vpn-gateway.example");
		builder.put("atl.east.usa.legacy-access.example", "us-atl.vpn-gateway.example");
		builder.put("lv.west.usa.legacy-access.example", "us-lv.vpn-gateway.example");
		builder.put("dal.central.usa.legacy-access.example", "us-dal.vpn-gateway.example");
		builder.put("chi.central.usa.legacy-access.example", "us-chi.vpn-gateway.example");
		builder.put("sa.west.usa.legacy-access.example", "us-sa.vpn-gateway.example");
		builder.put("sf.west.usa.legacy-access.example", "us-sf.vpn-gateway.example");
		builder.put("uk.legacy-access.example", "uk.vpn-gateway.example");
		builder.put("turk.legacy-access.example", "tk.vpn-gateway.example");
		builder.put("swiss.legacy-access.example", "swiss.vpn-gateway.example");
		builder.put("swe.legacy-access.example", "swe.vpn-gateway.example");
		builder.put("sp.legacy-access.example", "sp.vpn-gateway.example");
		builder.put("singp.legacy-access.example", "sg.vpn-gateway.example");
		builder.put("ro.legacy-access.example", "ro.vpn-gateway.example");
		builder.put("pl.legacy-access.example", "pl.vpn-gateway.example");
		builder.put("no.legacy-access.example", "no.vpn-gateway.example");
		builder.put("nz.legacy-access.example", "nz.vpn-gateway.example");
		builder.put("nl.legacy-access.example", "nl.vpn-gateway.example");
		builder.put("md.legacy-access.example", "md.vpn-gateway.example");
		builder.put("mx.legacy-access.example", "mx.vpn-gateway.example");
		builder.put("my.legacy-access.example", "my.vpn-gateway.example");
		builder.put("jp.legacy-access.example", "jp.vpn-gateway.example");
		builder.put("it.legacy-access.example", "it.vpn-gateway.example");
		builder.put("ire.legacy-access.example", "ire.vpn-gateway.example");
		builder.put("ice.legacy-access.example", "ice.vpn-gateway.example");
		builder.put("hk2.legacy-access.example", "hk.vpn-gateway.example");
		builder.put("frank.gr.legacy-access.example", "ger.vpn-gateway.example");
		builder.put("ger-munich.legacy-access.example", "ger-munich.vpn-gateway.example");
		builder.put("fr.legacy-access.example", "fr.vpn-gateway.example");
		builder.put("fin.legacy-access.example", "fn.vpn-gateway.example");
		builder.put("egy.legacy-access.example", "eg.vpn-gateway.example");
		builder.put("czech.legacy-access.example", "cz.vpn-gateway.example");
		builder.put("ca.legacy-access.example", "ca.vpn-gateway.example");
		builder.put("vanc.ca.west.legacy-access.example", "cavan.vpn-gateway.example");
		builder.put("br.legacy-access.example", "br.vpn-gateway.example");
		builder.put("bg.legacy-access.example", "bg.vpn-gateway.example");
		builder.put("den.legacy-access.example", "dn.vpn-gateway.example");
		builder.put("lux.legacy-access.example", "lux.vpn-gateway.example");
		builder.put("por.legacy-access.example", "pg.vpn-gateway.example");
		builder.put("au.legacy-access.example", "au.vpn-gateway.example");
		builder.put("in.legacy-access.example", "in.vpn-gateway.example");
		builder.put("gre.legacy-access.example", "gre.vpn-gateway.example");
		builder.put("cr.legacy-access.example", "cr.vpn-gateway.example");
		builder.put("sk.legacy-access.example", "sk.vpn-gateway.example");
		builder.put("za.legacy-access.example", "za.vpn-gateway.example");
		builder.put("lv.legacy-access.example", "lv.vpn-gateway.example");
		builder.put("ukr.legacy-access.example", "ukr.vpn-gateway.example");
		builder.put("hg.legacy-access.example", "hg.vpn-gateway.example");
		builder.put("thai.legacy-access.example", "th.vpn-gateway.example");
		builder.put("isr.legacy-access.example", "isr-loc1.vpn-gateway.example");
		builder.put("isr2.legacy-access.example", "isr-loc2.vpn-gateway.example");
		builder.put("chil.legacy-access.example", "ch.vpn-gateway.example");
		builder.put("bul.legacy-access.example", "bul.vpn-gateway.example");
		builder.put("aus.legacy-access.example", "aus.vpn-gateway.example");
		builder.put("uae.legacy-access.example", "uae.vpn-gateway.example");
		builder.put("slk.legacy-access.example", "slk.vpn-gateway.example");
		builder.put("tw.legacy-access.example", "tw.vpn-gateway.example");
		builder.put("cp.legacy-access.example", "cp.vpn-gateway.example");
		builder.put("bl.legacy-access.example", "bel.vpn-gateway.example");
		// build() throws if a key was added twice, which would make class initialization fail.
		qualeLioAccess2SecureConnect = builder.build();
	}
}
