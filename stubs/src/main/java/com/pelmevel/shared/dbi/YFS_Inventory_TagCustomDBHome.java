// Stand-in for the host platform: custom home logic of YFS_Inventory_Tag.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCElement;

public interface YFS_Inventory_TagCustomDBHome {
    String getTagNumberFromCriteriaForItem(YFSContext ctx, YFCElement inventoryTagElement, YFS_Item item);
}
