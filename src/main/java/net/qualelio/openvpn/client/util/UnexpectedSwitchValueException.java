/*
 * Unchecked exception carrying the unexpected value as its message.
 */
package net.qualelio.openvpn.client.util;

public class UnexpectedSwitchValueException extends  RuntimeException{

    public UnexpectedSwitchValueException(String value){
        super(value);
    }
}
