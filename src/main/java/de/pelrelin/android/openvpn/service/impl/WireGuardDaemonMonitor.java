/*
 * Runs a WireGuard daemon as a native executable beside a management thread that holds the local
 * server socket. start has the subclass build the thread and starts it. It then launches the
 * binary from the native library directory, passing the socket file path, in a DaemonProcess. The
 * process callbacks stop the thread and report start, failure or exit to the lifecycle handler.
 * stop, restart, credential supply and waiting all go through the thread and only warn when it is
 * not alive. Liveness is therefore judged by the thread, not by the process.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.LocalServerSocket;

import de.pelrelin.android.openvpn.shared.util.Shell;

import java.io.File;

import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.wgutil.WireGuardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
abstract class WireGuardDaemonMonitor implements DaemonMonitor
{
    public final Context mContext;
    public final IfConfigFactory mIfConfigFactory;
    /**
     * Null until the first successful creation; each new start replaces it.
     */
    public ManagementThread mWireGuardManagementThread;
    public final OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler;
    public final DefaultSocketManager socketManager;

    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardDaemonMonitor.class);
    public final String mTagDaemonMonitor;

    public WireGuardDaemonMonitor(Context context, IfConfigFactory ifConfigFactory, OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler, DefaultSocketManager socketManager) {
        mContext = context;
        mIfConfigFactory = ifConfigFactory;
        this.openVpnLifeCycleHandler = openVpnLifeCycleHandler;
        this.socketManager = socketManager;
        mTagDaemonMonitor = "WireGuardWrapper-DaemonMonitor";
    }


    @Override
    public boolean isAlive()
    {
        return mWireGuardManagementThread != null && mWireGuardManagementThread.isAlive();
    }

    @Override
    public void restart() // starts the daemon if it is not alive, otherwise restarts the VPN
    {
        // A dead or never-started daemon is started fresh instead of being restarted.
        if (!isAlive())
        {
            LOGGER.warn("Daemon not alive, start it");
            start();
            return;
        }
        mWireGuardManagementThread.restartVpn();
    }

    public abstract ManagementThread createWireGuardManagementThread(Context context, LocalServerSocket serverSocket, IfConfigFactory ifConfigFactory, OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler)
            throws WireGuardException;

    @Override
    public boolean start()
    {
        Context context = mContext;
        // Returns true without launching a second daemon while the thread is running.
        if (isAlive()) {
            LOGGER.warn("start(): WireGaurdManagementThread is already alive!");
            return true;
        }

        LocalServerSocket ourSocket = socketManager.getLocalServerSocket();
        // Without a socket, nothing is created or launched and start reports false.
        if(ourSocket == null)
            return false;

        try {
            // The thread is created and started before the daemon process is launched, and the
            // daemon receives only the socket file path.
            mWireGuardManagementThread = createWireGuardManagementThread(context, ourSocket, mIfConfigFactory, openVpnLifeCycleHandler);
            mWireGuardManagementThread.start();
        } catch (WireGuardException e) {
            LOGGER.error("Management thread could not be constructed", e);
            // If the factory throws, the previous thread reference is kept and no process is
            // launched.
            return false;
        }

        File binDir = new File(context.getApplicationInfo().nativeLibraryDir);
        // The command is "<nativeLibraryDir>/libsbg-wg.so <socket file path>", separated by a
        // single space.
        String command = new File(binDir, "libsbg-wg.so").getAbsolutePath()+" "+
                socketManager.socketFile.getAbsolutePath();

        LOGGER.info("Running command: {}", command);

        // Returns true once the launch is requested. Whether the process actually ran arrives
        // later, through onExecuteFailed, onCmdStarted or onCmdTerminated.
        new DaemonProcess(this, mTagDaemonMonitor+"-daemon", command, context.getApplicationInfo()).start();

        return true;
    }

    @Override
    public void stop()
    {
        if (!isAlive())
        {
            LOGGER.warn("Can't stop, daemon is not running!");
            return;
        }
        mWireGuardManagementThread.stopVpn();
    }

    @Override
    public void supplyUsernamePassword(String anUsername, String aPassword) {
        if (!isAlive())
        {
            LOGGER.warn("Can't supply username/password, daemon is not running!");
            return;
        }
        mWireGuardManagementThread.sendUserPassword(anUsername, aPassword);
    }

    @Override
    public void waitForTermination() throws InterruptedException
    {
        if (!isAlive())
        {
            LOGGER.warn("Can't wait for termination, daemon is already dead!");
            return;
        }
        // Waits for the thread's terminated countdown, then joins the thread for at most 10
        // seconds.
        mWireGuardManagementThread.waitTerminatedCountDown();
        mWireGuardManagementThread.join(10000);
    }

    @Override
    public String toString() {
        return "DaemonMonitorImpl@" + System.identityHashCode(this) + "{" +
                ", mWireGuardManagementThread=" + mWireGuardManagementThread +
                "}";
    }

    /**
     * Shell callbacks for the daemon process, bridging process events back to the monitor and its
     * lifecycle handler.
     */
    public static final class DaemonProcess extends Shell {
        public final WireGuardDaemonMonitor monitor;

        public DaemonProcess(WireGuardDaemonMonitor monitor, String tag, String command, ApplicationInfo applicationInfo) {
            super(tag, command, applicationInfo);
            this.monitor = monitor;
        }

        /**
         * Stops the management thread and waits for it. An interrupt is only logged.
         */
        private void stopManagementThread() {
            monitor.stop();
            try {
                monitor.waitForTermination();
            } catch (InterruptedException e) {
                WireGuardDaemonMonitor.LOGGER.debug("Joining ManagementThread was interrupted");
            }
        }

        @Override
        public void onExecuteFailed() {
            // The management thread is stopped before the failure is reported, so the handler sees
            // no running thread.
            stopManagementThread();
            monitor.openVpnLifeCycleHandler.onOpenVpnFailedToStart();
        }

        @Override
        public void onCmdStarted() {
            monitor.openVpnLifeCycleHandler.onOpenVpnStarted();
        }

        @Override
        public void onStdout(String line) {
        }

        @Override
        public void onCmdTerminated(int arExitCode) {
            // The thread is stopped and waited for before the exit code is passed on.
            stopManagementThread();
            monitor.openVpnLifeCycleHandler.onOpenVpnTerminated(arExitCode);
        }
    }
}
