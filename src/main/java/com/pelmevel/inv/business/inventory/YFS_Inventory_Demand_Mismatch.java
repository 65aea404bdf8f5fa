/*
 * Demand record subclass that adds public working fields for comparing records: new, processed and
 * changed flags, a difference quantity, an expected quantity, and attached inventory and item
 * objects.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.customdb.YFS_Inventory_DemandImpl;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;

public class YFS_Inventory_Demand_Mismatch extends YFS_Inventory_DemandImpl {
	public boolean bNew = false;
	public boolean bProcessed = false;
	public double dDiffQty = 0.0;
	public double dExpectedQty = 0.0;
	public YFS_INVENTORY_MAIN_STRUCT oInv = null;
	public YFS_Item oItem;
    public boolean bChanged = false;
    
	public YFS_Inventory_Demand_Mismatch()
	{
		dDiffQty = 0.0;
	}
	public YFS_Inventory_Demand_Mismatch(YFSContext oEnv)
	{
		setDBContext(oEnv);
		dDiffQty = 0.0;
	}

}
