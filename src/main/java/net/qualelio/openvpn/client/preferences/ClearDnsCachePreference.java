/*
 * Non-persistent settings entry that is clickable only while a local DNS cache file exists in the
 * config cache directory. Clicking it deletes the file.
 */
package net.qualelio.openvpn.client.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.io.File;

import net.qualelio.openvpn.client.config.QualeLioConfigImpl;

public class ClearDnsCachePreference extends Preference {
    public final QualeLioConfigImpl tgConfig;

    public ClearDnsCachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        tgConfig = new QualeLioConfigImpl(context);
    }

    @Override
    public final boolean isEnabled() {
        // The check runs each time enabled state is queried, so the result follows the file on
        // disk rather than any stored flag.
        return new File(tgConfig.cacheDir, "dns_local.json").exists();
    }

    @Override
    public final void onClick() {
        File file = new File(tgConfig.cacheDir, "dns_local.json");
        if (file.exists()) {
            file.delete();
        }
        // Disabling notifies the preference to redraw, and because of the override above it then
        // reads as disabled since the file is gone.
        setEnabled(false);
    }
}
