/*
 * Utility that reports whether bit value 8 is set in an int.
 */
package com.mivorio.dev245803.app668938;

public final class FlagUtils {
    public static boolean isFlagSet(int flag) {
        return ((flag & 8) != 0);
    }
}
