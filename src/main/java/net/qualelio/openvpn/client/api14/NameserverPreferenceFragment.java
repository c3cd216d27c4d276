/*
 * Manages the list of DNS servers on a preference screen: each custom server is an editable row, a
 * list preference picks the active server, and a final row adds a new one. updateDNSList rebuilds
 * the whole screen from the stored list each time. It clears the screen, adds one modify row per
 * custom entry, refreshes the list preference's entries, and resets the stored choice to a default
 * Nameserver when it no longer matches. The fragment is the callback of the add and modify rows,
 * so a finished edit triggers a rebuild, and the context menu's forget action removes an entry,
 * saves and rebuilds.
 */
package net.qualelio.openvpn.client.api14;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pelrelin.android.openvpn.shared.R;

import java.util.ArrayList;

import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;

public class NameserverPreferenceFragment extends BasicPreferenceFragment implements NameserverModifyPreference.Callback {

    /**
     * Context-menu item ids that onContextItemSelected dispatches on.
     */
    private static final int MENU_ID_FORGET = 1;
    private static final int MENU_ID_MODIFY = 2;
    /**
     * Kept in a field because updateDNSList removes it from the screen with removeAll and re-adds
     * it at the end of every rebuild.
     */
    private NameserverAddPreference addNameserver;
    /**
     * Set by onCreateContextMenu to the long-pressed row, or null, and read later by the modify
     * action.
     */
    private NameserverModifyPreference selectedPreference;
    /**
     * Like addNameserver, this is detached and re-attached on every rebuild, so the field is the
     * only handle to it.
     */
    private MyListPreference dnsListPreference;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        // Registering the ListView is what routes long presses to onCreateContextMenu.
        registerForContextMenu(list);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.nameserver_preference_fragment);

        // Both lookups must happen before the first updateDNSList, since removeAll takes these
        // preferences off the screen and findPreference would no longer find them.
        addNameserver = (NameserverAddPreference) findPreference("nameserver_add");
        addNameserver.setCallback(this);

        dnsListPreference = (MyListPreference) findPreference("nameserver_listpreference");
        dnsListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // select correct DNS server
                DNSList dnsList = new DNSList(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()));
                // newValue is an entry value, which updateDNSList fills from getDnsChars;
                // getSelectedDns maps it back to the Nameserver to store.
                Nameserver dns = dnsList.getSelectedDns(newValue.toString());
                QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getActivity());
                qualeLioPreferences.setNameServer(dns);

                // update listpreference and notify to re-read info (summary and selected)
                dnsListPreference.setValue(newValue.toString());
                dnsListPreference.notifyChanged();
                // Returning true lets the preference framework accept the change as well.
                return true;
            }
        });

        // Builds the initial screen from the stored list.
        updateDNSList();
    }


    private void updateDNSList() {
        // When the fragment is detached there is no context for DNSList or QualeLioPreferences, so
        // nothing is rebuilt.
        if (getActivity() == null) {
            return;
        }
        DNSList dnsList = new DNSList(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()));
        // Removes everything, including the list preference and add row, which are appended again
        // at the end.
        getPreferenceScreen().removeAll();
        ArrayList<Nameserver> customList = dnsList.getCustomDNSList();
        for (int i = 0; i < customList.size(); i++) {
            NameserverModifyPreference nsUpdate = new NameserverModifyPreference(getActivity(), customList.get(i), i);
            nsUpdate.setCallback(this);
            getPreferenceScreen().addPreference(nsUpdate);
        }
        // Integer.MAX_VALUE keeps the add row last whatever orders the other rows get.
        addNameserver.setOrder(Integer.MAX_VALUE);

        // notify our listPreference of eventual changes in list of DNS servers
        DNSList dnsListPreferenceDNSList = new DNSList(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()));
        QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getActivity());

        // Entries and entry values both come from getDnsChars, so the shown label equals the
        // stored value and the loop below can match by name.
        dnsListPreference.setEntryValues(dnsListPreferenceDNSList.getDnsChars());
        dnsListPreference.setEntrySummaries(dnsListPreferenceDNSList.getDnsSummaries());
        dnsListPreference.setEntries(dnsListPreferenceDNSList.getDnsChars());


        String serverName = qualeLioPreferences.getCustomNameServer().getName();

        // Example: if the stored server name no longer appears among the entry values, valueExists
        // stays false and the default Nameserver is stored.
        boolean valueExists = false;
        CharSequence[] entries = dnsListPreference.getEntryValues();
        for (int i = 0; i < entries.length; i++) {
            if (serverName.equals(entries[i].toString())) {
                valueExists = true;
                break;
            }
        }

        // value does not exist -> default
        if (!valueExists) {
            qualeLioPreferences.setNameServer(new Nameserver());
        }

        // Read back after a possible reset, so the list shows the default when the old choice
        // vanished.
        dnsListPreference.setValue(qualeLioPreferences.getCustomNameServer().getName());
        dnsListPreference.notifyChanged();

        getPreferenceScreen().addPreference(dnsListPreference);
        getPreferenceScreen().addPreference(addNameserver);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared first so a row chosen in an earlier menu cannot be acted on from this one.
        selectedPreference = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // getItemAtPosition on the parent ListView yields the Preference shown at the pressed
            // position.
            ListView lv = (ListView) adapterMenuInfo.targetView.getParent();
            Preference preference = (Preference) lv.getItemAtPosition(adapterMenuInfo.position);

            if (preference instanceof NameserverAddPreference) {
                return;
            } else if (preference instanceof NameserverModifyPreference) {
                selectedPreference = (NameserverModifyPreference) preference;
                menu.setHeaderTitle(selectedPreference.getTitle());
                // The row matching the active server gets only a header, with no forget or modify
                // items.
                if (!new QualeLioPreferences(getActivity()).getCustomNameServer().getName().equals(selectedPreference.getTitle())) {
                    menu.add(Menu.NONE, MENU_ID_FORGET, Menu.NONE, R.string.dns_menu_forget );
                    menu.add(Menu.NONE, MENU_ID_MODIFY, Menu.NONE, R.string.dns_menu_modify );
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_FORGET: {
                AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = adapterMenuInfo.position;
                // 0: AddNameserver Key
                DNSList list = new DNSList(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()));
                // Example: position 3 removes index 2 of the stored custom list.
                list.remove(position - 1);
                // Saved before the rebuild so updateDNSList reads the shortened list.
                list.save(getPreferenceManager().getSharedPreferences());

                this.updateDNSList();

                return true;
            }
            case MENU_ID_MODIFY: {
                if (null != selectedPreference) {
                    // Opens the row's edit dialog; completion comes back through onEditFinished.
                    selectedPreference.showDialog(null);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditFinished() {
        // Called by the add and modify rows after an edit so the screen and list preference
        // reflect the new data.
        updateDNSList();
    }
}
