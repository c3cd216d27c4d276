/*
 * Routes preference changes through one listener type. Each instance is bound at construction to a
 * kind code and a target object, and onPreferenceChange switches on the kind to cast the target
 * and either act directly or delegate to a fragment method. The boolean it returns tells the
 * preference framework whether to store the new value.
 */
package net.qualelio.openvpn.client.preferences;

import android.app.Activity;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import net.qualelio.openvpn.client.preferences.mocklocation.MockLocationPreferenceFragment;
import net.qualelio.openvpn.client.preferences.nameserver.NameServerPreferenceFragment;

/**
 * A single listener class routes each change by kind: 0 language, 1 restricted-apps category, 2
 * sleep timer, 3 mock location, and any other value DNS. target must be the type its id casts to,
 * or a ClassCastException follows.
 */
public final class PreferenceChangeDispatcher implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Object target;

    public PreferenceChangeDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0: {
                // handle locale change
                QualeLioPreferenceFragment qualeLioPreferenceFragment = (QualeLioPreferenceFragment) target;
                // The new value's text is compared with the current locale's text, for example
                // "de" against "en_US". The activity is recreated only when they differ, so
                // picking the current language does nothing.
                if (!newValue.toString().equals(String.valueOf(qualeLioPreferenceFragment.getResources().getConfiguration().locale))) {
                    Activity activity = qualeLioPreferenceFragment.getActivity();
                    // getActivity() is null when the fragment is detached, and then no recreate
                    // happens.
                    if (activity != null) {
                        activity.recreate();
                    }
                }
                // This always returns true, so the chosen language is stored whether or not a
                // recreate happened.
                return true;
            }
            case 1: {
                // The master switch's new value enables or disables the category of app switches.
                return RestrictedAppsPreferenceFragment.setCategoryEnabled((PreferenceCategory) target, preference, newValue);
            }
            // A value of "-1" disables the target preference and any other value enables it. This
            // matches the initial state set in QualeLioPreferenceFragment.
            case 2: {
                ((Preference) target).setEnabled(!newValue.equals("-1"));
                return true;
            }
            case 3: {
                // The mock location fragment's answer decides whether the value is saved.
                return ((MockLocationPreferenceFragment) target).onLocationChanged(preference, newValue);
            } default: {
                // NameServerPreferenceFragment
                return ((NameServerPreferenceFragment) target).onNameServerSelected(preference, newValue);
            }
        }

    }
}
