/*
 * Keeps username and password in shared mutable static fields, initially empty.
 */
package net.qualelio.openvpn.client.torguardapi;

public class CredentialsStore
{
    public static String username = "";
    public static String password = "";
}
