/*
 * Fragment listing server sites, with a filter picker for all sites, stealth-capable sites or a
 * region. create stores the default server name in the arguments. onViewCreated builds the adapter
 * from that name, attaches it to the list and sets the default selection. The filter picker opens
 * from the options menu on touch devices, or from an on-screen icon when the device behaves like a
 * television. The chosen string selects the adapter's filter, and callers read the selection or
 * reload through the adapter held by the list.
 */
package net.qualelio.openvpn.client;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

import java.util.ArrayList;

import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.util.CustomListViewDialogFactory;
import net.qualelio.openvpn.client.util.Region;

public class ServerListFragment
        extends Fragment
        implements CustomListViewDialogFactory.CustomListViewDialogReceiver
{
    /**
     * Arguments survive fragment recreation. onViewCreated reads the name back under the same
     * "default-server" key, so both key strings must match.
     */
    public static ServerListFragment create(String defaultServerName) {
        ServerListFragment listFragment = new ServerListFragment();
        Bundle args = new Bundle();
        args.putString("default-server", defaultServerName);
        listFragment.setArguments(args);
        return listFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Television-like devices get no options menu; the filter icon set up in onViewCreated
        // takes its place.
        if(!ApiLevel.get().behavesLikeTelevision(getContext())) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * getList and getAdapter go through getView(), so they work only while the view exists. The
     * adapter is the one onViewCreated installed.
     */
    private ListView getList() {
        return (ListView)getView().findViewById(R.id.serverList);
    }

    private ServerNamesAdapter getAdapter() {
        return (ServerNamesAdapter)getList().getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.server_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ServerNamesAdapter adapter = new ServerNamesAdapter(getContext(), getArguments().getString("default-server"));
        final ListView list = getList();
        list.setAdapter(adapter);
        // Lets focusable views inside list rows receive focus.
        list.setItemsCanFocus(true);
        adapter.setDefaultSelection(list);
        if(ApiLevel.get().behavesLikeTelevision(getContext())) {
            final TextView selectFilterView = (TextView) getView().findViewById(R.id.set_filter_label_notouch);
            // The label starts at "All", the first filter option.
            selectFilterView.setText("All");
            final ImageView filterImageView = (ImageView) getView().findViewById(R.id.set_filter_icon_notouch);
            filterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectFilterViewDialog();
                }
            });
            // Focus links between the rows and the filter icon let key navigation move across to
            // the icon and back to the list.
            adapter.setNextFocusRight(filterImageView.getId());
            filterImageView.setNextFocusLeftId(list.getId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.serverlistmenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection still passes to super, so this returns super's result, not true.
        if(item.getItemId() == R.id.set_filter_icon) {
            showSelectFilterViewDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showSelectFilterViewDialog() {
        // The options are "All", "Stealth", then each region name from Region, in that order. The
        // click handler compares against these same strings.
        final ArrayList<Object> filterOptions = new ArrayList<>();
        filterOptions.add("All");
        filterOptions.add("Stealth");
        for (String region : Region.getAllRegionTypes()) {
            filterOptions.add(region);
        }
        CustomListViewDialogFactory.getCustomListViewDialogInstance(getContext(), this, "Select Filter:", filterOptions).show();
    }

    @Override
    public void onCustomListViewDialogItemClickReceived(Object item) {
        // The item is one of the option strings. "Stealth" filters by stealth support. The four
        // named regions each pass their own string to filterByRegion. Any other string, including
        // "All", reloads the full list.
        String filterOptionSelected = (String) item;
        if(filterOptionSelected.equals("Stealth")) {
            getAdapter().filterByStealthSupport();
        } else if(filterOptionSelected.equals(Region.USA.toString())
                || filterOptionSelected.equals(Region.Europe.toString())
                || filterOptionSelected.equals(Region.Asia.toString())
                || filterOptionSelected.equals(Region.Other.toString())) {
            getAdapter().filterByRegion(filterOptionSelected);
        } else {
            getAdapter().reload();
        }
        // Only the television layout shows the current filter as text, so the label is updated
        // only there.
        if(ApiLevel.get().behavesLikeTelevision(getContext())) {
            final TextView selectFilterView = (TextView) getView().findViewById(R.id.set_filter_label_notouch);
            selectFilterView.setText(filterOptionSelected);
        }
    }

    public boolean isEmpty() {
        return getAdapter().isEmpty();
    }

    @Nullable
    public QualeLioServerSite getSelectedServer() {
        // Null when no row is selected. The cast assumes the adapter's items are
        // QualeLioServerSite objects.
        return (QualeLioServerSite) getList().getSelectedItem();
    }

    public void reload() {
        getAdapter().reload();
    }
}
