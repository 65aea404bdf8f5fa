// Stand-in for the host platform: keeps the handlers told of entity endpoint changes.
package com.pelmevel.ysc.util.endpoints.entity;

import com.pelmevel.shared.ycp.YFSContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum EntityEndpointChangeUtils {
    INSTANCE;

    private final List<EntityEndpointChangeHandler> handlers = new CopyOnWriteArrayList<>();

    public void addEntityEndpointChangeHandler(EntityEndpointChangeHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /** Tells every handler that the endpoint of the table changed (the platform calls this when the configuration changes). */
    public void fireEntityEndpointChange(YFSContext ctx, String tableName, String componentEndpointKey, String purpose) {
        for (EntityEndpointChangeHandler handler : handlers) {
            handler.handleSpecificChange(ctx, tableName, componentEndpointKey, purpose);
        }
    }
}
