/*
 * An immutable record of one OpenVPN state change: a name, a numeric state code, a timestamp in
 * seconds, a cause, local and remote IPs, and a credentials-request code. The constructors reject
 * null strings and zero codes with NullPointerException, and the static helpers turn codes into
 * state names or a credentials flag.
 */
package de.pelrelin.android.openvpn.service.impl;

import java.util.Locale;

public class OpenVpnGenericState {

	public final String name;
	public final int state;
	public final long timestampInSeconds;
	public final String cause;
	public final String localIp;
	public final String remoteIp;
	public final int credentialsRequest;

	public OpenVpnGenericState( int state, int credentialsRequest, long timestampInSeconds, String name) {
		// The short form leaves cause and both IPs empty. Its arguments come in a different order
		// from the full constructor's, with state first and name last.
		this(name, state, timestampInSeconds, "", "", "", credentialsRequest);
	}

	public OpenVpnGenericState( String name, int state, long timestampInSeconds, String cause, String localIp, String remoteIp, int credentialsRequest) {
		this.name = name;
		checkValue(state, "state");
		this.state = state;
		this.timestampInSeconds = timestampInSeconds;
		checkNotNull(cause, "cause");
		this.cause = cause;
		checkNotNull(localIp, "localIp");
		this.localIp = localIp;
		checkNotNull(remoteIp, "remoteIp");
		this.remoteIp = remoteIp;
		checkValue(credentialsRequest, "credentialsRequest");
		this.credentialsRequest = credentialsRequest;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes exactly means an instance of a subclass is never equal to an instance
		// of this class.
		if( o != null && o.getClass() == getClass() ) {
			OpenVpnGenericState that = (OpenVpnGenericState) o;
			return
				this.timestampInSeconds == that.timestampInSeconds &&
					this.name.equals(that.name) &&
					this.state == that.state &&
					this.cause.equals(that.cause) &&
					this.localIp.equals(that.localIp) &&
					this.credentialsRequest == that.credentialsRequest &&
					this.remoteIp.equals(that.remoteIp);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		int result = name.hashCode();
		// state values start at 1; the hash uses the zero-based position
		result = 31 * result + (state - 1);
		// Folds the 64-bit timestamp into 32 bits by XOR-ing its upper and lower halves.
		result = 31 * result + (int) (timestampInSeconds ^ (timestampInSeconds >>> 32));
		result = 31 * result + cause.hashCode();
		result = 31 * result + localIp.hashCode();
		result = 31 * result + remoteIp.hashCode();
		return result;
	}

	@Override
	public final String toString() {
		// The output leaves out the state code and the credentials code.
		return String.format(
			Locale.ROOT,
			"%s[timestamp=%d,cause=%s,localIp=%s,remoteIp=%s]",
			name, timestampInSeconds, cause, localIp, remoteIp
		);
	}

	/**
	 * The name of a state code: 1 CONNECTING up to 11 EXITING.
	 */
	public static String stringValueOf(int state) {
		// Only codes 1 to 11 are valid, e.g. 9 gives STATE_NAMES[8], CONNECTED. A code of 0 or 12
		// falls outside the array and throws ArrayIndexOutOfBoundsException.
		return STATE_NAMES[state - 1];
	}

	private static final String[] STATE_NAMES = {"CONNECTING", "TCP_CONNECT", "RESOLVE", "WAIT", "AUTH", "GET_CONFIG",
		"ASSIGN_IP", "ADD_ROUTES", "CONNECTED", "RECONNECTING", "EXITING"};

	/**
	 * Credentials request codes: 1 needs none; 2 (passphrase) and 3 (username and password) ask for them.
	 */
	public static boolean getNeedsCredentials(int credentialsRequest) {
		checkValue(credentialsRequest, "credentialsRequest");
		// Any non-zero code other than 1 counts as needing credentials.
		return credentialsRequest != 1;
	}

	public static void checkNotNull(Object object, String argumentName) {
		if( object == null ) {
			throw new NullPointerException( argumentName );
		}
	}

	// 0 stands for a missing value
	private static void checkValue(int value, String argumentName) {
		// Uses the same exception type as checkNotNull, so a missing string and a zero code fail
		// the same way.
		if( value == 0 ) {
			throw new NullPointerException( argumentName );
		}
	}
}
