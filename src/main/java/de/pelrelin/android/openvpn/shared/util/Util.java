package de.pelrelin.android.openvpn.shared.util;

import android.net.LocalSocket;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public final class Util {
    private Util() {
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(LocalSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * A command line for the log: the arguments joined by single spaces.
     */
    public static String join(List<String> args) {
        return String.join(" ", args);
    }
}
