/*
 * Turns HTML string resources into clickable links in two optional TextViews of a layout. Each
 * method looks the view up by id and returns silently when it is absent. Otherwise it renders the
 * resource with Html.fromHtml as spannable text and sets LinkMovementMethod so that the links
 * respond to taps.
 */
package net.qualelio.openvpn.client.util;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

public class TextViewUtil {
	public static void configureSignUpForAccountIfExists(View rootView) {
		TextView v = (TextView)rootView.findViewById(R.id.signUpForAccount);
		if(v == null)
			return; // no such textview
		
		String htmlText = rootView.getResources().getString(R.string.signUpForAccount);
		v.setText(Html.fromHtml(htmlText),TextView.BufferType.SPANNABLE);
		v.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public static void configureVerifiedLinkOrString(View rootView, Context context) {
		if(rootView==null || context ==null)
			return;
		
		TextView v = (TextView)rootView.findViewById(R.id.status_publicIp);
		if(v == null)
			return; // no such textview

		String htmlText;
		// Television devices get a separate resource string; all others get the default one.
		if(ApiLevel14.isTelevision(context)) {
			htmlText = rootView.getResources().getString(R.string.whatIsMyIpWebUrl_forTelevision);
		} else {
			htmlText = rootView.getResources().getString(R.string.whatIsMyIpWebUrl);
		}

		v.setText(Html.fromHtml(htmlText),TextView.BufferType.SPANNABLE);
		v.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
