/*
 * Shows a list of RestrictedApp entries as rows with each app's name and icon, and reuses a
 * recycled row view when the list view passes one in. The list given to the constructor goes to
 * the ArrayAdapter base and is also kept in a field. Count, item lookup and row binding all read
 * that field.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;

import java.util.List;

import net.qualelio.openvpn.client.config.RestrictedApp;

public class ApplicationAdapter extends ArrayAdapter<RestrictedApp> {
    private Context context;
    private List<RestrictedApp> appsList = null;

    public ApplicationAdapter(Context context, int textViewResourceId, List<RestrictedApp> appsList) {
        super(context, textViewResourceId, appsList);
        this.context = context;
        this.appsList = appsList;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list view never asks getView for any position.
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public RestrictedApp getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the item id, so ids shift whenever the list's contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Inflation happens only when no recycled view is passed in; a reused view keeps its old
        // name and icon until the binding below overwrites them.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_of_apps, null);
        }

        RestrictedApp data = appsList.get(position);

        // A null entry skips binding, so the returned view still shows whatever it showed before.
        if (null != data) {
            TextView appName = (TextView) view.findViewById(R.id.app_name);
            ImageView iconView = (ImageView) view.findViewById(R.id.app_icon);

            appName.setText(data.getApplicationName());
            iconView.setImageDrawable(data.getApplicationIcon());
        }

        return view;
    }

}
