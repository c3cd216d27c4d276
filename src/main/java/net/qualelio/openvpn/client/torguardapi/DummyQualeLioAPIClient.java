/*
 * No-op QualeLioAPIClient: the request methods do nothing, hasAdditionalLogo reports false and
 * getLogoBitmap returns null, so callers get no config and no logo.
 */
package net.qualelio.openvpn.client.torguardapi;

import android.graphics.Bitmap;

/**
 * Dummy implementation of QualeLioAPIClient. All Methods are empty.
 */
public class DummyQualeLioAPIClient implements QualeLioAPIClient {
    @Override
    public void getConfig(String username, String password) {

    }

    @Override
    public void abortRequest() {

    }

    @Override
    public void makeRequest(String apiClass, String apiFunction) {

    }

    @Override
    public boolean hasAdditionalLogo() {
        return false;
    }

    @Override
    public Bitmap getLogoBitmap() {
        return null;
    }
}
