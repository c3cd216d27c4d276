/*
 * Lets the user pick installed apps from a list of switches and stores the chosen package names in
 * SharedPreferences as a count plus one string per index. After the view is created, an
 * AsyncTaskLoader builds the sorted list of launchable apps off the main thread. onLoadFinished
 * then replaces the previously added switches with one per app, except this app itself, each
 * checked if its package is in the stored list. Each app switch rewrites the stored list through
 * onAppSwitchChanged. Separately, the master switch enables or disables the whole category through
 * dispatcher kind 1.
 */
package net.qualelio.openvpn.client.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.RestrictedApp;
import net.qualelio.openvpn.client.config.RestrictedAppList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class RestrictedAppsPreferenceFragment extends BasePreferenceFragment implements LoaderManager.LoaderCallbacks<List<RestrictedApp>> {
    /**
     * Runs on a background thread and returns apps in display-name order, dropping those the user
     * cannot launch.
     */
    public static final class InstalledAppsLoader extends AsyncTaskLoader<List<RestrictedApp>> {
        public InstalledAppsLoader(Context context) {
            super(context);
        }

        @Override
        public final List<RestrictedApp> loadInBackground() {
            final PackageManager packageManager = getContext().getPackageManager();

            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            // Sorting happens before filtering, so the kept apps stay in label order.
            Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(packageManager));

            List<RestrictedApp> restrictedApps = new ArrayList<RestrictedApp>();
            for (ApplicationInfo packageInfo : packages) {
                if (ApiLevel14.API_LEVEL.canBeLaunchedByUser(packageManager, packageInfo.packageName)) {
                    // The label and icon are loaded here, off the main thread, so building the
                    // switches later needs no package lookups.
                    restrictedApps.add(new RestrictedApp(packageInfo.packageName, packageManager.getApplicationLabel(packageInfo).toString(), packageInfo.loadIcon(packageManager)));
                } else {
                    LOGGER.info("Package {} excluded in Restricted App listing because does not have a launch intent.", packageInfo.packageName);
                }
            }
            return restrictedApps;
        }
    }

    /**
     * This extras key marks the switches this fragment adds, so a reload can remove them without
     * touching entries defined in XML.
     */
    private static final String PACKAGE_NAME_EXTRA = "package-name";

    static final Logger LOGGER = LoggerFactory.getLogger(RestrictedAppsPreferenceFragment.class);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.restricted_apps_preference_fragment, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AsyncTaskLoader does not start loading by itself, so forceLoad is what triggers
        // loadInBackground. Loader id 0 ties callbacks to this fragment.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();

        // update views
        setViewState();
    }

    @Override
    public Loader<List<RestrictedApp>> onCreateLoader(int i, Bundle bundle) {
        // The loader id and bundle are ignored because this fragment uses a single loader.
        return new InstalledAppsLoader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RestrictedApp>> loader, List<RestrictedApp> collection) {

        PreferenceCategory preferenceCategory = findPreference("exclude_app");
        Context context = getContext();
        // The context is null when the fragment is detached. In that case the result is dropped
        // and no switches are built.
        if (preferenceCategory != null && context != null) {
            QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
            String currentPackageName = context.getPackageName();
            // Iterating from the end means removals do not shift the indexes still to be visited.
            // Removing only marked entries keeps repeated loads from duplicating switches.
            for (int i = preferenceCategory.getPreferenceCount() - 1; i >= 0; i--) {
                Preference existing = preferenceCategory.getPreference(i);
                if (existing.getExtras().containsKey(PACKAGE_NAME_EXTRA)) {
                    preferenceCategory.removePreference(existing);
                }
            }
            // A set makes the per-app contains check cheap and collapses any duplicate stored
            // names.
            HashSet<String> restrictedApps = new HashSet<String>();
            SharedPreferences sharedPreferences = preferences.prefs;
            // The stored list is a count plus one string per index, keyed by
            // RestrictedAppList.getPreferencesKey(i). A missing count means 0, so no switch starts
            // checked.
            int size = sharedPreferences.getInt("restrictedApps.count", 0);
            for (int i = 0; i < size; i++) {
                restrictedApps.add(sharedPreferences.getString(RestrictedAppList.getPreferencesKey(i), ""));
            }

            for (RestrictedApp app : collection) {
                final String packageName = app.packageName;
                // This app's own package never gets a switch.
                if (packageName.equals(currentPackageName)) {
                    // don't show self
                    continue;
                }

                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle(app.applicationName);
                switchPreference.setIcon(app.drawable);
                switchPreference.getExtras().putString(PACKAGE_NAME_EXTRA, packageName);
                // A switch starts checked only when its package name appears in the stored list
                // read above.
                switchPreference.setChecked(restrictedApps.contains(packageName));
                switchPreference.setOnPreferenceChangeListener(this::onAppSwitchChanged);

                preferenceCategory.addPreference(switchPreference);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RestrictedApp>> loader) {
        // do nothing
    }

    /**
     * The category starts enabled only if the master switch is checked, and later changes keep it
     * in step through the dispatcher.
     */
    private void setViewState() {
        final SwitchPreference restrictedAppsSwitch = findPreference("restrictedApps.active");
        final PreferenceCategory excludeAppCategory = findPreference("exclude_app");
        if (restrictedAppsSwitch != null && excludeAppCategory != null) {
            excludeAppCategory.setEnabled(restrictedAppsSwitch.isChecked());

            restrictedAppsSwitch.setOnPreferenceChangeListener(
                    new PreferenceChangeDispatcher(1, excludeAppCategory)
            );
        }
    }

    /**
     * Adds the switch's app to the stored list when switched on and removes it when switched off.
     */
    public final boolean onAppSwitchChanged(Preference preference, Object newValue) {
        final String packageName = preference.getExtras().getString(PACKAGE_NAME_EXTRA);
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // A missing count reads as 0, so the first toggle starts from an empty list.
        final int count = sharedPreferences.getInt("restrictedApps.count", 0);
        final List<String> packages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            packages.add(sharedPreferences.getString(RestrictedAppList.getPreferencesKey(i), ""));
        }
        // Removing before adding keeps a package from appearing twice and moves a re-enabled one
        // to the end. For example, with [a, b, c], turning b on gives [a, c, b], and turning a off
        // gives [c, b] with a count of 2.
        packages.remove(packageName);
        // The switch supplies a Boolean, and false leaves the package removed.
        if ((Boolean) newValue) {
            packages.add(packageName);
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Every old index is cleared so a shorter list leaves no stale entries past the new count.
        // Indexes that are rewritten below get their new value in the same edit.
        for (int i = 0; i < count; i++) {
            editor.remove(RestrictedAppList.getPreferencesKey(i));
        }
        for (int i = 0; i < packages.size(); i++) {
            editor.putString(RestrictedAppList.getPreferencesKey(i), packages.get(i));
        }
        editor.putInt("restrictedApps.count", packages.size());
        editor.apply();
        // Returning true lets the switch store its new checked state.
        return true;
    }

    /**
     * This returns true so the master switch's new value is saved after the category is updated.
     */
    static boolean setCategoryEnabled(PreferenceCategory preferenceCategory, Preference preference, Object newValue) {
        preferenceCategory.setEnabled((Boolean) newValue);
        return true;
    }
}
