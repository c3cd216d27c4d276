/*
 * A dialog fragment that shows legal text from a raw HTML resource in a WebView. Devices that
 * behave like a television get a variant without links. The resource is read whole into a string,
 * percent-encoded, and passed to loadData as HTML.
 */
package net.qualelio.openvpn.client.api14;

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

public class LegalFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.legal_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal, container, false);
        WebView webView = (WebView) view.findViewById(R.id.legal_text);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Overview mode with a wide viewport scales the page to fit, so a minimum font size keeps
        // the text readable.
        webView.getSettings().setMinimumFontSize(40);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // loadData treats non-base64 data as URL-encoded, so the HTML is encoded first; otherwise
        // characters such as '%' or '#' would be misread.
        webView.loadData(openLegal2(), "text/html", "utf-8");
        return view;
    }

    private String openLegal2() {
        try {
            // URLEncoder uses form encoding, which turns spaces into '+'; replacing them with %20
            // gives percent-encoding, for example "a b" becomes "a+b" and then "a%20b". A literal
            // '+' is already encoded as %2B, so the replacement does not touch it.
            return URLEncoder.encode(openLegal(), "utf-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this path is treated as unreachable and rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }


    private String openLegal() {
        InputStream inputStream;

        if (ApiLevel.get().behavesLikeTelevision(getContext()))
            inputStream = getResources().openRawResource(R.raw.legal_no_links);
        else
            inputStream = getResources().openRawResource(R.raw.legal);

        try {
            // IOUtils.toString without a charset decodes with the platform default charset.
            return IOUtils.toString(inputStream);
        }
        catch (IOException e) {
            // A read failure shows an empty page instead of failing.
            return "";
        } finally {
            // The stream is closed on both the success and the failure path.
            IOUtils.closeQuietly(inputStream);
        }
    }
}
