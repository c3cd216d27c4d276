/*
 * Callback contract for the events of one OpenVPN run: process start, failure and exit, management
 * socket connection, logs, credential requests, remote choice, byte counts and state changes. Some
 * callbacks return a value the caller goes on to use.
 */
package de.pelrelin.android.openvpn.service.impl;

import net.qualelio.openvpn.client.api14.models.Remote;

public interface OpenVpnLifeCycleHandler {

    /**
     * Receives the username and password that a handler pushes from supplyPassword.
     */
    public interface CredentialsReceiver {
        void setUsernamePassword( String username, String password );
    }

    void setManagementThread( ManagementThread managementThread );

    void onFatal( String fatalMessage );
    void onLog( String logMessage );

    void onOpenVpnFailedToStart();
    void onOpenVpnStarted();
    void onOpenVpnTerminated( int terminationExitCode );

    void onManagementSocketConnected();
    void onManagementSocketDisconnected();

    boolean hasUsernamePassword( int failCount );
    int onPasswordVerificationFailed( int credentialsRequest, int failCount );

    void onPassword( int failCount );
    int onPassphraseVerificationFailed(int credentialsRequest, int failCount);
    void onPassphrase( int failCount );

    void onSuccessAuthUsernameEntered();
    void onSuccessAuthPasswordEntered();
    void supplyPassword(CredentialsReceiver credentialsReceiver);

    Remote onRemote( Remote remote );

    void onByteCount( long bytesIn, long bytesOut );
    void onState(OpenVpnGenericState openVpnState);
}
