package net.qualelio.openvpn.client.util;

import java.util.ArrayList;

/**
 * Enum with string representation chance.
 */
public enum Region{
    Other("Other"),
    USA("USA"),
    Europe("Europe"),
    Asia("Asia");

    public final String nameRegion;

    Region(String nameRegion) {
        this.nameRegion = nameRegion;
    }

    /**
     * The name of a region kept as an int code (ordinal plus one).
     */
    public static String getNameRegion(int code) {
        return values()[code - 1].nameRegion;
    }

    /**
     * Returns names in declaration order, with Other first.
     */
    public static ArrayList<String> getAllRegionTypes(){
        ArrayList<String> result = new ArrayList<String>();
        for(Region rg : Region.values()){
            result.add(rg.nameRegion);
        }
        return result;
    }

    @Override
    public String toString() {
        // String conversion yields nameRegion rather than the constant name.
        return nameRegion;
    }
}
