package de.pelrelin.android.openvpn.shared.util;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;

/**
 * Descriptor helpers for VpnService.protect and the descriptors passed over local sockets.
 */
public final class JniUtil {
    private JniUtil() {
    }

    /**
     * The integer descriptor behind fd, as VpnService.protect takes it.
     */
    public static int asInt(FileDescriptor fd) {
        try {
            // Android's FileDescriptor has getInt$(); a plain JVM keeps the number in the field fd.
            return (Integer) FileDescriptor.class.getMethod("getInt$").invoke(fd);
        } catch (ReflectiveOperationException e) {
            try {
                java.lang.reflect.Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return field.getInt(fd);
            } catch (ReflectiveOperationException | RuntimeException inner) {
                throw new IllegalStateException("Unable to read the file descriptor", inner);
            }
        }
    }

    public static void closeQuietly(FileDescriptor fd) {
        if (fd == null) {
            return;
        }
        try {
            Os.close(fd);
        } catch (ErrnoException ignored) {
        }
    }
}
