/*
 * Concrete monitor whose factory builds a WireGuardManagementThread. The key pair comes from the
 * dedicated private key when one is present, and from the context otherwise.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.net.LocalServerSocket;

import com.google.common.base.Optional;

import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.wgutil.WireGuardException;
import net.qualelio.openvpn.client.wgutil.WireGuardKeyPair;

public final class WireGuardDaemonMonitorImpl extends WireGuardDaemonMonitor {
    public
    Optional<String> dedicatedWireGuardPrivateKey;
    /**
     * Passed unchanged to each new management thread; false unless set.
     */
    public boolean forceDynamic;


    @Override
    public ManagementThread createWireGuardManagementThread(Context context, LocalServerSocket serverSocket, IfConfigFactory ifConfigFactory, OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler) throws WireGuardException {
        // A dedicated key builds the key pair from that key string. Otherwise the key pair is
        // built from the context.
        if(dedicatedWireGuardPrivateKey.isPresent())
            return new WireGuardManagementThread(
                    context, serverSocket,
                    ifConfigFactory, openVpnLifeCycleHandler,
                    this, forceDynamic,
                    (new WireGuardKeyPair(dedicatedWireGuardPrivateKey.get())));
        else
            return new WireGuardManagementThread(context, serverSocket, ifConfigFactory, openVpnLifeCycleHandler, this, forceDynamic, new WireGuardKeyPair(context));
    }

    public WireGuardDaemonMonitorImpl(
            Context context,
            IfConfigFactory ifConfigFactory,
            OpenVpnLifeCycleHandlerImpl openVpnLifeCycleHandler,
            DefaultSocketManager socketManager
        ) {
        // Neither field is set here; callers assign them after construction.
        super(context, ifConfigFactory, openVpnLifeCycleHandler, socketManager);
    }
}
