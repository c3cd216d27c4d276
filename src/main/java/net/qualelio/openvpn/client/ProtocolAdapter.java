/*
 * Serves four spinner item lists from one adapter, with the kind field set by the constructor
 * choosing how getView and getDropDownView draw rows. Kinds 0 and 1 show the enum names of
 * protocols and tunnel protocols. Kind 2 shows country codes with flags, sorted by name. Kind 3
 * shows stealth proxies read from the app config, each with a flag and city. Kinds 2 and 3 draw
 * drop-down rows with their own row code, while kinds 0 and 1 leave drop-down rows to the base
 * adapter.
 */
package net.qualelio.openvpn.client;

import net.qualelio.openvpn.client.preferences.proxy.StealthProxyArrayAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.common.collect.ImmutableSortedSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.proxy.StealthProxy;
import net.qualelio.openvpn.client.preferences.proxy.StealthProxyArrayAdapter;
import net.qualelio.openvpn.client.util.IsoCountryCode.CompareByNameString;
import net.qualelio.openvpn.client.util.IsoCountryCode;

/**
 * One adapter for four kinds of item list, chosen by kind. The getView variants cast items to
 * the type of their kind, so the list handed in must match the constructor used.
 */
public final class ProtocolAdapter extends ArrayAdapter {
    /**
     * Every row builder inflates through this; each constructor sets it, and the kind 3
     * constructor does so only after the proxies are added.
     */
    public LayoutInflater inflater;
    
    /**
     * Kind 0: closed rows come from getView_ProtocolAdapter, and drop-down rows come from the base
     * adapter with the large item layout.
     */
    public ProtocolAdapter(final Context context, final List<?> handShakeCiphers) {
        super(context, R.layout.protocol_spinner_item, handShakeCiphers);
        kind = 0;
        setDropDownViewResource(R.layout.large_spinner_item);
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Kind 1: no separate drop-down resource is set, so the base adapter's drop-down rows use the
     * same resource.
     */
    public ProtocolAdapter(final Context context, final int resource, final List<?> vpnProtocols) {
        super(context, resource, vpnProtocols);
        kind = 1;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Callers pass 2 for country codes or 3 for stealth proxies, and the value becomes kind.
     * Kind 3 starts empty and is filled once super() has run, because the config is built from
     * getContext().
     */
    public ProtocolAdapter(final Context context, final int displayMode) {
        // For 3 the base gets a fresh empty list and field id 0; any other displayMode gets the
        // sorted country list with the icon layout.
        super(context,
                displayMode == 3 ? android.R.layout.simple_spinner_item : R.layout.simple_spinner_item_with_icon,
                displayMode == 3 ? 0 : android.R.id.text1,
                displayMode == 3
                        ? new ArrayList<>()
                        : countryCodes(context)
                );
        kind = displayMode;
    
        if (displayMode == 3) {
            final QualeLioConfigImpl qualeLioConfig = new QualeLioConfigImpl(getContext());
            // The sorted set orders proxies by the StealthProxyArrayAdapter comparator and keeps
            // only the first of any entries that comparator ranks equal, so such duplicates never
            // reach the adapter.
            final ImmutableSortedSet.Builder<StealthProxy> builder =
                    new ImmutableSortedSet.Builder<>(StealthProxyArrayAdapter.COMPARATOR);
            final List<StealthProxy> list = qualeLioConfig.configProperties.stealthProxies;
            builder.addAll(list);
            final ImmutableSortedSet<StealthProxy> set = builder.build();
        
            addAll(set);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // Kind 2 reuses its closed-row view for drop-down rows and kind 3 its proxy row; kinds 0
        // and 1 fall through to the base adapter and its drop-down resource.
        switch (kind) {
            case 2: return getView(position, convertView, parent);
            case 3: return createView(position, convertView, parent);
            default: return super.getDropDownView(position, convertView, parent);
        }
    }
    
    /**
     * A newly inflated view gets a ViewHolder stored as its tag, and a recycled view hands it
     * back, so the child lookups run only on inflation. A known country code shows its flag and
     * localized name; any other code shows an empty flag and the raw code. Example: code "XX" with
     * city " Lyon " reads "XX - Lyon", and with a blank city just "XX".
     */
    @NonNull public View createView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        final StealthProxyArrayAdapter.ViewHolder holder;
    
        if (view == null) {
            view = inflater.inflate(R.layout.simple_spinner_item_with_icon, parent, false);
            holder = new StealthProxyArrayAdapter.ViewHolder();
            holder.countryCityView = view.findViewById(android.R.id.text1);
            holder.flagView = view.findViewById(android.R.id.icon1);
            view.setTag(holder);
        } else {
            holder = (StealthProxyArrayAdapter.ViewHolder) view.getTag();
        }
    
        final StealthProxy item = (StealthProxy) getItem(position);
    
        if (item == null) {
            return view;
        }
    
        final String countryCode = item.countryCode;
        String city = item.city.trim();
        if (city.length() > 0) {
            city = " - " + city;
        }
    
        final IsoCountryCode isoCountryCode;
        if (IsoCountryCode.hasCountryCode(countryCode)) {
            isoCountryCode = IsoCountryCode.forIsoCode(countryCode);
        } else {
            isoCountryCode = IsoCountryCode.NULL;
        }
    
        if (isoCountryCode == IsoCountryCode.NULL) {
            holder.flagView.setImageResource(R.drawable.flag_empty);
            holder.countryCityView.setText(countryCode + city);
        } else {
            holder.flagView.setImageResource(isoCountryCode.flagId);
            holder.countryCityView.setText(getContext().getString(isoCountryCode.nameId) + city);
        }
    
        return view;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // The default branch serves kind 3 and any value other than 0, 1 or 2.
        switch (kind) {
            case 0: return getView_ProtocolAdapter(position, convertView, parent);
            case 1: return getView_VpnTunnelProtocolAdapter(position, convertView, parent);
            case 2: return getView_IsoCountryCodeAdapter(position, convertView, parent);
            default: return getView_StealthProxyArrayAdapter(position, convertView, parent);
        }
    }
    
    public static List<IsoCountryCode> countryCodes(final Context context) {
        // Copied into an ArrayList because the Arrays.asList list has a fixed size and remove
        // would throw; the PRK constant is left out.
        final List<IsoCountryCode> list = new ArrayList<>(Arrays.asList(IsoCountryCode.values()));
        list.remove(IsoCountryCode.PRK);
        Collections.sort(list, new CompareByNameString(0, context));
        return list;
    }
    
    // kind of items shown: 0 protocols, 1 VPN tunnel protocols, 2 country codes, 3 stealth proxies
    public final int kind;
    
    @NonNull
    private View getView_StealthProxyArrayAdapter(final int position, final View convertView, final ViewGroup parent) {
        return createView(position, convertView, parent);
    }
    
    @NonNull
    private View getView_IsoCountryCodeAdapter(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.simple_spinner_item_with_icon, parent, false);
        } else {
            view = convertView;
        }
        
        final IsoCountryCode isoCountryCode = (IsoCountryCode) getItem(position);
        final ImageView img = view.findViewById(android.R.id.icon1);
        img.setImageResource(isoCountryCode.flagId);
        
        final TextView item = view.findViewById(android.R.id.text1);
        item.setText(isoCountryCode.nameId);
        return view;
    }
    
    @NonNull
    private View getView_VpnTunnelProtocolAdapter(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        
        // A null item returns convertView unchanged; otherwise a missing view is inflated and the
        // text set to the constant's name().
        final VpnProtocol vpnProtocol = (VpnProtocol) getItem(position);
        if (vpnProtocol != null) {
            
            if (view == null) {
                view = inflater.inflate(R.layout.vpn_tunnel_spinner_item, parent, false);
            }
            
            final TextView item = view.findViewById(R.id.vpn_tunnel_item);
            item.setText(vpnProtocol.name());
        }
        return view;
    }
    
    @NonNull
    private View getView_ProtocolAdapter(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        
        // Same pattern as the tunnel rows, using the protocol layout and text view.
        final QualeLioServerSite.Protocol protocol = (QualeLioServerSite.Protocol) getItem(position);
        if (protocol != null) {
        
            if (view == null) {
                view = inflater.inflate(R.layout.protocol_spinner_item, parent, false);
            }
        
            final TextView item = view.findViewById(R.id.protocol_item);
            item.setText(protocol.name());
        }
        return view;
    }
    
}
