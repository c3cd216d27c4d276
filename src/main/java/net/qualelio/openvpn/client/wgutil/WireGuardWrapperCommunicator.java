/*
 * Talks to a WireGuard wrapper process over an Android local socket using framed text commands.
 * Every command goes through sendCommandImmediately, which wraps it in WG-WRAPPER markers and
 * writes it under a lock. turnInterfaceOn attaches the tunnel file descriptor and sends the
 * interface key and peer settings as key=value lines. getWgConfig asks for the live state and
 * parses traffic counters, handshake time and endpoint host from the reply. Replies are assembled
 * in bufferStr, which keeps unconsumed text between calls, and failures are reported through the
 * callback's destroyConnection.
 */
package net.qualelio.openvpn.client.wgutil;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import com.google.common.base.Optional;

import de.pelrelin.android.openvpn.service.impl.ManagementThread;
import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardWrapperCommunicator {
    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardWrapperCommunicator.class);
    public static final String COMMAND_STOP_WG_WRAPPER = "STOP-WG-WRAPPER";
    public static final String COMMAND_OFF = "ExecWgTurnOff";
    public static final String COMMAND_ON = "ExecWgTurnOn";
    public static final String COMMAND_GET_CONFIG = "GetWgConfig";
    public static final String COMMAND_GET_SOCKET_V4 = "ExecWgGetSocketV4";
    /**
     * The constructor casts the given callback to ManagementThread, so any other
     * CommunicatorCallback implementation fails there with ClassCastException.
     */
    public final ManagementThread callback;
    public final LocalServerSocket localServerSocket;
    /**
     * The socket, writer and input stream start as null and are not assigned in this class;
     * sendCommandImmediately checks mOut, but turnInterfaceOn and getWgConfig use mSocket and mIn
     * directly.
     */
    public LocalSocket mSocket = null;
    public PrintWriter mOut = null;
    public InputStream mIn = null;
    /**
     * Serialises whole command frames so that two threads cannot interleave their writes.
     */
    public final Object lockSendCommand = new Object();
    /**
     * Holds received text that is not yet consumed; it carries over between getWgConfig calls and,
     * together with pending input, is capped at 2048 bytes.
     */
    public String bufferStr;

    public WireGuardWrapperCommunicator(LocalServerSocket localServerSocket, CommunicatorCallback communicatorCallback) {
        this.localServerSocket = localServerSocket;
        this.callback = (ManagementThread)communicatorCallback;
        bufferStr = new String();
    }

    /**
     * Sends GetWgConfig, then loops over what has already arrived: each pass handles at most one
     * item found in bufferStr, then appends all bytes currently available on mIn. The loop ends
     * when no bytes are available, so a reply still in transit is left for a later call. Socket
     * markers that come before the config frame trigger protectFds and are dropped; a complete
     * frame is parsed and passed to parseWgConfig together with wgDeviceNote.
     */
    public final void getWgConfig(long wgDeviceNote) throws IOException {
        sendCommandImmediately(COMMAND_GET_CONFIG);

        // Starting at 1 forces at least one pass, so the existing buffer is scanned before
        // anything new is read.
        int available = 1;
        while (available > 0) {
            final String stringBuffer = bufferStr;
            final int startStatusV4 = stringBuffer.indexOf("SOCKET-V4");
            final int startStatusV6 = stringBuffer.indexOf("SOCKET-V6");
            final int start = stringBuffer.indexOf("WG_CONFIG_INIT" + '-' + '<');
            final int finishStatus = stringBuffer.indexOf(">-" + "WG_CONFIG_END");
            final CommunicatorCallback status = (CommunicatorCallback) callback;
            // A socket marker is handled only if no config frame has started or if it lies ahead
            // of the frame, which keeps items in arrival order.
            if (startStatusV4 >= 0 && (start < 0 || startStatusV4 < start)) {
                status.protectFds();
                String message = bufferStr;
                bufferStr = message.substring(startStatusV4 + "SOCKET-V4".length());
            } else if (startStatusV6 >= 0 && (start < 0 || startStatusV6 < start)) {
                status.protectFds();
                String message = bufferStr;
                bufferStr = message.substring(startStatusV6 + "SOCKET-V6".length());
            } else if (start >= 0 && finishStatus >= 0) {
                // The + 2 skips the -< after WG_CONFIG_INIT: for the buffer
                // WG_CONFIG_INIT-<a=1>-WG_CONFIG_END, start is 0, the body begins at 16 and ends
                // at 19 where the end marker starts, giving a=1.
                String str = bufferStr.substring(start + "WG_CONFIG_INIT".length() + 2, finishStatus);
                String bufferStrSubstring = bufferStr;
                // The end marker >-WG_CONFIG_END is 15 characters, the length of WG_CONFIG_END
                // plus 2, so the remaining buffer begins right after it.
                bufferStr = bufferStrSubstring.substring(finishStatus + "WG_CONFIG_END".length() + 2);

                BufferedReader reader = new BufferedReader(new StringReader(str));
                String line;
                String remoteIp = "";
                long bytesIn = 0;
                long bytesOut = 0;
                // Any field absent from the reply stays 0 or empty, because the parser does not
                // require all four lines.
                long lastHandshakeTimestamp = 0;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("last_handshake_time_sec=")) {
                        // 24 is the length of last_handshake_time_sec=; a non-numeric value throws
                        // NumberFormatException out of this method.
                        lastHandshakeTimestamp = Long.parseLong(line.substring(24));
                        continue;
                    }
                    if (line.startsWith("endpoint=")) {
                        // The host is everything before the last colon, without IPv6 brackets.
                        // An endpoint without a port is logged and leaves remoteIp empty.
                        String endpoint = line.substring(9);
                        int portIndex = endpoint.lastIndexOf(':');
                        if (portIndex > 0) {
                            remoteIp = endpoint.substring(0, portIndex).replace("[", "").replace("]", "");
                        } else {
                            LOGGER.warn("No valid endpoint found: {}", line);
                        }
                    } else {
                        if (line.startsWith("tx_bytes=")) {
                            // 9 is the length of both tx_bytes= and rx_bytes=; tx is counted as
                            // bytes out and rx as bytes in.
                            bytesOut = Long.parseLong(line.substring(9));
                            continue;
                        }
                        if (line.startsWith("rx_bytes="))
                            bytesIn = Long.parseLong(line.substring(9));
                    }
                }
                status.parseWgConfig(wgDeviceNote, new WireGuardConfigResult(bytesIn, bytesOut, lastHandshakeTimestamp, remoteIp));
            }
            available = mIn.available();
            // The limit is checked before reading, so a reply that would push the buffer past 2048
            // bytes drops the connection instead of being appended.
            if (bufferStr.getBytes().length + available > 2048) {
                LOGGER.error("Buffer size exceeded, destroying connection");
                status.destroyConnection();
                return;
            }
            byte[] bytes = new byte[available];
            int bytesRead = mIn.read(bytes, 0, available);
            // A negative count means end of stream; the buffer keeps its contents for the next
            // call.
            if (bytesRead < 0) {
                LOGGER.debug("WgConfig could not be retrieved, try again later");
                return;
            }
            // With nothing read, the loop condition is checked again against the available count
            // from this pass.
            if (bytesRead == 0) continue;
            String readInput = new String(bytes, 0, bytesRead);
            bufferStr = bufferStr.concat(readInput);
        }
        return;
    }

    /**
     * On a null writer or a write error this calls destroyConnection instead of throwing.
     * PrintWriter hides IOExceptions, so checkError after flush is the only way a failed write
     * shows up here. The command goes between the markers unchanged, e.g. GetWgConfig becomes
     * WG-WRAPPER-<GetWgConfig>-WG-WRAPPER.
     */
    public final void sendCommandImmediately(String string) {
        synchronized (lockSendCommand) {
            if (mOut == null) {
                LOGGER.error("WireGuard OutputStream is null");
                ((CommunicatorCallback) callback).destroyConnection();
                return;
            }
            LOGGER.info("Sending command to Wg wrapper");
            mOut.write("WG-WRAPPER-<");
            mOut.write(string);
            mOut.write(">-WG-WRAPPER");
            mOut.flush();
            if (mOut.checkError()) {
                LOGGER.error("WireGuard command could not be written");
                ((CommunicatorCallback) callback).destroyConnection();
            }
        }
    }

    /**
     * The tunnel descriptor is attached to mSocket so it travels with the next write, which is the
     * command sent below; clearing it afterwards keeps later commands from carrying it. The
     * command is ExecWgTurnOn and the interface name qualelio-wg, then newline-separated settings:
     * private_key, replace_peers=true, the peer's public_key and one allowed_ip per prefix, then
     * endpoint, persistent_keepalive_interval and preshared_key only when present.
     */
    public final void turnInterfaceOn(ParcelFileDescriptor parcelFileDescriptor, WireGuardClientConfiguration clientConfiguration) throws WireGuardException {
        FileDescriptor[] fds = new FileDescriptor[]{parcelFileDescriptor.getFileDescriptor()};
        mSocket.setFileDescriptorsForSend(fds);

        StringBuilder command = (new StringBuilder()).append("ExecWgTurnOn").append(' ').append("qualelio-wg ");
        StringBuilder content = new StringBuilder();
        WireGuardClientConfiguration.LOGGER.debug("Preparing WireGuard config...");
        String privateKey = clientConfiguration.wgInterface.keyPair.privateKey.getBase64KeyInHex();

        content.append("private_key=" + privateKey + "\n");

        // replace_peers=true comes before the peer block, so the single peer given here replaces
        // any peers configured earlier.
        content.append("replace_peers" + '=' + "true" + '\n');

        WireGuardPeer peer = clientConfiguration.wgPeer;
        Optional<WireGuardKey> preSharedKey = peer.preSharedKey;
        Optional<Integer> persistentKeepalive = peer.persistentKeepalive;

        StringBuilder builder = new StringBuilder();
        builder.append("public_key=");
        builder.append(peer.publicKey.getBase64KeyInHex());
        builder.append('\n');
        for (CidrPrefix allowedIp : peer.allowedIps) {
            builder.append("allowed_ip=");
            builder.append(allowedIp);
            builder.append('\n');
        }
        if (peer.endpoint.isPresent()) {
            String endpoint = peer.endpoint.get().toString();
            builder.append("endpoint=");
            builder.append(endpoint);
            builder.append('\n');
        }
        if (persistentKeepalive.isPresent()) {
            String persistentKeepaliveInterval = persistentKeepalive.get().toString();
            builder.append("persistent_keepalive_interval=");
            builder.append(persistentKeepaliveInterval);
            builder.append('\n');
        }
        if (preSharedKey.isPresent()) {
            String preSharedKeyBase64 = preSharedKey.get().getBase64KeyInHex();
            builder.append("preshared_key=");
            builder.append(preSharedKeyBase64);
            builder.append('\n');
        }
        content.append(builder.toString());
        String configurationContent = content.toString();

        command.append(configurationContent);
        sendCommandImmediately(command.toString());
        mSocket.setFileDescriptorsForSend(null);
    }

    /**
     * destroyConnection is called for each failure here (null writer, failed write, buffer
     * overflow), and protectFds runs once for each socket marker taken from the buffer.
     */
    public interface CommunicatorCallback {
        void destroyConnection();
        void parseWgConfig(long wgDeviceNote, WireGuardConfigResult result);
        void protectFds();
    }

    /**
     * A snapshot of the values parsed from one config reply; a missing field is 0, and remoteIp is
     * empty when no usable endpoint came.
     */
    public static final class WireGuardConfigResult {
        public final long bytesIn;
        public final long bytesOut;
        public final long lastHandshakeTimestamp;
        public final String remoteIp;

        public WireGuardConfigResult(long bytesIn, long bytesOut, long lastHandshakeTimestamp, String remoteIp) {
            this.bytesIn = bytesIn;
            this.bytesOut = bytesOut;
            this.lastHandshakeTimestamp = lastHandshakeTimestamp;
            this.remoteIp = remoteIp;
        }

        public String toString() {
            return "WireGuardConfigResult{bytesIn=" + bytesIn + ", bytesOut=" + bytesOut + ", lastHandshakeTimestamp=" + lastHandshakeTimestamp + ", remoteIp='" + remoteIp + "'}";
        }
    }

    /**
     * Closes the socket, writer and input stream in that order; the fields are not set back to
     * null.
     */
    public final void closeQuietly() {
        Util.closeQuietly(mSocket);
        Util.closeQuietly(mOut);
        Util.closeQuietly(mIn);
    }
}
