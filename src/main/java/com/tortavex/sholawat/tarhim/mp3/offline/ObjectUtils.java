/*
 * Null-safe equality helper: two nulls are equal, one null never is.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
