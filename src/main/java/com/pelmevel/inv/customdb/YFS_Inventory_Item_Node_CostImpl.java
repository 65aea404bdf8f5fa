/*
 * Inventory item node cost record adding nothing to its base class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;

public class YFS_Inventory_Item_Node_CostImpl extends
		YFS_Inventory_Item_Node_Cost {

}
