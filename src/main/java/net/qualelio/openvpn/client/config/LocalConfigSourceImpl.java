/*
 * Supplies the config text and config zip from the app's bundled raw resources. It passes a
 * ConfigTxt(0), the cache directory and the timestamp to AbstractConfigSource. Each open call
 * returns a fresh stream that the caller is expected to close.
 */
package net.qualelio.openvpn.client.config;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import net.qualelio.openvpn.client.R;

public final class LocalConfigSourceImpl extends AbstractConfigSource {

    public final Context context;

    public LocalConfigSourceImpl(final Context context, final int timestamp, final File cacheDir) {
        super(new ConfigTxt(0), cacheDir, timestamp);
        this.context = context;
    }

    @Override
    public final InputStream openConfigTxt() {
        return this.context.getResources()
                           .openRawResource(R.raw.config_txt);
    }

    @Override
    public final InputStream openConfigZip() {
        return this.context.getResources()
                           .openRawResource(R.raw.config_zip);
    }
}
