// Stand-in for the host platform: records that inventory balancing (IBA) must run for an item.
package com.pelmevel.shared.omp;

import com.pelmevel.shared.ycp.YFSContext;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

public class OMPIBATriggerManager {
    private static final Logger LOG = Logger.getLogger(OMPIBATriggerManager.class.getName());
    private final Set<String> triggered = new LinkedHashSet<String>();

    /** Marks the item (at the node) as needing an IBA run; returns true when it was not marked yet. */
    public synchronized boolean triggerIBARunRequired(YFSContext ctx, String organizationCode, String itemId, String uom,
            String productClass, String shipNode) {
        String key = organizationCode + "|" + itemId + "|" + uom + "|" + productClass + "|" + shipNode;
        boolean added = triggered.add(key);
        if (added) {
            LOG.fine("IBA run required for " + key);
        }
        return added;
    }

    public synchronized Set<String> getTriggered() {
        return new LinkedHashSet<String>(triggered);
    }
}
