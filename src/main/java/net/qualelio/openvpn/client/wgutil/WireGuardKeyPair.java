/*
 * Holds a private key and its public key, creating keys by running the wg tool through
 * WgSynchronousCommand. Its constructors give an empty pair, a pair from a known private key with
 * the public key left null, or a fresh pair from wg genkey followed by wg pubkey. The public key
 * field is not final, so it can be derived later, by callers or lazily in
 * getPublicKeyExceptionSafe.
 */
package net.qualelio.openvpn.client.wgutil;

import android.content.Context;

import de.pelrelin.android.openvpn.shared.util.Util;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardKeyPair {

    // Logger
    public static final Logger LOGGER = LoggerFactory.getLogger(WireGuardKeyPair.class);

    public final WireGuardKey privateKey;
    public WireGuardKey publicKey;

    /**
     * Both keys are empty strings, not null, so checks for a null public key treat this pair as
     * already complete.
     */
    public WireGuardKeyPair(){
        this.privateKey = new WireGuardKey("");
        this.publicKey = new WireGuardKey("");
    }

    /**
     * The public key stays null until generatePublicKeyFromPrivateKey's result is assigned to it,
     * as getPublicKeyExceptionSafe does.
     */
    public WireGuardKeyPair(String key){
        this.privateKey = new WireGuardKey(key);
        this.publicKey = null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WireGuardKeyPair that = (WireGuardKeyPair) o;
        // A null public key matches only another null one.
        return privateKey.equals(that.privateKey) &&
                (publicKey == null ? that.publicKey == null : publicKey.equals(that.publicKey));
    }

    public WireGuardKeyPair(Context context) throws WireGuardException {

        // Request WireGuard private Key
        // wg genkey
        ArrayList<String> args = new ArrayList<>();
        args.add("genkey");
        WgSynchronousCommand.LOGGER.debug("Prepare command: wg {}", Util.join(args));

        WgSynchronousCommand command = new WgSynchronousCommand(context, args, "");

        // Exit code 0 counts as success; trimming removes surrounding whitespace, such as a
        // trailing newline, from the tool's output.
        if (command.runSynchronous() == 0) {
            this.privateKey = new WireGuardKey(command.stdOut.trim());
        } else {
            LOGGER.error("Error generating private key");
            LOGGER.error("StdOut: {}", command.stdOut);
            LOGGER.error("StdErr: {}", command.stdErr);
            throw new WireGuardException("wg-genkey-error");
        }

        // Runs only after the private key is set, because pubkey reads this.privateKey.
        this.publicKey = generatePublicKeyFromPrivateKey(context);
    }

    // Generate the public key for the private key
    public final WireGuardKey generatePublicKeyFromPrivateKey(Context context) throws WireGuardException {
        ArrayList<String> args = new ArrayList<>();
        args.add("pubkey");
        WgSynchronousCommand.LOGGER.debug("Prepare command: wg {}", Util.join(args));

        // Hands the base64 private key to the command as its third argument; on a nonzero exit,
        // both output streams are logged before throwing.
        WgSynchronousCommand command = new WgSynchronousCommand(context, args, this.privateKey.base64Key);

        if (command.runSynchronous() == 0) {
            return new WireGuardKey(command.stdOut.trim());
        }

        LOGGER.error("Error generating public key from private key");
        LOGGER.error("StdOut: {}", command.stdOut);
        LOGGER.error("StdErr: {}", command.stdErr);
        throw new WireGuardException("wg-pubkey-error");
    }

    // Get the public key without exceptions
    public final WireGuardKey getPublicKeyExceptionSafe(Context context){
        try {

            // Stores the derived key in the field, so after one success the wg tool is not run
            // again.
            if(this.publicKey == null){
                this.publicKey = this.generatePublicKeyFromPrivateKey(context);
            }

            return this.publicKey;
        } catch (WireGuardException e) {
            LOGGER.error("WireGuard public key not correctly configured", e);
            // On failure the field becomes an empty key rather than null, so later calls return it
            // without retrying the tool.
            this.publicKey = new WireGuardKey("");
        }

        return this.publicKey;
    }

}
