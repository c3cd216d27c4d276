/*
 * Runs a management thread that drives a WireGuard wrapper process over a local socket and turns
 * its reports into lifecycle-handler calls. run accepts one connection on the local server socket,
 * fills the communicator's streams, then calls setupPeer. setupPeer takes the next remote from the
 * handler, fills ifConfig with the address, routes and DNS, and turns the interface on through
 * prepareInterface. After that, run polls monitor every 3 seconds; monitor requests the wrapper's
 * configuration, and the communicator, which was given this object as its callback, delivers
 * results to parseWgConfig, which maps handshake age to states sent through onState. The volatile
 * stopRequest flag is shared by all paths and ends the loop.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.google.common.base.Optional;
import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.EndPoint;
import de.pelrelin.android.openvpn.shared.util.JniUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.api14.QualeLioVpnService.MyIfConfig;
import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;
import net.qualelio.openvpn.client.wgutil.WireGuardClientConfiguration;
import net.qualelio.openvpn.client.wgutil.WireGuardException;
import net.qualelio.openvpn.client.wgutil.WireGuardKeyPair;
import net.qualelio.openvpn.client.wgutil.WireGuardPeer;
import net.qualelio.openvpn.client.wgutil.WireGuardWrapperCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardWithCustomConfigManagementThread extends ManagementThread implements WireGuardWrapperCommunicator.CommunicatorCallback
{
    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardWithCustomConfigManagementThread.class);
    /**
     * Counted down once, in run's finally block, so waitTerminatedCountDown returns only after the
     * socket-disconnected handler has run; closing the communicator and the EXITING state happen
     * after the count-down.
     */
    public final CountDownLatch mTerminated = new CountDownLatch(1);
    public final OpenVpnLifeCycleHandlerImpl lch;
    public Remote remote;
    public String localIp = "";
    /**
     * Last state name onState reported; onState checks it against the state holder before
     * comparing it with a new state.
     */
    public String lastState = "WAIT";
    /**
     * Serializes monitor, which runs both from the run loop and from sendByteCountCommand.
     */
    public final Object monitorLock = new Object();
    /**
     * Guards the check of wgEnabled and the interface setup in setupPeer, so concurrent calls
     * cannot both turn the interface on.
     */
    public final Object lockInterfacePreparation = new Object();
    /**
     * Volatile because stopVpn, destroyConnection and failure paths set it while run reads it; the
     * loop notices it after at most one 3-second sleep.
     */
    public volatile boolean stopRequest = false;
    /**
     * Seconds; a last handshake older than this makes parseWgConfig report RECONNECTING.
     */
    public static final long RECONNECTION_TIMEOUT = 210;
    /**
     * Seconds; a last handshake older than this makes parseWgConfig restart the interface with the
     * next remote.
     */
    public static final long FORCED_RECONNECTION_TIMEOUT = 86400; // this corresponds to 1 days
    /**
     * Set true only at the end of a successful prepareInterface; cleared by parseWgConfig to force
     * a full restart.
     */
    public boolean wgEnabled = false;
    /**
     * Static, so one key pair is created on first construction and reused by every later instance.
     */
    public static WireGuardKeyPair keys = null;
    public final WireGuardWrapperCommunicator wgCommunicator;
    public final IfConfig ifConfig;
    public final WireGuardClientConfiguration wireGuardClientConfiguration;


    /**
     * Seconds, the unit that parseWgConfig uses to compare handshake times with the timeout
     * constants.
     */
    public static long currentTimestampInSecs() {
        return System.currentTimeMillis()/1000;
    }

    /**
     * Registers this thread with the lifecycle handler before it runs. The peer inside the
     * server's configuration is shared and its endpoint is overwritten by each setupPeer call.
     */
    public WireGuardWithCustomConfigManagementThread(Context context, LocalServerSocket localServerSocket, IfConfigFactory config, OpenVpnLifeCycleHandlerImpl lifeCycleHandler, PersonalRemoteVpnServer remoteVpnServer) throws WireGuardException
    {
        ifConfig = config.createIfConfig();
        lch = lifeCycleHandler;
        lch.setManagementThread(this);

        if (keys == null)
            keys = new WireGuardKeyPair(context);

        remote = new Remote();

        wireGuardClientConfiguration = remoteVpnServer.config;

        wgCommunicator = new WireGuardWrapperCommunicator(localServerSocket, WireGuardWithCustomConfigManagementThread.this);
    }

    public void stopVpn() {
        // Only raises the flag; run then sends the OFF and STOP commands itself.
        stopRequest = true;

    }

    @Override
    public void waitTerminatedCountDown() throws InterruptedException {
        mTerminated.await();
    }

    @Override
    public void destroyConnection() {
        stopRequest = true;
    }

    @Override
    public void restartVpn() {
        // do Nothing

    }

    @Override
    public void sendUserPassword(String username, String password) {
        // This method should not be called to a WireGuard thread.
        // If it's the case, it means that UserPasswd auth has been used by mistake
        // Nothing will be sent.
        LOGGER.error("Won't send unexpected username/password to WireGuard daemon!");
    }

    /**
     * Manage monitor messages from the WireGuard wrapper
     */
    public void monitor() {
        // Until the interface is on, each pass reports CONNECTING, which onState passes on only
        // once. After that, the pass asks the wrapper for its configuration using this timestamp
        // as the base. A read failure is fatal and ends the run loop.
        synchronized (monitorLock) {
            long timestamp = currentTimestampInSecs();

            if (!wgEnabled) { // Wg is not yet enabled
                LOGGER.debug("Wg interface is not yet enabled");
                lch.onLog("Wg interface is not yet enabled");
                onState(timestamp, "CONNECTING", localIp, "");
                return;
            }

            try {
                wgCommunicator.getWgConfig(timestamp);
            } catch (IOException e) {
                LOGGER.error("WgConfig could not be retrieved", e);
                LOGGER.debug("WgConfig could not be retrieved, closing connection");
                lch.onLog("WgConfig could not be retrieved, closing connection");
                LOGGER.debug("Error reading WG configuration");
                lch.onFatal("Error reading WG configuration");
                stopRequest = true;
            }
        }
    }

    @Override
    public void sendByteCountCommand(int interval) {
        //every interval let's do a monitor for byte count in/out
        monitor();
    }

    /**
     * Passes a changed state on to the lifecycle handler.
     */
    public void onState(long base, String callSate, String ip, String remoteIp) {
        String state = callSate;
        LOGGER.info("State: {}", state);
        String lastSavedState = lastState;

        // The state holder wins on a mismatch, so lastState cannot drift from what the rest of the
        // service believes.
        String savedState = VpnServiceStateHolder.instance.getVpnState().openVpnStateName;
        if (!lastSavedState.equals(savedState)) {
            //this is a safety check
            LOGGER.error("Last state {}, does not correspond to last state in VpnServiceStateHolder {}", state, savedState);
            LOGGER.debug("Synchronize last states...");
            lastState = savedState;
            lastSavedState = savedState;
        }
        // Only a change is forwarded. For example, with lastState CONNECTING, repeated CONNECTING
        // calls from every monitor pass produce no handler call.
        if (!state.equals(lastSavedState)) {
            LOGGER.info("New state {}, calling lifecyclehandlers", state);
            lastState = state;
            if ("CONNECTING".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 4));
            } else if ("TCP_CONNECT".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 9));
            } else if ("RESOLVE".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 8));
            } else if ("WAIT".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 10));
            } else if ("AUTH".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 0));
            } else if ("GET_CONFIG".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 6));
            } else if ("ASSIGN_IP".equals(state)) {
                lch.onState(new OpenVpnStateAuth(1, 2, base, ip));
            } else if ("ADD_ROUTES".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, 1, 1));
            } else if ("CONNECTED".equals(state)) {
                lch.onState(new OpenVpnStateAuth(base, "", ip, remoteIp, 1));
            } else if ("RECONNECTING".equals(state)) {
                lch.onState(new OpenVpnStateAuth(1, 7, base, ""));
            } else if ("EXITING".equals(state)) {
                lch.onState(new OpenVpnStateAuth(1, 5, base, ""));
            } else {
                // lastState has already taken the unknown name, so the next known state always
                // differs and is forwarded.
                LOGGER.info("Unknown state.");
            }
        }
    }

    /**
     * Parse WireGuardConfigResult objects to update the UI
     */
    @Override
    public void parseWgConfig(long base, WireGuardWrapperCommunicator.WireGuardConfigResult wgResult) {
        // Byte counts are forwarded on every report before the handshake age is checked.
        final String wgResultStr = wgResult.toString();
        LOGGER.debug(wgResultStr);
        lch.onLog(wgResultStr);
        lch.onByteCount(wgResult.bytesIn, wgResult.bytesOut);

        long timestamp = wgResult.lastHandshakeTimestamp;
        // A timestamp of zero means no handshake yet, so CONNECTING is reported against the
        // current time rather than the base.
        if (timestamp==0) {
            LOGGER.debug("No handshake received yet");
            onState(currentTimestampInSecs(), "CONNECTING", localIp, wgResult.remoteIp);
            return;
        }
        // Worked case with base 100000: a handshake at 99850 gives 100060, which is not older, so
        // the result is CONNECTED. A handshake at 99700 gives 99910, which is older, so the result
        // is RECONNECTING. Only a handshake more than 86400 seconds old restarts the interface.
        if ( (timestamp + FORCED_RECONNECTION_TIMEOUT) < base ) {
            LOGGER.warn("Long time since last handshake, forcing reconnection with different endpoint...");
            onState(currentTimestampInSecs(), "RECONNECTING", localIp, wgResult.remoteIp);
            // Same state as the line before, so onState normally drops it unless the state holder
            // changed in between.
            onState(currentTimestampInSecs(), "RECONNECTING", "", "");
            // Cleared so that setupPeer turns the interface off and on again with the next remote's
            // endpoint, instead of only swapping it in the configuration.
            wgEnabled = false;
            setupPeer();
        } else if((timestamp + RECONNECTION_TIMEOUT) < base) {
            LOGGER.debug("Handshake is old, WireGuard is trying to reconnect");
            onState(base, "RECONNECTING", localIp, wgResult.remoteIp);
        } else {
            onState(base, "CONNECTED", localIp, wgResult.remoteIp);
        }
    }

    @Override
    public void protectFds() {
        FileDescriptor fds[];
        try {
            // The wrapper sends its sockets as ancillary descriptors on the management socket. If
            // none arrive, the connection stops.
            fds = wgCommunicator.mSocket.getAncillaryFileDescriptors();
        } catch (IOException e) {
            WireGuardWrapperCommunicator.LOGGER.error("Error reading fds from socket", e);
            fds = null;
        }
        if (fds==null) {
            LOGGER.error("No File Descriptors received");
            stopRequest =true;
            return;
        }
        for (FileDescriptor fd: fds) {
            protectFd(fd);
        }
        LOGGER.debug("File descriptors protected");
    }

    private void protectFd(FileDescriptor fd) {
        // VpnService.protect takes the raw descriptor number and keeps that socket's traffic out
        // of the tunnel. If no service instance is alive, the descriptor is only closed. Our copy
        // is closed in either case once it has been protected.
        int fdint = JniUtil.asInt(fd);
        Reference<QualeLioVpnService> rsvs = QualeLioVpnService.serviceInstance;
        VpnService vs = null;
        if (rsvs != null)
            vs = rsvs.get();
        if (vs != null) {
            vs.protect(fdint);
        }
        JniUtil.closeQuietly(fd);
    }

    /**
     * ifConfig must already hold the address, routes and DNS that setupPeer set, because establish
     * builds the tun device from them. wgEnabled becomes true only if turnInterfaceOn does not
     * throw.
     */
    public void prepareInterface(WireGuardClientConfiguration wgConfig) throws WireGuardException {
        LOGGER.debug("Turning WireGuard interface on...");

        // The tun descriptor is closed once turnInterfaceOn returns or fails; a failed close is
        // logged and setup continues.
        ParcelFileDescriptor pfd = ifConfig.establish();
        try {
            wgCommunicator.turnInterfaceOn(pfd, wgConfig);
        } finally {
            try {
                pfd.close();
            } catch (IOException e) {
                LOGGER.error("Failed to close our side of tun fd");
            }
        }

        // Asks the wrapper for its IPv4 socket right after the interface comes up.
        wgCommunicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_GET_SOCKET_V4);
        LOGGER.debug("Wg interface is turned on");
        wgEnabled=true;
    }

    public void setupPeer() {

        // The endpoint is rewritten before the wgEnabled check, so an already active interface
        // keeps running while the stored peer points at the new remote.
        remote = lch.onRemote(remote);
        WireGuardPeer peer = wireGuardClientConfiguration.wgPeer;
        EndPoint endpoint = EndPoint.parse(remote.host + ':' + remote.port);
        peer.endpoint = Optional.of(endpoint);


        WireGuardClientConfiguration mConfig = wireGuardClientConfiguration;
        synchronized (lockInterfacePreparation) {
            if (wgEnabled) {
                LOGGER.debug("Wg Interface is already active");
                return;
            }
            LOGGER.debug("Turning old WireGuard interface off...");
            // Sends OFF before reconfiguring, so a forced reconnection from parseWgConfig tears
            // down the previous interface.
            wgCommunicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_OFF);

            ArrayList<CidrPrefix> addrs = new ArrayList<>(mConfig.wgInterface.addresses);
            WireGuardPeer peer2 = mConfig.wgPeer;
            ArrayList<InetAddress> dnss = mConfig.dns;
            // Exactly one local address is required; zero or several addresses are fatal and stop
            // the connection.
            if (addrs.size() != 1) {
                if(addrs.size()==0)
                    LOGGER.error("No local addresses received, while we expect one local address");
                else {
                    LOGGER.error("Multiple local addresses received, while we expect only one local address");
                    for (CidrPrefix address:addrs){
                        LOGGER.error("Address: {}", address.toString());
                    }
                }
                LOGGER.debug("Error preparing WireGuard configuration");
                lch.onFatal("Error preparing WireGuard configuration");
                stopRequest = true;
                return;
            }

            // Local IP set up
            CidrPrefix prefix = addrs.get(0);
            localIp = prefix.address;
            // Builds the ifconfig string "address mask 1500 subnet" from the single prefix, with
            // the mask in dotted form.
            String ifconfigParam = prefix.address + " " + prefix.maskDotForm() +
                    " " + 1500 + " subnet"; // MTU is fixed at 1500
            ifConfig.setIfconfig(ifconfigParam);
            // Adds one route for each of the peer's allowed IPs, so only those ranges go through
            // the tunnel.
            for (CidrPrefix route : peer2.allowedIps) {
                String routeParam = route.address + " " + route.maskDotForm();
                ifConfig.setRoute(routeParam);
            }

            for (InetAddress dns : dnss) {
                String dnsStr = InetAddresses.toAddrString(dns);
                ifConfig.dnsServers.add(dnsStr);
            }

            try {
                prepareInterface(mConfig);
            } catch (WireGuardException e) {
                LOGGER.error("Exception while preparing configuration from config");
                LOGGER.error("Aborting connection", e);
                LOGGER.debug("Exception while preparing configuration, aborting connection");
                lch.onFatal("Exception while preparing configuration, aborting connection");
                // wgEnabled stays false here, so a later setupPeer call would try the full setup
                // again.
                stopRequest = true;
            }

        }
    }

    @Override
    public void run() {
        WireGuardWrapperCommunicator communicator = wgCommunicator;
        OpenVpnLifeCycleHandlerImpl handler = lch;
        CountDownLatch cdl = mTerminated;
        LOGGER.debug("Wg management thread started");
        // Reported before accept, so the UI shows progress while waiting for the wrapper to
        // connect.
        onState(currentTimestampInSecs(), "CONNECTING", "", "");
        try {
            // Blocks until the wrapper connects. The server socket is closed right afterwards, so
            // only one connection is ever accepted.
            communicator.mSocket = communicator.localServerSocket.accept();
            communicator.mOut = new PrintWriter(communicator.mSocket.getOutputStream());
            communicator.mIn = communicator.mSocket.getInputStream();

            handler.onManagementSocketConnected();

            LOGGER.trace("Successfully attached to WireGuard wrapper");
            //close server socket
            try {
                communicator.localServerSocket.close();
            } catch (IOException e) {
                WireGuardWrapperCommunicator.LOGGER.error("Error closing the server socket.", e);
            }

            setupPeer();

            // An interrupt is logged and the loop continues; only stopRequest ends it.
            while (!stopRequest) {
                try {
                    Thread.sleep(3000);
                    monitor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            LOGGER.debug("Turning WireGuard interface off...");
            // The interface is turned off before the wrapper is told to stop.
            communicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_OFF);
            LOGGER.debug("Stopping WireGuard Wrapper...");
            communicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_STOP_WG_WRAPPER);
        } catch (IOException e) {
            // An IOException from accept or from stream setup skips the OFF and STOP commands and
            // goes straight to cleanup.
            LOGGER.error("Error accepting incoming connection.", e);

        } finally {
            // Runs on every exit path. The latch is released before the communicator closes, so a
            // waiting thread may resume before EXITING is reported.
            handler.onManagementSocketDisconnected();
            cdl.countDown();

            communicator.closeQuietly();
            LOGGER.debug("Wg management thread terminated");
            onState(currentTimestampInSecs(), "EXITING", "", "");
        }
    }

    /**
     * Includes the identity hash so that several thread instances can be told apart in logs.
     */
    public String toString() {
        return "WireGuardWithCustomConfigManagementThread@" + System.identityHashCode(this) +
                "{isAlive='" + isAlive() +
                "'}";
    }
}
