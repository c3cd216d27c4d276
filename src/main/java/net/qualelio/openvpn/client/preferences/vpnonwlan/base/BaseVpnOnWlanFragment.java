/*
 * An abstract base for the WLAN preference fragments, adding nothing to BasePreferenceFragment.
 */
package net.qualelio.openvpn.client.preferences.vpnonwlan.base;

import net.qualelio.openvpn.client.preferences.BasePreferenceFragment;

public abstract class BaseVpnOnWlanFragment extends BasePreferenceFragment {
}
