/*
 * Gives access to the delegate a service forwards its lifecycle to.
 */
package de.pelrelin.android.openvpn.shared.util.service;

public interface IDelegatingService<T extends ServiceDelegate>
{
    public T getServiceDelegate();
}
