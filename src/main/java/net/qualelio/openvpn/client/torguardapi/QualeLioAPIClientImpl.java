/*
 * Implements the account API client by packing the credentials and the app's package name and
 * version into an Intent that WorkerService queues, instead of calling the network itself.
 * makeRequest ignores its arguments and takes the username and password from CredentialsStore.
 * Both logo methods use one fixed path in the app's private files directory, and a logo counts as
 * present only if that file exists.
 */
package net.qualelio.openvpn.client.torguardapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import net.qualelio.openvpn.client.WorkerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QualeLioAPIClientImpl implements QualeLioAPIClient {

    public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioAPIClientImpl.class);

    public final Context context;

    public QualeLioAPIClientImpl(Context context) {
        this.context = context;
    }

    public final File getLogoFile() {
        // Uses a fixed name under getFilesDir, so every call points at the same file whether or
        // not it exists yet.
        return new File(context.getFilesDir().getPath(), "WhiteLabelLogo.png");
    }

    /**
     * Queues the account query to WorkerService, as the connected tunnel's periodic refresh does.
     */
    @Override
    public void getConfig(String username, String password) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the query is still sent, with this text as the version.
            versionName = "Unknown version";
        }
        // The action and extras set here are all the query data WorkerService receives from this
        // call.
        final Intent intent = new Intent(context, WorkerService.class).setAction("ACTION_QUERY_QUALELIO_API_SERVER");
        intent.putExtra("EXTRA_SERVER_URL", "https://vpn-account.example/queryuser.php");
        intent.putExtra("EXTRA_PACKAGE_NAME", context.getPackageName());
        intent.putExtra("EXTRA_VERSION_NAME", versionName);
        intent.putExtra("EXTRA_USERNAME", username);
        intent.putExtra("EXTRA_PASSWORD", password);
        WorkerService.enqueueWork(context, intent);
    }

    /**
     * A queued query runs to its end; there is nothing to abort.
     */
    @Override
    public void abortRequest() {
    }

    /**
     * The account server answers one query only: the account's configuration.
     */
    @Override
    public void makeRequest(String apiClass, String apiFunction) {
        // apiClass and apiFunction play no part; every request becomes the same configuration
        // query.
        getConfig(CredentialsStore.username, CredentialsStore.password);
    }

    @Override
    public boolean hasAdditionalLogo() {
        return getLogoFile().exists();
    }

    @Override
    public Bitmap getLogoBitmap() {
        // Returns null when the file is absent; BitmapFactory.decodeFile also yields null when the
        // file cannot be decoded.
        return hasAdditionalLogo() ? BitmapFactory.decodeFile(getLogoFile().getAbsolutePath()) : null;
    }
}
