/*
 * Loads a client configuration directory into a read-only snapshot. config.properties supplies the
 * version and an md5sum that must parse as hex. configs2.csv is parsed into server sites by a
 * parser given the directory's ConfigJson, and stealth proxies come from the StealthCsvParser's
 * in-memory CSVCONF bytes. Two PEM files are read as X.509 certificates, and wireguard.json is
 * optional. A missing required file or a bad certificate makes the directory constructor throw,
 * while the list constructor takes prepared lists and sets version to 0.
 */
package net.qualelio.openvpn.client.config;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.qualelio.openvpn.client.preferences.proxy.StealthProxy;

import org.apache.commons.io.IOUtils;

public final class ConfigProperties {
    public final List<QualeLioServerSite> serverSites;
    public final List<StealthProxy> stealthProxies;
    public final int version;
    public final List<Certificate> trustedCaCertificates;
    public final WireGuardJson wireGuardJson;

    /**
     * Wraps the given lists without copying them, so later changes to those lists show through
     * these fields.
     */
    public ConfigProperties(List serverSites, ArrayList stealthSites, ArrayList trustedTls, ArrayList trustedCa, WireGuardJson wireGuardJson) {
        this.version = 0;
        this.serverSites = Collections.unmodifiableList(serverSites);
        this.stealthProxies = Collections.unmodifiableList(stealthSites);
        Collections.unmodifiableList(trustedTls);
        this.trustedCaCertificates = Collections.unmodifiableList(trustedCa);
        this.wireGuardJson = wireGuardJson;
    }

    /**
     * Reads all certificates in the file with an X.509 CertificateFactory and returns them in a
     * new list. A missing file throws FileNotFoundException before the try, so no stream is left
     * to close. A malformed file throws CertificateException after the stream is closed.
     */
    public static ArrayList loadTrustedCertsFrom(File trustedCerts) throws FileNotFoundException, CertificateException {
        ArrayList newTrustedCerts = new ArrayList();
        FileInputStream fis = new FileInputStream(trustedCerts);
        try {
            Collection generateCertificates = CertificateFactory.getInstance("X.509").generateCertificates(fis);
            newTrustedCerts = new ArrayList(generateCertificates);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return newTrustedCerts;
    }

    public ConfigProperties(File vpnFilesDir) throws IOException, CertificateException {

        File properties = new File(vpnFilesDir, "config.properties");
        // A missing config.properties throws FileNotFoundException here, before any other file is
        // opened.
        FileInputStream fis = new FileInputStream(properties);

        Properties props;
        try {
            props = new Properties();
            props.load(fis);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        ConfigsCsvParser serverCsvParser = new ConfigsCsvParser(vpnFilesDir);

        // The parser's configJson is filled from config5.json in the same directory before
        // parseConfigs runs. A missing config5.json is only logged and leaves an empty ConfigJson.
        serverCsvParser.configJson = ConfigJson.newConfigJson(vpnFilesDir);
        List<QualeLioServerSite> s2;
        fis = new FileInputStream(new File(vpnFilesDir, "configs2.csv"));
        try {
            // Decodes configs2.csv as UTF-8, whatever the platform's default charset.
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new BufferedInputStream(fis), Charset.forName("UTF-8")));
            try {
                s2 = serverCsvParser.parseConfigs(lnr);
            } finally {
                IOUtils.closeQuietly(lnr);
            }
        } finally {
            IOUtils.closeQuietly(fis);
        }

        StealthCsvParser parser = new StealthCsvParser(vpnFilesDir);
        ByteArrayInputStream is = new ByteArrayInputStream(parser.CSVCONF);
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(new BufferedInputStream(is), Charset.forName("UTF-8")));
        ArrayList stealthProxies2;
        try {
            stealthProxies2 = StealthCsvParser.parseConfigs(reader);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        File trustedCerts = new File(vpnFilesDir, "trusted-tls-certs.pem");
        // Both PEM files must exist and parse; if either fails, construction is aborted.
        ArrayList trustedCertificates2 = loadTrustedCertsFrom(trustedCerts);

        File trustedCAs = new File(vpnFilesDir, "trusted-ca-certs.pem");
        ArrayList trustedCA = loadTrustedCertsFrom(trustedCAs);

        // fall back to an empty WireGuard config if wireguard.json cannot be read
        WireGuardJson wireguard;
        FileInputStream wireGuardFis = null;
        try {
            wireGuardFis = new FileInputStream(new File(vpnFilesDir, "wireguard.json"));
            wireguard = new WireGuardJson(wireGuardFis);
        } catch (IOException e) {
            WireGuardJson.LOGGER.error("Loading wireguard.json failed", e);
            wireguard = new WireGuardJson();
        } finally {
            // closeQuietly covers the null stream left when opening wireguard.json fails.
            IOUtils.closeQuietly(wireGuardFis);
        }

        // getProperty returns null for an absent key, so a missing or non-numeric version throws
        // NumberFormatException.
        this.version = Integer.parseInt(props.getProperty("version"));
        // fails on a missing or non-hex md5sum
        new BigInteger(props.getProperty("md5sum"), 16);
        // The fields are unmodifiable views over lists built only inside this constructor, so no
        // outside reference can change them.
        this.serverSites = Collections.unmodifiableList(s2);
        this.stealthProxies = Collections.unmodifiableList(stealthProxies2);
        Collections.unmodifiableList(trustedCertificates2);
        this.trustedCaCertificates = Collections.unmodifiableList(trustedCA);
        this.wireGuardJson = wireguard;
    }
}
