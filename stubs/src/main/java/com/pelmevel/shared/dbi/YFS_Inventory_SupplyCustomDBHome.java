// Stand-in for the host platform: custom home logic of YFS_Inventory_Supply.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.ycp.YFSContext;

public interface YFS_Inventory_SupplyCustomDBHome {
    boolean isTaggedInventoryExistsInShipNode(YFSContext oEnv, String sShipNode);
}
