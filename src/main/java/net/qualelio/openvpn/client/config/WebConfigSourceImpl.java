/*
 * Supplies a config source's text and zip files by downloading them through the signature-checked
 * reader, with a 2048-byte cap for the text and 5242880 bytes for the zip.
 */
package net.qualelio.openvpn.client.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.qualelio.openvpn.client.util.Configuration;

public final class WebConfigSourceImpl extends AbstractConfigSource {

    @Override
    public final InputStream openConfigTxt() throws IOException, ConfigSourceException {
        final Configuration config = Configuration.INSTANCE;
        return URLConnections.getVerifiedContentWithTimeouts(config.urlToConfigTxt, 2048);
    }

    @Override
    public final InputStream openConfigZip() throws IOException, ConfigSourceException {
        // The zip URL comes from the configTxt held by the base class, so openConfigTxt's content
        // must have been parsed first.
        final URL url = configTxt.urlToConfigZip;
        return URLConnections.getVerifiedContentWithTimeouts(
                url, 5242880);
    }

    public WebConfigSourceImpl(ConfigTxt config, File parentFolder, int dataFingerprint) {
        super(config, parentFolder, dataFingerprint);
    }
}
