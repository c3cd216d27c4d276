/*
 * Feeds a spinner with the stealth proxies from the config, sorted by country code and then city,
 * each drawn as a flag with a country name and an optional city. reload() rebuilds both the
 * adapter's own items and the parallel stealthProxies list. getView, getDropDownView and
 * setSelection all index that list, so its order must match the adapter positions.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.ImmutableSortedSet;

import de.pelrelin.android.openvpn.shared.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.qualelio.openvpn.client.config.StealthProxy;
import net.qualelio.openvpn.client.config.QualeLioConfig;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class StealthProxyAdapter extends ArrayAdapter<StealthProxy>
{
    private final QualeLioConfig       qualeLioConfig;
    private final LayoutInflater       inflater;
    /**
     * Empty until reload(), which the constructor calls, so the list is filled before the first
     * view is requested.
     */
    private List<StealthProxy>         stealthProxies        = Collections.emptyList();

    public StealthProxyAdapter(Context context)
    {
        this(context, new QualeLioConfigImpl(context));
    }

    public StealthProxyAdapter(Context context, QualeLioConfig qualeLioConfig)
    {
        // The stock spinner layout is only passed on to ArrayAdapter; every row is actually built
        // by makeCustomView from stealthproxyspinneritem.
        super(context, android.R.layout.simple_spinner_item);

        this.qualeLioConfig = qualeLioConfig;
        inflater            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        reload();
    }

    void reload()
    {
        // sort by country code, then by city
        clear();
        stealthProxies = new ArrayList<StealthProxy>();
        // The config is reloaded before reading, so each call reflects its current proxy list.
        qualeLioConfig.reload();
        // ImmutableSortedSet treats proxies the comparator calls equal as duplicates, so proxies
        // with the same country code and city appear only once.
        ImmutableSortedSet<StealthProxy> immutableSortedSet = new ImmutableSortedSet.Builder<StealthProxy>(new Comparator<StealthProxy>()  {
            @Override
            public int compare( StealthProxy lhs,  StealthProxy rhs )
            {
                int code = lhs.getCountryCode().compareTo( rhs.getCountryCode() );
                if ( code == 0 ) return lhs.getCity().compareTo( rhs.getCity() );
                return code;
            }
        }).addAll(qualeLioConfig.getStealthProxies()).build();
        stealthProxies.addAll(immutableSortedSet);
        for (StealthProxy stealthProxy : immutableSortedSet)
            add(stealthProxy);
        notifyDataSetChanged();
    }

    public void setSelection(Spinner stealth_proxy, String stealthProxyId)
    {
        // Linear search by id. When no proxy matches, the spinner keeps its current selection;
        // false suppresses the selection animation.
        for (int i = 0; i < stealthProxies.size(); i++)
        {
            StealthProxy proxy = stealthProxies.get(i);
            if(proxy.getId().equals(stealthProxyId))
            {
                stealth_proxy.setSelection(i, false);
                break;
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        return makeCustomView(position, convertView, parent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeCustomView(position, convertView, parent);
    }

    private View makeCustomView(int position, View convertView,
                                ViewGroup parent)
    {
        StealthProxy proxy = stealthProxies.get(position);

        // A recycled row is reused as is; only the flag and text are rewritten.
        if (convertView == null) {
            convertView = inflater.inflate( R.layout.stealthproxyspinneritem,
                    parent, false);
        }
        ImageView flagView = findImageView(convertView, R.id.stealth_proxy_item_flag);
        TextView giBox = findTextView(convertView, R.id.stealth_proxy_item_city);
        // Example: city "Oslo" gives the suffix " - Oslo", and with an unmapped code "XX" the text
        // is "XX - Oslo"; a blank city adds nothing.
        String city = proxy.getCity().trim().length() > 0 ? " - " + proxy.getCity() : "";
        IsoCountryCode isoCountryCode = proxy.getIsoCountryCode();
        if(isoCountryCode == IsoCountryCode.NULL) {
            flagView.setImageResource(R.drawable.flag_empty);
            giBox.setText(proxy.getCountryCode() + city);
        }else{
            flagView.setImageResource(isoCountryCode.flagId);
            giBox.setText(getContext().getString(isoCountryCode.nameId) + city);
        }
        return convertView;
    }

    private static ImageView findImageView(View view, int id)
    {
        return (ImageView) view.findViewById(id);
    }

    private static TextView findTextView(View view, int id)
    {
        return (TextView) view.findViewById(id);
    }
}
