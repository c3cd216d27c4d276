/*
 * Controls the VPN daemon process: start, stop, restart, liveness check, waiting for exit, and
 * passing login credentials.
 */
package de.pelrelin.android.openvpn.service.impl;

public interface DaemonMonitor {
	void restart();
	boolean start();
	boolean isAlive();
	void stop();

	void waitForTermination() throws InterruptedException;

	void supplyUsernamePassword(String username, String credential);
}
