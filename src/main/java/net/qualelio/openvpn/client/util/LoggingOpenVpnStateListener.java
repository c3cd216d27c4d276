/*
 * Implements the OpenVPN state listener binder stub by writing each callback and its arguments to
 * the debug log, and does nothing else. Every message is tagged with the instance's identity hash
 * so that entries from different listener instances can be told apart.
 */
package net.qualelio.openvpn.client.util;

import android.os.RemoteException;

import de.pelrelin.android.openvpn.service.api.IOpenVpnStateListener;
import de.pelrelin.android.openvpn.service.api.OpenVpnDaemonState;
import de.pelrelin.android.openvpn.service.api.OpenVpnNetworkState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingOpenVpnStateListener extends IOpenVpnStateListener.Stub {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingOpenVpnStateListener.class);

	public LoggingOpenVpnStateListener() {
		// LOGGER.debug is called without a level check, so the message string is formatted even
		// when debug logging is off.
		LOGGER.debug(String.format("IOpenVpnStateListener[%d].<init>", System.identityHashCode(this)));
	}
	
	@Override
	public void onDaemonStateChanged(OpenVpnDaemonState daemonState) throws RemoteException {
		LOGGER.debug(String.format("IOpenVpnStateListener[%d].onDaemonStateChanged(%s)", System.identityHashCode(this), daemonState));
	}

	@Override
	public void onRequestPassphrase() throws RemoteException {
		LOGGER.debug(String.format("IOpenVpnStateListener[%d].onRequestPassphrase()", System.identityHashCode(this)));
	}

	@Override
	public void onRequestCredentials(int authRetry) throws RemoteException {
		// %s prints authRetry as its decimal value, the same as %d would.
		LOGGER.debug(String.format("IOpenVpnStateListener[%d].onRequestCredentials(austhRetry=%s)", System.identityHashCode(this), authRetry));
	}

	@Override
	public void onNetworkStateChanged(OpenVpnNetworkState oldState,
			OpenVpnNetworkState newState, long pid, String lifaddr,
			String lip, String rport, String rip) throws RemoteException {
		// String.format writes null string arguments as "null", so missing addresses still produce
		// a log line.
		LOGGER.debug(String.format("IOpenVpnStateListener[%d].onNetworkStateChanged(%s, %s, %d, %s, %s, %s, %s)", System.identityHashCode(this), oldState, newState, pid, lifaddr, lip, rport, rip));
	}

	@Override
	public void onByteCountChanged(long bytesIn, long bytesOut)
			throws RemoteException {
		LOGGER.debug(String.format("IOpenVpnStateListener[%d].onByteCountChanged(%d, %d)", System.identityHashCode(this), bytesIn, bytesOut));
	}

}
