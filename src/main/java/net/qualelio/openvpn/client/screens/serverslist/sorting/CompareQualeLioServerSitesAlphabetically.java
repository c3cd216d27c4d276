/*
 * Sorts server sites by their title followed by their summary, using a Collator for the given
 * locale. The constructor passes the context's current configuration through
 * ApiLevel14.API_LEVEL.updateConfiguration and keeps the context that call returns, which getTitle
 * reads on every comparison.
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

public class CompareQualeLioServerSitesAlphabetically implements Comparator
{
	public final Collator collator;
	public final Context context;

	public CompareQualeLioServerSitesAlphabetically( Context context, Locale locale)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		this.context = ApiLevel14.API_LEVEL.updateConfiguration( config, context);
		this.context.getResources().updateConfiguration( config, displayMetrics);

		// The Collator orders accented and cased letters by the locale's rules rather than by raw
		// char codes.
		this.collator = Collator.getInstance( locale);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// The Comparator is raw, so any element that is not a QualeLioServerSite throws
		// ClassCastException here.
		QualeLioServerSite s1 = (QualeLioServerSite)o1;
		QualeLioServerSite s2 = (QualeLioServerSite)o2;
		String text1 = getCompareText( s1);
		String text2 = getCompareText( s2);
		int compare = collator.compare( text1, text2);
		return compare;
	}

	public final String getCompareText(QualeLioServerSite site)
	{
		// Title and summary are joined with no separator, so the title "Ab" with summary "c" and
		// the title "A" with summary "bc" both give "Abc" and compare equal.
		return site.getTitle(context)+ site.getSummary();
	}
}
