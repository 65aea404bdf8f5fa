package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.util.YFCUtils;

import java.util.Comparator;

/** 
 * This class is used to sort the various list where all the objects in the list
 * are either YFS_Inventory_Item classes, YFS_INVENTORY_UPDATE_STRUCT or
 * YFS_Inventory_Supply_Mismatch.
 * This implements the Comparator interface and compares on 
 * Item ID, Product Class and Unit of measure
 */
public class YFSInvInventoryItemComparator implements Comparator
{

    public YFSInvInventoryItemComparator()
    {
    }

    /*
     *This compares 2 objects and compares the Item with another. 
     *Both objects are expected to be of the same type.
     */
    public int compare(Object obj1, Object obj2)
    {
        String key1 = null;
        String key2 = null;

        String item1;
        String pc1;
        String uom1;
        String item2;
        String pc2;
        String uom2;
        YFS_INVENTORY_MAIN_STRUCT oInv1 = null;
        YFS_INVENTORY_MAIN_STRUCT oInv2 = null;
        /*
         *The type of the first object decides how both objects are read
         */
        if (obj1 instanceof YFS_INVENTORY_UPDATE_STRUCT)
        {
            // Update structs with no inventory item sort before all others, and two such structs
            // compare equal.
            if ((((YFS_INVENTORY_UPDATE_STRUCT) obj1).oInv.oInventoryItem == null)
                    && (((YFS_INVENTORY_UPDATE_STRUCT) obj2).oInv.oInventoryItem == null))
                return 0;

            if (((YFS_INVENTORY_UPDATE_STRUCT) obj1).oInv.oInventoryItem == null)
                return -1;
            else if (((YFS_INVENTORY_UPDATE_STRUCT) obj2).oInv.oInventoryItem == null)
                return +1;

            item1 = ((YFS_INVENTORY_UPDATE_STRUCT) obj1).oInv.oInventoryItem.getItem_Id();
            pc1 = ((YFS_INVENTORY_UPDATE_STRUCT) obj1).oInv.oInventoryItem.getProduct_Class();
            uom1 = ((YFS_INVENTORY_UPDATE_STRUCT) obj1).oInv.oInventoryItem.getUom();

            item2 = ((YFS_INVENTORY_UPDATE_STRUCT) obj2).oInv.oInventoryItem.getItem_Id();
            pc2 = ((YFS_INVENTORY_UPDATE_STRUCT) obj2).oInv.oInventoryItem.getProduct_Class();
            uom2 = ((YFS_INVENTORY_UPDATE_STRUCT) obj2).oInv.oInventoryItem.getUom();
        }
        else if (obj1 instanceof YFS_Inventory_Supply_Mismatch)
        {
            
            oInv1 = ((YFS_Inventory_Supply_Mismatch)obj1).oInv;
            item1 = oInv1.sItemId;
            pc1 = oInv1.sProductClass;
            uom1 = oInv1.sUOM;
            
            oInv2 = ((YFS_Inventory_Supply_Mismatch)obj2).oInv;
            item2 = oInv2.sItemId;
            pc2 = oInv2.sProductClass;
            uom2 = oInv2.sUOM;
            
            
        }
            else
            {
                //it is assumed that the objects passed in are derived from YFS_Inventory_Item
                item1 = ((YFS_Inventory_Item) obj1).getItem_Id();
                pc1 = ((YFS_Inventory_Item) obj1).getProduct_Class();
                uom1 = ((YFS_Inventory_Item) obj1).getUom();

                item2 = ((YFS_Inventory_Item) obj2).getItem_Id();
                pc2 = ((YFS_Inventory_Item) obj2).getProduct_Class();
                uom2 = ((YFS_Inventory_Item) obj2).getUom();
            }
        //Pad each field to a fixed width,
        //so that the combined keys compare field by field
        item1 = YFCUtils.RPAD(item1, 40);
        pc1 = YFCUtils.RPAD(pc1, 10);
        uom1 = YFCUtils.RPAD(uom1, 40);

        // For example item "A", class "X" and UOM "EA" produce "A" plus 39 spaces, "X" plus 9
        // spaces, then "EA" plus 38 spaces.
        key1 = item1 + pc1 + uom1;

        item2 = YFCUtils.RPAD(item2, 40);
        pc2 = YFCUtils.RPAD(pc2, 10);
        uom2 = YFCUtils.RPAD(uom2, 40);

        key2 = item2 + pc2 + uom2;

        return YFCUtils.compareStrings(key1, key2);
    }
}
