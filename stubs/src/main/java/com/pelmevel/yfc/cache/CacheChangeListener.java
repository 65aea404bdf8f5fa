// Stand-in for the host platform: a party told when a cache changes.
package com.pelmevel.yfc.cache;

public interface CacheChangeListener {
    void cacheChanged(CacheChangeEvent event);
}
