package net.qualelio.openvpn.client.torguardapi;

import android.graphics.Bitmap;

/**
 * The account server client: the login asks it for the account's configuration.
 */
public interface QualeLioAPIClient
{
    /**
     * Queries the account; QualeLioApiConfigRequested reports the outcome.
     */
    void getConfig(String username, String password);

    void abortRequest();

    void makeRequest(String apiClass, String apiFunction);

    boolean hasAdditionalLogo();

    Bitmap getLogoBitmap();
}
