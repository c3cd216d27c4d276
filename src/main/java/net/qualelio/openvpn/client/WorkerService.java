/*
 * Background worker that handles queued intents through onHandleWork, which dispatches on the
 * intent action. The actions are an API query, a public IP lookup, a config install or update, a
 * location save, a DNS cache save or a plain delay. The API path posts credentials and parses the
 * JSON reply. It passes the same object to three handlers: one stores the encrypted security
 * token, one merges dedicated IP entries into the stored list, and one downloads or removes the
 * logo. It then records a timestamp. Results reach the rest of the app through EventBus posts,
 * shared preferences and files, not through return values, and each HTTP connection opened
 * directly here is tried up to three times with a 250 ms pause before each try.
 */
package net.qualelio.openvpn.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpException;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.config.AbstractConfigSource;
import net.qualelio.openvpn.client.config.ConfigTxt;
import net.qualelio.openvpn.client.config.LocalConfigSourceImpl;
import net.qualelio.openvpn.client.config.WebConfigSourceImpl;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.Salsa20;
import net.qualelio.openvpn.client.config.URLConnections;
import net.qualelio.openvpn.client.events.LogoChanged;
import net.qualelio.openvpn.client.events.QualeLioApiConfigRequested;
import net.qualelio.openvpn.client.events.QueryIpAddressResult;
import net.qualelio.openvpn.client.events.ConfigWasUpdated;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class keeps no instance fields beyond the static logger, so all state passed between
 * handlers lives in preferences, files and posted events.
 */
public class WorkerService extends JobIntentService {
    public static final Logger LOGGER = LoggerFactory.getLogger(WorkerService.class);

    public WorkerService() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WorkerService: create new instance");
        }
    }

    /**
     * Every request for this service shares job id 1000. A RuntimeException raised while enqueuing
     * is logged together with the intent and swallowed, so the work is dropped and the caller
     * carries on.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            enqueueWork(context, new ComponentName(context, WorkerService.class), 1000, intent);
        } catch (RuntimeException e) {
            LOGGER.error("WorkerService: Can not enqueue work: {}", intent, e);
        }
    }

    /**
     * Returns the trimmed body of the first HTTP 200 reply, trying up to three times. A non-200
     * code or an IOException moves on to the next try, and after three misses the result is the
     * empty string, which handleServerResponse then fails to parse. Program name and version are
     * always sent as request headers, while a body is written only when both username and password
     * are non-null and non-empty.
     */
    public static String queryQualeLioApiServer(String urlString, String programName, String programVersion, String username, String password) {
        for(int i = 0; i < 3; i++) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WorkerService: Query QualeLioAPI, try " + i);
            }

            // write some waiting time
            try {
                // The pause comes before every try, the first one included, so each call takes at
                // least 250 ms. An interrupt only cuts the current pause short and the loop goes
                // on.
                Thread.sleep(250);
            } catch (InterruptedException ignored) { }

            // try to get the QualeLioAPI client configuration from server
            InputStream is = null;
            OutputStream os = null;
            try {
                HttpsURLConnection urlConnection = URLConnections.getUrlConnection(urlString);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("ProgramName", programName);
                urlConnection.setRequestProperty("ProgramVersion", programVersion);
                os = urlConnection.getOutputStream();
                if(username != null && password != null) {
                    if(username.length() > 0 && password.length() > 0) {
                        String UsernamePasswordHash;

                        final String salt = "SALT_PLACEHOLDER";

                        MessageDigest md = MessageDigest.getInstance("MD5");

                        StringBuilder builder = new StringBuilder();
                        // The body is form encoded as username=<URL-encoded name>&password=<hex
                        // MD5 of password>&key=<hex MD5 of name, salt and password hex>.
                        builder.append("username=");
                        builder.append(URLEncoder.encode(username, "UTF-8"));
                        builder.append("&");
                        builder.append("password=");
                        md.reset();
                        // password.getBytes() uses the platform default charset, which is UTF-8 on
                        // Android. The 16 digest bytes become 32 lowercase hex characters; for
                        // example, the byte 0xAB is formatted as AB and then lowercased to ab.
                        byte[] digestKey = md.digest(password.getBytes());
                        for (byte b : digestKey) {
                            builder.append(String.format(Locale.ROOT, "%02X", b).toLowerCase(Locale.ROOT));
                        }
                        builder.append("&");
                        builder.append("key=");


                        // The key input is the raw username (not URL-encoded), then the salt, then
                        // the same 32-character password hex string built above.
                        StringBuilder usernamePasswordSalt = new StringBuilder();
                        usernamePasswordSalt.append(username);
                        usernamePasswordSalt.append(salt);

                        for (byte b : digestKey) {
                            usernamePasswordSalt.append(String.format(Locale.ROOT, "%02X", b).toLowerCase(Locale.ROOT));
                        }

                        md.reset();
                        byte[] UsernamePasswordSaltHashBff = md.digest(usernamePasswordSalt.toString().getBytes());

                        for (byte b : UsernamePasswordSaltHashBff) {
                            builder.append(String.format(Locale.ROOT, "%02X", b).toLowerCase(Locale.ROOT));
                        }

                        UsernamePasswordHash = builder.toString();
                        os.write(UsernamePasswordHash.getBytes());
                    }
                }
                // Closing the output stream before asking for the response code completes the
                // request. When no credentials were written, the POST goes out with an empty body.
                os.flush();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WorkerService: QualeLioAPI POST Response Code : " + responseCode);
                }
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    is = urlConnection.getInputStream();
                    return IOUtils.toString(is).trim();
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WorkerService: QualeLioAPI POST request not worked");
                    }
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                LOGGER.error("WorkerService: Querying QualeLioAPI Server failed", e);
            } finally {
                // closeQuietly accepts null, so streams not opened on this try are skipped. On the
                // success path this runs after the body has already been read into the returned
                // string.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }
        }
        return "";
    }

    /**
     * When the reply has security-token, the token's UTF-8 bytes go through Salsa20 keyed with the
     * preferences helper's key and nonce and are stored as unwrapped Base64. Without the field,
     * any stored token is removed. If encryption throws, only a debug line is logged and the
     * commit writes nothing new, so a previously stored token stays.
     */
    public final void handleAccountInfo(JSONObject qualeLioAPIAnswer) throws JSONException {
        QualeLioPreferences client = new QualeLioPreferences(getApplicationContext());
        if (qualeLioAPIAnswer.has("security-token")) {
            final String security_token = qualeLioAPIAnswer.getString("security-token");

            final SharedPreferences.Editor editor = client.prefs.edit();
            try {
                // encrypt the token with the preferences' nonce and key before storing it
                editor.putString("security-token", Base64.encodeToString(
                        new Salsa20(new String(client.nonce).getBytes("UTF-8"),
                                new String(client.key).getBytes("UTF-8"))
                                .crypt(security_token.getBytes("UTF-8")),
                        Base64.NO_WRAP));
            } catch (Exception ignored) {
                QualeLioPreferences.LOGGER.debug("Error while writing security token");
            }
            // commit writes synchronously, so the token is stored before handleServerResponse
            // moves on to the dedicated IP handler.
            editor.commit();
        } else {
            final SharedPreferences.Editor editor = client.prefs.edit();

            editor.remove("security-token");
            editor.commit();
        }
    }

    /**
     * Builds a list from the reply's ips array, merging entries that share a dedicated IP, then
     * folds that list into the list stored in default shared preferences and saves the result.
     * Stored entries whose dedicated IP is absent from the reply are kept unchanged. A reply
     * without ips, or with an empty array, just saves the stored list again.
     */
    public final void handleDedicatedResponse(JSONObject qualeLioAPIAnswer) throws JSONException {
        final List<DedicatedIp> dedicatedIps = new ArrayList<>();
        /*
         * Merge entries sharing the same dedicated IP into one
         */
        if (qualeLioAPIAnswer.has("ips")) {
            // The cast expects a JSONArray; any other value type throws ClassCastException, which
            // is not caught in this method.
            final JSONArray ips = (JSONArray) qualeLioAPIAnswer.get("ips");
            if (ips.length() > 0) {
                for (int i = 0; i < ips.length(); i++) {
                    // A JSONException or DedicatedIpException for one entry skips only that entry.
                    // The required fields are server, Dedicated, protocol, ports, type and
                    // tunnel-type.
                    try {
                        final JSONObject dedicated = ips.getJSONObject(i);
                        final String server = dedicated.getString("server");
                        if (server.isEmpty()) {
                            LOGGER.warn("Warning, dedicated server with null dedicated ip found");
                            continue;
                        }

                        final String dedicatedIp = dedicated.getString("Dedicated");
                        if (dedicatedIp.isEmpty()) {
                            LOGGER.warn("Warning, dedicated server with null server ip found");
                            continue;
                        }
                        final String trimmedDedicatedIp = dedicatedIp.trim();
                        final String trimmedServer = server.trim();

                        // Both values must be IP address literals after trimming; a host name
                        // fails this check and the entry is skipped.
                        if (!InetAddresses.isInetAddress(trimmedServer) || !InetAddresses.isInetAddress(trimmedDedicatedIp)) {
                            LOGGER.warn("Invalid server {} or dedicated server {}", trimmedServer, trimmedDedicatedIp);
                            continue;
                        }

                        /*
                         * OpenVPN config port (optional)
                         */
                        int openVpnPort = 0;
                        // A missing or non-numeric port leaves the default 0.
                        try {
                            openVpnPort = dedicated.getInt("port");
                        } catch (JSONException ignored) {
                        }

                        /*
                         * WireGuard config port (optional)
                         */
                        int wgPort = -1;
                        // A missing or non-numeric wireguard-port leaves -1, a different default
                        // from the OpenVPN port's 0.
                        try {
                            wgPort = dedicated.getInt("wireguard-port");
                        } catch (JSONException ignored) {
                        }

                        /*
                         * WireGuard private key (optional)
                         */
                        String wgPrivateKey = "";
                        try {
                            // isNull is true both for an explicit JSON null and for a missing key,
                            // so either case leaves the private key as the empty string.
                            if (!dedicated.isNull("wireguard-privatekey")) {
                                wgPrivateKey = dedicated.getString("wireguard-privatekey");
                            }
                        } catch (JSONException ignored) {
                        }

                        // Only the server and dedicated IP are trimmed; the other string fields
                        // are passed on exactly as read.
                        final DedicatedIp storedNewDedicatedIp = new DedicatedIp(
                                trimmedServer,
                                dedicated.getString("protocol"),
                                openVpnPort,
                                dedicated.getString("ports"),
                                trimmedDedicatedIp,
                                dedicated.getString("type"),
                                dedicated.getString("tunnel-type"),
                                wgPort,
                                wgPrivateKey
                        );

                        boolean dedicatedIPMerged = false;
                        // Linear search of the entries built so far. On a match, the merged entry
                        // is inserted at the matching index, which pushes the old entry to ipindex
                        // + 1. For example, A and B both with dedicated IP d1 give [A], then
                        // [merge(A,B), A], then [merge(A,B)].
                        for (int ipindex = 0; ipindex < dedicatedIps.size(); ipindex++) {
                            final DedicatedIp tmpDedicatedIp = dedicatedIps.get(ipindex);
                            if (tmpDedicatedIp.dedicatedIp.equals(storedNewDedicatedIp.dedicatedIp)) {

                                LOGGER.info("DedicatedIP already present in the list - merge them");
                                dedicatedIps.add(
                                        ipindex,
                                        DedicatedIp.mergeDedicatedIp(
                                                dedicatedIps.get(ipindex),
                                                storedNewDedicatedIp
                                        )
                                );
                                // The removal must follow the insert and use ipindex + 1, because
                                // the insert shifted the old entry one place right.
                                dedicatedIps.remove(ipindex + 1);

                                dedicatedIPMerged = true;

                                // At most one entry can match, because every earlier duplicate was
                                // merged the same way, so the search stops at the first hit.
                                break;
                            }
                        }

                        if (!dedicatedIPMerged) {
                            dedicatedIps.add(storedNewDedicatedIp);
                        }


                        LOGGER.debug("Dedicated server received: {}", trimmedDedicatedIp);
                    } catch (JSONException | DedicatedIpException e) {
                        LOGGER.error("Skipping malformed dedicated server", e);
                    }
                }
            }
        }


        // In the second phase, each built entry replaces the stored entry with the same dedicated
        // IP at that entry's position, or else is appended. For example, stored [X(d2), Y(d1)] and
        // built [M(d1), N(d3)] give [X, M, N].
        DedicatedIpList list = new DedicatedIpList(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()));
        outer:
        for (DedicatedIp storedNewDedicatedIp : dedicatedIps) {
            for (DedicatedIp tmpDedicatedIp : list.dedicatedIps) {
                if (storedNewDedicatedIp.dedicatedIp.equals(tmpDedicatedIp.dedicatedIp)) {
                    // The position is looked up again because the for-each loop gives no index. A
                    // match found by the enclosing scan means index is never -1 here.
                    int index = -1;
                    for (int i = 0; i < list.dedicatedIps.size(); i++) {
                        if (storedNewDedicatedIp.dedicatedIp.equals(list.dedicatedIps.get(i).dedicatedIp)) {
                            index = i;
                            break;
                        }
                    }
                    list.replace(index, storedNewDedicatedIp);
                    // Leaves the scan of the stored list right after the replacement, so no built
                    // entry is both replaced and appended.
                    continue outer;
                }
            }

            //We get here when nothing to merge with and insert the just gotten data
            ImmutableList.Builder<DedicatedIp> builder = new ImmutableList.Builder<>();
            // The append copies the old items plus the new one into a fresh ArrayList, so
            // list.dedicatedIps is reassigned on every append rather than added to.
            builder.addAll(list.dedicatedIps);
            builder.add(storedNewDedicatedIp);
            list.dedicatedIps = new ArrayList<>(builder.build());
        }

        // The whole merged list is written back in a single save after all entries are handled.
        DedicatedIpList.save(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), list.dedicatedIps);
    }

    /**
     * Downloads the image at the URL in the logo field into the client's logo file, trying up to
     * three times and stopping at the first HTTP 200. When the field is missing or empty, an
     * existing logo file is deleted and LogoChanged is posted. When the field is set but every try
     * fails, the old file is left in place and no event is posted from here.
     */
    public final void handleLogoResponse(JSONObject qualeLioAPIAnswer) throws JSONException {
        QualeLioAPIClientImpl client = new QualeLioAPIClientImpl(this);

        // try to retrieve the logo from server
        boolean logoFound = false;
        if (qualeLioAPIAnswer.has("logo")) {
            final String imageUrl = qualeLioAPIAnswer.getString("logo");

            logoFound = !imageUrl.isEmpty();
            if (logoFound && !imageUrl.isEmpty()) {
                // retry three times to connect to endpoint
                for (int i = 0; i < 3; i++) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("WorkerService: QualeLioAPI Query for logo image, try " + i);
                    }


                    // write some waiting time
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ignored) { }

                    // try to get the QualeLioAPI logo from server
                    InputStream is = null;
                    try {
                        HttpsURLConnection urlConnection = URLConnections.getUrlConnection(imageUrl);
                        int responseCode = urlConnection.getResponseCode();
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("WorkerService: QualeLioAPI Logo Response Code : " + responseCode);
                        }
                        if (responseCode == HttpURLConnection.HTTP_OK) { //success
                            is = urlConnection.getInputStream();

                            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                            // The body is copied in 4 KB chunks until read returns -1, then handed
                            // whole to saveLogoImage. A 200 reply with an empty body still ends
                            // the retries but writes nothing.
                            int bufferSize = 1024 * 4;
                            byte[] buffer = new byte[bufferSize];
                            for (int len = is.read(buffer); -1 != len; len = is.read(buffer)) {
                                byteBuffer.write(buffer, 0, len);
                            }

                            final byte[] bytes = byteBuffer.toByteArray();

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("WorkerService: QualeLioAPI Logo downloaded");
                            }

                            saveLogoImage(bytes);
                            break;
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("WorkerService: Logo request not worked");
                            }
                        }
                    } catch (IOException e) {
                        LOGGER.error("WorkerService: QualeLioAPI Querying Logo failed: ", e);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
            }
        }

        // logo was not set, if logo already exists lets delete it
        if (!logoFound && client.getLogoFile().exists()) {
            // no logo found in config, remove old logo
            boolean deleted = client.getLogoFile().delete();
            // A failed delete is only logged; LogoChanged is posted anyway.
            if (!deleted) {
                LOGGER.debug("Warning, old WhiteLabelLogo could not be deleted: " + client.getLogoFile().getAbsolutePath());
            }

            LogoChanged logoChangedEvent = new LogoChanged();
            EventBus.getDefault().post(logoChangedEvent);
        }
    }

    /**
     * An empty or non-JSON string throws in the JSONObject constructor and lands in the outer
     * catch, which posts QualeLioApiConfigRequested(false). A reply carrying an error key also
     * posts false and runs none of the handlers.
     */
    public final void handleServerResponse(String qualeLioAPIResponse) {
        try {
            final JSONObject qualeLioAPIAnswer = new JSONObject(qualeLioAPIResponse);
            if(qualeLioAPIAnswer.has("error")) {
                LOGGER.debug("QualeLioAPI server response contains errors " + qualeLioAPIAnswer.toString());

                QualeLioApiConfigRequested downloadFailed = new QualeLioApiConfigRequested(false);
                EventBus.getDefault().post(downloadFailed);
            } else {
                // Each handler has its own JSONException catch, so a failure in one still lets the
                // next run, in the order logo, account info, dedicated IPs. Any other exception
                // from a handler skips the rest and goes to the outer catch.
                try {
                    handleLogoResponse(qualeLioAPIAnswer);
                } catch (JSONException e) {
                    LOGGER.error("Error loading logo from QualeLioAPI", e);
                }

                try {
                    handleAccountInfo(qualeLioAPIAnswer);
                } catch (JSONException e) {
                    LOGGER.error("Error loading account info from QualeLioAPI", e);
                }

                /*
                 * Get information about dedicated IPs
                 */
                try {
                    handleDedicatedResponse(qualeLioAPIAnswer);
                } catch (JSONException e) {
                    LOGGER.error("Error loading dedicated servers from QualeLioAPI", e);
                }

                /*
                 * task done
                 */
                final QualeLioPreferences client = new QualeLioPreferences(getApplicationContext());

                // The timestamp is stored in milliseconds since the epoch with apply, so it is
                // written in the background. It is recorded only when no error key was present and
                // no handler threw anything other than a JSONException.
                final Date now = new Date();
                client.prefs.edit().putLong("last_torguardapi_stored", now.getTime()).apply();

                QualeLioApiConfigRequested downloadSucceeded = new QualeLioApiConfigRequested(true);
                EventBus.getDefault().post(downloadSucceeded);
            }
        } catch (Exception e) {
            LOGGER.error("Parsing QualeLioAPI response failed ", e);

            QualeLioApiConfigRequested downloadFailed = new QualeLioApiConfigRequested(false);
            EventBus.getDefault().post(downloadFailed);
        }
    }

    /**
     * Runs on the JobIntentService worker thread, one intent at a time. A null action is treated
     * as an empty string, which falls to the default branch and is only logged.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "ACTION_QUERY_QUALELIO_API_SERVER": {
                // The five extras are passed through exactly as read. A missing username or
                // password arrives as null, and the query then posts no credentials.
                final String QualeLioAPIResponse = queryQualeLioApiServer(
                        intent.getStringExtra("EXTRA_SERVER_URL"),
                        intent.getStringExtra("EXTRA_PACKAGE_NAME"),
                        intent.getStringExtra("EXTRA_VERSION_NAME"),
                        intent.getStringExtra("EXTRA_USERNAME"),
                        intent.getStringExtra("EXTRA_PASSWORD")
                );
                handleServerResponse(QualeLioAPIResponse);
                break;
            }
            case "QUERY_PUBLIC_IP": {
                // The current server is left out of the choice of the server asked.
                QueryIpAddressResult result = new QueryIpAddressResult();
                // whatIsMyIp returns the address text on success, or the literal Query failed
                // after three misses; either one is posted as the result's ipAddress.
                result.ipAddress = whatIsMyIp(intent.getStringExtra("EXTRA_CURRENT_VPN_SERVER_ID"));
                EventBus.getDefault().post(result);
                break;
            }
            case "INSTALL_DEFAULT_CONFIG":
            case "UPDATE_CONFIG": {
                final QualeLioConfigImpl config = new QualeLioConfigImpl(getApplicationContext());
                final int currentVersion = config.configProperties.version;
                // UPDATE_CONFIG reads from the web source and INSTALL_DEFAULT_CONFIG from the
                // local one, and both receive the currently installed version. ConfigWasUpdated is
                // posted only when update reports true.
                final AbstractConfigSource source = "UPDATE_CONFIG".equals(action)
                        ? new WebConfigSourceImpl(new ConfigTxt(0), config.configDir, currentVersion)
                        : new LocalConfigSourceImpl(getApplicationContext(), currentVersion, config.configDir);
                if (config.update(source)) {
                    EventBus.getDefault().post(new ConfigWasUpdated());
                }
                break;
            }
            case "DELAY":
                try {
                    // Blocks this worker for five seconds; because work is handled one item at a
                    // time, intents queued after it wait.
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                break;
            case "MY_LOCATION":
                saveMyLocation();
                break;
            case "SAVE_DNS_CACHE":
                try {
                    // Overwrites dns_local.json in the given cache directory with the JSON text as
                    // UTF-8. A write error is logged and the action ends without an event.
                    FileUtils.writeStringToFile(new File(intent.getStringExtra("EXTRA_CACHE_DIR"), "dns_local.json"),
                            intent.getStringExtra("EXTRA_DNS_JSON"), "UTF-8");
                } catch (IOException e) {
                    LOGGER.error("Saving the DNS cache failed", e);
                }
                break;
            default:
                LOGGER.warn("QualeLio: Called worker service with wrong action " + intent.getAction());
        }
    }

    /**
     * Stores the device's last known location as qualelio.my.location, which
     * QualeLioPreferences.getMyLocation reads; without one nothing is stored.
     */
    public final void saveMyLocation() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Keeps the newest fix, by getTime, across all enabled providers; providers with no
            // last known location are skipped.
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // If the exception is thrown partway through the loop, any fix found before it is
            // still stored.
            LOGGER.info("No permission to read the device location");
        }
        if (best == null) {
            return;
        }
        try {
            final JSONObject data = new JSONObject();
            // Latitude and longitude are stored as decimal strings, not as JSON numbers.
            data.put("latitude", String.valueOf(best.getLatitude()));
            data.put("longitude", String.valueOf(best.getLongitude()));
            new QualeLioPreferences(getApplicationContext()).prefs.edit().putString("qualelio.my.location", data.toString()).apply();
        } catch (JSONException e) {
            LOGGER.error("Storing the device location failed", e);
        }
    }

    /**
     * An empty array returns at once, so the current logo file is never overwritten with nothing.
     * Otherwise the file is overwritten and LogoChanged is posted, while a write error is logged
     * without posting.
     */
    public final void saveLogoImage(byte[] bytes) {
        if (bytes.length <= 0) {
            return;
        }

        QualeLioAPIClientImpl client = new QualeLioAPIClientImpl(this);
        // get the file where to store the logo
        File imageHandle = client.getLogoFile();
        try {
            // rewrite the image from the server to our local image
            FileUtils.writeByteArrayToFile(imageHandle, bytes);

            LogoChanged logoChangedEvent = new LogoChanged();
            EventBus.getDefault().post(logoChangedEvent);
        } catch (IOException e) {
            LOGGER.error("Error writing WhiteLabelLogo to file", e);
        }
    }

    /**
     * Returns the trimmed body of the IP lookup reply, or the string Query failed after three
     * failed tries. The URL comes from the config for the given server id, falling back to the
     * app's default string resource when that is empty.
     */
    public final String whatIsMyIp(String currentVpnServerId) {
        // retry three times to connect to endpoint
        for (int i = 0; i < 3; i++) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WorkerService: Detecting IP address, try " + i);
            }
            // write some waiting time
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) { }

            // try to get our public IP address from the whatismyip server
            InputStream is = null;
            InputStream es = null;
            String response = null;
            int responseCode = -1;
            String responseMessage = null;
            String error = null;

            try {
                // The config is built again on each try, so every retry reads the current
                // settings.
                QualeLioConfigImpl config = new QualeLioConfigImpl(this.getApplicationContext());
                String whatIsMyIpUrl = config.getWhatIsMyIpUrl(currentVpnServerId);

                if(whatIsMyIpUrl.isEmpty()) {
                    LOGGER.warn("WorkerService WhatIsMyIp: server from configuration is empty, using default one");
                    whatIsMyIpUrl = this.getApplicationContext().getString(R.string.whatIsMyIpUrl);
                }
                LOGGER.debug("WorkerService WhatIsMyIp: querying whatismyip to: {}", whatIsMyIpUrl);
                HttpsURLConnection urlConnection = URLConnections.getUrlConnectionForOurTrustedCaCerts(this.getApplicationContext(),whatIsMyIpUrl);

                // Response code, message and error stream are read in separate try blocks only to
                // feed the log lines in finally, so a failure in any of them does not end the
                // attempt.
                try {
                    responseCode = urlConnection.getResponseCode();
                } catch(IOException e) {
                    LOGGER.error("WorkerService WhatIsMyIp: error retrieving response code from http request");
                    LOGGER.error("WorkerService WhatIsMyIp: error message: " + e.getMessage());
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    for(StackTraceElement stackTraceElem : stackTraceElements) {
                        LOGGER.error("WorkerService WhatIsMyIp: error stack trace: " + stackTraceElem);
                    }
                }

                try {
                    responseMessage = urlConnection.getResponseMessage();
                } catch(IOException e) {
                    LOGGER.error("WorkerService WhatIsMyIp: error retrieving response message from http request");
                    LOGGER.error("WorkerService WhatIsMyIp: error message: " + e.getMessage());
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    for(StackTraceElement stackTraceElem : stackTraceElements) {
                        LOGGER.error("WorkerService WhatIsMyIp: error stack trace: " + stackTraceElem);
                    }
                }

                try {
                    es = urlConnection.getErrorStream();

                    if(es != null) {
                        error = IOUtils.toString(es).trim();
                    }
                } catch(IOException e) {
                    LOGGER.error("WorkerService WhatIsMyIp: error retrieving error stream from http request", e);
                }

                is = urlConnection.getInputStream();
                // getInputStream throws IOException for a status of 400 or more, which ends this
                // try and moves to the next. Any reply whose body can be read is accepted as the
                // address.
                response = IOUtils.toString(is).trim();
                return response;
            } catch (IOException e) {
                LOGGER.error("WorkerService: Detecting IP address failed", e);
            } finally {
                // These lines run on every try, success or failure. A code of -1 and a null value
                // both mean nothing was obtained, and each is logged as null.
                LOGGER.debug("WorkerService WhatIsMyIp response code: {}", (responseCode==-1?"null":Integer.valueOf(responseCode)));
                LOGGER.debug("WorkerService WhatIsMyIp response message: {}", (responseMessage==null?"null":responseMessage));
                LOGGER.debug("WorkerService WhatIsMyIp input: {}", (response==null?"null":response));
                LOGGER.debug("WorkerService WhatIsMyIp error: {}", (error==null?"null":error));
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(es);
            }
        }
        // Callers receive this literal in place of an address, and it is posted as
        // QueryIpAddressResult.ipAddress just like a real one.
        return "Query failed";
    }
}
