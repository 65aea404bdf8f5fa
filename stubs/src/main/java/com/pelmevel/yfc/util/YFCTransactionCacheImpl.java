// Stand-in for the host platform: a transaction's cache of objects, grouped by type and key.
package com.pelmevel.yfc.util;

import java.util.HashMap;
import java.util.Map;

public class YFCTransactionCacheImpl {
    private final Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();

    public Object getObjectFromCache(String type, String key) {
        Map<String, Object> m = cache.get(type);
        return m == null ? null : m.get(key);
    }

    public void addObjectToCache(String type, String key, Object value) {
        cache.computeIfAbsent(type, t -> new HashMap<String, Object>()).put(key, value);
    }

    public Map<String, Object> getCache(String type) {
        return cache.computeIfAbsent(type, t -> new HashMap<String, Object>());
    }

    public void clear() {
        cache.clear();
    }

    public void clear(String type) {
        cache.remove(type);
    }

    public void clear(String type, String key) {
        Map<String, Object> m = cache.get(type);
        if (m != null) {
            m.remove(key);
        }
    }
}
