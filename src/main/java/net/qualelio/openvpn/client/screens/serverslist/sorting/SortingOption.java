/*
 * Pairs an integer sort option with its display text, which toString returns so the object can be
 * shown directly in a list. Equality compares only the option, through EnumUnboxing.equals, and
 * ignores the description.
 */
package net.qualelio.openvpn.client.screens.serverslist.sorting;

import net.qualelio.openvpn.client.screens.serverslist.QualeLioServerSorting;
import de.pelrelin.android.openvpn.shared.util.EnumUnboxing;

public final class SortingOption {

    public final int option;
    public final String description;

    public SortingOption(int option, String description) {
        this.option = option;
        this.description = description;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SortingOption.class != o.getClass()) {
            return false;
        }
        SortingOption other = (SortingOption) o;
        return EnumUnboxing.equals(this.option, other.option);
    }

    @Override
    public final int hashCode() {
        // Hashes the key that QualeLioServerSorting gives for the option, so two objects differing
        // only in description hash alike.
        return QualeLioServerSorting.getKey(option).hashCode();
    }

    @Override
    public String toString() {
        return description;
    }

}
