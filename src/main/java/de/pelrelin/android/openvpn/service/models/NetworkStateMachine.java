/*
 * Marker interface with no members, implemented by NetworkStateMachineImpl.
 */
package de.pelrelin.android.openvpn.service.models;

public interface NetworkStateMachine
{
}
