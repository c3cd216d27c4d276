/*
 * Base callback set for the OpenVPN process lifecycle and its management socket, with every method
 * defaulting to a no-op. Subclasses override only the events they handle. The two
 * verification-failure hooks return the retry value they are given, onRemote returns its argument
 * unchanged, and hasUsernamePassword answers false. A management thread is handed over through
 * setManagementThread so that an override can send commands back while it reacts to state changes.
 */
package de.pelrelin.android.openvpn.service.impl;

import net.qualelio.openvpn.client.api14.models.Remote;

public abstract class AbstractOpenVpnLifeCycleHandler {
    public void setManagementThread(ManagementThread thread) {}
    public void onState(OpenVpnGenericState state) {}
    public void onOpenVpnStarted() {}
    public void onOpenVpnTerminated(int exitCode) {}
    public void onOpenVpnFailedToStart() {}
    public void onFatal(String message) {}
    public void onByteCount(long bytesReceived, long bytesSent) {}
    public void onLog(String message) {}
    public void onManagementSocketConnected() {}
    public void supplyPassword(OpenVpnLifeCycleHandler.CredentialsReceiver receiver) {}
    public void onManagementSocketDisconnected() {}
    /**
     * The int returned becomes the retry value; the default leaves the count as passed in.
     */
    public int onPassphraseVerificationFailed(int currentRetry, int totalRetries) { return currentRetry; }
    public void onPassword(int retryCount) {}
    public int onPasswordVerificationFailed(int currentRetry, int totalRetries) { return currentRetry; }
    public Remote onRemote(Remote remote) { return remote; }
    public void onSuccessAuthPasswordEntered() {}
    public void onSuccessAuthUsernameEntered() {}
    public void onPassphrase(int retryCount) {}
    public boolean hasUsernamePassword(int retryCount) { return false; }
}
