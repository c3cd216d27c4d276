/*
 * Implements the OpenVPN life-cycle callbacks in one of two modes, fixed at construction by
 * variant. In mode 0 it answers credential queries from QualeLioPreferences and shows fatal errors
 * as toasts. Its return-valued callbacks hand their input back unchanged, and the other void
 * callbacks do nothing. In mode 1 it holds a copy of a handler list and forwards each event to
 * every handler in list order. For onRemote and the two verification-failed callbacks, each
 * handler's result is passed to the next. Credential supply in mode 1 takes two steps:
 * hasUsernamePassword picks the single capable handler and stores it in qualeLioPreferences, and
 * supplyPassword later hands the receiver to that stored handler.
 */
package net.qualelio.openvpn.client.api14.handlers;

import android.widget.Toast;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;


import de.pelrelin.android.openvpn.service.impl.AbstractOpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.ManagementThread;
import de.pelrelin.android.openvpn.service.impl.OpenVpnGenericState;
import de.pelrelin.android.openvpn.service.impl.OpenVpnLifeCycleHandler;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public final class OpenVpnLifeCycleHandlerImpl extends AbstractOpenVpnLifeCycleHandler {
    // Variant 0: preferences holds the stored credentials; variant 1: the handler chosen from the list
    public Object qualeLioPreferences;
    // Variant 0: the Context; variant 1: the list of handlers events are forwarded to
    public final Object context;
    // 0 = single handler backed by stored credentials, 1 = composite of several handlers
    public final int variant;

    /**
     * Mode 0 keeps the Context for posting toasts. It builds a QualeLioPreferences from it, which
     * every credential query and supply reads.
     */
    public OpenVpnLifeCycleHandlerImpl(Context context) {
        super ();
        variant = 0;
        this.context = context;
        qualeLioPreferences = new QualeLioPreferences(context);
    }


    /**
     * Mode 1 uses addAll to copy the given handlers into a new list, so later changes to the
     * caller's list do not change who receives events. Every element must be an
     * AbstractOpenVpnLifeCycleHandler, or forwarding fails with a ClassCastException.
     * qualeLioPreferences stays null until hasUsernamePassword selects a handler.
     */
    public OpenVpnLifeCycleHandlerImpl(List list) {
        super ();
        variant = 1;
        context = new ArrayList<Object>();
        qualeLioPreferences = (null);
        ((ArrayList) context).addAll(list);
    }

    /**
     * Tells whether credentials for request paramInt can be supplied without asking the user. In
     * mode 1 it also records which handler supplyPassword will delegate to, so it must run before
     * supplyPassword.
     */
    public boolean hasUsernamePassword(int paramInt) {
        switch (variant)
        {

            default:
            {
                QualeLioPreferences preferences = (QualeLioPreferences) qualeLioPreferences;
                // Only a paramInt of 0 can succeed. For any other value this returns false even
                // when a username and password are stored.
                String username = preferences.getUsername();
                String password = preferences.getPassword();
                // Stored credentials are offered only if both are set and auto-login is enabled
                if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && paramInt == 0) {
                    SharedPreferences prefs = preferences.prefs;
                    // autoLogin defaults to true when it was never written, so stored credentials
                    // are enough on their own until the flag is set to false.
                    if(prefs.getBoolean("autoLogin", true))
                        return true;
                }
                return false;
            }

            case 1:
            {
                // The field is cleared first so that a handler chosen by an earlier call cannot
                // carry over into this one.
                qualeLioPreferences = (null);
                ArrayList arraylist = (ArrayList)context;
                int k = arraylist.size();
                int l = 0;
                // Every handler is asked, with no early exit, and the last one answering true is
                // kept. Example: if handlers A, B and C answer false, true, true, l ends at 2 and
                // the method returns false. If only B answers true, l is 1, B is stored and the
                // result is true.
                for(int j = 0; j < k; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    if(openvpnlifecyclehandler.hasUsernamePassword(paramInt)) {
                        l++;
                        qualeLioPreferences = openvpnlifecyclehandler;
                    }
                }
                // Credentials are delegated only when exactly one handler can supply them
                if(l == 1)
                    return true;
                // With zero candidates or several, the choice is dropped, so a following
                // supplyPassword supplies nothing.
                qualeLioPreferences = (null);
                return false;
            }
        }
    }

    /**
     * Mode 0 drops byte counts, and mode 1 passes them to each handler in list order. The void
     * callbacks below follow the same pattern.
     */
    public void onByteCount(long bytesIn, long bytesOut) {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onByteCount(bytesIn, bytesOut);
                }

                return;
        }
    }

    /**
     * In mode 1 the message, including null, goes to each handler unchanged. Only mode 0 filters
     * and displays it.
     */
    public void onFatal(String s) {
        switch (variant)
        {

            // The toast is posted through a Handler on the main Looper, so it is created on the UI
            // thread whatever thread calls onFatal. The cast holds because mode 0 stores a Context
            // in context.
            default:
                // Report fatal errors on the main thread, except the failed credentials read
                if(s != null && !s.equals("ERROR: could not read Auth username/password/ok/string from management interface"))
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText((Context) context, s, Toast.LENGTH_LONG).show());
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onFatal(s);
                }

                return;
        }
    }

    public void onLog(String s) {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onLog(s);
                }

                return;
        }
    }

    public void onManagementSocketConnected() {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onManagementSocketConnected();
                }

                return;
        }
    }

    public void onManagementSocketDisconnected() {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onManagementSocketDisconnected();
                }

                return;
        }
    }

    public void onOpenVpnFailedToStart() {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onOpenVpnFailedToStart();
                }

                return;
        }
    }

    public void onOpenVpnStarted() {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onOpenVpnStarted();
                }

                return;
        }
    }

    public void onOpenVpnTerminated(int paramInt) {
        switch (variant)
        {

            default:
            return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onOpenVpnTerminated(paramInt);
                }

                return;
        }
    }

    public void onPassphrase(int paramInt) {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onPassphrase(paramInt);
                }

                return;
        }
    }

    /**
     * Mode 0 returns credentialsRequest unchanged. Mode 1 chains the handlers: each receives the
     * value the previous one returned, with the same failCount, and the last result is returned.
     * For example, if 5 is passed in, A returns 5 and B returns 0, the result is 0. An empty list
     * returns the input.
     */
    public int onPassphraseVerificationFailed(int credentialsRequest, int failCount) {
        switch (variant)
        {

            default:
                return credentialsRequest;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int k = arraylist.size();
                for(int l = 0; l < k; l++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(l);
                    credentialsRequest = openvpnlifecyclehandler.onPassphraseVerificationFailed(credentialsRequest, failCount);
                }

                return credentialsRequest;
        }
    }

    public void onPassword(int paramInt) {
        switch (variant)
        {

            default:
            return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onPassword(paramInt);
                }

                return;
        }
    }

    /**
     * This is chained the same way as onPassphraseVerificationFailed, so the last handler in the
     * list decides the returned value.
     */
    public int onPasswordVerificationFailed(int credentialsRequest, int failCount) {
        switch (variant)
        {

            default:
                return credentialsRequest;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int k = arraylist.size();
                for(int l = 0; l < k; l++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(l);
                    credentialsRequest = openvpnlifecyclehandler.onPasswordVerificationFailed(credentialsRequest, failCount);
                }

                return credentialsRequest;
        }
    }

    /**
     * Each handler gets the Remote returned by the one before it, so a later handler sees, and can
     * overwrite, host and port changes made earlier. The list order therefore decides which
     * rewrite wins.
     */
    public Remote onRemote(Remote remote) {
        switch (variant)
        {

            default:
                return remote;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    remote = openvpnlifecyclehandler.onRemote(remote);
                }

                return remote;
        }
    }

    public void onState(OpenVpnGenericState openvpngenericstate) {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onState(openvpngenericstate);
                }

                return;
        }
    }

    public void onSuccessAuthPasswordEntered() {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onSuccessAuthPasswordEntered();
                }

                return;
        }
    }

    public void onSuccessAuthUsernameEntered() {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.onSuccessAuthUsernameEntered();
                }

                return;
        }
    }

    /**
     * Only mode 1 passes the management thread on; mode 0 keeps no reference to it.
     */
    public void setManagementThread(ManagementThread managementthread) {
        switch (variant)
        {

            default:
                return;

            case 1:
                ArrayList arraylist = (ArrayList)context;
                int i = arraylist.size();
                for(int j = 0; j < i; j++)
                {
                    AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler)arraylist.get(j);
                    openvpnlifecyclehandler.setManagementThread(managementthread);
                }

                return;
        }
    }

    /**
     * Mode 0 reads username and password again at call time, so it supplies whatever is stored
     * now, which may differ from what hasUsernamePassword checked. Mode 1 delegates to the handler
     * stored by the last successful hasUsernamePassword. When none was stored, the receiver is
     * never called.
     */
    public void supplyPassword(OpenVpnLifeCycleHandler.CredentialsReceiver credentialsreceiver) {
        switch (variant)
        {

            default:
            {
                QualeLioPreferences preferences = (QualeLioPreferences) qualeLioPreferences;
                credentialsreceiver.setUsernamePassword(preferences.getUsername(), preferences.getPassword());
                return;
            }

            case 1:
            {
                AbstractOpenVpnLifeCycleHandler openvpnlifecyclehandler = (AbstractOpenVpnLifeCycleHandler) qualeLioPreferences;
                if(openvpnlifecyclehandler != null)
                    openvpnlifecyclehandler.supplyPassword(credentialsreceiver);
                return;
            }
        }
    }
}
