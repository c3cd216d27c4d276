/*
 * Contract for fragments that handle back presses themselves, returning a boolean.
 */
package net.qualelio.openvpn.client;

public interface IBackHandlerFragment {
    boolean onBackPressed();
}
