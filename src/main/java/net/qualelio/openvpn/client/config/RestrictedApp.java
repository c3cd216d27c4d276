/*
 * One app entry holding a package name, a display name and an icon. Sorting goes by display name,
 * ignoring case, while equals and hashCode use the package name only, so two entries can sort as
 * equal without being equal.
 */
package net.qualelio.openvpn.client.config;

import android.graphics.drawable.Drawable;

public final class RestrictedApp implements Comparable<Object> {

    public final String packageName;
    public final String applicationName;
    public final Drawable drawable;

    public RestrictedApp(final String packageName, final String applicationName, final Drawable drawable) {
        this.packageName = packageName;
        this.applicationName = applicationName;
        this.drawable = drawable;
    }

    @Override
    public int compareTo(final Object anInstance) {
        // Casts without a check: comparing with anything other than a RestrictedApp throws
        // ClassCastException, and a null applicationName throws NullPointerException.
        return this.applicationName.compareToIgnoreCase(((RestrictedApp) anInstance).applicationName);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final RestrictedApp that = (RestrictedApp) o;
        // Two entries whose package names are both null count as equal.
        return this.packageName != null ? this.packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        return this.packageName != null ? this.packageName.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The drawable is left out of the text.
        return "RestrictedApp{" + "packageName='" + this.packageName + '\'' + ", applicationName='" + this.applicationName + '\'' + '}';
    }
}
