package net.qualelio.openvpn.client.config;

/**
 * Checked exception with no fields or message of its own.
 */
public final class ServerNotFound extends Exception {}
