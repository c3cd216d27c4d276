/*
 * Backs a ListView of server sites and keeps both the full list and a filtered, sorted list of it.
 * Each filter method rebuilds the shown list from the full list, so filters replace one another
 * rather than stack. Each filter always keeps the selected site, sorts through SortServerListItems
 * using the stored preferences, and notifies the list. getView draws each row with a flag, a
 * summary, a pinned or dedicated IP marker, a favourite heart and a border for the selected site.
 * It also scrolls the selected row back to its offset once that row is laid out.
 */
package net.qualelio.openvpn.client.screens.serverslist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.qualelio.openvpn.client.screens.serverslist.sorting.SortServerListItems;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public final class ServerListAdapter
    extends ArrayAdapter<QualeLioServerSite>
{
    public final FavouriteServers favouriteServers;
    public final QualeLioPreferences preferences;
    /**
     * The complete list as given; every filter method rebuilds from it.
     */
    public final List<QualeLioServerSite> serverSites;
    public final Context context;
    /**
     * The rows actually shown. It starts as the same list object as serverSites, and getCount and
     * getItem read only this list.
     */
    public List<QualeLioServerSite> filteredSites;
    /**
     * Every filter keeps this site, and its id is read directly, so it must be non-null whenever a
     * filter runs or a row is drawn.
     */
    public QualeLioServerSite selectedServerSite;

    public ServerListAdapter(
        Context context,
        QualeLioPreferences preferences,
        List<QualeLioServerSite> serverSites,
        QualeLioServerSite selectedServerSite,
        FavouriteServers favourites)
    {
        // Resource 0 and no backing data are passed here: getView inflates its own layout, and
        // getCount and getItem are overridden because the ArrayAdapter's internal list stays
        // empty.
        super(
            context,
            0);

        this.context =
            context;
        this.preferences =
            preferences;
        this.serverSites =
            serverSites;
        this.filteredSites =
            serverSites;
        this.selectedServerSite =
            selectedServerSite;
        this.favouriteServers =
            favourites;
    }

    /**
     * Reorders whatever the current filter left without changing which sites it holds; the sorter
     * is built from the context and preferences on each call.
     */
    public void applySorting()
    {
        SortServerListItems binaryBitmap =
            new SortServerListItems(
                context,
                preferences);

        filteredSites =
            binaryBitmap.getSortedList(
                filteredSites);

        notifyDataSetChanged();
    }

    public void filterByRegion(
        String region)
    {
        List<QualeLioServerSite> filtered =
            new ArrayList<>();

        // the selected site is always kept in the list
        for(QualeLioServerSite site :
            serverSites)
        {
            // A site passes if it is in the region or is the selected one. For example, a selected
            // site from another region still appears, at its sorted place among the region's
            // sites.
            if(site.belongToRegion(
                region) ||
                site.getId()
                    .equals(
                        selectedServerSite.getId()))
            {
                filtered.add(
                    site);
            }
        }

        SortServerListItems binaryBitmap =
            new SortServerListItems(
                context,
                preferences);

        filteredSites =
            binaryBitmap.getSortedList(
                filtered);

        notifyDataSetChanged();
    }

    public void filterByStealthSupport()
    {
        List<QualeLioServerSite> filtered =
            new ArrayList<>();

        for(QualeLioServerSite site :
            serverSites)
        {
            // Same pattern as filterByRegion, with stealth support as the test.
            if(site.supportStealth() ||
                site.getId()
                    .equals(
                        selectedServerSite.getId()))
            {
                filtered.add(
                    site);
            }
        }

        SortServerListItems binaryBitmap =
            new SortServerListItems(
                context,
                preferences);

        filteredSites =
            binaryBitmap.getSortedList(
                filtered);

        notifyDataSetChanged();
    }

    public void filterDedicatedServers()
    {
        List<QualeLioServerSite> filtered =
            new ArrayList<>();

        for(QualeLioServerSite site :
            serverSites)
        {
            if(site.hasDedicatedIp() ||
                site.getId()
                    .equals(
                        selectedServerSite.getId()))
            {
                filtered.add(
                    site);
            }
        }

        SortServerListItems binaryBitmap =
            new SortServerListItems(
                context,
                preferences);

        filteredSites =
            binaryBitmap.getSortedList(
                filtered);

        notifyDataSetChanged();
    }

    public void filterFavourites()
    {
        List<QualeLioServerSite> filtered =
            new ArrayList<>();

        for(QualeLioServerSite site :
            serverSites)
        {
            String siteId =
                site.getId();

            // Favourites are matched by site id against the collection held in favouriteServers.
            if(favouriteServers.favouriteServers.contains(
                siteId) ||
                site.getId()
                    .equals(
                        selectedServerSite.getId()))
            {
                filtered.add(
                    site);
            }
        }

        SortServerListItems binaryBitmap =
            new SortServerListItems(
                context,
                preferences);

        filteredSites =
            binaryBitmap.getSortedList(
                filtered);

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return
            filteredSites.size();
    }

    /**
     * Scans every shown row and keeps the last index whose id matches. With no match it returns 0,
     * the same as a match at the top; for example, ids [a, b, a] searched for a give 2.
     */
    public int getServerPosition(
        String sitId)
    {
        int chosen =
            0;

        for(int i =
                0;
            i < filteredSites.size();
            i++)
        {
            String siteId =
                filteredSites.get(
                    i)
                    .getId();

            if(siteId.equals(
                sitId))
            {
                chosen =
                    i;
            }
        }

        return
            chosen;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        // Reuses a recycled row when the ListView passes one; otherwise inflates server_list_item
        // without attaching it to the parent.
        if(convertView == null)
        {
            convertView =
                LayoutInflater.from(
                    parent.getContext())
                    .inflate(
                        R.layout.server_list_item,
                        parent,
                        false);
        }

        QualeLioServerSite item =
            this.getItem(
                position);

        // Positions past the end of filteredSites give null, and the row is then returned as is.
        if(item == null)
        {
            return
                convertView;
        }

        TextView country =
            convertView.findViewById(
                R.id.server_item_country);

        ImageView image =
            convertView.findViewById(
                R.id.server_item_flag);

        String title =
            item.getTitle(
                context);

        country.setText(
            title);

        String code =
            item.getCountryCode();

        // Country codes unknown to IsoCountryCode get a fixed fallback flag drawable instead of a
        // lookup.
        if(IsoCountryCode.hasCountryCode(
            code))
        {
            IsoCountryCode isoCountryCode =
                IsoCountryCode.forIsoCode(
                    code);

            image.setImageResource(
                isoCountryCode.flagId);
        }
        else
        {
            image.setImageResource(
                R.drawable.flag__a);
        }

        TextView city =
            convertView.findViewById(
                R.id.server_item_city);

        String summary =
            item.getSummary();

        // GONE collapses the city line for an empty summary, and the text is cleared so a recycled
        // row shows nothing stale.
        if(summary.length() ==
            0)
        {
            city.setVisibility(
                View.GONE);
            city.setText(
                "");
        }
        else
        {
            city.setVisibility(
                View.VISIBLE);
            city.setText(
                summary);
        }

        ImageView pinnedIpImage =
            convertView.findViewById(
                R.id.server_item_has_pinned_ip);
        ImageView dedicatedIpImage =
            convertView.findViewById(
                R.id.server_item_is_dedicated_ip);

        String siteId =
            item.getId();

        String pinnedIp =
            preferences.pinnedIp(
                siteId);

        // A pinned IP from the preferences outranks a dedicated IP, so at most one of the two
        // markers shows.
        if(pinnedIp != null && pinnedIp.length() > 0)
        {
            pinnedIpImage.setVisibility(
                View.VISIBLE);
            dedicatedIpImage.setVisibility(
                View.GONE);
        }
        else
        {
            if(item.hasDedicatedIp())
            {
                pinnedIpImage.setVisibility(
                    View.GONE);
                dedicatedIpImage.setVisibility(
                    View.VISIBLE);
            }
            else
            {
                pinnedIpImage.setVisibility(
                    View.GONE);
                dedicatedIpImage.setVisibility(
                    View.GONE);
            }
        }

        ImageButton heart =
            convertView.findViewById(
                R.id.server_item_favourite);

        String itemId =
            item.getId();

        heart.setImageResource(
            favouriteServers.favouriteServers.contains(
                itemId) ? R.drawable.ic_heart_active_server_list : R.drawable.ic_heart_inactive);

        // The listener is set on every bind because recycled rows change item; the toggle callback
        // redraws all rows so each heart icon updates.
        heart.setOnClickListener(
            v ->
            {
                favouriteServers.toggleMarkedState(context,
                    item.getId(),
                    (d, f) -> notifyDataSetChanged());
            });

        // Selection is decided by id, not position, so it still holds after filtering or sorting.
        convertView.setSelected(
            item.getId()
                .equals(
                    selectedServerSite.getId()));

        if(convertView.isSelected())
        {
            View selectedView =
                convertView;

            // Posting defers the read of getTop until after layout, and setSelectionFromTop then
            // holds the selected row at that offset. The parent must be a ListView for this cast.
            selectedView.post(
                () ->
                {
                    final int top =
                        selectedView.getTop();

                    ((ListView) parent).setSelectionFromTop(
                        position,
                        top);

                });
        }

        LinearLayout border =
            convertView.findViewById(
                R.id.border_list);

        // INVISIBLE, unlike GONE, keeps the border's space, so a row has the same size whether or
        // not it is selected.
        border.setVisibility(
            convertView.isSelected() ? View.VISIBLE : View.INVISIBLE);

        return
            convertView;
    }

    @Override
    public QualeLioServerSite getItem(
        int pos)
    {
        // Positions at or past the end return null instead of throwing.
        if(filteredSites.size() <=
            pos)
        {
            return
                null;
        }

        return
            filteredSites.get(
                pos);
    }
}
