/*
 * Orders inventory update structs by their inventory item, comparing item ID, product class and
 * unit of measure in that order; structs whose item is null sort before those that have one.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.util.YFCUtils;

import java.util.Comparator;

public class YFSInvInventoryItemComparator implements Comparator
{
	public int compare(Object arg1, Object arg2)
	{
		//Following three parameters in that order must be matched
		if ( ( ((YFS_INVENTORY_UPDATE_STRUCT)arg1).oInv.oInventoryItem != null ) &&
			 ( ((YFS_INVENTORY_UPDATE_STRUCT)arg2).oInv.oInventoryItem != null ) )
		{
			String item1 = ((YFS_INVENTORY_UPDATE_STRUCT)arg1).oInv.oInventoryItem.getItem_Id();
			// The RPAD widths of 40, 10 and 40 put each field at a fixed offset, so item "A" with
			// class "BX" and item "AB" with class "X" no longer join into the same key.
			item1 = YFCUtils.RPAD(item1, 40);
			String pc1 = ((YFS_INVENTORY_UPDATE_STRUCT)arg1).oInv.oInventoryItem.getProduct_Class();
			pc1 = YFCUtils.RPAD(pc1, 10);
			String uom1 = ((YFS_INVENTORY_UPDATE_STRUCT)arg1).oInv.oInventoryItem.getUom();
			uom1 = YFCUtils.RPAD(uom1, 40);
			String str1 = item1 + pc1 + uom1;
			
			String item2 = ((YFS_INVENTORY_UPDATE_STRUCT)arg2).oInv.oInventoryItem.getItem_Id();
			item2 = YFCUtils.RPAD(item2, 40);
			String pc2 = ((YFS_INVENTORY_UPDATE_STRUCT)arg2).oInv.oInventoryItem.getProduct_Class();
			pc2 = YFCUtils.RPAD(pc2, 10);
			String uom2 = ((YFS_INVENTORY_UPDATE_STRUCT)arg2).oInv.oInventoryItem.getUom();
			uom2 = YFCUtils.RPAD(uom2, 40);
			String str2 = item2 + pc2 + uom2;
			
			// The compareStrings result is reduced to -1, 0 or 1.
			if ( YFCUtils.compareStrings(str1, str2) < 0 )
				return -1;
			else if ( YFCUtils.compareStrings(str1, str2) == 0 )
				return 0;
			else
				return 1;
		}
		
		// Reached only when at least one item is null: two null items are equal, otherwise the
		// null one comes first.
		boolean noItem1 = ((YFS_INVENTORY_UPDATE_STRUCT)arg1).oInv.oInventoryItem == null;
		boolean noItem2 = ((YFS_INVENTORY_UPDATE_STRUCT)arg2).oInv.oInventoryItem == null;
		if ( noItem1 && noItem2 )
			return 0;
		return noItem1 ? -1 : 1;
	}

}
