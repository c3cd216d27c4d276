/*
 * Hosts every screen as a fragment in one container and picks the first screen on a fresh start:
 * the welcome screen until it has been shown, then a login screen while no username and password
 * are stored, else the main screen. Screens are swapped with replace, either clearing the back
 * stack or pushing onto it, and the up arrow follows the stack depth. While started, the activity
 * takes EventBus credential and service-start events. isPaused blocks stack-clearing swaps between
 * onPause and onPostResume.
 */
package net.qualelio.openvpn.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.pelrelin.android.openvpn.events.VpnServiceStarted;
import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.service.api.OnRequestCredentials;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.concurrent.atomic.AtomicBoolean;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.base.BaseActivity;
import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.rate.AppRate;
import net.qualelio.openvpn.client.screens.legal.LegalFragment;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.sendlog.FeedbackFragment;
import net.qualelio.openvpn.client.screens.serverslist.ServerListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QualeLioActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    
    public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioActivity.class);
    
    /**
     * contains true if activity is paused.
     * do not do any state changes by creating fragments, while activity is paused
     */
    public AtomicBoolean isPaused = new AtomicBoolean(false);
    
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        LOGGER.debug("Activity.onCreate() - Bundle is null: " + (savedInstanceState == null));
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fragmentcontainer);
    
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }
        
        // Queues two work items for WorkerService, installing the default config first and then
        // updating the config.
        WorkerService.enqueueWork(getApplicationContext(), new Intent(getApplicationContext(),WorkerService.class).setAction("INSTALL_DEFAULT_CONFIG"));

        WorkerService.enqueueWork(getApplicationContext(), new Intent(getApplicationContext(),WorkerService.class).setAction("UPDATE_CONFIG"));

        new QualeLioConfigImpl(getApplicationContext());

        LOGGER.debug("Refresh ServerSites");
        new QualeLioConfigImpl(getApplicationContext()).getServerSites();
        
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        
        // A recreated activity may already have back stack entries, so the up arrow is set from
        // the current count here as well as in onBackStackChanged.
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(count > 0);
        }
        
        // Example: a first launch with welcome-displayed false shows WelcomeFragment. Later
        // launches without both credential keys show FirstPageLoginFragment with auth-retry 0, and
        // otherwise the main screen.
        final boolean welcomeDisplayed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("welcome-displayed", false);
        if (savedInstanceState != null) {
            // Restored fragments and back stack are kept as they are.
        } else if (!welcomeDisplayed) {
            setCurrentFragmentWithoutStack(new WelcomeFragment());
        } else {
            final QualeLioPreferences preferences = new QualeLioPreferences(this);
            final JSONObject credentials = preferences.getCredentials();
            final boolean hasCredentials = credentials.has("username") && credentials.has("password");
            if (!hasCredentials) {
                FirstPageLoginFragment fragment = new FirstPageLoginFragment();
    
                Bundle args = new Bundle();
                args.putInt("auth-retry", 0);
                fragment.setArguments(args);
                setCurrentFragmentWithoutStack(fragment);
            } else {
                showMainScreen();
            }
        }
        
        new ServerListFragment().setTargetFragment(getCurrentFragment(), 1001);
    }
    
    /**
     * Makes the fragment the only screen, so back leaves the activity. While paused it returns
     * without doing anything, because a plain commit after the state is saved throws. Pops are
     * queued rather than run at once, so the count stays fixed during the loop, one pop is queued
     * per entry, and all of them run before the replace.
     */
    public final void setCurrentFragmentWithoutStack(final BaseFragment fragment) {
        if (isPaused.get()) {
            return;
        }
        
        for (int index = 0; index < getSupportFragmentManager().getBackStackEntryCount(); ++index) {
            getSupportFragmentManager().popBackStack();
        }
    
        showFragment(fragment, false);
    }
    
    /**
     * A pushed entry is named after the fragment's class, so popping returns to the screen below.
     * Because this uses a plain commit, it must not run after the state is saved.
     */
    public final void showFragment(final Fragment fragment, final boolean addToBackStack) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentcontainer, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }
    
    /**
     * Shows the main screen unless it is already current. Then, if the running service needs
     * credentials, it pushes a login screen on top so that back returns to the main screen.
     */
    public final void showMainScreen() {
        if (!(getCurrentFragment() instanceof VpnMainAdvancedFragment)) {
            setCurrentFragmentWithoutStack(new VpnMainAdvancedFragment());
        }
        
        final VpnStateEvent vpnState = VpnServiceStateHolder.instance.getVpnState();
        if (QualeLioVpnService.isServiceStarted() && vpnState.requiresCredentials) {
            if (!(getCurrentFragment() instanceof LoginFragment)) {
                Fragment loginFragment = new LoginFragment();
    
                Bundle args = new Bundle();
                args.putInt("auth-retry", 0);
                loginFragment.setArguments(args);
                showFragment(loginFragment, true);
            }
        }
    }
    
    @Override
    public final void onStart() {
        LOGGER.debug("Activity.onStart()");
        super.onStart();
        // Registering here and unregistering in onStop means the @Subscribe handlers run only
        // while the activity is started.
        ApiLevel14.API_LEVEL.askPostNotificationsPermission(this);
        EventBus.getDefault().register(this);
    }
    
    @Override
    public final void onStop() {
        LOGGER.debug("Activity.onStop()");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    
    @Override
    public final void onPause() {
        // Set before super.onPause so that swaps made during pausing are already blocked.
        isPaused.set(true);
        LOGGER.debug("Activity.onPause()");
        super.onPause();
    }
    
    @Override
    public final void onPostResume() {
        LOGGER.debug("Activity.onPostResume()");
        super.onPostResume();
        // Cleared only after super.onPostResume, once fragments have resumed and transactions can
        // be committed again.
        isPaused.set(false);
        final SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        final QualeLioPreferences preferences = new QualeLioPreferences(this);
        final AppRate appRate = new AppRate(
                this,
                sharedPreferences,
                preferences
        );
        final SharedPreferences prefs = preferences.prefs;
        // The rating dialog is considered only once the in-use value reaches 86400. If the
        // next-show timestamp was never written and is still 0, the dialog shows and the method
        // returns. Otherwise it shows once the current time in milliseconds reaches that
        // timestamp: a stored value T shows on the first resume at or after T.
        if (prefs.getLong("qualelio.vpn.in.use.since", 0L) >= 86400L) {
            if (prefs.getLong("qualelio.vpn.in.use.since", 0L) >= 86400L
                    && sharedPreferences.getLong("app.rating.next.time.in.app.review.to.be.shown.to.user.timestamp", 0L) == 0L) {
                AppRate.LOGGER.info("Showing the rating dialog for the first time.");
                appRate.showRatingDialog();
                return;
            }
            if (System.currentTimeMillis()
                    >= sharedPreferences.getLong("app.rating.next.time.in.app.review.to.be.shown.to.user.timestamp", 0L)) {
                AppRate.LOGGER.info("Showing the rating dialog after a week from the last time.");
                appRate.showRatingDialog();
            }
        }
    }
    
    @Override
    public final void onDestroy() {
        LOGGER.debug("Activity.onDestroy()");
        super.onDestroy();
    }
    
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is an ActivityResult ordinal, and codes outside the enum's range are
        // ignored before values() is indexed; with one constant, only code 0 is handled.
        if (requestCode >= 0 && requestCode < ActivityResult.values().length) {
            final ActivityResult activityResult = ActivityResult.values()[requestCode];
            switch (activityResult) {
                case PREPARE_VPN_SERVICE:
                    // Only an OK result starts the service with the enable action; any other
                    // result shows a dialog whose OK button just dismisses it.
                    if (Activity.RESULT_OK == resultCode) {
                        final Intent service = new Intent(QualeLioActivity.this, QualeLioVpnService.class);
                        service.setAction("QualeLio.Vpn.ENABLE");
                        ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(QualeLioActivity.this, service);
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(QualeLioActivity.this);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.error_message_unable_to_prepare_vpn_service));
                        builder.setPositiveButton(getString(R.string.ok), null);
                        builder.create().show();
                    }
                    break;
            }
        }
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qualelio_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_legal_information) {
            showFragment(new LegalFragment(), true);
            return true;
        } else if (item.getItemId() == R.id.action_send_feedback) {
            showFragment(new FeedbackFragment(), true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public final boolean onSupportNavigateUp() {
        // Pops one entry and reports up navigation as handled; the up arrow appears only when
        // entries exist.
        getSupportFragmentManager().popBackStack();
        return true;
    }
    
    @SuppressLint("MissingSuperCall")
    @Override
    public final void onBackPressed() {
        boolean processed = false;
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof IBackHandlerFragment) {
            if (((IBackHandlerFragment) fragment).onBackPressed()) {
                processed = true;
            }
        }
        if (!processed) {
            super.onBackPressed();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestCredentialsEvent(OnRequestCredentials event) {
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof LoginFragment) {
        } else {
            LoginFragment loginFragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putInt("auth-retry", event.authRetry);
            loginFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentcontainer, loginFragment)
                    .addToBackStack(loginFragment.getClass().getName())
                    .commitAllowingStateLoss();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnServiceStarted(VpnServiceStarted event) {
        final Fragment fragment = getCurrentFragment();
        if (fragment == null || fragment instanceof VpnMainAdvancedFragment) {
        } else {
            showMainScreen();
        }
    }
    
    /**
     * The up arrow shows while there is a screen to go back to.
     */
    @Override
    public final void onBackStackChanged() {
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
    }

    public final Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
    }
    
    private static final int PERMISSION_REQUEST_POST_NOTIFICATIONS_ID = 1;
    
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_POST_NOTIFICATIONS_ID) {
            return;
        }
        
        // An empty result array counts as rejected.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            LOGGER.info("Permission to post notifications accepted");
        } else {
            LOGGER.info("Permission to post notifications rejected");
        }
    }
    
    /**
     * activity request codes, by ordinal
     */
    public enum ActivityResult {
        /**
         * Its ordinal 0 is the request code, so adding a constant before it would change the code
         * that onActivityResult maps back.
         */
        PREPARE_VPN_SERVICE,
    }
}
