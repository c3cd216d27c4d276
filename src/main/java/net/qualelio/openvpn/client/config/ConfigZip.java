/*
 * Holds a fixed target directory and a mutable configZip byte array, which starts empty; the class
 * only stores them.
 */
package net.qualelio.openvpn.client.config;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the "config.zip" file.
 *
 */
public final class ConfigZip {

    public static final Logger LOGGER;
    public final File targetDir;
    public byte[] configZip;

    static {
        LOGGER = LoggerFactory.getLogger(ConfigZip.class);
    }

    public ConfigZip(File targetDir2) {
        this.configZip = new byte[0];
        this.targetDir = targetDir2;
    }
}
