// Stand-in for the host platform: a named cache kept in this JVM; values are loaded on first use per key.
package com.pelmevel.yfs.common.jvmcache;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class YFSJVMCache<C, K, V> {
    private final Map<K, V> values = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > Math.max(1, getMaximumSize());
        }
    };

    /** The database (yfs.db.url) the values were loaded from; another database starts the cache afresh. */
    private String database;

    public abstract String getUniqueCacheName();

    protected abstract YFSJVMCache<C, K, V> instance();

    /** Loads the value of the key (called when the key is not cached). */
    protected abstract V retrieve(C ctx, K key);

    public int getMaximumSize() {
        return 1000;
    }

    public V get(C ctx, K key) {
        synchronized (values) {
            String db = System.getProperty("yfs.db.url");
            if (db == null ? database != null : !db.equals(database)) {
                values.clear();
                database = db;
            }
            if (values.containsKey(key)) {
                return values.get(key);
            }
        }
        V v = retrieve(ctx, key);
        synchronized (values) {
            values.put(key, v);
        }
        return v;
    }

    public void invalidate(K key) {
        synchronized (values) {
            values.remove(key);
        }
    }

    public void invalidateAll() {
        synchronized (values) {
            values.clear();
        }
    }

    public int size() {
        synchronized (values) {
            return values.size();
        }
    }
}
