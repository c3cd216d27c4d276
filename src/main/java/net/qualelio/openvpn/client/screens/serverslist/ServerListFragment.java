/*
 * Shows the server sites in a list, with filter and sorting choices, and a heart tab and a globe
 * tab that switch between the favourites filter and the unfiltered list. A loader started in
 * onViewCreated delivers the sites to onLoadFinished, which builds the adapter, restores the
 * filter stored in preferences, sorts, and scrolls to the default site. currentFilter is shared
 * state. applySelectedFilter changes it only when the selection differs, and then filters the
 * adapter, updates the label and stores the value. The tab handlers and both dialogs all end in
 * that method or in a preference write followed by adapter.applySorting.
 */
package net.qualelio.openvpn.client.screens.serverslist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;


import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.serverslist.sorting.SortServerListItems;
import net.qualelio.openvpn.client.screens.serverslist.sorting.SortingOption;
import net.qualelio.openvpn.client.util.CustomListViewDialogFactory;
import net.qualelio.openvpn.client.util.Region;

public class ServerListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<QualeLioServerSite>> {
    public ListView listView;
    /**
     * Holds the label of the active filter, as passed to applySelectedFilter. It starts empty, and
     * the branch in onViewCreated reads it to choose which tab to highlight.
     */
    public String currentFilter = "";
    /**
     * Stays null until onLoadFinished builds it. Each finished load replaces it, and the filter
     * and sorting handlers skip adapter work while it is null.
     */
    public ServerListAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.server_list_fragment, container, false);
    }
    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        listView = (ListView) view.findViewById(R.id.server_list);
        listView.setOnItemClickListener(new ServerListItemClickListener(this));
        // The loader is started only after listView is assigned, because onLoadFinished sets the
        // adapter on listView. initLoader alone does not run an AsyncTaskLoader whose
        // onStartLoading is not overridden, so forceLoad is what starts loadInBackground.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();
        final ImageView applyFav = view.findViewById(R.id.showFav);
        ImageView applyAll = view.findViewById(R.id.showAll);
        ImageView selectfilter= (ImageView) view.findViewById(R.id.set_filter_icon_notouch);
        if(selectfilter != null) {
            selectfilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Options are, in order, the all, favourites, stealth and dedicated labels,
                    // followed by the region names. applySelectedFilter later compares the picked
                    // label against these same strings.
                    List<String> filterOptions = new ArrayList<String>();
                    filterOptions.add(getResources().getString(R.string.server_list_fragment_filter_all_option));
                    filterOptions.add(getResources().getString(R.string.server_favourites));
                    filterOptions.add(getResources().getString(R.string.server_list_fragment_filter_stealth_option));
                    filterOptions.add(getResources().getString(R.string.dedicated_ip_title));
                    List<String> mainRegions = new ArrayList<String>();
                    // One entry per server region
                    for (int region : EnumUnboxing.values(4)) {
                        mainRegions.add(Region.getNameRegion(region));
                    }
                    filterOptions.addAll(mainRegions);
                    CustomListViewDialogFactory.CustomListViewDialogReceiver customListViewDialogReceiver = new CustomListViewDialogFactory.CustomListViewDialogReceiver() {
                        @Override
                        public void onCustomListViewDialogItemClickReceived(Object listItem) {
                            // The label text of the chosen row becomes the new filter value.
                            applySelectedFilter(listItem.toString());
                        }
                    };
                    // Preselects the row whose label equals currentFilter. When nothing matches,
                    // as with the empty starting value, indexOf gives -1 and that index is passed
                    // to the dialog.
                    CustomListViewDialogFactory.getCustomListViewDialogInstance(getContext(), customListViewDialogReceiver, getResources().getString(R.string.server_list_fragment_filter_title), filterOptions, filterOptions.indexOf(currentFilter)).show();
                }
            });
        }
        ImageView sorting = (ImageView) view.findViewById(R.id.set_sorting_icon_notouch);
        if(sorting != null) {
            sorting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    if(context != null) {
                        // This preferences instance is used only to read the stored sorting, so
                        // the current choice can be preselected.
                        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
                        List<SortingOption> options = new ArrayList<>();
                        // Options are passed as numeric codes. getSortingLabel maps each through
                        // EnumUnboxing.ordinal, and the same code goes through
                        // QualeLioServerSorting.getKey when it is stored.
                        options.add( new SortingOption( 1, getSortingLabel(1) ) );
                        options.add( new SortingOption( 2, getSortingLabel(2) ) );
                        options.add( new SortingOption( 3, getSortingLabel(3) ) );
                        options.add( new SortingOption( 5, getSortingLabel(5) ) );

                        CustomListViewDialogFactory.CustomListViewDialogReceiver customListViewDialogReceiver = new CustomListViewDialogFactory.CustomListViewDialogReceiver() {
                            @Override
                            public void onCustomListViewDialogItemClickReceived(Object listItem) {
                                Context context = getContext();
                                SortingOption option = (SortingOption) listItem;
                                // A null item, or a fragment that is no longer attached, leaves
                                // the stored sorting untouched.
                                if(option != null && context != null) {
                                    QualeLioPreferences preferences = new QualeLioPreferences( context) ;
                                    // The stored value is the key for the picked code. apply
                                    // writes it asynchronously, and the adapter is then asked to
                                    // re-sort only if a load has already built it.
                                    preferences.prefs.edit()
                                            .putString("qualelio.server.list.sorting", QualeLioServerSorting.getKey(option.option))
                                            .apply();
                                    if (adapter != null)
                                        adapter.applySorting();
                                }
                            }
                        };
                        // Preselection maps the stored sorting back to a code as ordinal plus one
                        // and relies on SortingOption equality. For example, ordinal 2 selects the
                        // option with code 3. Ordinal 3 would need code 4, which is not offered,
                        // so indexOf gives -1.
                        CustomListViewDialogFactory.getCustomListViewDialogInstance(context, customListViewDialogReceiver, getResources().getString(R.string.server_list_fragment_sorting_title), options, options.indexOf( new SortingOption( preferences.getServerListSorting().ordinal() + 1, "" ) ) ).show();
                    }
                }
            });
        }
        if (applyFav != null) {
            applyFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serverFilterFavSelected(view);
                }
            });
        }
        if (applyAll != null) {
            applyAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serverFilterAllSelected(view);
                }
            });
        }
        // currentFilter keeps its value when the view is recreated for the same fragment instance,
        // so the favourites tab comes back. Any other value, including the empty starting one,
        // highlights the globe tab.
        if (currentFilter.equals(getString(R.string.server_favourites))) {
            serverFilterFavSelected(view);
        } else {
            serverFilterAllSelected(view);
        }
    }

    /**
     * The label is chosen by EnumUnboxing.ordinal of the code, not by the code itself. Any ordinal
     * other than 1, 2 or 4 gets the custom-first label.
     */
    public final String getSortingLabel(int option) {
        String result;
        switch(EnumUnboxing.ordinal(option)){
            case 1:
                result = getString(R.string.sorting_alphabetical);
                break;
            case 2:
                result = getString(R.string.sorting_reverse_alphabetical);
                break;
            case 4:
                result = getString(R.string.sorting_proximity);
                break;
            default:
                result = getString(R.string.sorting_custom_first);
                break;
        }
        return result;
    }
    /**
     * Clears the heart tab and highlights the globe tab. The empty filter is applied only when the
     * globe view exists, and it changes nothing while currentFilter is already empty.
     */
    public final void serverFilterAllSelected(View view) {
        final ImageView applyFav = view.findViewById(R.id.showFav);
        if (applyFav != null) {
            applyFav.setBackgroundResource(0);
            applyFav.setImageResource(R.drawable.ic_heart_inactive);
        }
        ImageView applyAll = view.findViewById(R.id.showAll);
        if (applyAll != null) {
            applySelectedFilter("");
            applyAll.setImageResource(R.drawable.ic_globe);
            applyAll.setBackgroundResource(R.drawable.serverfilterbackground);
        }

    }
    /**
     * Applies the favourites filter only when the heart view exists, then highlights the heart tab
     * and dims the globe tab.
     */
    public final void serverFilterFavSelected(View view) {
        final ImageView applyFav = view.findViewById(R.id.showFav);
        if (applyFav != null) {
            applySelectedFilter(getString(R.string.server_favourites));
            applyFav.setBackgroundResource(R.drawable.serverfilterbackground);
            applyFav.setImageResource(R.drawable.ic_heart_active_tab);
        }
        ImageView applyAll  = view.findViewById(R.id.showAll);
        if (applyAll != null) {
            applyAll.setImageResource(R.drawable.ic_globe_inactive);
            applyAll.setBackgroundResource(0);
        }

    }

    public final void applySelectedFilter(String selection) {
        // Picking the current selection again does nothing: no re-filtering, no label update and
        // no preference write.
        if (!currentFilter.equals(selection)) {
            currentFilter = selection;
            // With no adapter yet, the value is still stored below when the view exists, and
            // onLoadFinished reads it back from preferences.
            if (adapter == null) {
                // Not loaded yet; onLoadFinished applies the stored selection.
            } else if (currentFilter.equals(getResources().getString(R.string.server_list_fragment_filter_stealth_option))) {
                adapter.filterByStealthSupport();
            } else if (currentFilter.equals("USA") || currentFilter.equals("Europe") || currentFilter.equals("Asia") || currentFilter.equals("Other")) {
                adapter.filterByRegion(currentFilter);
            } else if (currentFilter.equals(getString(R.string.server_favourites))) {
                adapter.filterFavourites();
            } else if (currentFilter.equals(getResources().getString(R.string.dedicated_ip_title))) {
                adapter.filterDedicatedServers();
            } else {
                // Any other value, including the empty string and the all-option label, replaces
                // filteredSites with a sorted list of every site and redraws the list.
                adapter.filteredSites = new SortServerListItems(adapter.context, adapter.preferences).getSortedList( adapter.serverSites );
                adapter.notifyDataSetChanged();
            }
            Context context = getContext();
            View view =  getView();
            // The label and the stored preference are updated only while the fragment has a
            // context and a view. Otherwise only currentFilter changes.
            if(context != null && view != null) {
                TextView filterText = (TextView) view.findViewById(R.id.set_filter_label_notouch);
                if(filterText != null)
                    filterText.setText(selection);
                QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
                preferences.prefs.edit().putString("select.server.screen.filter", selection).apply();
            }
        }
    }

    @Override
    public final Loader<List<QualeLioServerSite>> onCreateLoader(int id, Bundle args) {
        return new QualelioServerSitesLoader(getContext());
    }

    @Override
    public final void onLoadFinished(Loader<List<QualeLioServerSite>> loader, List<QualeLioServerSite> serverSiteList) {
        Context context = getContext();
        // A result that arrives after the fragment detaches is dropped, and no adapter is built.
        if(context == null) {
            return;
        }
        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
        // The default site decides which row is scrolled to and selected once the adapter is in
        // place.
        QualeLioServerSite site = new GetDefaultQualelioSite(preferences, new QualeLioConfigImpl(context.getApplicationContext())).execute();
        adapter = new ServerListAdapter( context, preferences, serverSiteList, site, new FavouriteServers(context) );
        String filter = preferences.prefs.getString("select.server.screen.filter", "");
        // The new adapter is unfiltered, so the stored filter must count as a change.
        currentFilter = "";
        View view = getView();
        // With no stored filter, the globe tab is highlighted, and because currentFilter is empty
        // its applySelectedFilter call does nothing, leaving the new adapter as built.
        if (filter.equals("")) {
            if(view != null)
                serverFilterAllSelected(view);
            // currentFilter ends up as the all-option label, not empty, so a later globe tap
            // passes an empty string, counts as a change and rebuilds the full sorted list.
            currentFilter = getResources().getString(R.string.server_list_fragment_filter_all_option);
        } else {
            // A stored favourites filter first highlights the heart tab, then
            // applySelectedFilter(filter) applies the stored value. For favourites, that second
            // call finds it already current and does nothing.
            if(view != null && filter.equals(getString(R.string.server_favourites)))
                serverFilterFavSelected(view);
            // For example, a stored "Europe" differs from the cleared currentFilter, so this call
            // runs filterByRegion("Europe") and rewrites the label and preference.
            applySelectedFilter(filter);
        }
        // Sorting runs after the restored filter has been applied.
        adapter.applySorting();
        listView.setAdapter( adapter );
        // The list is scrolled to the default site's row, and that row is also set as the
        // selection.
        int position = adapter.getServerPosition(site.getId());
        listView.smoothScrollToPosition(position);
        listView.setSelection(position);
    }
    @Override
    public final void onLoaderReset(Loader<List<QualeLioServerSite>> loader) {
        // Cancels any background load still running for this loader.
        loader.cancelLoad();
    }
}
