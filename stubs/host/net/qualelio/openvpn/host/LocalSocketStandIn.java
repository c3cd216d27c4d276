/*
 * Backs LocalSocket with Unix-domain channels of this machine, differing from Android where noted.
 */
package net.qualelio.openvpn.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric shadow) for android.net.LocalSocket: file-system local sockets over
 * real Unix-domain sockets of this machine. Descriptor passing is not carried: descriptors set for
 * sending are dropped and none are received. A socket path longer than this machine allows for a
 * Unix-domain socket is a link to a short path in the temporary folder.
 */
@Implements(LocalSocket.class)
public class LocalSocketStandIn {
    /** Bound server channels by the descriptor that LocalServerSocket(FileDescriptor) receives. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();

    SocketChannel channel;
    ServerSocketChannel serverChannel;
    FileDescriptor descriptor;
    final ByteBuffer pending = ByteBuffer.allocate(4096).flip();

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Unlike Android, whose default namespace is abstract, the name is always taken as a file
        // path and resolved through links, so abstract or reserved names fail here.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(Path.of(endpoint.getName()).toRealPath()));
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored, where Android's LocalSocket throws UnsupportedOperationException
        // for this overload.
        connect(endpoint);
    }

    /**
     * Binds a listening socket; a stale socket file of an earlier run is removed first.
     */
    @Implementation
    protected void bind(LocalSocketAddress bindpoint) throws IOException {
        final Path path = Path.of(bindpoint.getName());
        Files.deleteIfExists(path);
        Path socketPath = path;
        if (path.toString().length() > 100) {
            socketPath = Path.of(System.getProperty("java.io.tmpdir"), "lsock-" + Integer.toHexString(path.hashCode()));
            Files.deleteIfExists(socketPath);
            Files.createSymbolicLink(path, socketPath);
        }
        final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketPath));
        serverChannel = server;
    }

    @Implementation
    protected boolean isBound() {
        return serverChannel != null || channel != null;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        // Returns a new FileDescriptor tied to no real descriptor, unlike Android, which returns
        // the socket's own descriptor.
        if (descriptor == null) {
            descriptor = new FileDescriptor();
            if (serverChannel != null) {
                BOUND.put(descriptor, serverChannel);
            }
        }
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                final byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (pending.hasRemaining()) {
                    final int count = Math.min(len, pending.remaining());
                    pending.get(b, off, count);
                    return count;
                }
                return channel.read(ByteBuffer.wrap(b, off, len));
            }

            /** What has arrived and is not read yet, taken without blocking. */
            @Override
            public int available() throws IOException {
                if (!pending.hasRemaining()) {
                    pending.clear();
                    channel.configureBlocking(false);
                    try {
                        channel.read(pending);
                    } finally {
                        channel.configureBlocking(true);
                        pending.flip();
                    }
                }
                return pending.remaining();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (channel != null) {
            channel.shutdownInput();
        }
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (channel != null) {
            channel.shutdownOutput();
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (serverChannel != null) {
            serverChannel.close();
        }
    }
}
