/*
 * Shows an HTML page bundled as a raw resource in a zoomed-out WebView with a wide viewport.
 * onCreate inflates the layout, configures zoom and font size, and loads the page text that
 * openPower reads, after openPower2 percent-encodes it for loadData.
 */
package net.qualelio.openvpn.client;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class BatterySaverActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_saver_active);
        WebView webView = findViewById(R.id.battery_webview);
        ApiLevel14.API_LEVEL.zoomOut(webView);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setMinimumFontSize(30);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.loadData(openPower2(), "text/html", "utf-8");
    }

    private String openPower2() {
        String html = openPower();
        try {
            // loadData takes URL-encoded data, but URLEncoder turns each space into '+', which
            // would show as a literal plus sign. Replacing '+' with %20 affects only spaces,
            // because URLEncoder already writes a real '+' as %2B.
            return URLEncoder.encode(html, "utf-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }

    private String openPower() {
        InputStream inputStream = getResources().openRawResource(R.raw.batterysaveractive);
        try {
            // Reads the whole stream with the platform default charset. If the read fails, the
            // page text is empty, and the finally block closes the stream in either case.
            return IOUtils.toString(inputStream);
        } catch (IOException e) {
            // FIXME: log this exception!
            return "";
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
