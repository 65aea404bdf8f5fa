// Stand-in for the host platform: a change to a named cache.
package com.pelmevel.yfc.cache;

public class CacheChangeEvent extends java.util.EventObject {
    private final String cacheName;
    private final Object key;

    public CacheChangeEvent(Object source, String cacheName, Object key) {
        super(source);
        this.cacheName = cacheName;
        this.key = key;
    }

    public String getCacheName() {
        return cacheName;
    }

    public Object getKey() {
        return key;
    }
}
