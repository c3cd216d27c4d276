/*
 * A spinner adapter for the stealth proxies from QualeLioConfigImpl, sorted by country code and
 * then city. Each row shows a flag and a "Country - City" label. Rows reuse views through a
 * ViewHolder kept in the view's tag. Unknown country codes fall back to the raw code and an empty
 * flag.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableSortedSet;


import de.pelrelin.android.openvpn.shared.R;

import java.util.Comparator;

import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class StealthProxyArrayAdapter extends ArrayAdapter<StealthProxy> {

	public final LayoutInflater inflater;

	/**
	 * Orders stealth proxies by country code, then city.
	 */
	public static final Comparator<StealthProxy> COMPARATOR = (StealthProxy o1, StealthProxy o2) -> {
		int i = o1.countryCode.compareTo(o2.countryCode);
		// Proxies with the same country code and city compare as equal.
		return i == 0 ? o1.city.compareTo(o2.city) : i;
	};

    public StealthProxyArrayAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
        QualeLioConfigImpl qualelioConfig = new QualeLioConfigImpl(getContext());
		// The sorted set drops entries that compare equal, so two proxies sharing country and city
		// appear once.
		ImmutableSortedSet.Builder<StealthProxy> builder = new ImmutableSortedSet.Builder<>(COMPARATOR);
		builder.addAll(qualelioConfig.configProperties.stealthProxies);
        this.addAll(builder.build());
        // Set after the items are added; createView relies on it only once the adapter is in use.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	/**
	 * Shared by the spinner and the drop-down. A new view gets a ViewHolder in its tag, and
	 * recycled views read it back instead of calling findViewById again.
	 */
	public final View createView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.simple_spinner_item_with_icon, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.countryCityView = convertView.findViewById(android.R.id.text1);
			viewHolder.flagView = convertView.findViewById(android.R.id.icon1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		StealthProxy stealthProxy = this.getItem(position);
		// A null item leaves a recycled view's previous contents as they were.
		if (stealthProxy == null) return convertView;

		String city = stealthProxy.city.trim();
		// City is trimmed, and " - " is added only when something is left: " Paris " becomes " -
		// Paris", while an empty city adds no suffix.
		if (city.length() > 0)
			city = " - " + city;

		final IsoCountryCode cc;
		String countryCode = stealthProxy.countryCode;
		if (IsoCountryCode.hasCountryCode(countryCode)) {
			cc = IsoCountryCode.forIsoCode(countryCode);
		} else {
			cc = IsoCountryCode.NULL;
		}

		// An unknown or unmapped code shows the raw code text with the empty flag drawable.
		if (cc == IsoCountryCode.NULL) {
			viewHolder.flagView.setImageResource(R.drawable.flag_empty);
			viewHolder.countryCityView.setText(stealthProxy.countryCode + city);
		} else {
			viewHolder.flagView.setImageResource(cc.flagId);
			viewHolder.countryCityView.setText(this.getContext().getString(cc.nameId) + city);
		}

		return convertView;
	}

	/**
	 * Holds a row's text and flag views so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView countryCityView;
		public ImageView flagView;
	}
}
