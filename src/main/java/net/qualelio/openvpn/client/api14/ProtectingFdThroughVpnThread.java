/*
 * Runs a Unix-domain socket server at a filesystem path under the given root directory. The server
 * receives file descriptors from a connecting peer and asks the running VpnService to protect each
 * one, so that its traffic bypasses the VPN tunnel. run binds the socket, then accepts one
 * connection at a time. For each connection it reads one byte to pull in the ancillary
 * descriptors, then protects and closes each descriptor. When closeSockets runs on another thread,
 * it closes both sockets and nulls serverSocket, which makes the blocked accept fail and ends the
 * loop at its next check.
 */
package net.qualelio.openvpn.client.api14;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;

import de.pelrelin.android.openvpn.shared.util.JniUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProtectingFdThroughVpnThread extends Thread {

    public final static Logger LOGGER = LoggerFactory.getLogger(ProtectingFdThroughVpnThread.class);
    /**
     * Socket path. run deletes any file left at this path before binding, because binding a
     * filesystem-namespace socket to an existing path fails.
     */
    public final File protect;

    /**
     * Created eagerly and bound in run; the server socket wraps this socket's descriptor instead
     * of opening its own.
     */
    public LocalSocket localSocket = new LocalSocket();

    /**
     * Volatile so that the null written by closeSockets is seen by the loop condition in run on
     * the worker thread.
     */
    public volatile LocalServerSocket serverSocket;

    public ProtectingFdThroughVpnThread(File rootDir, String protectPath) {
        protect = new File(rootDir, protectPath);
    }

    public final void closeSockets() {
        try {
            if(localSocket != null){
                localSocket.close();
                LOGGER.debug("ProtectingFdThroughVpnThread close localSocket");
            }
        } catch (IOException e) {
            LOGGER.error("ProtectingFdThroughVpnThread localSocket could not be closed: " + e.getMessage());
        }

        try {
            if (serverSocket != null){
                serverSocket.close();
                LOGGER.debug("ProtectingFdThroughVpnThread close serverSocket");
            }
        } catch (IOException e) {
            LOGGER.error("ProtectingFdThroughVpnThread serverSocket could not be closed: " + e.getMessage());
        }
        // Nulling serverSocket stops the accept loop; a second call finds both fields null and
        // does nothing.
        localSocket = null;
        serverSocket = null;
    }

    @Override
    public final void run() {
        LOGGER.debug("ProtectingFdThroughVpnThread started");
        protect.delete();
        try {
            LocalSocketAddress localAddr = new LocalSocketAddress(protect.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
            localSocket.bind(localAddr);
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (Exception e) {
            LOGGER.error("ProtectingFdThroughVpnThread unable to bind ", e);
            // If binding fails, the thread ends without serving and serverSocket stays null.
            return;
        }

        while (serverSocket != null) {

            try {
                LOGGER.debug("ProtectingFdThroughVpnThread active and connected");
                LocalSocket socket = serverSocket.accept();
                LOGGER.debug("ProtectingFdThroughVpnThread socket accepted");

                try {
                    InputStream input = socket.getInputStream();
                    OutputStream output = socket.getOutputStream();

                    LOGGER.debug("ProtectingFdThroughVpnThread read input");
                    // Descriptors passed over a local socket arrive only together with data, so
                    // one byte is read before asking for the ancillary descriptors; its value is
                    // only logged.
                    int inputBytes = input.read();
                    LOGGER.debug("ProtectingFdThroughVpnThread input is read (" + inputBytes + ")");

                    FileDescriptor[] fileDescriptors = socket.getAncillaryFileDescriptors();
                    if (fileDescriptors == null) {
                        throw new IOException("LocalSocket.getAncillaryFileDescriptors() returned a null array");
                    }
                    for (FileDescriptor fd : fileDescriptors) {
                        LOGGER.debug("ProtectingFdThroughVpnThread protecting " + fd.toString());
                        // The service reference is looked up again for each descriptor. A service
                        // that is gone or not yet set gives null, and the descriptor is logged as
                        // unprotected instead of throwing.
                        Reference serviceInstance = QualeLioVpnService.serviceInstance;
                        VpnService vpnService;
                        if (serviceInstance != null) {
                            vpnService = (QualeLioVpnService) serviceInstance.get();
                        } else {
                            vpnService = null;
                        }
                        if (vpnService != null && vpnService.protect(JniUtil.asInt(fd))) {
                            LOGGER.debug("ProtectingFdThroughVpnThread file descriptor protected correctly");
                        } else {
                            LOGGER.error("ProtectingFdThroughVpnThread file descriptor could not be protected, the VPN could not work properly.");
                        }
                        // The received descriptor belongs to this process and is closed whether or
                        // not protect succeeded.
                        JniUtil.closeQuietly(fd);
                    }

                    LOGGER.debug("ProtectingFdThroughVpnThread close streams");
                    input.close();
                    output.close();

                } catch (IOException e) {
                    // A read error or a missing descriptor array abandons only this connection;
                    // the socket is still closed below and the loop goes on.
                    LOGGER.error("ProtectingFdThroughVpnThread socket input stream error" + e);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    LOGGER.error("ProtectingFdThroughVpnThread socket could not be closed: " + e.getMessage());
                }

            } catch (Exception e) {
                // Reached when accept fails, including after closeSockets has closed the server
                // socket; the while condition then decides whether to keep accepting.
                LOGGER.warn("ProtectingFdThroughVpnThread server was not accepted - error: " + e.getMessage());
            }
        }
    }
}
