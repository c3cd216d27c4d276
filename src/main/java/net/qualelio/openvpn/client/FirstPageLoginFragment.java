/*
 * Drives the login screen. It fills the username and password fields from saved state, stored
 * preferences or configured defaults. On the login button it checks them, stores them and asks the
 * API client for a config. While that request runs, the window ignores touches and the progress
 * items show. The EventBus reply, received only between onStart and onStop, clears both through
 * hideProgressBar and, on success, switches a QualeLioActivity host to its main screen. Back, the
 * abort button and the home item all go through onBackPressed.
 */
package net.qualelio.openvpn.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.FragmentActivity;

import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.events.LogoChanged;
import net.qualelio.openvpn.client.events.QualeLioApiConfigRequested;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClient;
import net.qualelio.openvpn.client.util.Configuration;
import net.qualelio.openvpn.client.util.TextViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login screen. It fills in the credentials, asks the API client for a config, and blocks touches
 * until a QualeLioApiConfigRequested event arrives.
 */
public class FirstPageLoginFragment extends BaseFragment implements IBackHandlerFragment {

    /**
     * Kept as a field so onResume and LogoChanged events can redraw the logo. It is null until
     * onCreateView runs.
     */
    public ImageView logoImageView;


    /**
     * Sets only what depends on arguments and the host: the authFailed view, pan mode, the hidden
     * remember-password box and a visible action bar. The field contents are filled later, in
     * onActivityCreated.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.login, container, false);

        final TextView signUpForAccountField = view.findViewById(R.id.signUpForAccount);
        TextViewUtil.configureSignUpForAccountIfExists(signUpForAccountField);

        final Bundle arguments = getArguments();
        // A missing bundle or key counts as 0. Any other value shows the authFailed view from the
        // start.
        final int authRetry = arguments == null ? 0 : arguments.getInt("auth-retry", 0);

        View authFailed = view.findViewById(R.id.authFailed);
        if ( authFailed != null )
        {
            if ( authRetry == 0)
                authFailed.setVisibility(View.GONE);
            else
                authFailed.setVisibility(View.VISIBLE);
        }

        final Activity activity = getActivity();
        if ( activity != null )
        {
            // Pan mode shifts the window instead of resizing it, so the soft keyboard does not
            // reflow the layout.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        }

        this.logoImageView = view.findViewById(R.id.app_logo);

        final View rememberPassword = view.findViewById(R.id.login_rememberPassword);
        if ( rememberPassword != null )
        {
            // The box is hidden, but the login click still reads its checked state.
            rememberPassword.setVisibility(View.GONE);
        }

        if ( getActivity() != null )
        {
            // The cast requires the host to be an AppCompatActivity.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if ( actionBar != null )
                actionBar.show();
        }


        return view;
    }

    /**
     * Runs after onCreateView and onViewCreated, so both fields exist by now. The values come from
     * the saved bundle after a recreation. Otherwise they come from preferences.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        Context ctx = getContext();
        if (rootView == null || ctx == null) return;
        String username;
        String password;
        if (savedInstanceState != null) {
            /// this fires when the device was rotated, since screen mode changes will cause activity restarts
            username = savedInstanceState.getString("saved.username", "");
            password = savedInstanceState.getString("saved.password", "");
        } else {
            final QualeLioPreferences preferences = new QualeLioPreferences(ctx.getApplicationContext());
            username = preferences.getUsername();
            password = preferences.getPassword();

            // Each field falls back on its own. An empty stored username together with a stored
            // password gives the default user name and the stored password.
            if (username.length() == 0)
                username = Configuration.INSTANCE.defaultUserName;
            if (password.length() == 0)
                password = Configuration.INSTANCE.defaultPassword;
        }

        ((EditText) rootView.findViewById(R.id.login_username)).setText(username);
        ((EditText) rootView.findViewById(R.id.login_password)).setText(password);
        Bundle arguments = getArguments();
        int authRetry = arguments == null ? 0 : arguments.getInt("auth-retry", 0);
        // Focus moves to the login button only on a first attempt with both fields filled, so the
        // user can confirm at once.
        if (authRetry == 0 && ((EditText) rootView.findViewById(R.id.login_username)).getText().length() > 0 && ((EditText) rootView.findViewById(R.id.login_password)).getText().length() > 0)
        {
            View confirm = rootView.findViewById(R.id.login_login);
            if ( confirm != null )
                confirm.requestFocus();
        }
        arguments = getArguments();
        // On a retry the stored credentials are forgotten. This happens after the fields were
        // filled above, so the loaded values stay visible for editing.
        if ((arguments == null ? 0 : arguments.getInt("auth-retry", 0)) > 0) {
            new QualeLioPreferences(ctx.getApplicationContext()).forgetCredentials();
        }
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);


    }

    /**
     * MAIN thread mode keeps this view update on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoChanged(LogoChanged nothing)
    {
        updateLogo(logoImageView);
    }

    /**
     * Handles the answer to the getConfig call made by the login button. It first lifts the touch
     * block and hides the progress items, then shows or hides authFailed according to success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualeLioApiConfigRequested(QualeLioApiConfigRequested event)
    {
        hideProgressBar();
        View view = getView();
        boolean success = event.success;
        View authFailed = view.findViewById(R.id.authFailed);
        if ( authFailed != null )
        {
            if ( success)
                authFailed.setVisibility(View.GONE);
            else
                authFailed.setVisibility(View.VISIBLE);
        }

        // The main screen opens only on success, and only when the host is a QualeLioActivity.
        if (event.success) {
            final FragmentActivity activity = getActivity();
            if ( activity != null && activity instanceof QualeLioActivity )
                ((QualeLioActivity) activity).showMainScreen();
        }
    }

    /**
     * Undoes what the login click sets up: it clears FLAG_NOT_TOUCHABLE and hides the progress
     * items. It does nothing without an activity.
     */
    public final void hideProgressBar() {

        Activity activity = getActivity();
        if (activity != null)
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            View view = getView();
            if ( view != null )
                view.findViewById(R.id.login_progress_items).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The click handlers close over this view instead of calling getView.
        Button loginLogin = view.findViewById(R.id.login_login);
        loginLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Context activity = getActivity();
                if ( activity == null )
                    return;

                final QualeLioPreferences prefs = new QualeLioPreferences(activity.getApplicationContext());

                final String username = ((EditText) view.findViewById(R.id.login_username)).getText().toString();
                final String password = ((EditText) view.findViewById(R.id.login_password)).getText().toString();

                // If either field is empty, the click stops before anything is stored or sent and
                // only shows authFailed.
                if ((username.equals("") || (password.equals(""))))
                {
                    View authFailed = view.findViewById(R.id.authFailed);
                    if ( authFailed != null )
                        authFailed.setVisibility(View.VISIBLE);

                    return;
                }

                // saveCredentials runs only when the box is checked. setUsername and setPassword
                // run either way, which is what onActivityCreated reads back next time.
                if (((CheckBox) view.findViewById(R.id.login_rememberPassword)).isChecked()) {
                    prefs.saveCredentials(username, password);
                }
                prefs.setUsername(username);
                prefs.setPassword(password);

                // The cast requires the application context to be a QualeLioApplication.
                QualeLioAPIClient qualeLioAPIClient = ((QualeLioApplication) activity.getApplicationContext()).provGetQualeLioAPIClient();

                ((View) view.findViewById(R.id.authFailed)).setVisibility(View.GONE);
                // The reply arrives later as QualeLioApiConfigRequested. Until then touches are
                // blocked and the progress items shown.
                qualeLioAPIClient.getConfig(username, password);
                // Only hideProgressBar clears this flag again, so the screen stays untouchable
                // until the reply arrives or back is pressed.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                view.findViewById(R.id.login_progress_items).setVisibility(View.VISIBLE);
            }
        });

        ((Button) view.findViewById(R.id.login_abortLogin)).setOnClickListener((View.OnClickListener) view1 -> FirstPageLoginFragment.this.onBackPressed());
        ImageButton loginTogglePasswordVisibility = view.findViewById(R.id.login_toggle_password_visibility);
            loginTogglePasswordVisibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Context activity = getActivity();
                    if ( activity == null )
                        return;

                    EditText passwordField = (EditText) view.findViewById(R.id.login_password);

                    // Masking with TYPE_MASK_VARIATION isolates the variation bits. Example: text
                    // class 0x1 with password 0x80 gives 0x81, which masks to 0x80, so the field
                    // switches to visible 0x91. The value 0x91 masks to 0x90, so the next tap goes
                    // back to 0x81. The icon is swapped to match.
                    if ((passwordField.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                        loginTogglePasswordVisibility.setImageResource(R.drawable.ic_password_hide);
                    } else {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        loginTogglePasswordVisibility.setImageResource(R.drawable.ic_password_visibility);
                    }

                }
            });
    }

    /**
     * Saves the typed fields under the keys onActivityCreated reads, so a recreation keeps input
     * that was not sent. Without a view nothing is stored. After recreation the fields then come
     * back empty, because the non-null bundle still selects the saved-state branch.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        View view = getView();
        if ( view != null )
        {
            String username = ((EditText)view.findViewById(R.id.login_username)).getText().toString();
            outState.putString("saved.username", username);


            String password = ((EditText)view.findViewById(R.id.login_password)).getText().toString();
            outState.putString("saved.password", password);
        }
    }

    /**
     * Redraws the logo whenever the screen returns. This covers LogoChanged events posted while
     * the fragment was unregistered after onStop.
     */
    @Override
    public final void onResume() {
        super.onResume();

        updateLogo(logoImageView);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // While registered, the @Subscribe methods receive events. Unregistering in onStop ends
        // that.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Always returns true, so the back press is consumed here. It clears a pending touch block,
     * hides the keyboard of the focused view and shows the main screen when the host is a
     * QualeLioActivity.
     */
    @Override
    public final boolean onBackPressed() {

        hideProgressBar();

        final FragmentActivity activity = getActivity();
        if ( activity != null )
        {
            View view = activity.getCurrentFocus();
            if ( view != null )
            {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if ( imm != null )
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            if (fragmentActivity instanceof QualeLioActivity)
                ((QualeLioActivity) fragmentActivity).showMainScreen();
        }
        return true;

    }

    /**
     * Only the home item is handled, by delegating to onBackPressed. Other items return false.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            return onBackPressed();

        return false;
    }
}
