/*
 * Wraps a copy of one inventory item lock record, together with the action to apply, as a task for
 * an executor. When run, it queues itself on the shared manager and, if no other caller is already
 * draining the queue, drains it on this thread.
 */
package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.dbi.INV_Inventory_Item_Lock;
import com.pelmevel.yfc.log.YFCLogCategory;

import java.util.concurrent.Callable;

/**
 * This class is responsible to hold the execution of each operation request to
 * the database.
 * 
 */
public class INVInventoryItemLockJob implements Callable{

	private static YFCLogCategory cat = YFCLogCategory.instance(INVInventoryItemLockJob.class);

	private INV_Inventory_Item_Lock oLock = null;

	private String sAction = null;
	private INVInventoryItemLockJob() {

	}

	public INVInventoryItemLockJob(INV_Inventory_Item_Lock oOtherLock, String sReqAction) {
		oLock = INV_Inventory_Item_Lock.newInstance();
		oLock.copyFrom(oOtherLock);
		sAction = sReqAction;
	}

	public String getAction() {
		return sAction;
	}

	public INV_Inventory_Item_Lock getInventoryItemLock() {
		return oLock;
	}

	@Override
	public Object call() throws Exception {
		// Queue first, so the job is applied either here or by the thread that is already
		// draining.
		INVInventoryItemLockManager.getInstance().addPendingJob(this);
		if (INVInventoryItemLockManager.getInstance().requestToExecute()) {
			INVInventoryItemLockManager.getInstance().executePendingJobs();
		}
		return null;
	}
}
