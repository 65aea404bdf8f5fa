/*
 * Inventory item entity that records whether an alert was already raised for it and makes three
 * alert getters throw. It loads its node-independent lock rows, indexed by demand type, under a
 * temporarily changed isolation level, and computes its alert item identifier once.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;
import com.pelmevel.shared.dbi.YFSRealTimeMonitorJob;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.HashSet;
import java.util.Set;

/**
 * inventory_item entity.
 */

public class YFS_Inventory_ItemImpl extends YFS_Inventory_Item implements
		YFSRealTimeMonitorJob {

	/**
	 * Passed to indexedListWithWhere so the loaded lock list is indexed by DemandType; filled once
	 * in the static block below.
	 */
	private static final Set<String> setInventoryItemLockColumnsToIndex = new HashSet<String>();

	// variable to track if the item has already raised alert for
	// its updation.
	private boolean _bIsAlertRaised = false;
	static {
		setInventoryItemLockColumnsToIndex.add("DemandType");
	}

	public boolean isAlertRaised() {
		return _bIsAlertRaised;
	}

	public void setIsAlertRaised(boolean b) {
		_bIsAlertRaised = b;
	}

	/*
	 * These methods are not supported on this entity.
	 */
	public String getInventory_Alert_Key() {
		// Every call to these three getters throws, whatever the entity's state.
		throw new UnsupportedOperationException();
	}

	public String getProcessed_Flag() {
		throw new UnsupportedOperationException();
	}

	public String getPurpose() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Loads all INV_Inventory_Item_Lock without a ship node against the
	 * current InventoryItem using PLTQueryBuilder
	 */
	protected void loadInventoryItemLockList() {
		final PLTQueryBuilder qry = new PLTQueryBuilder(
				(YFCEntityDBHome) INV_Inventory_Item_LockDBHome.getInstance(), true);
		qry.appendString("INVENTORY_ITEM_KEY", "=", this
				.getInventory_Item_Key());
		// Only lock rows with a void SHIP_NODE are loaded, so node-specific locks for this item
		// are left out.
		qry.appendAND().appendVoid("SHIP_NODE");
		
		// The saved state is restored in the finally block, so the context's isolation level comes
		// back even when the query throws.
		final Object oIsolationState = getDBContext().getIsolationLevelState();
		try {
			getDBContext().setIsolationLevel(1, new int[]{ -1 });
			setInventoryItemLockList(INV_Inventory_Item_LockDBHome.getInstance()
					.indexedListWithWhere(getDBContext(), qry, Integer.MAX_VALUE,
							null, setInventoryItemLockColumnsToIndex));
		} finally {
			getDBContext().resetIsolationLevelState(oIsolationState);
		}				
	}

	String sItemIdentifier = null;

	public String getItemIdentifier() {
		// Built from organization, item, product class and UOM on first call; later changes to
		// those fields do not refresh the cached value.
		if (sItemIdentifier == null) {
			sItemIdentifier = INVFactory.getInstance()
					.getInventoryAlertItemIdentifier(getOrganization_Code(),
							getItem_Id(), getProduct_Class(), getUom());
		}

		return sItemIdentifier;
	}
}
