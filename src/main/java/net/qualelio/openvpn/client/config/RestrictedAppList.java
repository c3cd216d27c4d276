/*
 * Loads a set of package names from SharedPreferences when constructed. It reads a stored count,
 * then one string for each index from zero up to that count.
 */
package net.qualelio.openvpn.client.config;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class RestrictedAppList {
    public final SharedPreferences sharedPreferences;
    public final Set<String> restrictedPackageNames;

    public RestrictedAppList(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.restrictedPackageNames = new HashSet<>();

        int index = 0;
        int count = sharedPreferences.getInt("restrictedApps.count", 0);
        for (; index < count; index++) {
            // A missing entry adds an empty string, and duplicate names collapse into one set
            // element.
            restrictedPackageNames.add(sharedPreferences.getString(getPreferencesKey(index), ""));
        }
    }

    /**
     * Index 2 gives "restrictedApps.count_restrictedApps.items.2restrictedApps.package-name".
     */
    public static String getPreferencesKey(int index) {
        return "restrictedApps.count" +
                "_restrictedApps.items." + index +
                "restrictedApps.package-name";
    }

    public enum Restricted {
        INCLUDE,
        EXCLUDE
    }
}
