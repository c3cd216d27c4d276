/*
 * Runs one WireGuard session on a background thread. run() accepts the wrapper's connection on the
 * local server socket, subscribes to EventBus, asks for credentials and then calls monitor every
 * three seconds until stopRequest is set. Credentials reach sendUserPassword, and
 * setupPeerToServer starts a WireGuardAPI.SetUpThread. The WireGuardSetUpResponse is handled in
 * onServerResponse, which fills ifConfig with the address, routes and DNS and turns the interface
 * on through prepareInterface. Once wgEnabled is true, monitor queries the wrapper, and
 * parseWgConfig maps the handshake age to a state. Every state goes through onState, which
 * suppresses repeats by checking lastState against VpnServiceStateHolder before it calls lch.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;


import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.service.VpnServiceStateHolder;
import de.pelrelin.android.openvpn.shared.util.CidrPrefix;
import de.pelrelin.android.openvpn.shared.util.JniUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.api14.QualeLioVpnService.MyIfConfig;
import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.api14.models.Remote;
import net.qualelio.openvpn.client.events.WireGuardSetUpResponse;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.torguardapi.CredentialsStore;
import net.qualelio.openvpn.client.wgutil.WireGuardAPI;
import net.qualelio.openvpn.client.wgutil.WireGuardClientConfiguration;
import net.qualelio.openvpn.client.wgutil.WireGuardException;
import net.qualelio.openvpn.client.wgutil.WireGuardKeyPair;
import net.qualelio.openvpn.client.wgutil.WireGuardPeer;
import net.qualelio.openvpn.client.wgutil.WireGuardWrapperCommunicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardManagementThread extends ManagementThread implements WireGuardWrapperCommunicator.CommunicatorCallback {
    /**
     * Both values are in seconds and are compared against wrapper handshake times in
     * parseWgConfig. For a handshake at 1000, the state becomes RECONNECTING once the current time
     * passes 1210, and the daemon monitor is restarted once it passes 87400.
     */
    public static final long RECONNECTION_TIMEOUT = 210, FORCED_RECONNECTION_TIMEOUT = 86400;
    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardManagementThread.class);
    /**
     * Latch which is counted down on termination.
     */
    public final CountDownLatch mTerminated = new CountDownLatch(1);
    // WireGuard specific fields
    /**
     * The WireGuard communicator.
     */
    public final WireGuardWrapperCommunicator wgCommunicator;
    /**
     * The life cycle handler.
     */
    public final OpenVpnLifeCycleHandlerImpl lch;
    /**
     * Local Context
     */
    public final Context mContext;
    /**
     * The current remote.
     */
    public Remote remote;
    /**
     * A String which holds the current local ip address.
     */
    public String localIp = "";
    /**
     * A String which holds the last state.
     */
    public String lastState = "WAIT";
    /**
     * The username for the server.
     */
    public String username = "";
    /**
     * The password for the server.
     */
    public String password = "";
    /**
     * Indicates whether the WireGuard interface is enabled.
     */
    public volatile boolean wgEnabled;
    /**
     * Guards monitor(), so the run loop and sendByteCountCommand never query the wrapper or bump
     * reAuthCounter at the same time.
     */
    public final Object monitorLock = new Object();
    /**
     * When true, setupPeerToServer passes mode 2 to SetUpThread instead of 1.
     */
    public final boolean forceDynamic;
    /**
     * Makes onServerResponse run one at a time, so two responses cannot both pass the wgEnabled
     * check and each establish an interface. wgEnabled only becomes true inside this lock, via
     * prepareInterface.
     */
    public final Object lockInterfacePreparation = new Object();


    /**
     * Created once by the factory; onServerResponse adds the address, routes and DNS to it before
     * prepareInterface establishes it.
     */
    public final IfConfig ifConfig;
    /**
     * Passed to lch and into every OpenVpnStateAuth. It is 3 while credentials are requested or
     * rejected and goes back to 1 after sendUserPassword; lch.onPasswordVerificationFailed may
     * replace it.
     */
    public int credentialsRequest = 1;
    /**
     * Counts 401 rejections since the last CONNECTED state, which resets it to 0; lch uses it to
     * decide whether stored credentials may be reused.
     */
    public int authRetry = 0;
    /**
     * Volatile so that a destroyConnection call from another thread is seen by the loop in run.
     */
    public volatile boolean stopRequest = false;
    /**
     * Counts monitor calls made while the interface is up. If only the 3-second loop calls
     * monitor, the 601st call, about 30 minutes in, sends the peer setup again.
     */
    public int reAuthCounter = 0;
    public final WireGuardDaemonMonitorImpl daemonMonitor;
    /**
     * Static, so every instance shares it, and each new constructor call replaces the pair used by
     * all of them.
     */
    public static WireGuardKeyPair keys=null;

    /**
     * Throws WireGuardException if the public key cannot be derived. The thread is not started
     * here; run does the work.
     */
    public WireGuardManagementThread(Context context,
                                     LocalServerSocket localServerSocket,
                                     IfConfigFactory mapSplitter,
                                     OpenVpnLifeCycleHandlerImpl lch,
                                     WireGuardDaemonMonitorImpl daemonMonitor, boolean forceDynamic, WireGuardKeyPair keys
    ) throws WireGuardException {
        WireGuardManagementThread.keys = keys;
        // A key pair without a public key gets one derived from its private key. This mutates the
        // caller's object, which is the same one now stored in keys.
        if(keys.publicKey == null ){
            keys.publicKey = keys.generatePublicKeyFromPrivateKey(context);
        }
        this.forceDynamic = forceDynamic;
        // Attributes
        this.mContext = context;
        this.wgEnabled = false;
        // Local VPN configuration
        this.ifConfig = mapSplitter.createIfConfig();

        this.lch = lch;
        // Links lch back to this thread before any callbacks can occur.
        this.lch.setManagementThread(this);
        // Starts empty; setupPeerToServer replaces it with whatever lch.onRemote returns.
        this.remote = new Remote();
        this.daemonMonitor = daemonMonitor;
        // Creates a WireGuard communicator to communicate with the wireguard wrapper
        wgCommunicator = new WireGuardWrapperCommunicator(localServerSocket, this);
    }

    /**
     * Destroy the connection.
     */
    @Override
    public final void destroyConnection() {
        // Set stop request
        stopRequest = true;
        // run registers only after the wrapper connects, so this may be called while still
        // unregistered; the check covers that case.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        remote.host.isEmpty();
    }

    @Override
    public final void restartVpn() {

    }

    @Override
    public final void stopVpn() {
        // Only requests the stop. Within one 3-second sleep, run leaves its loop, sends the
        // wrapper the OFF and STOP commands, and reports EXITING.
        destroyConnection();
    }

    /**
     * Does nothing but report CONNECTING until prepareInterface has set wgEnabled. After that, it
     * periodically repeats the peer setup and asks the wrapper for its status, which the
     * communicator reports back through parseWgConfig.
     */
    public final void monitor() {
        synchronized (monitorLock) {
            long timestamp = currentTimestampInSecs();
            if (!wgEnabled) {
                LOGGER.debug("Wg interface is not yet enabled");
                lch.onLog("Wg interface is not yet enabled");
                onState(timestamp, "CONNECTING", localIp, "");
                return;
            }

            reAuthCounter++;
            // Every 600 monitor calls, contact the server again
            if (reAuthCounter > 600) {
                reAuthCounter = 0;
                // Mode 0 refreshes the peer on the server. Because wgEnabled is already true,
                // onServerResponse only logs the response this produces.
                new WireGuardAPI.SetUpThread(mContext, remote.host, remote.port, username, password, keys.getPublicKeyExceptionSafe(mContext), 0).start();
            }

            // Requests wgInterface configuration and processes it as soon as it is available execute the results
            try {
                // If this fails, the connection is reported fatal and stopRequest is set, so the
                // loop in run ends after this call.
                wgCommunicator.getWgConfig(timestamp);
            } catch (IOException e) {
                LOGGER.error("WgConfig could not be retrieved", e);
                LOGGER.debug("WgConfig could not be retrieved, closing connection");
                lch.onLog("WgConfig could not be retrieved, closing connection");
                onFatal("Error reading WG configuration");
                destroyConnection();
            }
        }
    }

    /**
     * Invoked when user credentials are required.
     */
    public final void onPassword() {
        // Set call type and log the password request
        credentialsRequest = 3;

        // Request credentials from the life cycle handler
        if (lch.hasUsernamePassword(authRetry)) {
            // Stored credentials are fed straight into sendUserPassword; otherwise lch.onPassword
            // is asked to obtain them for retry number authRetry.
            lch.supplyPassword((username, password) -> sendUserPassword(username, password));
        } else {
            lch.onPassword(authRetry);
        }
    }

    /**
     * Seconds, to match the wrapper's handshake timestamps and the two timeout constants.
     */
    public static long currentTimestampInSecs() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Stores the credentials and sets up the peer on the server.
     *
     * @param username    The username.
     * @param password    The password.
     */
    @Override
    public final void sendUserPassword(final String username, String password) {
        // Notify that the password has been entered
        LOGGER.debug("Logging in to the server...");
        // Both the instance fields and CredentialsStore get the credentials; the instance copies
        // are reused by monitor's periodic setup and by reconnectToServer.
        lch.onSuccessAuthUsernameEntered();
        // Set the individual account data - which will allow us to login
        this.username = username;
        this.password = password;
        CredentialsStore.username = username;
        CredentialsStore.password = password;
        // credentialsRequest still holds its request value here, so this CONNECTING state is built
        // with it; the reset to 1 below happens only after the setup thread has started.
        onState(currentTimestampInSecs(), "CONNECTING", "", "");
        setupPeerToServer();

        credentialsRequest = 1;
    }

    /**
     * Asynchronous. It only starts the setup thread, and the result comes back later as a
     * WireGuardSetUpResponse event.
     */
    public final void setupPeerToServer() {
        // Get the remote
        Remote remote = this.lch.onRemote(this.remote);
        // Kept so that later periodic setups in monitor go to the same host and port lch chose.
        this.remote = remote;

        if(this.forceDynamic){
            new WireGuardAPI.SetUpThread(mContext, remote.host, remote.port, username, password, WireGuardManagementThread.keys.getPublicKeyExceptionSafe(mContext), 2).start();
        }else {
            new WireGuardAPI.SetUpThread(mContext, remote.host, remote.port, username, password, WireGuardManagementThread.keys.getPublicKeyExceptionSafe(mContext), 1).start();
        }
    }

    /**
     * Uses EventBus's default posting mode, so it runs on whichever thread posts the response, not
     * on this management thread.
     */
    @Subscribe
    public void onServerResponse(WireGuardSetUpResponse result) {
        synchronized (lockInterfacePreparation) {
            // When the interface is already up, the response is ignored, as with the periodic
            // setups sent from monitor.
            if (!wgEnabled) {
                // Stop WireGuard if enabled
                LOGGER.debug("Turning old WireGuard interface off...");
                // Sent before the response is checked, so any interface left over from an earlier
                // attempt is off on every path below.
                wgCommunicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_OFF);


                if (result.localError) {
                    LOGGER.error("Local error, no valid request created, aborting connection");
                    onFatal("Local error occurred while trying to communicate to the server");
                    // Every failure path below reports fatal and then immediately requests a new
                    // setup through reconnectToServer, with no delay or retry limit.
                    reconnectToServer();
                    return;
                }
                // No valid response received
                if (!result.responseReceived) {
                    LOGGER.error("Server error, no valid response received, aborting connection");
                    onFatal("No valid response received from server");
                    // occurs when no response was received from server
                    reconnectToServer();
                    return;
                }
                // For the first rejection, authRetry becomes 1 and lch receives credentialsRequest
                // 3. What lch returns decides whether to prompt for new credentials or to resend
                // the stored ones.
                if (result.statusCode == 401) {
                    // 401 indicates unauthenticated calls
                    LOGGER.debug("Username/Password not accepted");
                    // Request password even if the password has already been delivered
                    authRetry++;
                    credentialsRequest = 3;
                    credentialsRequest = lch.onPasswordVerificationFailed(credentialsRequest, authRetry);
                    if (OpenVpnGenericState.getNeedsCredentials(credentialsRequest)) {
                        onPassword();
                    } else {
                        // No new credentials needed - use existing password
                        setupPeerToServer();
                    }
                    // Change the state and return to parent
                    long timestamp = currentTimestampInSecs();
                    // Reported after the prompt or resend has started, so this AUTH state follows
                    // any CONNECTING state that sendUserPassword reported in the meantime.
                    onState(timestamp, "AUTH", "", "");
                    return;
                } else if (result.statusCode != 200) {
                    // Only a response of 200 (OK) is allowed here
                    LOGGER.error("Server error, status code: {}", result.statusCode);
                    onFatal("Server error");
                    // occurs when server returns with errorneous status
                    reconnectToServer();
                    return;
                }

                WireGuardClientConfiguration config;
                try {
                    // Uses the shared static key pair, which must be the one whose public key was
                    // sent in the setup request.
                    config = WireGuardClientConfiguration.parseWireGuardServerResponse(keys, result.response);
                } catch (WireGuardException e) {
                    LOGGER.error("Error preparing WireGuard client configuration, aborting", e);
                    onFatal("Error preparing WireGuard configuration");
                    reconnectToServer();
                    return;
                }

                // Copied into a list so that the single address can be taken by index.
                List<CidrPrefix> localAddresses = new ArrayList<>(config.wgInterface.addresses);
                WireGuardPeer peer = config.wgPeer;
                List<InetAddress> dns = config.dns;

                // Exactly one local address is accepted; zero or several is treated as a bad
                // server response and the setup is retried.
                if (localAddresses.size() != 1) {
                    if (localAddresses.size() == 0)
                        LOGGER.error("No local addresses received, while we expect one local address");
                    else {
                        LOGGER.error("Multiple local addresses received, while we expect only one local address");
                        for (CidrPrefix prefix : localAddresses) {
                            LOGGER.error("Address: {}", prefix.toString());
                        }
                    }
                    // Error in server response
                    onFatal("Error preparing WireGuard configuration");
                    // call server to restart our peer
                    reconnectToServer();
                } else {
                    // Read from preferences on each response. A value that is not a number throws
                    // NumberFormatException out of this handler.
                    int mtu = Integer.parseInt(
                            new QualeLioPreferences(mContext).prefs.getString("network.mtu", "1500")
                    );
                    CidrPrefix localAddress = localAddresses.get(0);
                    localIp = localAddress.address;
                    // Space-separated address, maskDotForm() result, MTU and the literal "subnet";
                    // with the default preference the MTU field is 1500.
                    String ifconfigCmd = localAddress.address + " " + localAddress.maskDotForm() + " " + mtu + " " + "subnet";
                    ifConfig.setIfconfig(ifconfigCmd);

                    // Each allowed IP of the peer becomes one route; the set's iteration order
                    // decides the order in which routes are added.
                    for (CidrPrefix cidrPrefix : (HashSet<CidrPrefix>) peer.allowedIps) {
                        String route = cidrPrefix.address + " " + cidrPrefix.maskDotForm();
                        ifConfig.setRoute(route);
                    }

                    for (InetAddress inetAddress : dns) {
                        // Added in Guava's plain textual form, with no hostname and no leading
                        // slash.
                        ifConfig.dnsServers.add(InetAddresses.toAddrString(inetAddress));
                    }

                    try {
                        // wgEnabled is only set if this succeeds; on failure it stays false, so
                        // the next response goes through this whole path again.
                        prepareInterface(config);
                    } catch (WireGuardException e) {
                        LOGGER.error("Exception while preparing configuration from server response: {}", result.response);
                        LOGGER.error("Aborting connection", e);
                        onFatal("Exception while preparing configuration, aborting connection");
                        reconnectToServer();
                    }
                }
            } else {
                LOGGER.debug("Wg Interface is already active");
            }
        }
    }

    /**
     * Shared retry path for onServerResponse failures: it reports RECONNECTING and starts a new
     * asynchronous peer setup.
     */
    public final void reconnectToServer() {
        onState(currentTimestampInSecs(), "RECONNECTING", "", "");
        setupPeerToServer();
    }

    public final void onFatal(String error) {
        LOGGER.debug(error);
        lch.onFatal(error);

    }

    /**
     * Forwards a state to lch only when it differs from the last one. Because monitor reports
     * CONNECTING every three seconds before the interface is up, lch receives it once and not on
     * every call.
     */
    public final void onState(long timestamp, final String newState, final String localAddress, String remoteAddress) {
        LOGGER.info("State: {}", newState);

        // Resynchronize with the state holder if the last states differ
        if (!this.lastState.equals(VpnServiceStateHolder.instance.getVpnState().openVpnStateName)) {
            LOGGER.error("Last state {}, does not correspond to last state in VpnServiceStateHolder {}", newState, VpnServiceStateHolder.instance.getVpnState().openVpnStateName);
            LOGGER.debug("Synchronize last states...");
            lastState = VpnServiceStateHolder.instance.getVpnState().openVpnStateName;
        }


        // As onState is executed more than one... a guard is added to process the state once
        if (!newState.equals(lastState)) {
            LOGGER.info("New state {}, calling lifecyclehandlers", newState);
            lastState = newState;
            // Each known state name is turned into an OpenVpnStateAuth carrying credentialsRequest
            // and its own numeric code; names not listed are only logged.
            if ("CONNECTING".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 4));
            } else if ("TCP_CONNECT".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 9));
            } else if ("RESOLVE".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 8));
            } else if ("WAIT".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 10));
            } else if ("AUTH".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 0));
            } else if ("GET_CONFIG".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 6));
            } else if ("ASSIGN_IP".equals(newState)) {
                // ASSIGN_IP, RECONNECTING and EXITING use the constructor that takes
                // credentialsRequest first and carries an address string.
                lch.onState(new OpenVpnStateAuth(credentialsRequest, 2, timestamp, localAddress));
            } else if ("ADD_ROUTES".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(timestamp, credentialsRequest, 1));
            } else if ("CONNECTED".equals(newState)) {
                // Connected to service
                authRetry = 0;
                // authRetry was cleared just above, so a later rejection counts from 1 again; this
                // state also carries both the local and remote addresses.
                lch.onState(new OpenVpnStateAuth(timestamp, "", localAddress, remoteAddress, credentialsRequest));
            } else if ("RECONNECTING".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(credentialsRequest, 7, timestamp, ""));
                // Exiting state
            } else if ("EXITING".equals(newState)) {
                lch.onState(new OpenVpnStateAuth(credentialsRequest, 5, timestamp, ""));
            } else
                LOGGER.info("Unknown state.");
        }
    }

    // WireGuard specific methods

    /**
     * Runs and watches the WireGuard wrapper.
     */
    @Override
    public final void run() {
        // Notify that the background thread has been started
        LOGGER.debug("Wg management thread started");
        // Reported before blocking in accept, so lch sees CONNECTING while the wrapper is still
        // attaching.
        onState(currentTimestampInSecs(), "CONNECTING", "", "");

        try {
            // Accept incoming communication
            wgCommunicator.mSocket = wgCommunicator.localServerSocket.accept();
            // The communicator's output writer and input stream are created here, once the wrapper
            // has connected.
            wgCommunicator.mOut = new PrintWriter(wgCommunicator.mSocket.getOutputStream());
            wgCommunicator.mIn = wgCommunicator.mSocket.getInputStream();
            // Notify that management was successful
            lch.onManagementSocketConnected();
            LOGGER.trace("Successfully attached to WireGuard wrapper");

            try {
                // Closing the listening socket after the first accept means no second wrapper can
                // attach; a failure to close is only logged.
                wgCommunicator.localServerSocket.close();
            } catch (IOException e) {
                WireGuardWrapperCommunicator.LOGGER.error("Error closing the server socket.", e);
            }
            // Listen to the server response
            if (!EventBus.getDefault().isRegistered(this)) {
                // Registered only after the wrapper connection exists, so any
                // WireGuardSetUpResponse is handled with that connection in place.
                EventBus.getDefault().register(this);
            }


            // Starts the credentials flow, which may run straight through sendUserPassword on this
            // thread before AUTH is reported.
            onPassword();
            onState(currentTimestampInSecs(), "AUTH", "", "");

            // Monitoring loop
            while (!stopRequest) {
                try {
                    // An interrupt is printed and the loop continues, so only stopRequest ends it.
                    Thread.sleep(3000);
                    monitor();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Stop WireGuard
            LOGGER.debug("Turning WireGuard interface off...");
            // Normal shutdown: the interface is turned off first, then the wrapper process is told
            // to stop.
            wgCommunicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_OFF);

            LOGGER.debug("Stopping WireGuard Wrapper...");
            wgCommunicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_STOP_WG_WRAPPER);
        } catch (IOException e) {
            // Covers failures in accept, in stream setup and in the shutdown commands.
            LOGGER.error("Error accepting incoming connection.", e);
        } finally {
            // The finally block runs on every exit: it releases waitTerminatedCountDown callers,
            // closes the communicator and reports EXITING.
            lch.onManagementSocketDisconnected();
            mTerminated.countDown();
            wgCommunicator.closeQuietly();
            LOGGER.debug("Wg management thread terminated");
            onState(currentTimestampInSecs(), "EXITING", "", "");
        }
    }

    /**
     * interval is ignored; each request just runs one monitor pass.
     */
    @Override
    public final void sendByteCountCommand(int interval) {
        monitor();
    }

    @Override
    public final void parseWgConfig(long currentTimestamp, WireGuardWrapperCommunicator.WireGuardConfigResult result) {
        String config = result.toString();
        LOGGER.debug(config);
        lch.onLog(config);
        lch.onByteCount(result.bytesIn, result.bytesOut);
        long lastHandshakeTimestamp = result.lastHandshakeTimestamp;
        if (lastHandshakeTimestamp == 0) {
            LOGGER.debug("No handshake received yet");
            onState(currentTimestampInSecs(), "CONNECTING", localIp, result.remoteIp);
        } else if (lastHandshakeTimestamp + FORCED_RECONNECTION_TIMEOUT < currentTimestamp) {
            LOGGER.warn("Long time since last handshake, forcing reconnection...");
            onState(currentTimestampInSecs(), "RECONNECTING", localIp, result.remoteIp);
            // stop, then waiting for termination, then start run one after another on the calling
            // thread, which blocks until the old daemon has ended; an interrupt only skips the
            // wait.
            this.daemonMonitor.stop();
            try {
                this.daemonMonitor.waitForTermination();
            } catch (InterruptedException e) {
                WireGuardDaemonMonitor.LOGGER.debug("Joining ManagementThread was interrupted");
            }
            this.daemonMonitor.start();
        } else if (lastHandshakeTimestamp + RECONNECTION_TIMEOUT < currentTimestamp) {
            LOGGER.debug("Handshake is old, WireGuard is trying to reconnect");
            onState(currentTimestamp, "RECONNECTING", localIp, result.remoteIp);
        } else
            onState(currentTimestamp, "CONNECTED", localIp, result.remoteIp);
    }

    /**
     * Called only from onServerResponse while holding lockInterfacePreparation. wgEnabled is set
     * last, so monitor does not query the wrapper before the interface is on and the socket
     * descriptor has been requested.
     */
    public final void prepareInterface(WireGuardClientConfiguration config) throws WireGuardException {
        // Start new WireGuard interface
        LOGGER.debug("Turning WireGuard interface on...");
        // Builds the tun device from the address, routes and DNS that onServerResponse put into
        // ifConfig.
        ParcelFileDescriptor descriptor = this.ifConfig.establish();
        try {
            this.wgCommunicator.turnInterfaceOn(descriptor, config);
        } finally {
            // Close parcel file descriptor as this is the caller's end
            try {
                // Closes only this side. The wrapper was already given the descriptor by
                // turnInterfaceOn, or it failed.
                descriptor.close();
            } catch (IOException e) {
                // A failed close is logged and not rethrown; an exception from turnInterfaceOn
                // still propagates after the finally block.
                LOGGER.error("Failed to close our side of tun fd");
            }
        }
        // Sends request to receive socket file descriptor
        this.wgCommunicator.sendCommandImmediately(WireGuardWrapperCommunicator.COMMAND_GET_SOCKET_V4);

        // Requesting the v4 socket descriptor just above is what lets protectFds receive and
        // protect the wrapper's socket.
        LOGGER.debug("Wg interface is turned on");
        this.wgEnabled = true;
    }

    /**
     * Protect the file descriptors in order to allow us to connect to and from the server
     * using these sockets without making use of the VPN.
     */
    @Override
    public final void protectFds() {
        // Read file descriptors from wrapper
        FileDescriptor[] fds;
        // The descriptors arrive as ancillary data on the wrapper connection; a read failure is
        // handled the same way as receiving none.
        try {
            fds = wgCommunicator.mSocket.getAncillaryFileDescriptors();
        } catch (IOException e) {
            WireGuardWrapperCommunicator.LOGGER.error("Error reading fds from socket", e);
            fds = null;
        }

        // Error if these are null
        if (fds == null) {
            // Without descriptors the wrapper's socket cannot be kept out of the tunnel, so the
            // session is stopped.
            LOGGER.error("No File Descriptors received");
            destroyConnection();
        } else {
            // Process the received file descriptor
            for (FileDescriptor fileDescriptor : fds) {
                // Retrieve the int from the file descriptor
                int fdVal = JniUtil.asInt(fileDescriptor);
                // Retrieve the VPN service instance - if applicable and call protect
                Reference serviceInstance = QualeLioVpnService.serviceInstance;
                // The service is held through a Reference; if it is gone, the descriptors are
                // closed without being protected.
                VpnService service = serviceInstance != null ? (QualeLioVpnService) serviceInstance.get() : null;
                if (service != null) {
                    // VpnService.protect keeps traffic on this socket outside the VPN; the local
                    // copy of each descriptor is closed right after, whether or not it was
                    // protected.
                    service.protect(fdVal);
                }
                // Close the descriptor
                JniUtil.closeQuietly(fileDescriptor);
            }
            LOGGER.debug("File descriptors protected");
        }
    }

    @Override
    public final String toString() {
        // Identity hash plus whether the thread is alive, so that different instances can be told
        // apart in logs.
        return "WireGuardManagementThread@" + System.identityHashCode(this) + "{isAlive='" + this.isAlive() + "'}";
    }

    @Override
    public final void waitTerminatedCountDown() throws InterruptedException {
        // Returns only after run's finally block has counted the latch down.
        mTerminated.await();
    }
}
