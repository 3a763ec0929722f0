/*
 * Equality that tolerates null: equal(null, null) is true, equal(null, "a") is false, and equals
 * is called only on a non-null a.
 */
package com.mivorio.dev476632.app488047;

final class ObjectUtils {

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
