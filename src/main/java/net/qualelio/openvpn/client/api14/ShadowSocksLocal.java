/*
 * Builds a JSON configuration for the stealth proxy from the server chosen in preferences, then
 * runs the proxy binary bound to a loopback port and blocks until it exits. run does everything on
 * this thread. It reloads the config properties, finds the matching proxy, writes the file, starts
 * the process, attaches logger threads to its stdout and stderr, and waits. shadowSocksProcess and
 * the logger fields are public state. shadowSocksProcess is null after a failure to write, start
 * or attach loggers, or after an interrupt.
 */
package net.qualelio.openvpn.client.api14;

import de.pelrelin.android.openvpn.shared.util.LoggerThread;
import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.File;
import java.io.IOException;

import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.proxy.StealthProxy;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShadowSocksLocal extends Thread {

    public final static Logger LOGGER = LoggerFactory.getLogger(ShadowSocksLocal.class);
    public final QualeLioConfigImpl qualeLioConfig;
    public final String mCmd;
    public final File mDir;
    public final QualeLioPreferences qualeLioPreferences;

    public Process shadowSocksProcess;
    public LoggerThread mStdoutLogger;
    public LoggerThread mStderrLogger;

    public ShadowSocksLocal(String cmd, File dir, QualeLioConfigImpl qualeLioConfig, QualeLioPreferences preferences) {
        super("ShadowsSocksProxy-stdin");
        this.mCmd = cmd;
        this.mDir = dir;
        this.qualeLioConfig = qualeLioConfig;
        this.qualeLioPreferences = preferences;

        shadowSocksProcess = null;
        mStdoutLogger = null;
        mStderrLogger = null;
    }

    @Override
    public final void run() {
        //Creating shadowsocks conf
        File shadowSocksConf = new File(mDir, "ss-local-vpn.conf");

        JSONObject config = new JSONObject();
        String bindAddress = "127.0.0.1";
        // The local listening port comes from the stealth_port preference, defaulting to 5037. It
        // is passed on the command line, not in the JSON.
        String localPort = String.valueOf(qualeLioPreferences.prefs.getInt("stealth_port", 5037));
        StealthProxy stealthProxy = null;

        // Refreshes configProperties before the proxy list is read, so the lookup sees the current
        // data.
        qualeLioConfig.readCurrentConfigProperties();
        String proxyId = qualeLioPreferences.prefs.getString("stealth_proxy_server_id", "");
        // The loop does not stop at a match, so with duplicate ids the last match wins; the port
        // is turned into a string for the copy.
        for(StealthProxy proxy : qualeLioConfig.configProperties.stealthProxies){
            if(proxy.getId().equals(proxyId)){
                stealthProxy = new StealthProxy(proxy.countryCode, proxy.city, proxy.hostnameOrAddress, String.valueOf(proxy.port), proxy.password, proxy.method);
            }
        }

        try {
            // With no matching proxy the file is still written, holding just {}, and the process
            // is launched with it.
            if(stealthProxy != null) {
                config.put("server", stealthProxy.hostnameOrAddress)
                        .put("server_port", stealthProxy.port)
                        .put("password", stealthProxy.password)
                        .put("method", stealthProxy.method);
            }

            FileUtils.writeStringToFile(shadowSocksConf, config.toString());
        } catch (JSONException e) {
            LOGGER.error("Can not create shadow socks config json", e);
            if(shadowSocksConf.exists()){
                shadowSocksConf.delete();
            }
            shadowSocksConf = null;
        } catch (IOException e) {
            LOGGER.error("Can not write shadow socks config file", e);
            if(shadowSocksConf.exists()){
                shadowSocksConf.delete();
            }
            shadowSocksConf = null;
        }

        //Launch shadowsocks
        if (shadowSocksConf != null && shadowSocksConf.exists()) {
            // Bind address, local port and config path are passed as flags; the config file
            // supplies the remote server, port, password and method.
            ProcessBuilder builder = new ProcessBuilder(mCmd, "-V", "-v", "-b", bindAddress, "-l", localPort, "-t", "600", "-c", shadowSocksConf.getAbsolutePath());
            builder.directory(mDir);

            LOGGER.debug("Stealth Proxy Process invoking external process: " + Util.join(builder.command()));

            try {
                shadowSocksProcess = builder.start();
            } catch (IOException e) {
                LOGGER.error("Stealth Proxy Process error: "+ e.toString());
                shadowSocksProcess = null;
            }

            if (shadowSocksProcess != null) {
                try {
                    try {
                        mStdoutLogger = new LoggerThread("Stealth Proxy Process-stdout", shadowSocksProcess.getInputStream());
                        mStdoutLogger.start(); // start async.
                    } catch (Exception e) {
                        LOGGER.error("Stealth Proxy Process-stdout could not be started", e);
                        mStdoutLogger = null; // may be null if Thread could not be started
                    }
                    try {
                        mStderrLogger = new LoggerThread("Stealth Proxy Process-stderr", shadowSocksProcess.getErrorStream());
                        mStderrLogger.start(); // start async.
                    } catch (Exception e) {
                        LOGGER.error("Stealth Proxy Process-stderr could not be started", e);
                        mStderrLogger = null;  // may be null if Thread could not be started
                    }
                    // The process is destroyed unless both of its output streams have a logger
                    // thread reading them.
                    if (mStderrLogger == null || mStdoutLogger == null) {
                        if (shadowSocksProcess != null) shadowSocksProcess.destroy();
                        shadowSocksProcess = null;
                    } else {
                        // Blocks until the proxy exits; an interrupt destroys it.
                        shadowSocksProcess.waitFor();
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("Waiting for ShadowSocks was interrupted", e);
                    if (shadowSocksProcess != null) shadowSocksProcess.destroy();
                    shadowSocksProcess = null;
                }
            }
        }

        // A normal exit leaves the field set, so this logs only after failed setup or an
        // interrupt.
        if(shadowSocksProcess == null){
            LOGGER.error("Stealth Proxy HasShellProcess failed");
        }

    }
}
