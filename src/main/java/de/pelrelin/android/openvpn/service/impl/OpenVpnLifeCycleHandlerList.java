/*
 * Passes each lifecycle event on to a list of handlers, so one composite can stand where a single
 * handler is expected. Void callbacks are forwarded in list order. Callbacks that return a value
 * chain it, so each handler gets the previous handler's result. Credentials work differently:
 * hasUsernamePassword picks a single owning handler, and supplyPassword later delegates only to
 * that handler, so hasUsernamePassword has to run first.
 */
package de.pelrelin.android.openvpn.service.impl;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.api14.models.Remote;

public class OpenVpnLifeCycleHandlerList extends AbstractOpenVpnLifeCycleHandler {

    /**
     * Handlers are called in the order they sit in this list, and changes made to it after
     * construction apply to later events.
     */
    public final List<OpenVpnLifeCycleHandler> handlers = new ArrayList<OpenVpnLifeCycleHandler>();

    /**
     * Copies the given handlers and keeps their order.
     */
    public OpenVpnLifeCycleHandlerList( List<OpenVpnLifeCycleHandler> initialHandlers ) {
        handlers.addAll( initialHandlers );
    }

    /**
     * Set by hasUsernamePassword and read by supplyPassword. It is null whenever the last check
     * did not find exactly one owner.
     */
    public OpenVpnLifeCycleHandler handlerOwningUsernamePassword = null;
    /**
     * Every handler is asked, even after a match. If none answer true, count is 0 and the method
     * returns false. If two answer true, count is 2, the last match is cleared and it returns
     * false. Only exactly one match keeps that handler as owner.
     */
    @Override public boolean hasUsernamePassword(int failCount) {
        handlerOwningUsernamePassword = null;
        int count=0;
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            if( handler.hasUsernamePassword( failCount ) ) {
                count++;
                handlerOwningUsernamePassword = handler;
            }
        }
        if( count==1 ) {
            return true;
        } else {
            handlerOwningUsernamePassword = null;
            return false;
        }
    }

    @Override public void onByteCount(long bytesIn, long bytesOut) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onByteCount(bytesIn, bytesOut);
        }
    }

    @Override public void onFatal(String fatalMessage) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onFatal(fatalMessage);
        }
    }

    @Override public void onLog(String logMessage) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onLog(logMessage);
        }
    }

    @Override public void onManagementSocketConnected() {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onManagementSocketConnected();
        }
    }

    @Override public void onManagementSocketDisconnected() {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onManagementSocketDisconnected();
        }
    }

    @Override public void onOpenVpnFailedToStart() {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onOpenVpnFailedToStart();
        }
    }

    @Override public void onOpenVpnStarted() {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onOpenVpnStarted();
        }
    }

    @Override public void onOpenVpnTerminated(int exitCode) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onOpenVpnTerminated(exitCode);
        }
    }

    @Override public void onPassphrase(int failCount) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onPassphrase(failCount);
        }
    }

    /**
     * Chains the request code through the handlers. With handlers A then B, B receives A's
     * returned value and the caller gets B's result. With no handlers, the input comes back
     * unchanged.
     */
    @Override public int onPassphraseVerificationFailed(int credentialsRequest, int failCount) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            credentialsRequest = handler.onPassphraseVerificationFailed( credentialsRequest, failCount );
        }
        return credentialsRequest;
    }

    @Override public void onPassword(int failCount) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onPassword(failCount);
        }
    }

    /**
     * Uses the same chaining as the passphrase case, applied to password verification failures.
     */
    @Override public int onPasswordVerificationFailed( int credentialsRequest, int failCount ) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            credentialsRequest = handler.onPasswordVerificationFailed(credentialsRequest, failCount );
        }
        return credentialsRequest;
    }

    /**
     * Each handler may replace the remote, and the last handler's result is returned, so list
     * order decides the outcome.
     */
    @Override public Remote onRemote(Remote remote) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            remote = handler.onRemote(remote);
        }
        return remote;
    }

    @Override public void onState(OpenVpnGenericState state) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onState(state);
        }
    }

    @Override public void onSuccessAuthPasswordEntered() {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onSuccessAuthPasswordEntered();
        }
    }

    @Override public void onSuccessAuthUsernameEntered() {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.onSuccessAuthUsernameEntered();
        }
    }

    @Override public void setManagementThread(ManagementThread managementThread) {
        for( OpenVpnLifeCycleHandler handler : handlers ) {
            handler.setManagementThread(managementThread);
        }
    }

    /**
     * Does nothing unless the preceding hasUsernamePassword found exactly one owner. In that case,
     * the receiver gets credentials only from that handler.
     */
    @Override public void supplyPassword( OpenVpnLifeCycleHandler.CredentialsReceiver credentialsReceiver ) {
        if( handlerOwningUsernamePassword!=null ) {
            handlerOwningUsernamePassword.supplyPassword(credentialsReceiver);
        }
    }
}
