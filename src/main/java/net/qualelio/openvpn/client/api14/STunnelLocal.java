/*
 * Writes an stunnel client configuration that accepts plain connections on a loopback port and
 * forwards them over TLS to the first address in the IP pool. It then runs the stunnel binary with
 * that file and blocks until the process ends. Everything happens in run on this thread: building
 * the config, launching the process, pumping stdout and stderr into logger threads, then waitFor.
 * stunnelProcess and the two logger fields are public state. stunnelProcess is null whenever the
 * config could not be written, or the process could not be started or kept running.
 */
package net.qualelio.openvpn.client.api14;

import com.google.common.base.Optional;
import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.util.LoggerThread;
import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import net.qualelio.openvpn.client.STunnelPreference;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class STunnelLocal extends Thread {
    public final static Logger LOGGER = LoggerFactory.getLogger(STunnelLocal.class);
    public final String mCmd;
    public final File mDir;
    public final GetDefaultQualelioSite getDefaultQualelioSite;
    public final IpPoolList ipPool;

    /**
     * Stays null until start succeeds and is reset to null on every failure path, so a null value
     * after run signals a failed launch.
     */
    public Process stunnelProcess;
    public LoggerThread mStdoutLogger;
    public LoggerThread mStderrLogger;

    public final QualeLioPreferences qualeLioPreferences;

    public STunnelLocal(String cmd,
                        File dir,
                        QualeLioConfigImpl qualeLioConfig,
                        QualeLioPreferences preferences,
                        IpPoolList ipPool) {
        super("STunnel-stdin");
        LOGGER.debug("STunnel Local created");
        mCmd = cmd;
        mDir = dir;
        qualeLioPreferences = preferences;

        stunnelProcess = null;
        mStdoutLogger = null;
        mStderrLogger = null;
        // When run calls execute, this resolves the default server site from preferences and
        // config; that site supplies the cipher carrying the stunnel port.
        getDefaultQualelioSite = new GetDefaultQualelioSite(preferences, qualeLioConfig);
        this.ipPool = ipPool;
    }

    @Override
    public final void run() {
        QualeLioPreferences prefs = qualeLioPreferences;
        //Creating stunnel Conf
        String stunnelPort;
        File stunnelConf = new File(mDir, "stunnel.config");

        //creating stunnel config, not going on if failed
        try {
            String anyAddress = "";
            StringBuilder stunnelConfig = new StringBuilder();
            stunnelConfig.append(anyAddress).append("syslog = no\n")
                    .append(anyAddress).append("pid =\n")
                    .append(anyAddress).append("foreground = yes\n")
                    .append(anyAddress).append("[openvpn]\n")
                    .append(anyAddress).append("client = yes\n")
                    .append(anyAddress).append("accept = 127.0.0.1:");

            // The local accept port is read from the static STunnelPreference.randomPort when run
            // executes, so it must be set before this thread starts.
            stunnelConfig.append(Integer.toString(STunnelPreference.randomPort));
            stunnelConfig.append("\n");

            InetAddress ip = ipPool.getFirstIp();
            QualeLioServerSite.Protocol type = prefs.defaultProtocol();
            // Picks the cipher matching the preferred protocol and cipher; its optional
            // stunnelPort is the remote port to connect to.
            OpenVpnConfigCipher realCipher = getDefaultQualelioSite.execute().getCipher(type, prefs.defaultCipher());
            Optional<Integer> realStunnelPort = realCipher.stunnelPort;
            stunnelPort = Integer.toString(realStunnelPort.or(0));

            stunnelConfig.append("connect = ").append(InetAddresses.toAddrString(ip)).append(":").append(stunnelPort).append("\n");
            String config = stunnelConfig.toString();
            FileUtils.writeStringToFile(stunnelConf, config);

        } catch (Exception e) {
            LOGGER.error("Stunnel error while creating configuration!", e);
            if (stunnelConf.exists()) {
                stunnelConf.delete();
            }
            stunnelConf = null;
        }

        //Launch stunnel
        if (stunnelConf != null && stunnelConf.exists()) {
            // stunnel gets the config path as its only argument and runs in the app directory;
            // foreground = yes in the config keeps it attached, so waitFor tracks its lifetime.
            ProcessBuilder builder = new ProcessBuilder(mCmd, stunnelConf.getAbsolutePath());
            builder.directory(mDir);

            LOGGER.debug("STunnel Process invoking external process: " + Util.join(builder.command()));

            try {
                stunnelProcess = builder.start();

            } catch (IOException e) {
                LOGGER.error("STunnel Process error: " + e.getMessage());
                stunnelProcess = null;
            }

            if (stunnelProcess != null) {
                try {
                    LOGGER.debug("STunnel Log Out Thread started");

                    // Each logger thread is started in its own try block, so a failure of one is
                    // recorded without skipping the other.
                    try {
                        mStdoutLogger = new LoggerThread("STunnel Process-stdout", stunnelProcess.getInputStream());
                        mStdoutLogger.start(); // start async.
                    } catch (Exception e) {
                        LOGGER.error("STunnel Process-stdout could not be started", e);
                        mStdoutLogger = null; // may be null if Thread could not be started
                    }

                    LOGGER.debug("STunnel Log Err Thread started");

                    try {
                        mStderrLogger = new LoggerThread("STunnel Process-stderr", stunnelProcess.getErrorStream());
                        mStderrLogger.start(); // start async.
                    } catch (Exception e) {
                        LOGGER.error("STunnel Process-stderr could not be started", e);
                        mStderrLogger = null;  // may be null if Thread could not be started
                    }

                    // Without both loggers the process is destroyed rather than left running with
                    // an output pipe nobody reads.
                    if (mStderrLogger == null || mStdoutLogger == null) {
                        if (stunnelProcess != null) stunnelProcess.destroy();
                        stunnelProcess = null;
                    } else {
                        // Blocks this thread until stunnel exits; an interrupt here destroys the
                        // process.
                        stunnelProcess.waitFor();
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("Stunnel error: " + e.getMessage());
                    if (stunnelProcess != null) stunnelProcess.destroy();
                    stunnelProcess = null;
                }
            }
        }

        // Null here covers a config failure, a launch failure, a missing logger or an interrupt; a
        // normal exit leaves the field set.
        if (stunnelProcess == null) {
            LOGGER.error("STunnel HasShellProcess failed");
        }
    }
}
