/*
 * Shows the loaded server sites in a list inside a sheet, with controls to sort, filter and
 * refresh them. A loader supplies the sites, and onLoadFinished builds the adapter, restores the
 * stored filter, applies sorting and scrolls to the default site. Until that first load the
 * adapter field is null, so the sort and filter handlers update only preferences, labels and
 * currentFilter. The active filter is held as its display text in currentFilter and in
 * preferences, and the dialog, the favourites and all tabs and the restore step all go through
 * applySelectedFilter. A tapped site is posted on the default EventBus.
 */
package net.qualelio.openvpn.client.screens.serverslist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;


import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.QualeLioActivity;
import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.serverslist.sorting.SortServerListItems;
import net.qualelio.openvpn.client.screens.serverslist.sorting.SortingOption;
import net.qualelio.openvpn.client.util.CustomListViewDialogFactory;
import net.qualelio.openvpn.client.util.Region;

import org.greenrobot.eventbus.EventBus;


public class ServerListSheetFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<QualeLioServerSite>> {
    /**
     * Preference key under which applySelectedFilter saves the chosen filter text; onLoadFinished
     * reads it back, with an empty string when unset.
     */
    private static final String FILTER_OPTION = "select.server.screen.filter";

    public ListView listView;
    /**
     * Display text of the active filter, compared against string resources and the literal region
     * names; an empty string means no filter was picked yet.
     */
    public String currentFilter = "";
    /**
     * Stays null until onLoadFinished builds it, so every use outside that method must check for
     * null.
     */
    public ServerListAdapter adapter;

    /**
     * Inflates without attaching to the container, because the fragment framework adds the
     * returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.server_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        listView = (ListView) view.findViewById(R.id.server_list);
        // Items for which the adapter returns null are ignored, so nothing is posted for them.
        listView.setOnItemClickListener((parent, item, position, id) -> {
            // The main screen takes the chosen site from the event bus and closes the sheet.
            final QualeLioServerSite site = adapter.getItem(position);
            if (site != null) {
                EventBus.getDefault().post(site);
            }
        });
        // forceLoad asks the loader to load now rather than wait, discarding any result it already
        // holds.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();

        ConstraintLayout sortingMainLayoutParentLayout = (ConstraintLayout) view.findViewById(R.id.layout_sort);
        if (sortingMainLayoutParentLayout != null) {
            sortingMainLayoutParentLayout.setOnClickListener(view13 -> {
                final Context context = getContext();
                if (context != null) {
                    // Used only to work out which option the dialog shows as selected.
                    QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
                    List<Object> optionList = new ArrayList<>();
                    optionList.add(new SortingOption(1, getSortingLabel(1))); // custom first
                    optionList.add(new SortingOption(2, getSortingLabel(2))); // alphabetical
                    optionList.add(new SortingOption(3, getSortingLabel(3))); // reverse alphabetical
                    optionList.add(new SortingOption(5, getSortingLabel(5))); // proximity

                    // The selected index is found with indexOf on a SortingOption built from the
                    // stored sorting's ordinal plus one; indexOf gives -1 when no entry in the
                    // list is equal to it.
                    CustomListViewDialogFactory.getCustomListViewDialogInstance(context, (CustomListViewDialogFactory.CustomListViewDialogReceiver) item -> {
                        final Context itemContext = getContext();
                        SortingOption option = (SortingOption) item;
                        if (option == null || itemContext == null) {
                            return;
                        }

                        QualeLioPreferences prefs = new QualeLioPreferences(itemContext);
                        // The key comes from QualeLioServerSorting.getKey for the option number;
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later.
                        prefs.prefs.edit()
                                .putString("qualelio.server.list.sorting",
                                        QualeLioServerSorting.getKey(option.option))
                                .apply();

                        // set selected sorting
                        if (adapter != null) {
                            adapter.applySorting();
                        }

                        // update label on server list view screen
                        View iview = getView();
                        if (iview != null) {
                            TextView sortLabel = (TextView) iview.findViewById(R.id.serverlist_sort_text);
                            if (sortLabel != null) {
                                // The label shows the chosen option's toString text.
                                sortLabel.setText(item.toString());
                            }
                        }
                    }, getResources().getString(R.string.server_list_fragment_sorting_title), optionList, optionList.indexOf(new SortingOption(preferences.getServerListSorting().ordinal() + 1, ""))).show();
                }
            });
        }

        ConstraintLayout filterMainLayoutParentLayout = (ConstraintLayout) view.findViewById(R.id.layout_filter);
        if (filterMainLayoutParentLayout != null) {
            filterMainLayoutParentLayout.setOnClickListener(view1 -> {

                // The four fixed options come first and the region names follow; the dialog
                // preselects the entry equal to currentFilter, or gets -1 when none matches.
                List<Object> list = new ArrayList<>();

                list.add(getResources().getString(R.string.server_list_fragment_filter_all_option));
                list.add(getResources().getString(R.string.server_favourites));
                list.add(getResources().getString(R.string.server_list_fragment_filter_stealth_option));
                list.add(getResources().getString(R.string.dedicated_ip_title));

                List<String> regionList = new ArrayList<>();

                // add regions to filter
                for (int t : EnumUnboxing.values(4)) {
                    // Each region name shown here reaches applySelectedFilter as text, and only
                    // the names USA, Europe, Asia and Other are sent to region filtering there.
                    regionList.add(Region.getNameRegion(t));
                }

                list.addAll(regionList);

                CustomListViewDialogFactory.CustomListViewDialogReceiver receiver = item -> {
                    // Every choice goes through applySelectedFilter, which does nothing if the
                    // same filter is chosen again.
                    applySelectedFilter(item.toString());
                };

                CustomListViewDialogFactory.getCustomListViewDialogInstance(getContext(), receiver, getResources().getString(R.string.server_list_fragment_filter_title), list, list.indexOf(currentFilter)).show();
            });
        }

        ImageView showFavoritesImageView = (ImageView) view.findViewById(R.id.showFav);
        if (showFavoritesImageView != null) {
            showFavoritesImageView.setOnClickListener(v -> {
                serverFilterFavSelected(view);
            });
        }

        ImageView showAllImageView = (ImageView) view.findViewById(R.id.showAll);
        if (showAllImageView != null) {
            showAllImageView.setOnClickListener(v -> {
                serverFilterAllSelected(view);
            });
        }

        // currentFilter is a field, so when the view is rebuilt and it still holds the favourites
        // text, that tab is highlighted again; in every other case the all tab is.
        if (currentFilter.equals(getString(R.string.server_favourites))) {
            serverFilterFavSelected(view);
        } else {
            serverFilterAllSelected(view);
        }

        ImageButton serverRefreshButton = (ImageButton) view.findViewById(R.id.server_refresh_button);
        if (serverRefreshButton != null) {
            serverRefreshButton.setOnClickListener((e) -> {
                // Only the config's getServerSites call is made here; this handler does not
                // restart the loader.
                QualeLioActivity a = (QualeLioActivity) getActivity();
                final Context ctx = getContext();
                if (ctx != null) {
                    Toast.makeText(ctx, "Refreshing ServerList", Toast.LENGTH_SHORT).show();
                }
                if (a != null) {
                    QualeLioActivity.LOGGER.debug("Refresh ServerSites");
                    final QualeLioConfigImpl qualeLioConfig = new QualeLioConfigImpl(a.getApplicationContext());
                    qualeLioConfig.getServerSites();
                }
            });
        }
    }

    /**
     * Converts the option number with EnumUnboxing.ordinal and picks a label; any result other
     * than 1, 2 or 4 falls through to the custom-first label.
     */
    public final String getSortingLabel(int option) {
        switch (EnumUnboxing.ordinal(option)) {
            case 2:
                return getString(R.string.sorting_reverse_alphabetical);
            case 1:
                return getString(R.string.sorting_alphabetical);
            case 4:
                return getString(R.string.sorting_proximity);
            default:
                return getString(R.string.sorting_custom_first);
        }
    }

    /**
     * Highlights the favourites tab and dims the all tab; the favourites filter is applied only
     * when the favourites image exists in the view.
     */
    public final void serverFilterFavSelected(View view) {
        ImageView showFavImageView = (ImageView) view.findViewById(R.id.showFav);
        if (showFavImageView != null) {
            applySelectedFilter(getString(R.string.server_favourites));
            showFavImageView.setBackgroundResource(R.drawable.serverfilterbackground);
            showFavImageView.setImageResource(R.drawable.ic_heart_active_tab);
        }
        ImageView showAllImageView = (ImageView) view.findViewById(R.id.showAll);
        if (showAllImageView != null) {
            showAllImageView.setImageResource(R.drawable.ic_globe_inactive);
            showAllImageView.setBackgroundResource(0);
        }
    }

    /**
     * Mirror of serverFilterFavSelected; it applies the empty filter only when the all image
     * exists, and that is a no-op when currentFilter is already empty.
     */
    public final void serverFilterAllSelected(View view) {

        ImageView showFavImageView = (ImageView) view.findViewById(R.id.showFav);
        if (showFavImageView != null) {
            showFavImageView.setBackgroundResource(0);
            showFavImageView.setImageResource(R.drawable.ic_heart_inactive);
        }
        ImageView showAllImageView = (ImageView) view.findViewById(R.id.showAll);
        if (showAllImageView != null) {
            applySelectedFilter("");
            showAllImageView.setImageResource(R.drawable.ic_globe);
            showAllImageView.setBackgroundResource(R.drawable.serverfilterbackground);
        }

    }

    /**
     * Routes a filter text to the matching adapter method, then updates both labels and saves the
     * text; a filter equal to the current one changes nothing at all, and nothing is saved if the
     * fragment has no context or view.
     */
    public final void applySelectedFilter(String filter) {

        if (!currentFilter.equals(filter)) {

            // change current filter
            currentFilter = filter;

            if (adapter == null) {
                // No adapter before the first load; onLoadFinished applies the stored filter then.
            } else if (currentFilter.equals(getResources().getString(R.string.server_list_fragment_filter_stealth_option))) {
                adapter.filterByStealthSupport();
            } else if (currentFilter.equals("USA")
                    || currentFilter.equals("Europe")
                    || currentFilter.equals("Asia")
                    || currentFilter.equals("Other")
            ) {
                adapter.filterByRegion(currentFilter);

            } else if (currentFilter.equals(getString(R.string.server_favourites))) {
                adapter.filterFavourites();
            } else if (currentFilter.equals(getResources().getString(R.string.dedicated_ip_title))) {
                adapter.filterDedicatedServers();
            } else {
                // show all sites, sorted
                adapter.filteredSites = new SortServerListItems(adapter.context, adapter.preferences)
                        .getSortedList(adapter.serverSites);
                adapter.notifyDataSetChanged();
            }

            // update labels etc.
            final Context context = getContext();
            final View iview = getView();
            if (context != null && iview != null) {
                // update label on server list view screen
                TextView filterLabel = (TextView) iview.findViewById(R.id.set_filter_label_notouch);
                if (filterLabel != null) {
                    filterLabel.setText(filter);
                }
                TextView filterTxt = (TextView) iview.findViewById(R.id.serverlist_filter_text);
                if (filterTxt != null) {
                    if (filter.isEmpty()) {
                        // An empty filter shows the word Filter instead of a blank label.
                        filterTxt.setText("Filter");
                    } else {
                        filterTxt.setText(filter);
                    }
                }
                QualeLioPreferences prefs = new QualeLioPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putString(FILTER_OPTION, filter);
                editor.apply();
            }
        }
    }

    @Override
    public Loader<List<QualeLioServerSite>> onCreateLoader(int id, Bundle args) {
        // Called by initLoader for id 0; the loader is given the fragment's current context.
        return new QualelioServerSitesLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<QualeLioServerSite>> loader, List<QualeLioServerSite> data) {

        // The fragment may already be detached when the load ends, and then the result is dropped.
        final Context context = getContext();
        if (context == null)
            return;

        QualeLioPreferences preferences = new QualeLioPreferences(context.getApplicationContext());
        GetDefaultQualelioSite defaultQualelioSite = new GetDefaultQualelioSite(preferences, new QualeLioConfigImpl(context.getApplicationContext()));
        // Works out the default site, which is passed to the adapter and used to choose the
        // starting scroll position.
        QualeLioServerSite currentServer = defaultQualelioSite.execute();
        // The adapter stays null until the first load finishes here; the sorting and filter
        // handlers skip it until then.
        adapter = new ServerListAdapter(context, preferences, data, currentServer, new FavouriteServers(context));
        // The new adapter shows all sites, so the filter below must be applied to it again.
        currentFilter = "";

        // use filter from prefs
        String filter = preferences.prefs.getString(FILTER_OPTION, "");
        View view = getView();
        if (filter.equals("")) {
            if (view != null) {
                serverFilterAllSelected(view);
            }
            // Set after the tab handler so that the filter dialog preselects the all option;
            // applySelectedFilter is skipped here, so this text is not saved.
            currentFilter = getResources().getString(R.string.server_list_fragment_filter_all_option);
        } else {
            // Any non-empty stored filter first runs the matching tab handler; the stored filter
            // must be applied after it so that it is the one left in effect and in preferences.
            if (view != null) {
                if (filter.equals(getString(R.string.server_favourites))) {
                    serverFilterFavSelected(view);
                } else {
                    serverFilterAllSelected(view);
                }
            }
            // With the favourites text this call is a no-op, because serverFilterFavSelected has
            // already applied it; for any other text it applies the filter here.
            applySelectedFilter(filter);
        }

        // apply sorting
        adapter.applySorting();

        listView.setAdapter(adapter);

        // The index comes from the adapter for the default site's id; setSelection after the
        // smooth scroll jumps straight to that row.
        int position = adapter.getServerPosition(currentServer.getId());
        listView.setNestedScrollingEnabled(true);
        listView.smoothScrollToPosition(position);
        listView.setSelection(position);
    }

    @Override
    public void onLoaderReset(Loader<List<QualeLioServerSite>> loader) {
        // Only cancels any load still running; the adapter keeps the list it already shows.
        loader.cancelLoad();
    }
}
