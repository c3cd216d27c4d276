/*
 * Thread type whose subclasses control the daemon: stop, restart, send credentials, request byte
 * counts at an interval, and wait for termination.
 */
package de.pelrelin.android.openvpn.service.impl;

public abstract class ManagementThread extends Thread
{
    public abstract void stopVpn();

    public abstract void restartVpn();

    public abstract void sendUserPassword(String username, String password);

    public abstract void sendByteCountCommand(int intervall);

    public abstract void waitTerminatedCountDown()
            throws InterruptedException;
}
