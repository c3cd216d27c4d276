/*
 * Registers a client's WireGuard public key with a server over HTTPS and reports the outcome as a
 * WireGuardSetUpResponse on the default EventBus. wireguardSetUp sends Basic auth to the setup or
 * setup-dynamic endpoint. It retries up to three times on exceptions or an empty 200 body, while
 * any other answered status ends the call at once. SetUpThread moves this blocking work off the
 * caller's thread and chooses by kind between a logged re-authentication request and the two setup
 * variants. Results reach callers only through posted events or logs, since none of these methods
 * returns a value.
 */
package net.qualelio.openvpn.client.wgutil;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import net.qualelio.openvpn.client.config.URLConnections;
import net.qualelio.openvpn.client.events.WireGuardSetUpResponse;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for setting wireguard peers on remote servers and retrieving their
 * configurations.
 */
public final class WireGuardAPI {

  public final static Logger LOGGER = LoggerFactory
      .getLogger(WireGuardAPI.class);

  /**
   * Passed to URLConnections together with every request URL.
   */
  public final Context context;

  public WireGuardAPI(final Context context) {
    this.context = context;
  }

  /**
   * Blocks on network I/O, so it belongs on a worker thread such as SetUpThread. Each normal
   * return is preceded by exactly one posted WireGuardSetUpResponse.
   */
  public final void wireguardSetUp(final String host, final int port,
                                   final String username, final String password,
                                   final WireGuardKey clientPublicKey,
                                   final boolean isDynamic) {
    // Basic Auth Header
    final String authString = username + ":" + password;
    // NO_WRAP stops Base64 from inserting line breaks that would break the header value. getBytes
    // uses the platform default charset.
    final String authEncoded = Base64.encodeToString(authString.getBytes(), Base64
        .NO_WRAP);
    final String authHeader = "Basic " + authEncoded;

    // The loop runs at most three times, and only the retry cases below reach the increment.
    int attempts = 0;
    final int maximumAttempts = 3;
    while (attempts < maximumAttempts) {
      InputStream inputStream = null;
      HttpsURLConnection connection = null;

      try {
        // API query: Setup Wireguard interface with our public key
        String encodedPublicKey;
        // Encoding is needed because Base64 keys may contain '+', '/' and '='. A raw '+' in a
        // query string is read as a space.
        try {
          encodedPublicKey = URLEncoder.encode(
              clientPublicKey.base64Key, "UTF-8"
          );
        } catch (final UnsupportedEncodingException e1) {
          LOGGER.error("WireGuardAPI: Error while setting up the peer to " + "" +
              "" + "" +
              "" + "the server", e1);
          // Posts a response from the one-argument constructor and ends without retrying.
          EventBus.getDefault().post(new WireGuardSetUpResponse(true));
          return;
        }

        // choose API endpoint
        final String apiEndpoint;
        apiEndpoint = isDynamic ? "setup-dynamic" : "setup";

        // With isDynamic true and port 443, the request goes to /api/v1/setup-dynamic on port 443
        // with preferred-port=443 in the query.
        final String setUpURL = "https://" + host + ":" + port + "/" + "api/v1" + "/" + apiEndpoint + "?public-key=" +
            encodedPublicKey
            + "&preferred-port=" + port;

        // Set up URL connection to api setup
        connection = URLConnections.getUrlConnectionForOurTrustedCaCerts
            (this.context,
                setUpURL);

        // Setting auth header
        connection.setRequestProperty("Authorization", authHeader);

        // Failed authentication / login needed
        if (connection.getResponseCode() == 401) {

          // post response, abort
          final WireGuardSetUpResponse response = new WireGuardSetUpResponse();
          response.localError = false;
          response.responseReceived = true;
          // After the first call, HttpURLConnection returns the cached status, so repeated
          // getResponseCode calls send no new request.
          response.statusCode = connection.getResponseCode();
          response.response = "";
          EventBus.getDefault().post(response);
          return;
        }

        // Success
        if (connection.getResponseCode() == 200) {
          inputStream = connection.getInputStream();

          // The whole body is read before trimming, so a body of only whitespace counts as empty
          // below.
          final String setUpResponse = IOUtils.toString(inputStream).trim();

          // An empty 200 body is the only status that retries; it falls through to the increment.
          if (setUpResponse.isEmpty()) {
            // retry with the next attempt
            LOGGER.warn("WireGuardAPI: empty response from server");
          } else {
            // post response
            final WireGuardSetUpResponse response = new WireGuardSetUpResponse();
            response.localError = false;
            response.responseReceived = true;
            response.statusCode = connection.getResponseCode();
            response.response = setUpResponse;
            EventBus.getDefault().post(response);
            return; // success - return from this helper method
          }
        } else {
          // any other status: post response, abort
          final WireGuardSetUpResponse response = new WireGuardSetUpResponse();
          // Any other answered status, such as 403 or 500, ends the call with an empty response
          // and no retry.
          response.localError = false;
          response.responseReceived = true;
          response.statusCode = connection.getResponseCode();
          response.response = "";
          EventBus.getDefault().post(response);
          return;
        }

      } catch (final SocketTimeoutException e) {
        // Timeouts and all other exceptions post nothing and move on to the next attempt.
        LOGGER.error("WireGuardAPI: WireGuard setup timed out", e);
      } catch (final Exception e) {
        LOGGER.error("WireGuardAPI: setting up WireGuard peer failed");
      } finally {
        // The finally block also runs on the early returns, so each try releases its stream and
        // connection before the next one opens.
        IOUtils.closeQuietly(inputStream);
        if (connection != null) {
          connection.disconnect();
        }
      }
      ++attempts;
    }

    // all attempts failed, abort
    LOGGER.error("WireGuardAPI: setting up WireGuard peer failed, aborting " +
        "connection");
    // Reached only after three failed tries. For example, a timeout, then an empty 200, then an
    // exception leave attempts at 3 and post this event.
    EventBus.getDefault().post(new WireGuardSetUpResponse(false));
  }

  /**
   * Thread that dispatches on kind. Case 0 re-authenticates the key against /api/v1/setup and
   * only logs the result. Case 1 runs a normal setup. Any other value runs a dynamic setup. The
   * setup cases post their response through WireGuardAPI, and case 0 posts nothing.
   */
  public static final class SetUpThread extends Thread {
    public final int kind;
    public final Context context;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final WireGuardKey publicKey;

    /**
     * kind comes last, after the key. Calling start() rather than run() is what moves the network
     * work off the caller's thread.
     */
    public SetUpThread(Context context, String host, int port, String username, String
        password, WireGuardKey publicKey, int kind) {
      super();
      this.kind = kind;
      this.context = context;
      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.publicKey = publicKey;
    }

    @Override
    public final void run() {
      switch (this.kind) {
        // Builds the same header and setup URL as a normal setup but makes a single attempt with
        // no retry.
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
            // For a status of 400 or above, getInputStream throws an IOException. The generic
            // catch handles it and logs a re-auth failure rather than the status.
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
          return;
        }
        case 1:
          // wireguardSetUp runs inline on this thread, so its retries and its event post happen
          // here.
          new WireGuardAPI(this.context).wireguardSetUp(this.host, this.port, this.username, this.password, this.publicKey, false);
          return;
        default:
          new WireGuardAPI(this.context).wireguardSetUp(this.host, this.port, this.username, this.password, this.publicKey, true);
          return;
      }
    }
  }
}
