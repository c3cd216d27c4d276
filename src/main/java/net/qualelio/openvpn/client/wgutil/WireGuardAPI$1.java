package net.qualelio.openvpn.client.wgutil;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import net.qualelio.openvpn.client.config.URLConnections;

import org.apache.commons.io.IOUtils;

/**
 * Thread that dispatches on classId. Case 0 re-authenticates the key against /api/v1/setup and
 * only logs the result. Case 1 runs a normal setup. Any other value runs a dynamic setup. The
 * setup cases post their response through WireGuardAPI, and case 0 posts nothing.
 */
public final class WireGuardAPI$1 extends Thread {
  public final int classId;
  public final Context context;
  public final String host;
  public final int port;
  public final String username;
  public final String password;
  public final WireGuardKey publicKey;

  public WireGuardAPI$1(Context context, String host, int port, String username, String
      password, WireGuardKey publicKey, int classId) {
    super();
    this.classId = classId;
    this.context = context;
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.publicKey = publicKey;
  }

  @Override
  public final void run() {
    // Case 0 makes a single attempt with no retry.
    switch (this.classId) {
      case 0: {
        // re-authenticate the peer on the server
        final String authHeader = "Basic " + Base64.encodeToString(
            (this.username + ":" + this.password).getBytes(), Base64.NO_WRAP);
        InputStream inputStream = null;
        try {
          final String encodedPublicKey;
          try {
            encodedPublicKey = URLEncoder.encode(this.publicKey.base64Key, "UTF-8");
          } catch (final UnsupportedEncodingException e) {
            WireGuardAPI.LOGGER.error("WireGuardAPI: Error while re-authing to the server", e);
            return;
          }
          final HttpsURLConnection connection = URLConnections.getUrlConnectionForOurTrustedCaCerts(this.context,
              "https://" + this.host + ":" + this.port + "/api/v1/setup?public-key=" + encodedPublicKey
                  + "&preferred-port=" + this.port);
          connection.setRequestProperty("Authorization", authHeader);
          // Any status other than 401 counts as finished. getInputStream() throws for 4xx and 5xx
          // codes, so those statuses end up in the generic catch.
          if (connection.getResponseCode() != 401) {
            inputStream = connection.getInputStream();
            final String response = IOUtils.toString(inputStream).trim();
            WireGuardAPI.LOGGER.debug("WireGuardAPI: Re-Auth code: {}", connection.getResponseCode());
            WireGuardAPI.LOGGER.debug("WireGuardAPI: Re-Auth response: {}", response);
            return;
          }
          WireGuardAPI.LOGGER.error("WireGuardAPI: Re-Auth unauthorized");
        } catch (final SocketTimeoutException e) {
          WireGuardAPI.LOGGER.error("WireGuardAPI: re-auth timed out", e);
        } catch (final Exception e) {
          WireGuardAPI.LOGGER.error("WireGuardAPI: re-auth failed");
        } finally {
          IOUtils.closeQuietly(inputStream);
        }
        // Reached after a 401 or a caught failure. The outcome is only logged.
        return;
      }
      case 1:
        new WireGuardAPI(this.context).wireguardSetUp(this.host, this.port, this.username, this.password, this.publicKey, false);
        return;
      default:
        new WireGuardAPI(this.context).wireguardSetUp(this.host, this.port, this.username, this.password, this.publicKey, true);
        return;
    }
  }
}
