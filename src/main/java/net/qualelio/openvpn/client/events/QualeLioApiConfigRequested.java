/*
 * Immutable event holding a single success flag fixed at construction.
 */
package net.qualelio.openvpn.client.events;

public final class QualeLioApiConfigRequested {
    public final boolean success;
    public QualeLioApiConfigRequested(boolean success) {
        this.success = success;
    }
}
