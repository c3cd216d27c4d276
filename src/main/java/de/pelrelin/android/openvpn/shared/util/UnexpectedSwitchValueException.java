/*
 * Unchecked exception whose message is the unexpected switch value in decimal, so a value of 7
 * gives the message "7".
 */
package de.pelrelin.android.openvpn.shared.util;

@SuppressWarnings("ThrowableInstanceNeverThrown")
public final class UnexpectedSwitchValueException extends RuntimeException
{
    public UnexpectedSwitchValueException(int switchValue)
    {
        super(Integer.toString(switchValue));
    }
}
