// Stand-in for the host platform: base utilities of platform objects.
package com.pelmevel.yfs.core;

import java.util.Collection;
import java.util.Map;

public class YFSObject {
    public static boolean isVoid(Object o) {
        if (o == null) return true;
        if (o instanceof String) return ((String) o).trim().length() == 0;
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        return false;
    }
}
