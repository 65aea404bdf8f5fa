/*
 * Reads a supply type from XML, then copies the supply type into the record's key, so after each
 * read the key equals the type.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.yfc.dom.YFCElement;

public class YFS_Inventory_Supply_TypeImpl extends YFS_Inventory_Supply_Type
{
	public YFS_Inventory_Supply_Type readXML( YFCElement element )
	{
		YFS_Inventory_Supply_Type oOldEntity = super.readXML( element );
		setInventory_Supply_Type_Key(getSupply_Type());		
		return oOldEntity;
	}
}
