package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * Custom Implementation for YFS_INVENTORY_DEMAND_TYPE
 *
 *
 */
public class YFS_Inventory_Demand_TypeImpl extends YFS_Inventory_Demand_Type {
    /**
     * After the parent reads the XML, the key is set equal to the demand type code, so each demand
     * type code maps to exactly one key.
     */
    public YFS_Inventory_Demand_Type readXML(YFCElement element) {
		// call parent implementation
		YFS_Inventory_Demand_Type oOldEntity = super.readXML(element);

		// set the demand type key from the demand type read by the parent
		this.setInventory_Demand_Type_Key(this.getDemand_Type());

		// return old entity
		return oOldEntity;
	}
}
