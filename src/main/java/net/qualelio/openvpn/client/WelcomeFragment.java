/*
 * Shows the welcome screen: the terms of service from a raw HTML resource, rendered as styled
 * text, and a next button that replaces this screen with the first login page without keeping it
 * on the back stack. Pressing next also stores a welcome-displayed flag in the default shared
 * preferences. The logo is refreshed each time the fragment resumes.
 */
package net.qualelio.openvpn.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.io.IOException;
import java.io.InputStream;

import net.qualelio.openvpn.client.base.BaseFragment;

import org.apache.commons.io.IOUtils;

public class WelcomeFragment extends BaseFragment
{
	public ImageView logoImageView;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View fragmentView = inflater.inflate(R.layout.welcome, container, false);

		final TextView termsText = (TextView) fragmentView.findViewById(R.id.welcome_termsOfService_text);
		final ApiLevel14 api = ApiLevel14.API_LEVEL;
		final InputStream termsOfServiceIn = getResources().openRawResource(R.raw.terms_of_service);
		String termsOfService = "";
		try
		{
			// If the resource cannot be read, termsOfService stays empty and the text view shows
			// no terms; the stream is closed in either case.
			termsOfService = IOUtils.toString(termsOfServiceIn);
		}
		catch(IOException ignore)
		{
		}
		finally
		{
			IOUtils.closeQuietly(termsOfServiceIn);
		}
		termsText.setText(api.getSpannableFromHtml(termsOfService), TextView.BufferType.SPANNABLE);

		fragmentView.findViewById(R.id.welcome_next).setOnClickListener(v -> open(new FirstPageLoginFragment()));

        // Kept in a field because onResume, which runs after onCreateView, passes it to
        // updateLogo.
        logoImageView = fragmentView.findViewById(R.id.app_logo);
		return fragmentView;
	}

    @Override
    public final void onResume() {
        super.onResume();
        updateLogo(logoImageView);
    }

	/**
	 * Records that the welcome screen was seen and shows the given screen in its place.
	 */
	public final void open(BaseFragment fragment) {
		final FragmentActivity activity = getActivity();
		// A click that arrives after the fragment is detached finds no activity and does nothing,
		// and the flag is not set.
		if (activity == null) {
			return;
		}
		// apply writes asynchronously, and the screen switch below does not wait for it. The cast
		// requires the host activity to be a QualeLioActivity.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("welcome-displayed", true).apply();
		((QualeLioActivity) activity).setCurrentFragmentWithoutStack(fragment);
	}
}
