/*
 * Dialog fragment that shows the legal text as HTML. onCreateDialog sets the title. onCreateView
 * inflates the layout and loads into its WebView the text that openLegal reads, after openLegal2
 * percent-encodes it. openLegal picks one of two raw resources, depending on whether the device
 * behaves like a television.
 */
package net.qualelio.openvpn.client;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class LegalFragment extends DialogFragment
{
    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public LegalFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.legal_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.legal, container, false);
        final WebView webView = (WebView) v.findViewById(R.id.legal_text);
        webView.loadData(openLegal2(), "text/html", "utf-8");
        return v;
    }

    private String openLegal2() {
        String html = openLegal();
        try {
            // URLEncoder writes spaces as '+'. Replacing them with %20 makes the WebView decode
            // them back to spaces, while a real '+' is already %2B.
            return URLEncoder.encode(html, "utf-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String openLegal() {
        final InputStream inputStream;
        // Television-like devices read the legal_no_links resource; all others read legal.
        if(ApiLevel.get().behavesLikeTelevision(this.getContext())) {
            inputStream = getResources().openRawResource(R.raw.legal_no_links);
        } else {
            inputStream = getResources().openRawResource(R.raw.legal);
        }
        try {
            // Reads with the platform default charset. A failed read gives an empty page, and the
            // stream is closed either way.
            return IOUtils.toString(inputStream);
        } catch (IOException e) {
            // FIXME: log this exception!
            return "";
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
