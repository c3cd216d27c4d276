package net.qualelio.openvpn.client.api14.handlers;

import android.content.Context;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;

import java.io.File;
import java.io.IOException;

import net.qualelio.openvpn.client.STunnelPreference;
import net.qualelio.openvpn.client.api14.ProtectingFdThroughVpnThread;
import net.qualelio.openvpn.client.api14.STunnelLocal;
import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class STunnelHandler extends AbstractOpenVpnLifeCycleHandler {
    public static final Logger LOGGER;
    public final STunnelPreference sTunnelPreference;
    public final IpPoolList ipPool;
    public final Context context;
    /**
     * Null means not running. onOpenVpnStarted uses these fields as guards, and resettingProcesses
     * sets them back to null.
     */
    public ProtectingFdThroughVpnThread protectingFDThread = null;
    public STunnelLocal stunnelLocal = null;
    static {
       final Class dt = STunnelHandler.class;
        LOGGER = LoggerFactory.getLogger(dt);
    }

    /**
     * The IP pool is only passed on to each STunnelLocal created later.
     */
    public STunnelHandler(Context context, STunnelPreference sTunnelPreference, IpPoolList ipPool) {
        super();
        LOGGER.debug("STunnel Handler created");
        this.context = context;
        this.sTunnelPreference = sTunnelPreference;
        this.ipPool = ipPool;
    }

    public final void onOpenVpnFailedToStart() {
        resettingProcesses();
    }

    public final void onOpenVpnStarted() {
        Context context;
        Logger logger;
        context = this.context;
        logger = LOGGER;
        logger.debug("STunnel Handler on openvpnstarted");
        try
        {
            File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
            String stunnelPath = new File(nativeLibDir, "libstunnel.so").getPath();
            File stunnelFile = new File(stunnelPath);
            // A missing binary stops the start here. resettingProcesses still runs, so anything
            // left over from an earlier start is stopped.
            if(!stunnelFile.exists())
            {
                logger.error("STunnel file not found");
                resettingProcesses();
                return;
            }
            // If onOpenVpnStarted runs again without a reset in between, the running thread is
            // kept and only a warning is logged.
            if(protectingFDThread == null)
            {
                protectingFDThread = new ProtectingFdThroughVpnThread(context.getFilesDir(), "protecting_file_path");
                protectingFDThread.start();
                logger.debug("STunnel Starting protecting fd process");
            } else
            {
                logger.warn("STunnel warning: protecting fd thread was already running");
            }
            if(stunnelLocal == null)
            {
                // The STunnelLocal gets the binary path, the files directory, newly built config
                // and preference objects, and the shared IP pool.
                stunnelLocal = new STunnelLocal(stunnelPath, context.getFilesDir(), new QualeLioConfigImpl(context), new QualeLioPreferences(context), ipPool);
                stunnelLocal.start();
                logger.debug("STunnel Starting STunnel process");
                return;
            }

            logger.warn("STunnel warning: STunnel thread was already running");

            return;
        }
        catch(Exception runtimeexception)
        {
            // Any exception, including one thrown by start(), tears down whatever was already
            // started, so no half-started pair is left behind.
            logger.error("STunnel error while starting threads", runtimeexception);
            resettingProcesses();
            return;
        }
    }

    public final void onOpenVpnTerminated(int paramInt) {
        resettingProcesses();
    }

    public final Remote onRemote(Remote remote) {
        // OpenVPN connects to the local stunnel endpoint instead of the server
        remote.host = "127.0.0.1";
        remote.modified = true;
        // The port is read from the static STunnelPreference.randomPort at call time, so the value
        // in place when OpenVPN asks for its remote is the one used.
        remote.port = STunnelPreference.randomPort;
        remote.modified = true;
        return remote;
    }

    public final void onState(OpenVpnGenericState openvpngenericstate) {
        if(EnumUnboxing.equals(openvpngenericstate.state, 9))
        {
            try {
                // Commons IO forceDelete throws when the file is missing as well as when deletion
                // fails. Both cases are only logged at debug level.
                FileUtils.forceDelete(new File(context.getFilesDir(), "stunnel.config"));
            } catch (IOException e) {
                String message = "Warning stunnel conf file could not be removed: " + e.getMessage();
                LOGGER.debug(message);
            }
        }
    }

    /**
     * Calling this again does nothing once both fields are null, so it can follow any of the
     * callbacks in any order.
     */
    public final void resettingProcesses()
    {
        STunnelLocal local = stunnelLocal;
        if(local != null)
        {
            STunnelLocal.LOGGER.debug("STunnel Process stop connection");
            // Each logger thread is interrupted inside its own try, so a failure on stdout still
            // lets stderr and the process be stopped.
            Thread thread = local.mStdoutLogger;
            if (thread != null) {
                try {
                    thread.interrupt();
                    STunnelLocal.LOGGER.debug("STunnel Process stdout loggerthreads succsessfully stopped");
                } catch (Exception e) {
                    STunnelLocal.LOGGER.error("STunnel Process stdout loggerthreads could not be stopped");
                }
            }
            thread = local.mStderrLogger;
            if (thread != null) {
                try {
                    thread.interrupt();
                    STunnelLocal.LOGGER.debug("STunnel Process stderr loggerthreads succsessfully stopped");
                } catch (Exception e) {
                    STunnelLocal.LOGGER.error("STunnel Process stderr loggerthreads could not be stopped");
                }
            }
            // The process is destroyed only after both logger threads are interrupted. The three
            // fields are cleared whether or not each one was set.
            Process process = local.stunnelProcess;
            if (process != null)
                process.destroy();
            local.mStdoutLogger = null;
            local.mStderrLogger = null;
            local.stunnelProcess = null;
            // Clearing the reference lets the next onOpenVpnStarted create a new STunnelLocal.
            stunnelLocal = null;
        }
        if(protectingFDThread != null)
        {
            // The protect thread is stopped through closeSockets and then dropped, so a new one is
            // started next time.
            protectingFDThread.closeSockets();
            protectingFDThread = null;
        }
    }
}
