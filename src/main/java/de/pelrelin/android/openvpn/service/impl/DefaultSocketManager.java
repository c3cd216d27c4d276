/*
 * Creates the filesystem Unix socket used for the management channel, inside an app-private "mgmt"
 * directory. getLocalServerSocket binds a LocalSocket to that path, retrying because the bind can
 * fail for a while, for example while an earlier socket file is still in use. It then wraps the
 * bound descriptor in a LocalServerSocket. Every failure path closes the socket and returns null,
 * so callers must check the result before accepting connections.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.File;
import java.io.IOException;

import net.qualelio.openvpn.client.migration.MigrationLegacyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultSocketManager {
    public static final Logger LOGGER = LoggerFactory.getLogger(MigrationLegacyService.class);
    public final File socketFile;

    public DefaultSocketManager(Context context) {
        // getDir creates the directory if it is absent.
        File dir = context.getDir("mgmt", Context.MODE_PRIVATE);
        this.socketFile = new File(dir, "mgmt.socket");
    }

    public final LocalServerSocket getLocalServerSocket() {
        LocalSocketAddress address = new LocalSocketAddress(
                socketFile.getAbsolutePath(),
                LocalSocketAddress.Namespace.FILESYSTEM
        );
        LocalSocket localSocket = new LocalSocket();
        // Up to 8 bind attempts with a 300 ms pause after each failure, which means at most about
        // 2.4 s of waiting before giving up.
        for (int idx = 0; idx < 8 && !localSocket.isBound(); idx++) {
            try {
                localSocket.bind(address);
            } catch (IOException exception) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException interruptedException) {
                    // The interrupt flag is restored and retrying stops; the unbound check below
                    // then reports the failure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        try {
            if (!localSocket.isBound()) {
                LOGGER.error("Unable to bind to the to the local server address.");
                Util.closeQuietly(localSocket);
                return null;
            }
            // Reuses the already bound file descriptor instead of having LocalServerSocket bind by
            // name.
            return new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (IOException exception) {
            LOGGER.error("Unable to create a Local Server Socket", exception);
            Util.closeQuietly(localSocket);
            return null;
        }
    }
}
