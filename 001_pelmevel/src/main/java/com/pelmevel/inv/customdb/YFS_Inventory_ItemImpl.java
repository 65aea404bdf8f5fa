/*
 * Inventory item record that also carries an in-memory alert-raised flag, false until set.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Item;

public class YFS_Inventory_ItemImpl extends YFS_Inventory_Item
{
	private boolean _bIsAlertRaised 		= false;

	public boolean isAlertRaised() {
		return _bIsAlertRaised;
	}

	public void setIsAlertRaised(boolean b) {
		_bIsAlertRaised = b;
	}

}
