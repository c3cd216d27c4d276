/*
 * Gives each notification kind a fixed integer id; the VPN status notification uses 1.
 */
package de.pelrelin.android.openvpn.shared.util.service;

public enum NotificationId
{
	OPEN_VPN_STATUS(1);

	/**
	 * Public and not final, so code elsewhere can change the id at runtime.
	 */
	public int notificationId;

	NotificationId(int notificationId)
	{
		this.notificationId = notificationId;
	}
}
