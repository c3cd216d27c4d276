/*
 * Starts a local ss-local process from the bundled libss-local.so, together with a
 * ProtectingFdThroughVpnThread, when OpenVPN starts. It stops both when OpenVPN fails to start or
 * terminates, or when starting throws. Each is created only while its field is null.
 * resettingProcesses returns both fields to null, so the next start builds new ones. On state
 * ordinal 9 it deletes ss-local-vpn.conf from the app's files directory.
 */
package net.qualelio.openvpn.client.api14.handlers;

import android.content.Context;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;

import java.io.File;
import java.io.IOException;

import net.qualelio.openvpn.client.api14.ProtectingFdThroughVpnThread;
import net.qualelio.openvpn.client.api14.ShadowSocksLocal;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShadowSocksHandler extends AbstractOpenVpnLifeCycleHandler {
    /**
     * The ss-local binary in the app's native library folder.
     */
    public static File getShadowSocksFileName(Context context) {
        // This only builds the path; whether the file exists is not checked here.
        return new File(context.getApplicationInfo().nativeLibraryDir, "libss-local.so");
    }

    public static final Logger LOGGER;
    public final Context context;
    /**
     * Null when not running. Both fields act as start guards and are cleared by
     * resettingProcesses.
     */
    public ProtectingFdThroughVpnThread protectingFDThread = null;
    public ShadowSocksLocal ssl = null;
    static {
        Class class1 = ShadowSocksHandler.class;
        LOGGER = LoggerFactory.getLogger(class1);
    }

    public ShadowSocksHandler(Context context)
    {
        LOGGER.debug("ShadowSocks Handler created");
        this.context = context;
    }

    public final void onOpenVpnFailedToStart()
    {
        resettingProcesses();
    }

    public final void onOpenVpnStarted()
    {
        Context context;
        Logger logger;
        context = this.context;
        logger = LOGGER;
        logger.debug("ShadowSocks Handler on openvpnstarted");
        try
        {
            File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
            // This is the same path that getShadowSocksFileName returns, built inline.
            String sslPath = (new File(nativeLibDir, "libss-local.so")).getPath();
            File sslFile = new File(sslPath);
            // Without the binary nothing is started. resettingProcesses still stops anything
            // running from an earlier start.
            if(!sslFile.exists())
            {
                logger.error("Stealth Proxy file not found");
                resettingProcesses();
                return;
            }
            if(protectingFDThread == null)
            {
                // The protect thread works in the files directory under the name protect_path. If
                // onOpenVpnStarted runs again before a reset, the thread is kept and a warning is
                // logged.
                protectingFDThread = new ProtectingFdThroughVpnThread(context.getFilesDir(), "protect_path");
                protectingFDThread.start();
                logger.debug("Stealth Proxy Service Starting protecting fd process");
            } else
            {
                logger.warn("Stealth Proxy warning: protecting fd thread was already running");
            }
            if(ssl == null)
            {
                // ShadowSocksLocal is given the binary path, the files directory and newly built
                // config and preference objects.
                ssl = new ShadowSocksLocal(sslPath, context.getFilesDir(), new QualeLioConfigImpl(context), new QualeLioPreferences(context));
                ssl.start();
                logger.debug("Stealth Proxy Service Starting Stealth Proxy process");
                return;
            }

            logger.warn("Stealth Proxy warning: Shadow Socks thread was already running");

            return;
        }
        catch(Exception runtimeexception)
        {
            // Any exception while starting rolls back both fields through resettingProcesses.
            logger.error("Stealth Proxy error while starting threads", runtimeexception);
            resettingProcesses();
            return;
        }
    }

    public final void onOpenVpnTerminated(int paramInt)
    {
        resettingProcesses();
    }

    public final void onState(OpenVpnGenericState openvpngenericstate)
    {
        if(EnumUnboxing.equals(openvpngenericstate.state, 9))
        {
            try {
                // forceDelete also throws when the file does not exist, so a missing config is
                // logged at debug level and otherwise ignored.
                FileUtils.forceDelete(new File(context.getFilesDir(), "ss-local-vpn.conf"));
            } catch (IOException e) {
                LOGGER.debug("Warning ss-local conf file could not be removed");
            }
        }
    }

    /**
     * Stops the logger threads, then the process, then the protect thread. It skips any part that
     * is already null, so repeated calls do nothing more.
     */
    public final void resettingProcesses()
    {
        ShadowSocksLocal local = ssl;
        if(local != null)
        {
            ShadowSocksLocal.LOGGER.debug("Stealth Proxy Process stop stealth proxy connection");
            // Each interrupt has its own try, so a failure on stdout still lets stderr and the
            // process be stopped.
            Thread thread = local.mStdoutLogger;
            if (thread != null)
            {
                try
                {
                    thread.interrupt();
                    ShadowSocksLocal.LOGGER.debug("Stealth Proxy Process stdout loggerthreads succsessfully stopped");
                }
                catch(Exception exception)
                {
                    ShadowSocksLocal.LOGGER.error("Stealth Proxy Process stdout loggerthreads could not be stopped");
                }
            }
            thread = local.mStderrLogger;
            if (thread != null)
            {
                try
                {
                    thread.interrupt();
                    ShadowSocksLocal.LOGGER.debug("Stealth Proxy Process stderr loggerthreads succsessfully stopped");
                }
                catch(Exception exception1)
                {
                    ShadowSocksLocal.LOGGER.error("Stealth Proxy Process stderr loggerthreads could not be stopped");
                }
            }
            Process process = local.shadowSocksProcess;
            if (process != null)
                process.destroy();
            local.mStdoutLogger = null;
            local.mStderrLogger = null;
            local.shadowSocksProcess = null;
            // Dropping the reference lets the next start create a new ShadowSocksLocal.
            ssl = null;
        }
        if(protectingFDThread != null)
        {
            protectingFDThread.closeSockets();
            protectingFDThread = null;
        }
    }
}
