/*
 * Totals on-hand and held supply for a ship node as supplies are passed through adjustQtys,
 * keeping each ONHAND and HELD record in its own list. Other supply types only update the ship
 * node.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.List;

public class YFS_Ship_Node_Supply 
{
	/**
	 * No method here changes the allocated, reserved or unpromised totals.
	 */
	public double dAllocatedQty = 0;
	public double dHardReservedQty = 0;
	public double dSoftReservedQty = 0;
	public double dSoftUnpromisedQty = 0;
	public double dHardUnpromisedQty = 0;
	public double dOnHandQty = 0;
	public double dOnHandHeldQty = 0;

	public YFS_Ship_Node oShipNode;
	public List colOnHandSupplyEx = new ArrayList();
	public List colOnHandHeldSupplyEx = new ArrayList();
	
	public void YFS_Ship_Node_Supply()
	{
	}

	public void adjustQtys(YFSContext oEnv, YFS_Inventory_Supply oSupplyEx)
	{
		// fillSupplyEx runs first, so the ship node read next is the one loaded from its key when
		// the supply lacked it.
		fillSupplyEx(oEnv, oSupplyEx);
		oShipNode = oSupplyEx.getShipNode(oEnv, false);
		if (YFCUtils.equals(oSupplyEx.getSupply_Type(), "ONHAND") == true)
		{
			dOnHandQty += oSupplyEx.getQuantity();
			colOnHandSupplyEx.add(oSupplyEx);
		}
		if (YFCUtils.equals(oSupplyEx.getSupply_Type(), "HELD") == true)
		{
			dOnHandHeldQty += oSupplyEx.getQuantity();
			colOnHandHeldSupplyEx.add(oSupplyEx);
		}
	}

	public static void fillSupplyEx(YFSContext oEnv, YFS_Inventory_Supply oSupplyEx) throws YFCException
	{
		// Loads the ship node and the inventory item by primary key only when the object is
		// missing and its key is not void; a lookup that returns null leaves the supply unchanged.
		if (oSupplyEx.getShipNode(oEnv, false) == null &&
			YFCUtils.isVoid(oSupplyEx.getShipnode_Key()) == false)
		{
			YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, oSupplyEx.getShipnode_Key());
			if (oShipNode != null)
				oSupplyEx.setShipNode(oShipNode);
		}
		if (oSupplyEx.getInvItem() == null &&
			YFCUtils.isVoid(oSupplyEx.getInventory_Item_Key()) == false)
		{
			YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oSupplyEx.getInventory_Item_Key());
			if (oInvItem != null)
				oSupplyEx.setInvItem(oInvItem);
		}
	}
}
