// Stand-in for the host platform: a map keyed by a fixed number of keys.
package com.pelmevel.yfc.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YFCMultiLevelMap {
    private final int levels;
    private final Map<List<Object>, Object> map = new HashMap<List<Object>, Object>();

    public YFCMultiLevelMap(int levels) {
        this.levels = levels;
    }

    /** The keys (as many as the levels) followed by the value. */
    public Object put(Object... keysAndValue) {
        if (keysAndValue.length != levels + 1) {
            throw new IllegalArgumentException("Expected " + levels + " keys and a value");
        }
        Object[] keys = Arrays.copyOf(keysAndValue, levels);
        return map.put(Arrays.asList(keys), keysAndValue[levels]);
    }

    public Object get(Object... keys) {
        if (keys.length != levels) {
            throw new IllegalArgumentException("Expected " + levels + " keys");
        }
        return map.get(Arrays.asList(keys));
    }

    public Object remove(Object... keys) {
        return map.remove(Arrays.asList(keys));
    }

    public boolean containsKey(Object... keys) {
        return map.containsKey(Arrays.asList(keys));
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
