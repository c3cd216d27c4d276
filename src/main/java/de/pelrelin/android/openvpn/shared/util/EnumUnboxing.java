package de.pelrelin.android.openvpn.shared.util;

/**
 * Helpers for enum values kept as int codes: a code is the constant's ordinal plus one, and 0
 * stands for null.
 */
public final class EnumUnboxing {
    private EnumUnboxing() {
    }

    /**
     * The zero-based position of a code; 0 (null) throws as a null enum would.
     */
    public static int ordinal(int code) {
        if (code == 0) {
            throw new NullPointerException();
        }
        return code - 1;
    }

    public static boolean equals(int code, int other) {
        return code == other;
    }

    /**
     * All codes of an enum with the given number of constants, in declaration order.
     */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
