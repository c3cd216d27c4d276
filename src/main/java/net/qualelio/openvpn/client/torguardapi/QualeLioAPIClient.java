package net.qualelio.openvpn.client.torguardapi;

/**
 * Declares no members.
 */
public interface QualeLioAPIClient
{

}
