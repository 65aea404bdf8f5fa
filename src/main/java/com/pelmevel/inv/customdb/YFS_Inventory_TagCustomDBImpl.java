/*
 * Finds the tag number of an item's inventory matching a criteria element. The element is read
 * into a new tag entity, which is handed to the inventory update component for the item's
 * organization code, and that component's tag lookup supplies the returned value.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Inventory_TagCustomDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;

public class YFS_Inventory_TagCustomDBImpl  implements
        YFS_Inventory_TagCustomDBHome {

    /**
     * @param inventoryTagElement
     *  criteria document for inventory tag
     * @return tag number of the inventory tag matching the criteria
     */
    public String getTagNumberFromCriteriaForItem(YFSContext ctx,
            YFCElement inventoryTagElement, YFS_Item item) {

        YFS_Inventory_Tag oTagCriteria = YFS_Inventory_Tag.newInstance(ctx);
        oTagCriteria.readXML(inventoryTagElement);

        String sTagKey = INVFactory.getInstance().getInventoryUpdate(ctx,
       		  item.getOrganization_Code()).  
                getTagNoFromCriteria(ctx, (YFCEntity) oTagCriteria, item);

        return sTagKey;
    }

}
