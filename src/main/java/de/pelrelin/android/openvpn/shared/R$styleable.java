/*
 * Holds styleable attribute-id arrays; the only array has a single entry.
 */
package de.pelrelin.android.openvpn.shared;

public abstract class R$styleable {
	public static final int[] BatterySavingActiveWarningView = { 2130968914 };
}
