/*
 * Empty class with no fields or methods.
 */
package net.qualelio.openvpn.client.util;

public class LifeCycleClient {

}
