// Stand-in for the host platform: void/null/equality helpers shared by the platform's classes.
package com.pelmevel.yfc.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import com.pelmevel.yfc.util.YFCException;

public class YFCObject {

    /** Null, a blank string, or an empty collection/map/array/iterator. */
    public static boolean isVoid(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).trim().length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o instanceof Object[]) {
            return ((Object[]) o).length == 0;
        }
        if (o instanceof Iterator) {
            return !((Iterator<?>) o).hasNext();
        }
        return false;
    }

    public static boolean isVoid(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    /** Strings are equal when both are void or their texts are equal. */
    public static boolean equals(String a, String b) {
        if (isVoid(a) || isVoid(b)) {
            return isVoid(a) && isVoid(b);
        }
        return a.equals(b);
    }

    public static boolean equals(Object a, Object b) {
        if (a instanceof String || b instanceof String) {
            return equals(a == null ? null : a.toString(), b == null ? null : b.toString());
        }
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b, boolean ignoreCase) {
        if (!ignoreCase) {
            return equals(a, b);
        }
        return equals(a == null ? null : a.toUpperCase(), b == null ? null : b.toUpperCase());
    }

    /** Throws a YFCException with the given error code when the condition does not hold. */
    public static void assertThat(boolean condition, String errorCode) {
        if (!condition) {
            throw new YFCException(errorCode);
        }
    }
}
