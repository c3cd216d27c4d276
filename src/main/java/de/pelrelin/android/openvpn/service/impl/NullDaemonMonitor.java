/*
 * A do-nothing DaemonMonitor shared through one instance. It reports no live daemon, reports every
 * start as successful, and ignores stop, restart, credentials and termination waits, which all
 * return at once.
 */
package de.pelrelin.android.openvpn.service.impl;

public final class NullDaemonMonitor implements DaemonMonitor
{
    public static final NullDaemonMonitor INSTANCE = new NullDaemonMonitor();

    @Override
    public final boolean isAlive()
    {
        return false;
    }

    @Override
    public final boolean start()
    {
        return true;
    }

    @Override
    public final void stop()
    {
    }

    @Override
    public final void restart()
    {
    }

    @Override
    public final void supplyUsernamePassword( String username, String password )
    {
    }

    @Override
    public final void waitForTermination()
    {
    }
}
