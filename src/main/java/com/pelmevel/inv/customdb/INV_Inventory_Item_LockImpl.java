/*
 * Adds an in-memory lock manager override flag to the inventory item lock entity. It defaults to
 * false, is stored by setInvenotryLockManagerOverride and is read through the protected getter.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.INV_Inventory_Item_Lock;

public class INV_Inventory_Item_LockImpl extends INV_Inventory_Item_Lock {
	private boolean bInventoryLockManagerOverride= false;

    protected boolean isInventoryLockManagerOverridden() {
    	return bInventoryLockManagerOverride;
    }
	
	@Override
	public void setInvenotryLockManagerOverride(boolean override) {
		bInventoryLockManagerOverride=override;
		
	}

}
