/*
 * Serves two dialogs that edit the stored restricted-apps list, told apart by index. A negative
 * index, set by the XML constructor, opens an add dialog listing launchable installed apps that
 * are not yet restricted. A non-negative index, set by the code constructor, opens a remove dialog
 * showing one stored app with a forget button. Either dialog loads the list from shared
 * preferences, changes it, saves it back, and then calls the callback so its owner can rebuild the
 * screen.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;

import de.pelrelin.android.openvpn.shared.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.config.RestrictedApp;
import net.qualelio.openvpn.client.config.RestrictedAppList;

public class RestrictedAppsModifyPreference extends DialogPreference {

	/**
	 * In add mode this is a placeholder from createNullRestrictedApp; in remove mode it is the app
	 * to show and forget.
	 */
	private final RestrictedApp restrictedApp;
	/**
	 * The app's position in the stored list, used by remove; -1 marks the add dialog.
	 */
	private final int index;
	private ApplicationAdapter applicationAdapter;
	private ListView listView;
    private Callback callback;

	
	public RestrictedAppsModifyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        restrictedApp = RestrictedApp.createNullRestrictedApp();
        index = -1;
        setDialogTitle(context.getString(R.string.add_restricted));
        setDialogLayoutResource(R.layout.restrict_app_dialog);
        setPersistent(false);
        // Only one button is shown, the positive one with a cancel label; adding happens by
        // tapping a row instead.
        setPositiveButtonText(context.getString(R.string.cancel));
        setNegativeButtonText(null);
    }

    public RestrictedAppsModifyPreference(Context context, RestrictedApp restrictedApp, int index) {
        super(context, null);

        this.restrictedApp = restrictedApp;
        this.index = index;
        
        setDialogTitle(context.getString(R.string.remove_restricted));
        
        setDialogLayoutResource(R.layout.restrict_app_dialog);
        setPersistent(false);
        // Forget is the negative button and is handled in onClick below.
        setNegativeButtonText(context.getString(R.string.forget));
        setPositiveButtonText(context.getString(R.string.cancel));
        setIcon(restrictedApp.getApplicationIcon());
        setTitle(restrictedApp.getApplicationName());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    private boolean isAdd() {
        return index < 0;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        if (isAdd())
            setListViewForAddDialog(v);
        else
            setListViewForRemoveDialog(v);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only a positive result reaches the callback; the forget and add paths pass true here
        // themselves.
        if (!positiveResult)
            return;
        if (callback != null)
            callback.onEditFinished();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            removeRestrictedApp();
            onDialogClosed(true);
            dialog.dismiss();
        }
    }

    private void removeRestrictedApp() {
        // index must match the order in which the owning screen enumerated the stored list;
        // removal and save both go through RestrictedAppList.
        RestrictedAppList restrictedApps = new RestrictedAppList(getSharedPreferences(), getContext().getPackageManager());
        restrictedApps.remove(index);
        restrictedApps.save(getSharedPreferences());
    }

    private void setApplicationAdapter(List<RestrictedApp> apps) {
        applicationAdapter = new ApplicationAdapter(getContext(), R.layout.list_of_apps, apps);
    }

    private void setListViewForRemoveDialog(View v) {
        listView = (ListView) v.findViewById(R.id.exclude_app_list);
        // The adapter takes a list, so the single app is wrapped in a one-element immutable list.
        ImmutableList<RestrictedApp> listBecauseWeCannotCreateAdapterWithSingleObjectDirectly = ImmutableList.of(restrictedApp);
        setApplicationAdapter(listBecauseWeCannotCreateAdapterWithSingleObjectDirectly);
        listView.setAdapter(applicationAdapter);
        // The row is for display only: it is disabled and has no click handler.
        listView.setEnabled(false);
        listView.setOnItemClickListener(null);
    }

    private void addRestrictedApp(RestrictedApp item) {
        RestrictedAppList restrictedApps = new RestrictedAppList(getSharedPreferences(), getContext().getPackageManager());
        restrictedApps.add(item);
        restrictedApps.save(getSharedPreferences());
    }

    private void setListViewForAddDialog(View v) {
        listView = (ListView) v.findViewById(R.id.exclude_app_list);
        setApplicationAdapter();
        listView.setAdapter(applicationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an app adds it, saves the list, notifies the callback and closes the
                // dialog in one step.
                RestrictedApp item = (RestrictedApp) parent.getAdapter().getItem(position);
                addRestrictedApp(item);
                onDialogClosed(true);
                getDialog().dismiss();
            }

        });
    }

    private void setApplicationAdapter() {
        QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getContext());
        PackageManager pm = getContext().getPackageManager();
        // The candidate list is rebuilt each time the dialog binds: installed launchable apps,
        // minus those already restricted, minus this app's own package.
        RestrictedAppList restrictedApps = qualeLioPreferences.restrictedAppsList(pm);
        List<RestrictedApp> installedApps = getInstalledApplications(pm);
        ImmutableList<RestrictedApp> unRestrictedAppsList = getUnRestrictedApps(restrictedApps, installedApps, getContext().getPackageName());
        applicationAdapter = new ApplicationAdapter(getContext(), R.layout.list_of_apps, unRestrictedAppsList);
    }

    private List<RestrictedApp> getInstalledApplications(PackageManager pm) {
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<RestrictedApp> installedRestrictedApps = new ArrayList<RestrictedApp>();
        // Only packages with a launch intent are kept, so apps without a launcher entry never
        // appear.
        for (ApplicationInfo applicationInfo : installedApps)
            if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null)
                installedRestrictedApps.add(RestrictedApp.createRestrictedApp(applicationInfo, pm));
        return installedRestrictedApps;
    }

    /**
     * The third argument is the package name to exclude. installedApps is modified: matched
     * entries are removed from it and the rest are sorted in place.
     */
    private ImmutableList<RestrictedApp> getUnRestrictedApps(RestrictedAppList restrictedApps, List<RestrictedApp> installedApps, String string) {

        ImmutableList.Builder<RestrictedApp> listBuilder = ImmutableList.builder();
        List<RestrictedApp> list = new ArrayList<RestrictedApp>();
        // The own package is filtered out also while no app is restricted yet.
        for (RestrictedApp installedApp : installedApps) {
            for (RestrictedApp restrictedApp : restrictedApps) {
                if (restrictedApp.compareTo(installedApp) == 0) {
                    // The installed object itself is collected, so removeAll below finds it
                    // through equals whatever RestrictedApp.equals compares. An app matching
                    // several restricted entries is simply added more than once.
                    list.add(installedApp);
                }
            }
            if (installedApp.getPackageName().equals(string)) {
                list.add(installedApp);
            }
        }
        installedApps.removeAll(list);
        // Sorted by RestrictedApp's natural order before being copied into the immutable result.
        Collections.sort(installedApps);
        listBuilder.addAll(installedApps);
        return listBuilder.build();
    }

    /**
     * Implemented by the owning fragment so it can rebuild its list after an add or a forget.
     */
    interface Callback{
        void onEditFinished();
    }
}
