/*
 * Dispatches clicks by kind for several screens. Kinds 0 and 1 share one flow: hide the keyboard,
 * trim and validate username and password, store them, block touches, show the progress overlay,
 * then post an event on the default EventBus. Kind 0 posts OpenVpnCredentials and kind 1 posts
 * QualeLioApiConfigRequested; the overlay and touch block are removed later by the fragment's
 * hideProgressBar. Kinds 2 and 3 toggle password masking, 4 confirms removing a server from an
 * adapter, 5 applies connection settings and reconnects, and default toggles a favourite server.
 */
package net.qualelio.openvpn.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;


import de.pelrelin.android.openvpn.service.api.OpenVpnCredentials;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.HashSet;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.events.QualeLioApiConfigRequested;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.serverslist.FavouriteServers;
import net.qualelio.openvpn.client.screens.serverslist.ServerListAdapter;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;

import org.greenrobot.eventbus.EventBus;

/**
 * kind selects the behaviour and fixes the runtime types of first and second. Cases: 0 takes a
 * LoginFragment and its root view, 1 a FirstPageLoginFragment and its root view, 2 a
 * FirstPageLoginFragment and an ImageButton, 3 a LoginFragment and an ImageButton, 4 an
 * ArrayAdapter and a PersonalRemoteVpnServer, 5 a VpnMainAdvancedFragment and a parent view, and
 * any other value a ServerListAdapter and a QualeLioServerSite. A mismatched pair fails with
 * ClassCastException only when clicked.
 */
public final class LoginFragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * Unlike LoginFragmentAbortListener, kind is the last constructor argument here.
     */
    public LoginFragmentClickListener( final Object f, final Object s, final int kind ) {
        this.kind = kind;
        this.first = f;
        this.second = s;
    }

    @Override
    public void onClick( final View v ) {
        switch(kind) {
            case 0: {
                final LoginFragment fragment = (LoginFragment) first;
                final View view = (View) this.second;

                final Context context = fragment.getContext();

                final Activity activity = fragment.getActivity();

                // remove the soft keyboard
                if( activity != null ) {
                    final View focusedView = activity.getCurrentFocus();
                    if( focusedView != null ) {
                        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                        if( inputMethodManager != null ) {
                            inputMethodManager.hideSoftInputFromWindow( focusedView.getWindowToken(), 0 );
                        }
                    }
                }

                final EditText usernameView = (EditText) view.findViewById( R.id.login_username );
                final EditText passwordView = (EditText) view.findViewById( R.id.login_password );

                // Both values are trimmed before validation, storage and submission, so " bob " is
                // sent as "bob" and a field of only spaces counts as empty.
                String username = usernameView.getText().toString().trim();
                String password = passwordView.getText().toString().trim();

                boolean uiVerificationFailed = false;

                // verify the username
                if( TextUtils.isEmpty( username ) ) {
                    usernameView.setError( fragment.getString( R.string.error_username_empty ) );
                    uiVerificationFailed = true;
                }

                // verify the password
                if( TextUtils.isEmpty( password ) ) {
                    passwordView.setError( fragment.getString( R.string.error_password_empty ) );
                    uiVerificationFailed = true;
                }

                // Neither empty check returns early, so both errors can show together; the
                // control-character checks below run only once both fields are non-empty.
                if( uiVerificationFailed ) {
                    return;
                }

                {
                    boolean usernameIllegalChars = false;

                    if( username == null ) {
                        username = "";
                    }

                    // control characters are not allowed
                    for( int i = 0; i < username.length(); ++i ) {
                        final char ch = username.charAt( i );
                        // Rejects C0 controls (0 to 31), DEL (127) and C1 controls (128 to 159).
                        // Since trim already removed leading and trailing characters up to 32,
                        // only inner ones are caught: "a\tb" fails at index 1 (tab is 9), while
                        // "é" (233) passes.
                        if( ((ch < 32) || (ch == 127) || ((ch >= 128) && (ch <= 159))) ) {
                            usernameIllegalChars = true;
                            break;
                        }
                    }

                    if( usernameIllegalChars ) {
                        usernameView.setError( fragment.getString( R.string.error_username_illegal_chars ) );
                        uiVerificationFailed = true;
                    }
                }

                {
                    boolean passwordIllegalChars = false;

                    if( password == null ) {
                        password = "";
                    }

                    for( int i = 0; i < password.length(); ++i ) {
                        final char ch = password.charAt( i );
                        if( ((ch < 32) || (ch == 127) || ((ch >= 128) && (ch <= 159))) ) {
                            passwordIllegalChars = true;
                            break;
                        }
                    }

                    if( passwordIllegalChars ) {
                        passwordView.setError( fragment.getString( R.string.error_password_illegal_chars ) );
                        uiVerificationFailed = true;
                    }
                }

                if( uiVerificationFailed ) {
                    return;
                }

                final QualeLioPreferences preferences = new QualeLioPreferences( context.getApplicationContext() );

                // The checkbox decides only persistence. When checked, both values go through one
                // editor committed synchronously; when unchecked, stored credentials are cleared.
                // The credentials are submitted in both cases.
                if( ((CheckBox) view.findViewById( R.id.login_rememberPassword )).isChecked() ) {
                    final SharedPreferences.Editor editor = preferences.prefs.edit();

                    preferences.setCredentials( username, password, editor );

                    editor.commit();
                }
                else {
                    preferences.forgetCredentials();
                }

                // block touches and show the progress bar
                if( activity != null ) {
                    // This flag blocks input to the whole window until
                    // LoginFragment.hideProgressBar clears it on abort, on a credentials request,
                    // or on connect.
                    activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );

                    final View fragmentView = fragment.getView();
                    if( fragmentView != null ) {
                        fragmentView.findViewById( R.id.login_progress_items ).setVisibility( View.VISIBLE );
                    }
                }


                // Carries the trimmed values to subscribers of OpenVpnCredentials on the default
                // bus.
                EventBus.getDefault().post(new OpenVpnCredentials(username, password));
                break;
            }
            // Same validation as kind 0, but credentials are stored unconditionally and the posted
            // event asks for API configuration instead of carrying the credentials.
            case 1: {
                final FirstPageLoginFragment fragment = (FirstPageLoginFragment) first;
                final View view = (View) this.second;

                final Context context = fragment.getContext();

                final Activity activity = fragment.getActivity();

                // remove the soft keyboard
                if( activity != null ) {
                    final View focusedView = activity.getCurrentFocus();
                    if( focusedView != null ) {
                        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                        if( inputMethodManager != null ) {
                            inputMethodManager.hideSoftInputFromWindow( focusedView.getWindowToken(), 0 );
                        }
                    }
                }

                final EditText usernameView = (EditText) view.findViewById( R.id.login_username );
                final EditText passwordView = (EditText) view.findViewById( R.id.login_password );

                String username = usernameView.getText().toString().trim();
                String password = passwordView.getText().toString().trim();

                boolean uiVerificationFailed = false;

                // verify the username
                if( TextUtils.isEmpty( username ) ) {
                    usernameView.setError( fragment.getString( R.string.error_username_empty ) );
                    uiVerificationFailed = true;
                }

                // verify the password
                if( TextUtils.isEmpty( password ) ) {
                    passwordView.setError( fragment.getString( R.string.error_password_empty ) );
                    uiVerificationFailed = true;
                }

                if( uiVerificationFailed ) {
                    return;
                }

                {
                    boolean usernameIllegalChars = false;

                    if( username == null ) {
                        username = "";
                    }

                    // control characters are not allowed
                    for( int i = 0; i < username.length(); ++i ) {
                        final char ch = username.charAt( i );
                        if( ((ch < 32) || (ch == 127) || ((ch >= 128) && (ch <= 159))) ) {
                            usernameIllegalChars = true;
                            break;
                        }
                    }

                    if( usernameIllegalChars ) {
                        usernameView.setError( fragment.getString( R.string.error_username_illegal_chars ) );
                        uiVerificationFailed = true;
                    }
                }

                {
                    boolean passwordIllegalChars = false;

                    if( password == null ) {
                        password = "";
                    }

                    for( int i = 0; i < password.length(); ++i ) {
                        final char ch = password.charAt( i );
                        if( ((ch < 32) || (ch == 127) || ((ch >= 128) && (ch <= 159))) ) {
                            passwordIllegalChars = true;
                            break;
                        }
                    }

                    if( passwordIllegalChars ) {
                        passwordView.setError( fragment.getString( R.string.error_password_illegal_chars ) );
                        uiVerificationFailed = true;
                    }
                }

                if( uiVerificationFailed ) {
                    return;
                }

                final QualeLioPreferences preferences = new QualeLioPreferences( context.getApplicationContext() );

                final SharedPreferences.Editor editor = preferences.prefs.edit();

                preferences.setCredentials( username, password, editor );

                editor.commit();

                // block touches and show the progress bar
                if( activity != null ) {
                    activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );

                    final View fragmentView = fragment.getView();
                    if( fragmentView != null ) {
                        fragmentView.findViewById( R.id.login_progress_items ).setVisibility( View.VISIBLE );
                    }
                }


                EventBus.getDefault().post(new QualeLioApiConfigRequested(true));
                break;
            }
            // Kinds 2 and 3 are identical except for the fragment type cast from first.
            case 2: {
                final FirstPageLoginFragment fragment = (FirstPageLoginFragment) first;
                final ImageButton toggleButton = (ImageButton) second;

                final View fragmentView = fragment.getView();
                if( fragmentView != null ) {
                    final EditText passwordType = (EditText) fragmentView.findViewById( R.id.login_password );
                    // A masked field switches to HideReturnsTransformationMethod, which shows the
                    // characters, and the icon becomes the hide icon; otherwise masking is
                    // restored.
                    if( passwordType.getTransformationMethod() instanceof PasswordTransformationMethod ) {
                        passwordType.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
                        toggleButton.setImageResource( R.drawable.ic_hide_password );
                    }
                    else {
                        passwordType.setTransformationMethod( PasswordTransformationMethod.getInstance() );
                        toggleButton.setImageResource( R.drawable.ic_show_password );
                    }
                    // Places the cursor after the last character, for example at 8 for an
                    // 8-character password.
                    passwordType.setSelection( passwordType.getText().length() );
                }

                break;
            }
            case 3: {
                final LoginFragment fragment = (LoginFragment) first;
                final ImageButton toggleButton = (ImageButton) second;

                final View fragmentView = fragment.getView();
                if( fragmentView != null ) {
                    final EditText passwordType = (EditText) fragmentView.findViewById( R.id.login_password );
                    if( passwordType.getTransformationMethod() instanceof PasswordTransformationMethod ) {
                        passwordType.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
                        toggleButton.setImageResource( R.drawable.ic_hide_password );
                    }
                    else {
                        passwordType.setTransformationMethod( PasswordTransformationMethod.getInstance() );
                        toggleButton.setImageResource( R.drawable.ic_show_password );
                    }
                    passwordType.setSelection( passwordType.getText().length() );
                }

                break;
            }
            case 4: {
                final ArrayAdapter arrayAdapter= (ArrayAdapter) first;

                final PersonalRemoteVpnServer server= (PersonalRemoteVpnServer) second;


                final AlertDialog.Builder builder = new AlertDialog.Builder(arrayAdapter.getContext());
                builder.setTitle(R.string.delete_dedicated_ip);
                builder.setMessage(R.string.confirm_delete_dedicated_ip);
                // The server is removed from the adapter only when OK is pressed; cancel only
                // dismisses the dialog.
                builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> arrayAdapter.remove(server));
                builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
                builder.create().show();

                break;
            }
            case 5: {
                final VpnMainAdvancedFragment f = (VpnMainAdvancedFragment) first;

                final View parentView = (View) this.second;

                final Context c = f.getContext();

                // Reconnecting runs only when setupConnectionParameters returns true. Then both
                // traffic counters are reset to 0, RECONNECT is sent to the service and the apply
                // button is hidden; on false nothing changes and the button stays visible.
                if( f.setupConnectionParameters( c ) ) {
                    f.connectionInfoViewHolder.trafficCounter.setByteCount( 0L, 0L );

                    final Intent intent = new Intent( c, QualeLioVpnService.class );
                    intent.setAction( "QualeLio.Vpn.RECONNECT" );
                    ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary( c, intent );

                    parentView.findViewById( R.id.vpn_main_apply ).setVisibility( View.GONE );
                }
                break;
            }
            default: {
                final ServerListAdapter serverListAdapter= (ServerListAdapter) first;

                final QualeLioServerSite site = (QualeLioServerSite) second;

                // The clicked view itself must be the heart ImageButton, since its icon is swapped
                // to show the new state.
                final ImageButton heartButton = (ImageButton) v;
                FavouriteServers favoriteServers = serverListAdapter.favouriteServers;
                String siteId = site.getId();
                HashSet favs = favoriteServers.favouriteServers;
                SharedPreferences sharedPreferences = favoriteServers.preferences;
                // favs and updatedFavs refer to the same set held by FavouriteServers, so the
                // toggle changes the in-memory favourites directly. The set is then written under
                // "qualelio.favourite.servers".
                HashSet updatedFavs = favoriteServers.favouriteServers;
                // toggle the favourite state of the server
                if (favs.contains(siteId)) {
                    updatedFavs.remove(site.getId());
                    sharedPreferences.edit().putStringSet("qualelio.favourite.servers", updatedFavs).apply();
                    heartButton.setImageResource(R.drawable.ic_heart_inactive);
                } else {
                    updatedFavs.add(site.getId());
                    sharedPreferences.edit().putStringSet("qualelio.favourite.servers", updatedFavs).apply();
                    heartButton.setImageResource(R.drawable.ic_heart_active_server_list);
                }

                return;
            }
        }
    }
}
