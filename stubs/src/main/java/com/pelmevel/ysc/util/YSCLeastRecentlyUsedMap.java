// Stand-in for the host platform: a map that drops its least recently used entry beyond its size.
package com.pelmevel.ysc.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class YSCLeastRecentlyUsedMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_MAX_SIZE = 1000;

    private final int maxSize;

    public YSCLeastRecentlyUsedMap() {
        this(DEFAULT_MAX_SIZE);
    }

    public YSCLeastRecentlyUsedMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    public YSCLeastRecentlyUsedMap(long maxSize) {
        this((int) Math.min(Integer.MAX_VALUE, Math.max(0, maxSize)));
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
