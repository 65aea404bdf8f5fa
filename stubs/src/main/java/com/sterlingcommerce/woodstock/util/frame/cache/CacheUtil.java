// Stand-in for the host platform: keeps the caches registered with it and passes changes on.
package com.sterlingcommerce.woodstock.util.frame.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheUtil {

    private static final CacheUtil INSTANCE = new CacheUtil();

    private final Map<String, List<ICacheHandler>> caches = new ConcurrentHashMap<>();

    public static CacheUtil getInstance() {
        return INSTANCE;
    }

    public void registerCache(String cacheName, ICacheHandler handler) {
        List<ICacheHandler> handlers = caches.computeIfAbsent(cacheName, n -> new CopyOnWriteArrayList<>());
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    private List<ICacheHandler> getCacheHandlers(String cacheName) {
        List<ICacheHandler> handlers = caches.get(cacheName);
        return handlers == null ? new ArrayList<ICacheHandler>() : new ArrayList<ICacheHandler>(handlers);
    }

    /**
     * Tells every handler registered under cacheName that the entry key = value changed (there is
     * one JVM here, so no other server is told). The context is that of the change.
     */
    public void handleCache(Object ctx, String cacheName, Serializable key, Serializable value, String operation) {
        for (ICacheHandler handler : getCacheHandlers(cacheName)) {
            handler.handleCache(cacheName, key, value, operation);
        }
    }
}
