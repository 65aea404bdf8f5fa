/*
 * Extends the item-node velocity dump entity. Its inventory item is loaded from the context cache
 * using the stored inventory item key. toString lists the item key, ship node, server id and
 * quantity change for logging.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity_Dump;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;

public class YFS_Item_Node_Velocity_DumpImpl extends
		YFS_Item_Node_Velocity_Dump {

	/**
	 * Loads the inventory item
	 */
	protected void loadinventoryItem() 
	{
		setInventoryItem(INVFactory.getCache((YFSContext) getDBContext()).
				getInventoryItem((YFSContext)getDBContext(), getInventory_Item_Key()));
	}
	
	public String toString()
	  {
	    StringBuilder sb = new StringBuilder(
	      "ItemNodeVelocityDump");
	    sb.append("[").append("InventoryItemKey")
	      .append('=').append(super.getInventory_Item_Key())
	      .append(',').append("ShipNode")
	      .append('=').append(super.getShip_Node())
	      .append(',').append("ServerID")
	      .append('=').append(super.getServer_Id())
	      .append(',').append("QuantityChange")
	      .append('=').append(super.getQuantity_Change())
	      .append(']');
	    return sb.toString();
	  }	
	
}
