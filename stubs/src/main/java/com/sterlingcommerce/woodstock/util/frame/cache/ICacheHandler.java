// Stand-in for the host platform: a cache that can be told to drop entries.
package com.sterlingcommerce.woodstock.util.frame.cache;

import java.io.Serializable;

public interface ICacheHandler {

    void handleCache(String cacheName, Serializable key, Serializable value, String operation);
}
