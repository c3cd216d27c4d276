/*
 * QualeLioActivity subclass whose constructor only sets the inherited isPaused flag to false.
 */
package net.qualelio.openvpn.client;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends net.qualelio.openvpn.client.api14.QualeLioActivity
{
    public MainActivity()
    {
        super();
        isPaused = new AtomicBoolean(false);
    }
}
