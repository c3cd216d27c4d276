package net.qualelio.openvpn.client.preferences;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The common base of the app's settings screens.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
}
