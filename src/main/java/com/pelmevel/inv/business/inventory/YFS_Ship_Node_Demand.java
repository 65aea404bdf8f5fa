/*
 * Totals the quantity of ALLOCATED demands passed in one at a time through adjustQtys, and keeps
 * those demand records.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.util.YFCUtils;

import java.util.ArrayList;
import java.util.List;

public class YFS_Ship_Node_Demand 
{
	public double dAllocatedQty = 0;

	public YFS_Ship_Node oShipNode;
	public List colAllocatedDemandEx = new ArrayList();
	
	public void YFS_Ship_Node_Demand()
	{
	}

	public void adjustQtys(YFS_Inventory_Demand oDemandEx)
	{
		// The ship node is overwritten on every call, including for non-allocated demands, so it
		// ends as the last demand's node.
		oShipNode = oDemandEx.getShipNode();
		if (YFCUtils.equals(oDemandEx.getDemand_Type(), "ALLOCATED") == true)
		{
			dAllocatedQty += oDemandEx.getQuantity();
			colAllocatedDemandEx.add(oDemandEx);
		}
	}
}
