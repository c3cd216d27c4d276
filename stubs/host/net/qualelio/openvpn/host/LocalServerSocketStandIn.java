/*
 * Accepts on the server channel found by descriptor; unlike Android, a descriptor not taken from a
 * bound LocalSocketStandIn throws IOException.
 */
package net.qualelio.openvpn.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in (Robolectric shadow) for android.net.LocalServerSocket over the Unix-domain socket
 * that LocalSocketStandIn bound.
 */
@Implements(LocalServerSocket.class)
public class LocalServerSocketStandIn {
    ServerSocketChannel serverChannel;
    FileDescriptor descriptor;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        descriptor = fd;
        serverChannel = LocalSocketStandIn.BOUND.get(fd);
        if (serverChannel == null) {
            throw new IOException("descriptor is not a bound local socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        final LocalSocket socket = new LocalSocket();
        final LocalSocketStandIn standIn = Shadow.extract(socket);
        standIn.channel = serverChannel.accept();
        return socket;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected void close() throws IOException {
        LocalSocketStandIn.BOUND.remove(descriptor);
        serverChannel.close();
    }
}
