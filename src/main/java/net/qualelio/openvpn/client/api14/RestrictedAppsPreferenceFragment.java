/*
 * Shows a preference screen for restricted apps: an on/off switch, an include/exclude mode list,
 * one entry per stored app, and an entry that opens the add dialog. updateAppList rebuilds the
 * whole screen from stored preferences. It runs on creation, after the switch changes, after a
 * context-menu forget, and whenever an add or remove dialog reports completion through the
 * callback. The switch and mode listeners write their values through QualeLioPreferences.
 * Long-pressing an app entry offers a forget action that removes the app by its list position.
 */
package net.qualelio.openvpn.client.api14;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.config.RestrictedApp;
import net.qualelio.openvpn.client.config.RestrictedAppList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestrictedAppsPreferenceFragment extends BasicPreferenceFragment implements RestrictedAppsModifyPreference.Callback {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedAppsPreferenceFragment.class);
    
    /**
     * These are held in fields because updateAppList empties the screen and must add these same
     * objects back.
     */
    private RestrictedAppsPreference restrictedAppsPreference;
    private RestrictedAppsModifyPreference restrictedAppsModifyPreference;
    private MyListPreference listPreference;
    private SwitchPreference switchPreference;
    
    private static final int MENU_ID_FORGET = Menu.FIRST;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers the preference list for long-press context menus when the view contains one.
        if(view.findViewById(android.R.id.list) != null){
                registerForContextMenu(view.findViewById(android.R.id.list));
        }
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.restricted_apps_preference_fragment);
        // The fields must be looked up before updateAppList, which clears the screen and uses them
        // to restore it.
        initPrefs();
        updateAppList();
        this.onIncludeExcludeChange();
        this.onSwitchChange();
    }

    private void updateAppList() {
        // The activity is needed for preferences and the package manager; without one, nothing is
        // rebuilt.
        if(getActivity() == null)
            return;
        QualeLioPreferences preferences = new QualeLioPreferences(getActivity());
        int counter = 0;
        RestrictedAppList restrictedAppsList = preferences.restrictedAppsList(getActivity().getPackageManager());

        // Everything is removed here, including the switch, the mode list and the add entry;
        // addPrefs adds them back.
        getPreferenceScreen().removeAll();
        updateSetup(preferences);
        
        for (RestrictedApp restrictedApp : restrictedAppsList) {
            // The counter gives each entry its position in the stored list, which the remove
            // dialog later passes to RestrictedAppList.remove. For example, the third stored app
            // gets index 2.
            RestrictedAppsModifyPreference restrictedAppsPreference = new RestrictedAppsModifyPreference(getActivity(), restrictedApp, counter++);
            // App entries are greyed out while restricted apps are inactive.
            if(preferences.restrictedAppsActive()){
                restrictedAppsPreference.setEnabled(true);
            } else{
                restrictedAppsPreference.setEnabled(false);
            }
            restrictedAppsPreference.setCallback(this);
            getPreferenceScreen().addPreference(restrictedAppsPreference);
        }

        addPrefs();
        listPreference.notifyChanged();
    }
    
    /**
     * Syncs the switch with the stored flag. When inactive it also disables the add entry;
     * enabling that entry is left to the switch listener.
     */
    private void updateSetup(QualeLioPreferences preferences){
        if(preferences.restrictedAppsActive()){
            switchPreference.setChecked(true);
        } else {
            switchPreference.setChecked(false);
            restrictedAppsPreference.setEnabled(false);
        }
        
    }

    private void initPrefs() {
        switchPreference = (SwitchPreference)findPreference("activate");
        restrictedAppsPreference = (RestrictedAppsPreference)findPreference("exclude_app");
        listPreference = (MyListPreference) findPreference("restricted_app_mode");
        restrictedAppsPreference.setCallback(this);
    }
    
    
    private void addPrefs(){
        // Order Integer.MAX_VALUE sorts the add entry after all the others.
        restrictedAppsPreference.setOrder(Integer.MAX_VALUE);
        getPreferenceScreen().addPreference(switchPreference);
        getPreferenceScreen().addPreference(listPreference);
        getPreferenceScreen().addPreference(restrictedAppsPreference);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared first, so a long press on anything other than an app entry leaves no stale
        // selection.
        restrictedAppsModifyPreference = null;
        LOGGER.debug("onCreateContextMenu");

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The target row's parent is taken as the list, and the item at that position is the
            // Preference shown in the row.
            ListView listView = (ListView) adapterContextMenuInfo.targetView.getParent();
            Object adapterItem = listView.getItemAtPosition(adapterContextMenuInfo.position);
            if (adapterItem instanceof RestrictedAppsModifyPreference) {
                restrictedAppsModifyPreference = (RestrictedAppsModifyPreference) adapterItem;
                
                menu.setHeaderIcon(restrictedAppsModifyPreference.getIcon());
                menu.setHeaderTitle(restrictedAppsModifyPreference.getTitle());
                
                menu.add(Menu.NONE, MENU_ID_FORGET, Menu.NONE, R.string.forget);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
         
        AdapterView.AdapterContextMenuInfo menuInfo = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
        // The list position also counts preferences that are not apps; for example, position 3
        // removes stored index 1.
        int position = menuInfo.position;   
        
        RestrictedAppList restrictedApps = new RestrictedAppList(getPreferenceManager().getSharedPreferences(), getActivity().getPackageManager());
        
        restrictedApps.remove(position-2);//PreferencePosition - offset
        restrictedApps.save(getPreferenceManager().getSharedPreferences());
        // Rebuilding renumbers every entry, so later removals use fresh indexes.
        this.updateAppList();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          return super.onOptionsItemSelected(item);
    }
    @Override
    public void onEditFinished() {
        // Called by the add and remove dialogs after they save the list.
        this.updateAppList();
    }
    private void onIncludeExcludeChange(){
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                QualeLioPreferences preferences = new QualeLioPreferences(getActivity());
                // The mode is written through QualeLioPreferences only while restricted apps are
                // active. The list preference shows the new value either way.
                if(preferences.restrictedAppsActive()){
                    // valueOf needs newValue to match an enum constant name exactly, or it throws
                    // IllegalArgumentException.
                    preferences.serRestrictedAppMode(RestrictedAppList.Restricted.valueOf((String) newValue));
                } else {
                    LOGGER.error("RestrictedAppsPF : restricted apps is inactive but include exclude was changed");
                }
                listPreference.setValue((String) newValue);
                listPreference.notifyChanged();
                // Returning true lets the list preference accept the new value as well.
                return true;
            }
            
        });
    }
    private void onSwitchChange(){
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                QualeLioPreferences preferences = new QualeLioPreferences(getActivity());
                // newValue is unboxed here, so the switch must pass a Boolean.
                if((Boolean) newValue == false){
                    preferences.setRestrictedAppActive(false);
                    restrictedAppsPreference.setEnabled(false);
                } else {
                    preferences.setRestrictedAppActive(true);
                    restrictedAppsPreference.setEnabled(true);
                }
                // The list is rebuilt so that every app entry picks up the new enabled state.
                updateAppList();
                return true;
            }
            
        });
    }
}
