// Stand-in for the host platform: custom home logic of YFS_Inventory_Item.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.ycp.YFSContext;

public interface YFS_Inventory_ItemCustomDBHome {
    boolean isTagControlledItemExistsInShipNode(YFSContext oEnv, String sShipNode);
}
