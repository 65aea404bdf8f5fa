/*
 * Resolves a tag number for an item from tag criteria given as XML. The element is read into a new
 * inventory tag entity created with the caller's context, and that entity and the item are handed
 * to the inventory update service, which returns the tag number.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Inventory_TagCustomDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCElement;

/**
 *
 * This class implements some custom DB related methods for YFS_InventoryTag.
 */
public class YFS_Inventory_TagCustomDBImpl implements YFS_Inventory_TagCustomDBHome
{

	/**
	 * @see com.pelmevel.shared.dbi.YFS_Inventory_TagCustomDBHome#getTagNumberFromCriteriaForItem(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.yfc.dom.YFCElement, com.pelmevel.shared.dbi.YFS_Item)
	 */
	public String getTagNumberFromCriteriaForItem(YFSContext ctx, YFCElement tagElem, YFS_Item item)
	{
		YFS_Inventory_Tag oTagCriteria = YFS_Inventory_Tag.newInstance(ctx);
		oTagCriteria.readXML( tagElem );		
		return INVFactory.getInstance().getInventoryUpdate().getTagNoFromCriteria(ctx, oTagCriteria, item);
	}

}
