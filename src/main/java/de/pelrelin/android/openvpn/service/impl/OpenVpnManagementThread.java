/*
 * Serves one connection from the OpenVPN daemon on a local socket and turns each line the daemon
 * sends, such as notifications and requests, into a reply command or a life-cycle handler call.
 * run() accepts the connection, hands each line to handleLine, and always ends by closing
 * everything, reporting the disconnect and releasing the terminated latch. State and auth
 * notifications share authRetry and credentialsRequest, and every state passed to the handler
 * carries credentialsRequest. Writes go through the synchronized send(), which close() and the
 * tunnel hand-off also lock on, so commands sent from other threads do not interleave.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import de.pelrelin.android.openvpn.shared.util.JniUtil;
import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.torguardapi.CredentialsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the OpenVPN daemon's management connection: the daemon connects as client, and this
 * thread answers its requests (hold, credentials, remote, tunnel set-up) and hands its state,
 * byte counts and log to the life-cycle handler.
 */
public final class OpenVpnManagementThread extends ManagementThread
{
    public static final Logger LOGGER = LoggerFactory.getLogger(OpenVpnManagementThread.class);

    public final LocalServerSocket serverSocket;
    public final IfConfig ifConfig;
    public final AbstractOpenVpnLifeCycleHandler lch;
    /**
     * Counted down once, when run() ends, and awaited by waitTerminatedCountDown().
     */
    public final CountDownLatch terminated = new CountDownLatch(1);
    public LocalSocket socket;
    public OutputStream out;
    /**
     * Counts verification failures since the last CONNECTED state. It is passed to the handler to
     * choose between stored and prompted credentials.
     */
    public int authRetry;
    public int credentialsRequest = 1;
    /**
     * The open tunnel interface, owned by this thread. It is replaced on each OPENTUN and closed
     * in close().
     */
    public ParcelFileDescriptor tunnel;

    public OpenVpnManagementThread(LocalServerSocket serverSocket, IfConfig ifConfig, AbstractOpenVpnLifeCycleHandler lch)
    {
        setName("OpenVpn-ManagementThread");
        this.serverSocket = serverSocket;
        this.ifConfig = ifConfig;
        this.lch = lch;
    }

    @Override
    public void run()
    {
        try
        {
            // Accepts exactly one connection, from the daemon. Until then out is null and send()
            // does nothing.
            socket = serverSocket.accept();
            out = socket.getOutputStream();
            lch.onManagementSocketConnected();
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null)
            {
                handleLine(line);
            }
        }
        catch (IOException e)
        {
            LOGGER.debug("Management connection ended", e);
        }
        finally
        {
            // Closes before counting down, so a caller released by the latch sees the socket and
            // tunnel already closed.
            close();
            lch.onManagementSocketDisconnected();
            terminated.countDown();
        }
    }

    /**
     * Closes the management connection and the tunnel; the read loop then ends.
     */
    public synchronized void close()
    {
        try
        {
            serverSocket.close();
        }
        catch (IOException ignored)
        {
        }
        Util.closeQuietly(socket);
        Util.closeQuietly(tunnel);
        tunnel = null;
    }

    public void handleLine(String line)
    {
        // Only notifications start with '>'. Replies to our own commands are skipped.
        if (!line.startsWith(">"))
            return;
        final int colon = line.indexOf(':');
        // The type is the text between '>' and the first colon. For example,
        // ">BYTECOUNT:1024,2048" gives type BYTECOUNT and payload "1024,2048", which becomes
        // onByteCount(1024, 2048).
        final String type = colon < 0 ? line.substring(1) : line.substring(1, colon);
        final String payload = colon < 0 ? "" : line.substring(colon + 1);
        switch (type)
        {
            // The greeting line turns on state and log notifications, which feed onState and
            // lch.onLog.
            case "INFO":
                send("state on");
                send("log on");
                break;
            // The daemon holds until released, and it is released at once.
            case "HOLD":
                send("hold release");
                break;
            case "STATE":
                // The limit of -1 keeps empty trailing fields, so the field positions stay fixed.
                onState(payload.split(",", -1));
                break;
            case "BYTECOUNT":
            {
                final String[] counts = payload.split(",");
                lch.onByteCount(Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
                break;
            }
            case "PASSWORD":
                onPasswordRequest(payload);
                break;
            case "REMOTE":
                onRemote(payload.split(","));
                break;
            case "NEED-OK":
                onNeedOk(payload);
                break;
            case "FATAL":
                lch.onFatal(payload);
                break;
            case "LOG":
                lch.onLog(payload);
                break;
            default:
                LOGGER.debug("Unhandled management message {}", line);
        }
    }

    /**
     * A state line: timestamp, name, detail, local address, remote address.
     */
    public void onState(String[] fields)
    {
        // Missing fields become empty strings, but a non-numeric timestamp throws
        // NumberFormatException.
        final long timestamp = Long.parseLong(fields[0]);
        final String name = fields.length > 1 ? fields[1] : "";
        final String detail = fields.length > 2 ? fields[2] : "";
        final String localIp = fields.length > 3 ? fields[3] : "";
        final String remoteIp = fields.length > 4 ? fields[4] : "";
        switch (name)
        {
            case "CONNECTING":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 4));
                break;
            case "TCP_CONNECT":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 9));
                break;
            case "RESOLVE":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 8));
                break;
            case "WAIT":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 10));
                break;
            case "AUTH":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 0));
                break;
            case "GET_CONFIG":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 6));
                break;
            case "ASSIGN_IP":
                lch.onState(new OpenVpnStateAuth(credentialsRequest, 2, timestamp, localIp));
                break;
            case "ADD_ROUTES":
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 1));
                break;
            case "CONNECTED":
                // The counters are reset before the state is built, so a CONNECTED state always
                // carries credentialsRequest 1.
                authRetry = 0;
                credentialsRequest = 1;
                lch.onState(new OpenVpnStateAuth(timestamp, detail, localIp, remoteIp, credentialsRequest));
                break;
            case "RECONNECTING":
                lch.onState(new OpenVpnStateAuth(credentialsRequest, 7, timestamp, detail));
                break;
            case "EXITING":
                lch.onState(new OpenVpnStateAuth(credentialsRequest, 5, timestamp, detail));
                break;
            default:
                LOGGER.info("Unknown state {}", name);
        }
    }

    public void onPasswordRequest(String payload)
    {
        // After a failed verification, the handler receives the count of failures and sets the
        // next credentialsRequest.
        if (payload.startsWith("Verification Failed"))
        {
            authRetry++;
            credentialsRequest = lch.onPasswordVerificationFailed(3, authRetry);
            return;
        }
        if (payload.startsWith("Need 'Auth'"))
        {
            // Stored credentials for this retry are sent through sendUserPassword. Otherwise the
            // handler is asked to obtain them. Other password payloads are ignored.
            credentialsRequest = 3;
            if (lch.hasUsernamePassword(authRetry))
                lch.supplyPassword(this::sendUserPassword);
            else
                lch.onPassword(authRetry);
        }
    }

    /**
     * The daemon names the remote it is about to use; the handlers may replace its address.
     */
    public void onRemote(String[] fields)
    {
        // The fields are host, port and an optional protocol that defaults to UDP. For example,
        // "host,1194" gives port 1194 over UDP.
        final Remote remote = lch.onRemote(new Remote(fields[0], Integer.parseInt(fields[1].trim()), fields.length > 2 ? fields[2] : "UDP"));
        if (remote.modified)
            send("remote MOD " + remote.host + " " + remote.port);
        else
            send("remote ACCEPT");
    }

    /**
     * Android's daemon asks for the tunnel set-up piece by piece: socket protection, interface,
     * routes, DNS servers and finally the tunnel descriptor.
     */
    public void onNeedOk(String payload)
    {
        final int start = payload.indexOf('\'');
        // The request name is the text inside the first pair of single quotes, and the argument is
        // everything after "MSG:", or an empty string when that is absent.
        final int end = payload.indexOf('\'', start + 1);
        final String what = payload.substring(start + 1, end);
        final int msg = payload.indexOf("MSG:");
        final String argument = msg < 0 ? "" : payload.substring(msg + 4);
        try
        {
            switch (what)
            {
                case "PROTECTFD":
                {
                    // These are the descriptors that came with the last read. The first one is
                    // protected, and every received copy is then closed, because only the protect
                    // call needs them here.
                    final FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                    final boolean protectedFd = fds != null && fds.length > 0
                            && ifConfig.vpnService().protect(JniUtil.asInt(fds[0]));
                    if (fds != null)
                        for (FileDescriptor fd : fds)
                            JniUtil.closeQuietly(fd);
                    send("needok 'PROTECTFD' " + (protectedFd ? "ok" : "cancel"));
                    break;
                }
                case "IFCONFIG":
                    ifConfig.setIfconfig(argument);
                    send("needok 'IFCONFIG' ok");
                    break;
                case "ROUTE":
                    ifConfig.setRoute(argument);
                    send("needok 'ROUTE' ok");
                    break;
                case "DNSSERVER":
                    // DNS servers accumulate across requests, one for each DNSSERVER line.
                    ifConfig.dnsServers.add(argument.trim());
                    send("needok 'DNSSERVER' ok");
                    break;
                case "OPENTUN":
                {
                    // Any tunnel from an earlier OPENTUN is closed before a new one is
                    // established.
                    Util.closeQuietly(tunnel);
                    tunnel = ifConfig.establish();
                    if (tunnel == null)
                    {
                        send("needok 'OPENTUN' cancel");
                        break;
                    }
                    // Holding the lock keeps other sends from carrying the attached descriptor. It
                    // is detached again right after the ok line.
                    synchronized (this)
                    {
                        socket.setFileDescriptorsForSend(new FileDescriptor[] {tunnel.getFileDescriptor()});
                        send("needok 'OPENTUN' ok");
                        socket.setFileDescriptorsForSend(null);
                    }
                    break;
                }
                default:
                    // Requests with no handling here are acknowledged as ok.
                    send("needok '" + what + "' ok");
            }
        }
        catch (IOException | RuntimeException e)
        {
            // On any failure the request is cancelled, so the daemon does not wait for an answer.
            LOGGER.error("Answering {} failed", what, e);
            send("needok '" + what + "' cancel");
        }
    }

    public synchronized void send(String command)
    {
        // Commands before the connection is accepted are dropped.
        if (out == null)
            return;
        try
        {
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        catch (IOException e)
        {
            // For password commands, only the word "password" is logged, so the secret stays out
            // of the log.
            LOGGER.warn("Sending '{}' failed", command.startsWith("password") ? "password" : command, e);
        }
    }

    /**
     * Quotes a value for the management interface.
     */
    public static String quote(String value)
    {
        // Backslashes are escaped before quotes, so the quote escapes are not doubled. For
        // example, a"b\c becomes "a\"b\\c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Both signals go over the management connection, so they have no effect before it is
     * accepted.
     */
    @Override
    public void stopVpn()
    {
        send("signal SIGTERM");
    }

    @Override
    public void restartVpn()
    {
        send("signal SIGUSR1");
    }

    @Override
    public void sendUserPassword(String username, String password)
    {
        // Kept for the account refresh of the connected tunnel, as the WireGuard thread keeps them.
        CredentialsStore.username = username;
        CredentialsStore.password = password;
        send("username 'Auth' " + quote(username));
        lch.onSuccessAuthUsernameEntered();
        send("password 'Auth' " + quote(password));
        lch.onSuccessAuthPasswordEntered();
        // Marks the credentials request as answered for the states that follow.
        credentialsRequest = 1;
    }

    @Override
    public void sendByteCountCommand(int interval)
    {
        send("bytecount " + interval);
    }

    @Override
    public void waitTerminatedCountDown() throws InterruptedException
    {
        // Blocks until run() has finished its cleanup.
        terminated.await();
    }
}
