package de.pelrelin.android.openvpn.service.impl;

import android.content.pm.ApplicationInfo;

import de.pelrelin.android.openvpn.shared.util.Shell;

public final class WireGuardDaemonMonitor$1 extends Shell {
    public final WireGuardDaemonMonitor monitor;

    public WireGuardDaemonMonitor$1(WireGuardDaemonMonitor monitor, String tag, String command, ApplicationInfo applicationInfo) {
        super(tag, command, applicationInfo);
        this.monitor = monitor;
    }

    @Override
    public void onExecuteFailed() {
        monitor.stop();
        try {
            monitor.waitForTermination();
        } catch (InterruptedException e) {
            WireGuardDaemonMonitor.LOGGER.debug("Joining ManagementThread was interrupted");
        }
        monitor.openVpnLifeCycleHandler.onOpenVpnFailedToStart();
    }

    @Override
    public void onCmdStarted() {
        monitor.openVpnLifeCycleHandler.onOpenVpnStarted();
    }

    @Override
    public void onStdout(String line) {
    }

    /**
     * Stop and wait before reporting, so the handler hears of termination only after the
     * management thread is done. An interrupt is only logged and termination is still reported.
     */
    @Override
    public void onCmdTerminated(int arExitCode) {
        monitor.stop();
        try {
            monitor.waitForTermination();
        } catch (InterruptedException e) {
            WireGuardDaemonMonitor.LOGGER.debug("Joining ManagementThread was interrupted");
        }
        monitor.openVpnLifeCycleHandler.onOpenVpnTerminated(arExitCode);
    }
}
