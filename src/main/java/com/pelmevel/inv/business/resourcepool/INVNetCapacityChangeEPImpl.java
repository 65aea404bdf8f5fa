package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YCPExtension;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;

/**
 * Registered at "YFSContext.BEFORE_COMMIT" when yfs.persitCapacityAdjustments is true. The APIs
 * then leave the capacity consumption adjustments of the transaction in the transaction cache
 * (reserveItemInventory, reserveItemInventoryList, cancelReservation skip persisting them), so
 * the adjustments made to the same resource pool, day and reservation during the transaction add
 * up there. Before commit, this extension writes that net change once: the cached resource pool
 * consumption details and the pool consumption they adjust.
 */
public class INVNetCapacityChangeEPImpl implements YCPExtension {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVNetCapacityChangeEPImpl.class);

	public void contribute(YFSContext oEnv, String extensionPoint, Object contextObject) {
		// The timer is ended in the finally block, so it is closed even when persisting the cached
		// consumption details throws. That exception still propagates out of contribute to the
		// code running the BEFORE_COMMIT extensions.
		cat.beginTimer("INVNetCapacityChangeEPImpl.contribute");
		try {
			// Does nothing when the transaction made no capacity adjustment.
			INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
		} finally {
			cat.endTimer("INVNetCapacityChangeEPImpl.contribute");
		}
	}
}
