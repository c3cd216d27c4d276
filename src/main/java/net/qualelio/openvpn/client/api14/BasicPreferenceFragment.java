package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

/**
 * On devices that behave like a television, padding is added manually around
 * the preference list to compensate for overscan. It is applied to the list
 * itself so that dynamically added preferences get it too.
 */
public class BasicPreferenceFragment extends PreferenceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        addManualOverscanToListRootIfBehavesLikeTelevision(getActivity().getApplicationContext(), view);
        return view;
    }

    /**
     * Adds padding only on television-like devices, and only when the view holds a list with
     * android.R.id.list; otherwise it leaves the view unchanged.
     */
    private void addManualOverscanToListRootIfBehavesLikeTelevision(Context context, View view) {
        if (!ApiLevel.get().behavesLikeTelevision(context))
            return;

        if (view == null)
            return;

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        if (listView == null)
            return;

        int sidePadding = convertDpToPx(context, 48);
        int topBottomPadding = convertDpToPx(context, 27);
        listView.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
    }

    private int convertDpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At density 1.5, 48dp gives 72.5 and becomes 72, and 27dp
        // gives 41.0 and stays 41.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * scale) + 0.5f);
    }
}
