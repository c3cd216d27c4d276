/*
 * Immutable value for one mock location: a country, a free-text comment, a latitude, a longitude
 * and a default flag. equals and hashCode cover all five fields, so
 * MockLocationCoordinatesList.contains treats a change in any one of them as a different entry.
 */
package net.qualelio.openvpn.client.config;

import java.util.Objects;

import net.qualelio.openvpn.client.util.IsoCountryCode;

public final class MockLocationCoordinates {
    public final IsoCountryCode countryCode;
    public final String comment;
    public final double latitude;
    public final double longitude;
    public final boolean isDefault;

    public MockLocationCoordinates(final IsoCountryCode countryCode, final String comment, final double latitude, final double longitude, final boolean isDefault) {
        this.countryCode = countryCode;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isDefault = isDefault;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final MockLocationCoordinates that = (MockLocationCoordinates) o;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, which agrees
        // with the boxed hashing in hashCode; the country codes are compared by reference.
        return Double.compare(that.latitude, this.latitude) == 0 && Double.compare(that.longitude, this.longitude) == 0 && this.isDefault == that.isDefault && this.countryCode == that.countryCode && Objects.equals(this.comment, that.comment);
    }

    public String getKey() {
        // Joins all five fields with "-". For example, comment "Paris" at 48.8, 2.3 with the flag
        // set gives the country code's string form followed by "-Paris-48.8-2.3-true"; a negative
        // coordinate adds an extra "-".
        return this.countryCode + "-" + this.comment + "-" + this.latitude + "-" + this.longitude + "-" + this.isDefault;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.countryCode, this.comment, this.latitude, this.longitude, this.isDefault);
    }
}
