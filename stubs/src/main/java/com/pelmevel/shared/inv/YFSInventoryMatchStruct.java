// Stand-in for the host platform: a quantity matched between one supply and one demand.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;

public class YFSInventoryMatchStruct {
    public YFS_Inventory_Supply oMatchedSupply;
    public YFS_Inventory_Demand oMatchedDemand;
    public double dQuantity;
}
