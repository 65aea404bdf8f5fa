// Stand-in for the host platform: the nodes and organizations an item may be sourced from for an organization.
package com.pelmevel.shared.inv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The maps are keyed by ship node key (organization code for mapOrganization) and hold the
 * item ship node rows the sourcing was built from.
 */
public class YFSSourcingStruct {
    public String sOrganizationCode;
    public YFSItemXrefStruct oItemXref;
    public Map mapShipNodeInternal;
    public Map mapShipNodeExternal;
    public Map mapShipNodeExternalForPriority;
    public Map mapOrganization;
    public List colItemShipNode;

    /** The item ship node rows of the nodes that keep their inventory here. */
    public Collection getInternalSourcedShipNodeCollection() {
        return mapShipNodeInternal == null ? new ArrayList() : new ArrayList(mapShipNodeInternal.values());
    }

    public List getInternalSourcedShipNodeKeys() {
        return mapShipNodeInternal == null ? new ArrayList() : new ArrayList(mapShipNodeInternal.keySet());
    }

    /** Nodes whose inventory is kept externally, with or without priority. */
    public List getExternalSourcedShipNodeKeys() {
        List keys = new ArrayList();
        if (mapShipNodeExternal != null) {
            keys.addAll(mapShipNodeExternal.keySet());
        }
        if (mapShipNodeExternalForPriority != null) {
            for (Object k : mapShipNodeExternalForPriority.keySet()) {
                if (!keys.contains(k)) {
                    keys.add(k);
                }
            }
        }
        return keys;
    }

    /** True when the node is one of the sourcing's internal or external nodes. */
    public boolean canSourceFromNode(String sShipNode) {
        if (sShipNode == null) {
            return false;
        }
        return (mapShipNodeInternal != null && mapShipNodeInternal.containsKey(sShipNode))
                || (mapShipNodeExternal != null && mapShipNodeExternal.containsKey(sShipNode))
                || (mapShipNodeExternalForPriority != null && mapShipNodeExternalForPriority.containsKey(sShipNode));
    }
}
