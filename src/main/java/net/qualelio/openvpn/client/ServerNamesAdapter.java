/*
 * Supplies the rows of a server-picker spinner. It loads server sites from a config, sorts them by
 * localized country name, and draws each row with a flag, country, city and feature icons. The
 * constructor calls reload. Every reload or filter first rebuilds the sorted servers list and
 * clears the adapter, then adds the matching sites and notifies the view. Tapping a row saves that
 * site as the default in preferences and, inside the activity, switches to the connect screen.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.net.InetAddresses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.config.QualeLioConfig;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.util.IsoCountryCode;

class ServerNamesAdapter extends ArrayAdapter<QualeLioServerSite> {

	private final QualeLioConfig qualeLioConfig;
	private final CompareQualeLioServerSitesByLocalizedCountryName comparator;

	private final LayoutInflater inflater;
	/**
	 * Full sorted site list from the last refresh; the adapter's own items can be a filtered
	 * subset of it.
	 */
	private List<QualeLioServerSite> servers = Collections.emptyList();
	/**
	 * Null means rows keep whatever right-focus target their layout already has.
	 */
	private Integer nextFocusRight;
	private String defaultServerId;

	public ServerNamesAdapter(Context context, String defaultServerId) {
		this(context, defaultServerId, new QualeLioConfigImpl(context));
	}

	public ServerNamesAdapter(Context context, String defaultServerId, QualeLioConfig qualeLioConfig) {
		// The base layout passed here is not used for drawing, because both view methods inflate
		// their own row layout.
		super(context, android.R.layout.simple_spinner_item);

		this.qualeLioConfig = qualeLioConfig;
		comparator = new CompareQualeLioServerSitesByLocalizedCountryName(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		nextFocusRight = null;
		this.defaultServerId = defaultServerId;

		reload();
	}

	public void setNextFocusRight(int rightId) {
		this.nextFocusRight = rightId;
	}

	/**
	 * Only clears the adapter, reloads the config and rebuilds the sorted list; callers must then
	 * add items and call notifyDataSetChanged.
	 */
	void refreshServerList() {
		clear();
		servers = new ArrayList<QualeLioServerSite>();
		qualeLioConfig.reload();
		// Being a sorted set, sites the comparator ranks as equal are kept only once.
		ImmutableSortedSet<QualeLioServerSite> sortedServerList = new ImmutableSortedSet.Builder<>(comparator)
				.addAll(qualeLioConfig.getServerSites())
				.build();
		servers.addAll(sortedServerList);
	}

	void reload() {
		refreshServerList();
		for (QualeLioServerSite s : servers) {
			add(s);
		}
		notifyDataSetChanged();
	}

	void filterByStealthSupport() {
		refreshServerList();
		for (QualeLioServerSite s : servers) {
			if (s.supportStealth()) add(s);
		}
		notifyDataSetChanged();
	}

	void filterByRegion(String region) {
		refreshServerList();
		for (QualeLioServerSite s : servers) {
			if (s.belongToRegion(region)) add(s);
		}
		notifyDataSetChanged();
	}

	public void setDefaultSelection(AdapterView<?> connectSpinner) {
		setSelection(connectSpinner, defaultServerId);
	}

	/**
	 * Walks the sorted list while counting positions; if no site id matches, including a null id,
	 * the spinner's selection is left unchanged.
	 */
	public void setSelection(AdapterView<?> connectSpinner, String vpnServerId) {
		int selection = 0;
		for (QualeLioServerSite o : servers) {
			if (o.getId().equals(vpnServerId)) {
				connectSpinner.setSelection(selection);
				return;
			}
			selection++;
		}
	}

	@Override public View getDropDownView(int position, View oldView, ViewGroup parent) {
		return makeCustomView(position, oldView, parent, true);
	}

	@Override public View getView(int position, View oldView, ViewGroup parent) {
		return makeCustomView(position, oldView, parent, false);
	}

	/**
	 * showAddress is true only for drop-down rows, so the dedicated IP is appended there but not
	 * in the collapsed spinner view.
	 */
	private View makeCustomView(int position, View oldView, ViewGroup parent, boolean showAddress) {
		final QualeLioServerSite serverSite = getItem(position);

		// A recycled view is reused as is, so every widget below is set in both branches to clear
		// values left over from the row it showed before.
		View view = oldView;
		if (view == null) {
			view = inflater.inflate(de.pelrelin.android.openvpn.shared.R.layout.serverspinneritemgraybackground, parent, false);
		}

		LinearLayout server_item = (LinearLayout) view.findViewById(de.pelrelin.android.openvpn.shared.R.id.server_item);
		server_item.setClickable(true);
		server_item.setFocusable(true);
		// The listener is replaced on each bind so that it captures this position's site rather
		// than a recycled row's site.
		server_item.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(getContext() instanceof QualeLioActivity) {
					QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getContext());
					qualeLioPreferences.setDefaultServer(serverSite);
					((QualeLioActivity)getContext()).showConnectFragment();
				}

			}
		});

		ImageView server_item_flag = findImageView(view, de.pelrelin.android.openvpn.shared.R.id.server_item_flag);
		TextView server_item_country = findTextView(view, de.pelrelin.android.openvpn.shared.R.id.server_item_country);
		// A marquee only scrolls while the TextView is selected, hence the setSelected call.
		server_item_country.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		server_item_country.setHorizontallyScrolling(true);
		server_item_country.setSelected(true);

		TextView server_item_city = findTextView(view, de.pelrelin.android.openvpn.shared.R.id.server_item_city);

		ImageView server_item_has_pinned_ip = findImageView(view, de.pelrelin.android.openvpn.shared.R.id.server_item_has_pinned_ip);
		ImageView server_item_is_stealth = findImageView(view, de.pelrelin.android.openvpn.shared.R.id.server_item_is_stealth);
		ImageView server_item_is_dedicated_ip = findImageView(view, de.pelrelin.android.openvpn.shared.R.id.server_item_is_dedicated_ip);

		// An unknown code falls back to the empty flag and the raw code text.
		if (IsoCountryCode.hasCountryCode(serverSite.getCountryCode())) {
			IsoCountryCode countryCode = IsoCountryCode.forIsoCode(serverSite.getCountryCode());
			server_item_flag.setImageResource(countryCode.flagId);
			server_item_country.setText(countryCode.nameId);
		} else {
			server_item_flag.setImageResource(de.pelrelin.android.openvpn.shared.R.drawable.flag_empty);
			server_item_country.setText(serverSite.getCountryCode());
		}
		String cityName = serverSite.getCityName().trim();
		if (serverSite.hasDedicatedIp() && showAddress) {
			cityName = cityName.length() == 0
					? InetAddresses.toAddrString(serverSite.dedicatedIp())
					: cityName + " (" + InetAddresses.toAddrString(serverSite.dedicatedIp()) + ")";
		}
		// An empty city label is set to GONE so the row collapses instead of showing a blank line.
		if (cityName.length() == 0) {
			server_item_city.setVisibility(View.GONE);
			server_item_city.setText("");
		} else {
			server_item_city.setVisibility(View.VISIBLE);
			server_item_city.setText(cityName);
		}

		if (serverSite.isStealth() || serverSite.supportStealth()) {
			server_item_is_stealth.setVisibility(View.VISIBLE);
		} else {
			server_item_is_stealth.setVisibility(View.GONE);
		}
		// A pinned IP takes precedence over the dedicated-IP icon. When the site has neither, the
		// pinned icon is INVISIBLE rather than GONE, so it still takes up its space.
		if (hasPinnedIp(serverSite.getId())) {
			server_item_has_pinned_ip.setVisibility(View.VISIBLE);
			server_item_is_dedicated_ip.setVisibility(View.GONE);
		} else if (serverSite.hasDedicatedIp()) {
			server_item_has_pinned_ip.setVisibility(View.GONE);
			server_item_is_dedicated_ip.setVisibility(View.VISIBLE);
		} else {
			server_item_has_pinned_ip.setVisibility(View.INVISIBLE);
			server_item_is_dedicated_ip.setVisibility(View.GONE);
		}

		if (nextFocusRight != null) {
			view.setNextFocusRightId(nextFocusRight);
		}

		// The row of the default server asks for focus each time it is bound.
		if (serverSite.getId().equals(defaultServerId)) {
			view.requestFocus();
		}

		return view;
	}

	private static ImageView findImageView(View view, int id) {
		return (ImageView) view.findViewById(id);
	}

	private static TextView findTextView(View view, int id) {
		return (TextView) view.findViewById(id);
	}

	/**
	 * Reads preferences on every bind; a null or empty string counts as not pinned.
	 */
	private boolean hasPinnedIp(String id) {
		QualeLioPreferences tgp = new QualeLioPreferences(getContext());
		String pinnedIp = tgp.pinnedIp(id);
		return pinnedIp != null && pinnedIp.length() > 0;
	}

}
