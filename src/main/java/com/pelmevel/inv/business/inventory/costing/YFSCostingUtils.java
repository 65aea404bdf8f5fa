/*
 * Reads the inventory item record for an item, UOM, product class, ship node and organization
 * through the availability manager. It first builds the main inventory structure and then resolves
 * the item from it.
 */
package com.pelmevel.inv.business.inventory.costing;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;

public class YFSCostingUtils
{
    public static YFS_Inventory_Item readInventoryItem(YFSContext oEnv, String sItemId,
            String sProductClass, String sUom, String sShipNode, String sOrganizationCode)
    {
        YFS_Inventory_Item oInvItem=null;
        // The organization code is passed in two argument positions and the remaining arguments
        // are left empty or null.
        YFS_INVENTORY_MAIN_STRUCT oInv = YFSAvailabilityManagerImpl.getInstance().getInvMainStruct(oEnv,sItemId,sUom,sProductClass,"","",sShipNode,null,sOrganizationCode,null,sOrganizationCode,null);
    	oInvItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv,oInv);
        return(oInvItem);
    }
}
