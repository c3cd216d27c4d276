/*
 * Starts the OpenVPN daemon together with a management thread that serves its management
 * connection, and routes daemon events to the life-cycle handler. start() opens the management
 * thread first so it is waiting when the daemon connects, then launches the daemon through a
 * Shell, whose callbacks report start, failure and exit. The stop, restart and credential calls go
 * through the management thread while it is alive. managementThread is the state they share, and
 * start() replaces it on each run.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.net.LocalServerSocket;

import de.pelrelin.android.openvpn.shared.util.Shell;

import java.io.File;

import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the OpenVPN daemon with the configuration the app wrote, and the management thread that
 * serves the daemon's management connection and reports to the life-cycle handler.
 */
public final class DaemonMonitorImpl implements DaemonMonitor
{
    public static final Logger LOGGER = LoggerFactory.getLogger(DaemonMonitorImpl.class);

    public final Context context;
    public final File config;
    public final CmdLineBuilder cmdLineBuilder;
    public final IfConfigFactory ifConfigFactory;
    public final OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler;
    public final DefaultSocketManager socketManager;
    /**
     * Replaced on each successful start(). A Shell callback checks it against the thread it was
     * started with, so exits from an earlier run can tell that they are stale.
     */
    public OpenVpnManagementThread managementThread;

    public DaemonMonitorImpl(Context context, File config, CmdLineBuilder cmdLineBuilder, IfConfigFactory ifConfigFactory,
            OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler, DefaultSocketManager socketManager)
    {
        this.context = context;
        this.config = config;
        this.cmdLineBuilder = cmdLineBuilder;
        this.ifConfigFactory = ifConfigFactory;
        this.openVpnLifeCycleHandler = openVpnLifeCycleHandler;
        this.socketManager = socketManager;
    }

    /**
     * The daemon's command line: its configuration, and the management socket it connects to as
     * client, holding until the app releases it.
     */
    public String commandLine()
    {
        // Writes the current config and socket file into the shared builder before reading it, so
        // the builder holds the values of the last built command.
        cmdLineBuilder.config = config;
        cmdLineBuilder.mgmtSocket = socketManager.socketFile;
        final StringBuilder cmd = new StringBuilder(quote(cmdLineBuilder.openvpn))
                .append(" --config ").append(quote(config))
                .append(" --management ").append(quote(cmdLineBuilder.mgmtSocket)).append(" unix")
                .append(" --management-query-passwords --management-hold")
                .append(" --tun-mtu ").append(cmdLineBuilder.mtu);
        // Optional flags are appended only when set, so a scriptSecurity of 0 or below adds
        // nothing.
        if (cmdLineBuilder.isManagementClient)
            cmd.append(" --management-client");
        if (cmdLineBuilder.scriptSecurity > 0)
            cmd.append(" --script-security ").append(cmdLineBuilder.scriptSecurity);
        return cmd.toString();
    }

    /**
     * Shell.arguments strips these quotes again, so a path with spaces stays a single argument.
     */
    private static String quote(File file)
    {
        return "\"" + file.getAbsolutePath() + "\"";
    }

    @Override
    public boolean start()
    {
        // A second start while the thread lives counts as success and launches no second daemon.
        if (isAlive())
        {
            LOGGER.warn("start(): the management thread is already alive");
            return true;
        }
        // Without a server socket there is nothing for the daemon to connect to, so start fails
        // before any thread or process exists.
        final LocalServerSocket serverSocket = socketManager.getLocalServerSocket();
        if (serverSocket == null)
            return false;

        // The handler gets the new thread before it runs, so events from the first management
        // lines can already reach it.
        managementThread = new OpenVpnManagementThread(serverSocket, ifConfigFactory.createIfConfig(), openVpnLifeCycleHandler);
        openVpnLifeCycleHandler.setManagementThread(managementThread);
        managementThread.start();
        // Captured so the exit callback closes the thread of this run even if managementThread has
        // been replaced by then.
        final OpenVpnManagementThread thread = managementThread;

        final String command = commandLine();
        LOGGER.info("Running command: {}", command);
        new Shell("OpenVpn-daemon", command, context.getApplicationInfo())
        {
            @Override
            public void onExecuteFailed()
            {
                openVpnLifeCycleHandler.onOpenVpnFailedToStart();
                managementThread.close();
            }

            @Override
            public void onCmdStarted()
            {
                openVpnLifeCycleHandler.onOpenVpnStarted();
            }

            @Override
            public void onStdout(String line)
            {
                LOGGER.debug("openvpn: {}", line);
            }

            @Override
            public void onCmdTerminated(int exitCode)
            {
                thread.close();
                // Termination is reported only when no newer run has taken over.
                if (managementThread == thread)
                    openVpnLifeCycleHandler.onOpenVpnTerminated(exitCode);
            }
        }.start();
        return true;
    }

    @Override
    public boolean isAlive()
    {
        return managementThread != null && managementThread.isAlive();
    }

    @Override
    public void restart()
    {
        // When nothing is running, restart becomes a fresh start. Otherwise the running daemon is
        // signalled and keeps its process.
        if (!isAlive())
        {
            start();
            return;
        }
        managementThread.restartVpn();
    }

    @Override
    public void stop()
    {
        if (isAlive())
            managementThread.stopVpn();
    }

    @Override
    public void waitForTermination() throws InterruptedException
    {
        // Waits for the management thread's run() to finish, which blocks with no time limit, and
        // then joins the thread for up to 10 seconds.
        if (managementThread == null)
            return;
        managementThread.waitTerminatedCountDown();
        managementThread.join(10000);
    }

    @Override
    public void supplyUsernamePassword(String username, String password)
    {
        // Credentials given while no thread is alive are dropped.
        if (isAlive())
            managementThread.sendUserPassword(username, password);
    }
}
