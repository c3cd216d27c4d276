/*
 * Shows the VPN username and password form, filling it from saved instance state or from stored
 * preferences, with configured defaults for empty values, and shows an auth-failed notice when the
 * retry count is nonzero. Clicks on login, abort and the password toggle go to
 * LoginFragmentClickListener (kinds 0 and 3) and LoginFragmentAbortListener (kind 0), which call
 * back into abortLogin and hideProgressBar. The fragment is registered on the default EventBus
 * only between onStart and onStop, so its three subscribers run only while it is started. They
 * update the status text, hide the progress overlay when credentials are requested, and pop the
 * back stack once the VPN reports connected. Aborting sends a disable action to QualeLioVpnService
 * and pops both the activity back stack and a visible fragment's child back stack.
 */
package net.qualelio.openvpn.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.pelrelin.android.openvpn.service.api.OnRequestCredentials;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.List;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.events.LogoChanged;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.Configuration;
import net.qualelio.openvpn.client.util.TextViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login screen for entering the VPN username and password.
 */
public class LoginFragment extends BaseFragment implements IBackHandlerFragment {

    /**
     * Assigned in onCreateView and passed to updateLogo on resume and on each LogoChanged event;
     * it stays null until the view has been created.
     */
    public ImageView logoImageView;

    /**
     * Fills in the credentials once the activity has been created.
     */
    @Override
    public final void onActivityCreated( final Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        final View view = getView();
        final Context context = getContext();

        // Returning here skips prefilling and also skips setHasOptionsMenu, so the home-button
        // handling in onOptionsItemSelected is not enabled in that case.
        if( (view == null) || (context == null) ) {
            return;
        }

        String prefUserName = "";
        String prefPassword = "";
        boolean prefRememberCredentials = false;

        // The saved bundle takes precedence over preferences, so a rotation keeps what the user
        // typed, including a field they cleared; the remember flag is restored only from the
        // bundle and stays false on a fresh start.
        if( savedInstanceState != null ) {
            prefUserName = savedInstanceState.getString( "saved.username", "" );
            prefPassword = savedInstanceState.getString( "saved.password", "" );
            prefRememberCredentials = savedInstanceState.getBoolean( "saved.remember.credentials", false );
        }
        else {
            final QualeLioPreferences preferences = new QualeLioPreferences( context.getApplicationContext() );
            prefUserName = preferences.getUsername();
            prefPassword = preferences.getPassword();

            // Each field falls back to its Configuration default on its own, so a stored username
            // with an empty stored password gets the default password.
            if( prefUserName.length() == 0 ) {
                prefUserName = Configuration.INSTANCE.defaultUserName;
            }
            if( prefPassword.length() == 0 ) {
                prefPassword = Configuration.INSTANCE.defaultPassword;
            }
        }

        ((EditText) view.findViewById( R.id.login_username )).setText( prefUserName );
        ((EditText) view.findViewById( R.id.login_password )).setText( prefPassword );

        ((CheckBox) view.findViewById( R.id.login_rememberPassword )).setChecked( prefRememberCredentials || (!TextUtils.isEmpty( prefUserName ) && !TextUtils.isEmpty( prefPassword )) );

        // By this point the checkbox is checked when the restored flag was true or both fields are
        // non-empty; for example username "a" with an empty password on a fresh start leaves it
        // unchecked.
        final Button loginButton;
        int authRetry = (getArguments() == null ? 0 : getArguments().getInt( "auth-retry", 0 ));
        // Focus moves to the login button only on a first attempt with both fields filled; the
        // assignment inside the condition runs only after the other checks pass, and a missing
        // button skips the focus.
        if( (authRetry == 0) && (((EditText) view.findViewById( R.id.login_username )).getText().length() > 0) && (((EditText) view.findViewById( R.id.login_password )).getText().length() > 0) && ((loginButton = (Button) view.findViewById( R.id.login_login )) != null) ) {
            loginButton.requestFocus();
        }

        authRetry = (getArguments() != null ? getArguments().getInt( "auth-retry", 0 ) : 0);
        // After failed authentication the stored credentials are cleared, but the fields were
        // already filled above, so the rejected values stay on screen for correction without
        // remaining in preferences.
        if( authRetry > 0 ) {
            new QualeLioPreferences( context.getApplicationContext() ).forgetCredentials();
        }

        // Required for onOptionsItemSelected to receive the action-bar home item.
        setHasOptionsMenu( true );
    }

    /**
     * Returning true reports the back press as handled, and it is treated exactly like an explicit
     * abort.
     */
    @Override
    public final boolean onBackPressed() {
        abortLogin();
        return true;
    }

    @Override
    public final View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        final View view = inflater.inflate( R.layout.login, container, false );

        TextViewUtil.configureSignUpForAccountIfExists((TextView) view.findViewById(R.id.signUpForAccount));

        // The notice depends on the "auth-retry" argument given when the fragment was created; the
        // null check lets layouts without an authFailed view work.
        final int authRetry = (getArguments() == null ? 0 : getArguments().getInt( "auth-retry", 0 ));

        final View authFailed;
        if( (authFailed = view.findViewById( R.id.authFailed )) != null ) {
            if( authRetry == 0 ) {
                authFailed.setVisibility( View.GONE );
            }
            else {
                authFailed.setVisibility( View.VISIBLE );
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // pan the window so the focused field stays visible above the soft keyboard

        final Activity activity = getActivity();
        if( activity != null ) {
            final Window window = activity.getWindow();
            // The mode is set on the activity window, and this class never restores the previous
            // mode.
            window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        }

        logoImageView = (ImageView) view.findViewById(R.id.app_logo);

        // Show the ActionBar
        if (getActivity() != null) {
            // The cast requires an AppCompatActivity host; any other FragmentActivity throws
            // ClassCastException here.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }


        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoChanged(final LogoChanged event) {
        // Delivered on the main thread because it touches a view, and only while the fragment is
        // registered between onStart and onStop.
        updateLogo(this.logoImageView);
    }

    @Override
    public final boolean onOptionsItemSelected( final MenuItem item ) {
        // The action-bar up button aborts like back; other items return false so the host can
        // still handle them.
        if( item.getItemId() == android.R.id.home ) {
            abortLogin();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestCredentialsEvent( final OnRequestCredentials event ) {
        final Context context = getContext();
        final View view = getView();

        // check in which state the fragment currently is
        if( (context == null) || (view == null) ) {
            return;
        }

        // at this point we know the user is waiting on login input.
        // will remove the progress_bar that was requested from the
        // vpn service
        hideProgressBar();

        // at this point we know the user will enter username and password
        // so we can update the error message if we entered wrong credentials
        final int authRetry = event.authRetry;

        final View authFailed;
        if( (authFailed = view.findViewById( R.id.authFailed )) != null ) {
            if( authRetry == 0 ) {
                authFailed.setVisibility( View.GONE );
            } else {
                authFailed.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshed here because LogoChanged events posted while the fragment was stopped are not
        // delivered.
        updateLogo(this.logoImageView);
    }

    @Override
    public final void onSaveInstanceState( final Bundle outState ) {
        // save username, password and the remember-credentials flag
        final View view = getView();
        if( view != null ) {
            // These keys must match those read in onActivityCreated, which prefers this bundle
            // over stored preferences.
            outState.putString( "saved.username", 		((EditText) view.findViewById( R.id.login_username )).getText().toString() );
            outState.putString( "saved.password", 		((EditText) view.findViewById( R.id.login_password )).getText().toString() );
            outState.putBoolean( "saved.remember.credentials", ((CheckBox) view.findViewById( R.id.login_rememberPassword )).isChecked() );
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration must stay paired with unregister in onStop; EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public final void onViewCreated( final View view, @SuppressWarnings("unused") final Bundle savedInstanceState ) {
        // add listeners
        view.findViewById( R.id.login_login ).setOnClickListener( new LoginFragmentClickListener( this, view, 0 ) );

        // Kind 0 of the click listener validates and submits with this view as the form root; kind
        // 0 of the abort listener calls abortLogin.
        view.findViewById( R.id.login_abortLogin ).setOnClickListener( new LoginFragmentAbortListener( 0, this ) );

        final ImageButton passwordToggle = view.findViewById( R.id.login_toggle_password_visibility );
        // Kind 3 toggles password masking for a LoginFragment; the argument types must match the
        // kind or the click throws ClassCastException.
        passwordToggle.setOnClickListener(new LoginFragmentClickListener(this, passwordToggle, 3));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnStateEvent( final VpnStateEvent event ) {
        final View view = getView();

        if( view != null ) {
            final TextView connectionStatusView = view.findViewById( R.id.progress_bar_status );

            // Precedence: a service that is not started wins over the event contents, then
            // connecting, then connected, then the event's own message resource.
            if( ! QualeLioVpnService.isServiceStarted() ) {
                connectionStatusView.setText( R.string.vpn_state_disabled );
            }
            else if( event.isConnecting() ) {
                connectionStatusView.setText( event.connectingResourceId );
            }
            else if( event.isConnected ) {
                connectionStatusView.setText( R.string.vpn_state_connected );
            }
            else {
                connectionStatusView.setText( event.getVirtualVpnStateMessageResourceId() );
            }
        }


        // Checked even when the view is gone; on connect the overlay is cleared and the top entry
        // of the activity back stack is popped, and the cast requires a QualeLioActivity host.
        if( event.isConnected ) {
            hideProgressBar();

            final QualeLioActivity activity = (QualeLioActivity) getActivity();
            if( activity != null ) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    public final void abortLogin() {
        // The overlay is cleared first so FLAG_NOT_TOUCHABLE is removed before the keyboard is
        // hidden and navigation happens.
        hideProgressBar();

        final Activity activity = getActivity();
        if( activity != null ) {
            final View focusedView = activity.getCurrentFocus();
            if( focusedView != null ) {
                final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                if( inputMethodManager != null ) {
                    inputMethodManager.hideSoftInputFromWindow( focusedView.getWindowToken(), 0 );
                }
            }
        }


        final FragmentActivity fragmentActivity = getActivity();

        if( fragmentActivity != null ) {
            final Intent intent = new Intent( fragmentActivity, QualeLioVpnService.class );
            intent.setAction( "QualeLio.Vpn.DISABLE" );
            // The disable request goes to QualeLioVpnService through the ApiLevel14 helper rather
            // than a plain startService call.
            ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary( fragmentActivity, intent );

            fragmentActivity.getSupportFragmentManager().popBackStack();

            // also pop the back stack of the first visible fragment that has one
            List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
            // Fragment transactions from popBackStack run asynchronously, so this list still
            // reflects the state before the pop. At most one child stack is popped: that of the
            // first visible fragment with entries; visible fragments with empty child stacks are
            // skipped.
            for (Fragment fragment: fragments) {
                if (fragment.isVisible()) {
                    FragmentManager childNavHost = fragment.getChildFragmentManager();

                    if (childNavHost.getBackStackEntryCount() > 0) {
                        childNavHost.popBackStack();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Undoes what the login click does by clearing FLAG_NOT_TOUCHABLE and hiding
     * login_progress_items; the window flag is cleared even when the view is gone, and calling it
     * with nothing shown has no visible effect.
     */
    public final void hideProgressBar() {
        final Activity activity = getActivity();
        if( activity != null ) {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );

            final View view = getView();
            if( view != null ) {
                view.findViewById( R.id.login_progress_items ).setVisibility( View.GONE );
            }
        }
    }
}
