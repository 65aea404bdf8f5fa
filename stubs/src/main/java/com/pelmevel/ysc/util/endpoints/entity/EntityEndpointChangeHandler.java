// Stand-in for the host platform: told when the configured entity endpoints change.
package com.pelmevel.ysc.util.endpoints.entity;

import com.google.common.base.Optional;
import com.pelmevel.shared.ycp.YFSContext;

public abstract class EntityEndpointChangeHandler {

    /** Reloads the endpoints, in the given transaction or without one. */
    public void handleChange(Optional<YFSContext> ctx) {
        handleChange(ctx.orNull());
    }

    /** Reloads the endpoints; ctx may be null. */
    protected abstract void handleChange(YFSContext ctx);

    /** The endpoint of one table, component and purpose changed; by default everything is reloaded. */
    public void handleSpecificChange(YFSContext ctx, String tableName, String componentEndpointKey, String purpose) {
        handleChange(ctx);
    }
}
