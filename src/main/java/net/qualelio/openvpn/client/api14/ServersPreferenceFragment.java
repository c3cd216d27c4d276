/*
 * Lists the stored dedicated IP entries as preferences, with a context menu to forget or modify an
 * entry and an "add" entry at the end. updateServerList rebuilds the whole screen from a
 * DedicatedIpList read from shared preferences. A removal, a finished edit reported through the
 * callback, or any options item therefore reloads everything rather than patching rows.
 * onCreateContextMenu records the pressed row in selectedPreference for the modify action.
 * onViewCreated must register the list for context menus, or no menu appears.
 */
package net.qualelio.openvpn.client.api14;

import android.os.Bundle;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServersPreferenceFragment extends BasicPreferenceFragment implements DedicatedIpModifyPreference.Callback
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ServersPreferenceFragment.class);

    /**
     * The add preference is looked up once from the XML and then reused. removeAll detaches it,
     * and each rebuild adds the same instance back.
     */
    private DedicatedIpAddPreference addDedicatedIp;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(view.findViewById(android.R.id.list));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.servers_preference_fragment);

        addDedicatedIp = (DedicatedIpAddPreference)findPreference("dedicated_ip_add");
        addDedicatedIp.setCallback(this);

        updateServerList();
    }

    private void updateServerList()
    {
        // Returns when the fragment has no activity, because the new rows need the activity as
        // their context.
        if( getActivity() == null )
            return;

        DedicatedIpList dedicatedIpList = new DedicatedIpList(getPreferenceManager().getSharedPreferences());
        getPreferenceScreen().removeAll();

        // Orders start at 0 and follow the iteration order of the list, so three entries get 0, 1
        // and 2, with the add entry placed after them.
        int order = 0;
        for (DedicatedIp ip : dedicatedIpList)
        {
            DedicatedIpModifyPreference preference = new DedicatedIpModifyPreference(getActivity(), ip, order++);
            preference.setCallback(this);
            getPreferenceScreen().addPreference(preference);
        }
        // keep the "add" entry at the end of the list
        addDedicatedIp.setOrder(Integer.MAX_VALUE);
        getPreferenceScreen().addPreference(addDedicatedIp);
    }

    /**
     * Set by onCreateContextMenu and read by the modify action; it stays null when the pressed row
     * is not an existing dedicated IP entry.
     */
    private DedicatedIpModifyPreference selectedPreference;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        selectedPreference = null;
        LOGGER.debug("onCreateContextMenu");
        if( menuInfo instanceof AdapterView.AdapterContextMenuInfo )
        {
            AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListView list = (ListView) adapterInfo.targetView.getParent();
            Preference preference = (Preference) list.getItemAtPosition(adapterInfo.position);
            // The add entry is excluded explicitly, so only stored entries get forget and modify;
            // long-pressing the add row leaves the menu empty.
            if( ! (preference instanceof DedicatedIpAddPreference) && preference instanceof DedicatedIpModifyPreference)
            {
                selectedPreference = (DedicatedIpModifyPreference) preference;
                menu.setHeaderIcon(selectedPreference.dedicatedIp.getCountryCode().flagId);
                menu.setHeaderTitle(formatTitle(selectedPreference));
                menu.add(Menu.NONE, MENU_ID_FORGET, Menu.NONE, R.string.servers_menu_forget);
                menu.add(Menu.NONE, MENU_ID_MODIFY, Menu.NONE, R.string.servers_menu_modify);
            }
        }
    }

    private String formatTitle(DedicatedIpModifyPreference selectedPreference)
    {
        StringBuilder title = new StringBuilder();
        title.append(getActivity().getString(selectedPreference.dedicatedIp.getCountryCode().nameId));
        // Assumes getComment is non-null. A blank comment gives only the country name, such as
        // "Germany"; otherwise the title reads "Germany - office".
        if( ! selectedPreference.dedicatedIp.getComment().trim().isEmpty() )
        {
            title.append(" - ").append(selectedPreference.dedicatedIp.getComment().trim());
        }
        return title.toString();
    }

    private final static int MENU_ID_FORGET = 1;
    private final static int MENU_ID_MODIFY = 2;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ID_FORGET:
                // Forget uses the list position rather than selectedPreference. Position i matches
                // the i-th stored entry because the rows were ordered 0 to n-1 in list order. The
                // list is reloaded, changed, saved, and the screen is rebuilt.
                AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int index = adapterInfo.position;
                DedicatedIpList dedicatedIpList = new DedicatedIpList(getPreferenceManager().getSharedPreferences());
                dedicatedIpList.remove(index);
                dedicatedIpList.save(getPreferenceManager().getSharedPreferences());
                updateServerList();
                return true;

            case MENU_ID_MODIFY:
                if( selectedPreference != null )
                    selectedPreference.showDialog(null);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Every options item, whatever its id, refreshes the list before the normal handling.
            default:
                updateServerList();
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onEditFinished()
    {
        updateServerList();
    }
}
