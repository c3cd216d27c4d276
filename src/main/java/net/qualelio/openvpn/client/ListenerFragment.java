/*
 * Base fragment that takes VPN state events from its host activity's service wrapper and hands
 * them to overridable hooks on the UI thread while the fragment is resumed. onResume registers a
 * binder listener with the wrapper and onPause removes it. The listener posts each byte-count,
 * daemon-state and network-state event to the activity's UI thread and drops it if the fragment is
 * not resumed when it runs. Credential and passphrase requests get no handling. Subclasses
 * override the three hooks and use the typed view lookups to update their views.
 */
package net.qualelio.openvpn.client;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelrelin.android.openvpn.service.api.IOpenVpnStateListener;
import de.pelrelin.android.openvpn.service.api.OpenVpnDaemonState;
import de.pelrelin.android.openvpn.service.api.OpenVpnNetworkState;
import de.pelrelin.android.openvpn.service.api.OpenVpnServiceWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerFragment extends Fragment
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerFragment.class);

    public ListenerFragment() {
        LOGGER.debug(this + " new()");
    }

    /**
     * Stub callbacks arrive on a binder thread, so each event is posted to the UI thread before it
     * reaches a hook.
     */
    private final IOpenVpnStateListener listener = new IOpenVpnStateListener.Stub()
    {
        // If getActivity() is null, the fragment is detached and the event is dropped instead of
        // posted.
        void runOnUiThread(Runnable action) {
            final Activity activity = getActivity();
            if( activity == null )
                return;
            activity.runOnUiThread(action);
        }

        @Override
        public void onByteCountChanged(final long deltaIn, final long deltaOut) throws RemoteException {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // Checked on the UI thread because the fragment can pause between the binder
                    // call and this run; such a late event is skipped.
                    if(!isResumed())
                        return;
                    ListenerFragment.this.onByteCountChanged(deltaIn, deltaOut);
                }
            });
        }

        @Override
        public void onDaemonStateChanged(final OpenVpnDaemonState daemonState) throws RemoteException {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if(!isResumed())
                        return;
                    ListenerFragment.this.onDaemonStateChanged(daemonState);
                }
            });
        }

        @Override
        public void onNetworkStateChanged(final OpenVpnNetworkState fromState, final OpenVpnNetworkState toState, final long timestampMillis, final String remoteHost, final String localIp, final String remoteIp, final String channelType) throws RemoteException {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if(!isResumed())
                        return;
                    ListenerFragment.this.onNetworkStateChanged(fromState, toState, timestampMillis, remoteHost, localIp, remoteIp, channelType);
                }
            });
        }

        // Credential and passphrase requests are accepted and ignored.
        @Override
        public void onRequestCredentials(int activityResultCode) throws RemoteException {
        }

        @Override
        public void onRequestPassphrase() throws RemoteException {
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration happens after super.onResume, and onPause removes the same listener, so
        // events flow only while the fragment is resumed.
        final OpenVpnServiceWrapper wrapper = getOpenVpnService();
        wrapper.addOpenVpnStateListener(listener);
    }

    @Override
    public void onPause()
    {
        final OpenVpnServiceWrapper wrapper = getOpenVpnService();
        // Removed before super.onPause, the reverse of the order in onResume.
        wrapper.removeOpenVpnStateListener(listener);
        super.onPause();
    }

    @CheckResult
    @NonNull
    protected OpenVpnServiceWrapper getOpenVpnService() {
        // The host activity must implement OpenVpnServiceWrapperHolder, or the cast throws
        // ClassCastException. Before attach or after detach, getActivity() is null and the call
        // fails.
        return ((OpenVpnServiceWrapperHolder)getActivity()).getOpenVpnService();
    }

    @CheckResult
    @NonNull
    protected TextView getTextView(int textViewId) {
        // Works only while getView() is non-null, between onCreateView and onDestroyView. The view
        // with this id must be a TextView or the cast throws.
        return (TextView)getView().findViewById(textViewId);
    }

    @CheckResult
    @NonNull
    protected ImageView getImageView(int imageViewId) {
        return (ImageView)getView().findViewById(imageViewId);
    }

    @CheckResult
    @NonNull
    protected CheckBox getCheckBox(int imageViewId) {
        return (CheckBox)getView().findViewById(imageViewId);
    }

    @CheckResult
    @NonNull
    protected Button getButton(int buttonId) {
        return (Button)getView().findViewById(buttonId);
    }

    /**
     * The hooks do nothing by default. The listener calls them on the UI thread, and only while
     * the fragment is resumed.
     */
    protected void onByteCountChanged(long deltaIn, long deltaOut) {
    }

    protected void onDaemonStateChanged(OpenVpnDaemonState daemonState) {
    }

    protected void onNetworkStateChanged(OpenVpnNetworkState fromState, OpenVpnNetworkState toState, long timestampMillis, String remoteHost, String localIp, String remoteIp, String channelType) {
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
