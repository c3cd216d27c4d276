package net.qualelio.openvpn.client.torguardapi;

import android.content.Context;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QualeLioAPIClientImpl {

    public static final Logger LOGGER = LoggerFactory.getLogger(QualeLioAPIClientImpl.class);

    public final Context context;

    public QualeLioAPIClientImpl(Context context) {
        this.context = context;
    }

    /**
     * Fixed name under the app's private files directory; the file may not exist yet.
     */
    public final File getLogoFile() {
        return new File(context.getFilesDir().getPath(), "WhiteLabelLogo.png");
    }

}
