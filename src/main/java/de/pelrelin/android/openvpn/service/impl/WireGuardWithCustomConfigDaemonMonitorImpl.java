/*
 * WireGuard daemon monitor that holds a PersonalRemoteVpnServer and passes it to every management
 * thread it creates, which is a WireGuardWithCustomConfigManagementThread.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.net.LocalServerSocket;


import net.qualelio.openvpn.client.api14.handlers.OpenVpnLifeCycleHandlerImpl;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;
import net.qualelio.openvpn.client.wgutil.WireGuardException;

public final class WireGuardWithCustomConfigDaemonMonitorImpl extends WireGuardDaemonMonitor {
	public final PersonalRemoteVpnServer personalRemoteVpnServer;

	public WireGuardWithCustomConfigDaemonMonitorImpl(
					Context mContext,
					IfConfigFactory mapSplitter,
					OpenVpnLifeCycleHandlerImpl lch,
					DefaultSocketManager socketManager,
					PersonalRemoteVpnServer personalRemoteVpnServer
					) {
		super(mContext, mapSplitter, lch, socketManager);
		this.personalRemoteVpnServer = personalRemoteVpnServer;
	}

	/**
	 * Each call builds a new, unstarted thread object with the stored server; unlike the base
	 * thread's constructor, it takes no key pair or forceDynamic flag.
	 */
	@Override
	public final ManagementThread createWireGuardManagementThread(Context mContext, LocalServerSocket localServerSocket, IfConfigFactory mapSplitter, OpenVpnLifeCycleHandlerImpl lch) throws WireGuardException {
		return new WireGuardWithCustomConfigManagementThread(mContext, localServerSocket, mapSplitter, lch, this.personalRemoteVpnServer);
	}
}
