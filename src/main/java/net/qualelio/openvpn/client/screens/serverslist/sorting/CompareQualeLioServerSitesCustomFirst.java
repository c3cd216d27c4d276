/*
 * Orders server sites with a dedicated IP ahead of those without. Ties are broken by title through
 * a locale Collator, then by city name, and, between two dedicated-IP sites, by title plus IP. The
 * constructor prepares its context the same way the alphabetical comparator does.
 */
package net.qualelio.openvpn.client.screens.serverslist.sorting;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import net.qualelio.openvpn.client.config.QualeLioServerSite;

public class CompareQualeLioServerSitesCustomFirst implements Comparator
{
	public final Collator collator;
	public final Context context;

	public CompareQualeLioServerSitesCustomFirst(Context context, Locale locale)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		this.context = ApiLevel14.API_LEVEL.updateConfiguration( config, context);
		this.context.getResources().updateConfiguration( config, displayMetrics);

		this.collator = Collator.getInstance( locale);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		QualeLioServerSite s1 = (QualeLioServerSite)o1;
		QualeLioServerSite s2 = (QualeLioServerSite)o2;

		//Custom ServerSites go first
		int compare = (s2.hasDedicatedIp()?1:0)-(s1.hasDedicatedIp()?1:0);

		// The subtraction gives 1 when only s2 has a dedicated IP, so s2 sorts first, and -1 when
		// only s1 has one. It gives 0 when both or neither do, and only that case falls through.
		if(compare == 0) {
			//Alphabetical sorting
			compare = collator.compare(s1.getTitle(context), s2.getTitle(context));

			if (compare == 0) {
				// City names use plain, case-sensitive String order, not the Collator.
				compare = s1.getCityName().compareTo(s2.getCityName());

				//Order by custom IP
				if (compare == 0 && s1.hasDedicatedIp()&& s2.hasDedicatedIp()) {
					compare = (s1.getTitle(context) + s1.dedicatedIp()).compareTo(s2.getTitle(context) + s2.dedicatedIp());
				}
			}
		}

		return compare;
	}
}
