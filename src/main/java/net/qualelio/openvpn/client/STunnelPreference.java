package net.qualelio.openvpn.client;

import java.util.Random;

/**
 * Holds one local port picked when the class is first loaded; it stays the same for the life of
 * the process.
 */
public final class STunnelPreference {

    // random local port for stunnel, from 10000 to 20000
    public static final int randomPort = new Random().nextInt(10001) + 10000;

}
