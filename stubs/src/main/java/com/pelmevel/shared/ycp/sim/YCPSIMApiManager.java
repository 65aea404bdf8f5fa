// Stand-in for the host platform: tells whether a node's inventory is managed by the store inventory application.
package com.pelmevel.shared.ycp.sim;

import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfs.core.YFSSystem;

public class YCPSIMApiManager {
    private static final YCPSIMApiManager INSTANCE = new YCPSIMApiManager();

    public static YCPSIMApiManager getInstance() {
        return INSTANCE;
    }

    /** True when the property yfs.sim.enabled.NODE is Y, else when the node row says so (SIM_ENABLED=Y). */
    public boolean isSIMEnabled(YFSContext ctx, YFS_Ship_Node node, String shipNodeKey) {
        String p = YFSSystem.getProperty("yfs.sim.enabled." + shipNodeKey);
        if (p != null) {
            return "Y".equals(p.trim());
        }
        Object v = node == null ? null : node.getValue("SIM_ENABLED");
        return v != null && "Y".equals(String.valueOf(v).trim());
    }
}
