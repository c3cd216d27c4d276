package net.qualelio.openvpn.client.screens.serverslist.sorting;

import android.content.Context;
import android.location.Location;

import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

import com.google.common.collect.ImmutableSortedSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

/**
 * A utility class to sort items in the list of QualeLio VPN Servers. Sorting can:
 * <p>
 * - Sort all items in the list by the name of the server site alphabetically
 * - Sort all items in the list by the name of the server site reversed alphabetically
 * - Sort all items in the list by the distance of the site from the user's stored location.
 * <p>
 * Any other sorting setting uses the comparator that places custom sites first.
 * <p>
 * A consumer can submit a list of server sites and get a sorted list of items in the
 * defined order.
 */
public final class SortServerListItems {

  public final QualeLioPreferences preferences;

  public final Context context;

  public SortServerListItems(Context context,
      QualeLioPreferences preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  public ArrayList getSortedList(
      List serverList) {
    // Settings are read on every call, so a changed sort preference applies the next time the list
    // is sorted.
    final int listSorting = preferences.getServerListSorting().ordinal() + 1;
    final Locale locale = new Locale(preferences.getLocale());
    final Comparator vpnSiteComparator;
    final Location myLocation = preferences.getMyLocation();

    // The sorting setting is an unboxed enum; switch on its ordinal
    switch (EnumUnboxing.ordinal(listSorting)) {
      case 1:
      case 2:
        //This sorts the items alphabetically or in reversed order
        vpnSiteComparator =
            new CompareQualeLioServerSitesAlphabetically(context, locale);
        break;
      case 4:
        //This sorts the items by distance from the user
        vpnSiteComparator = new CompareQualelioSiteByDistanceFromMyLocation(myLocation);
        break;
      default:
        vpnSiteComparator =
            new CompareQualeLioServerSitesCustomFirst(context, locale);
    }
    // A sorted copy of the list keeps every item, including items the comparator ranks as equal.
    ArrayList sortedSite = new ArrayList<>(serverList);
    Collections.sort(sortedSite, vpnSiteComparator);

    // Reverse alphabetical order reuses the alphabetical comparator in descending order
    if (EnumUnboxing.equals(listSorting, 3)) {
      // The result is always a new ArrayList copy, so callers can change it without touching the
      // submitted list.
      Collections.reverse(sortedSite);
    }
    return sortedSite;
  }
}
