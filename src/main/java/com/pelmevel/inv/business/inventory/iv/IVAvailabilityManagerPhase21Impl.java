/*
 * Overrides the availability-check lock so that it takes no lock on the inventory item and only
 * logs a message through the hot SKU manager.
 */
package com.pelmevel.inv.business.inventory.iv;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;

public class IVAvailabilityManagerPhase21Impl extends
		IVAvailabilityManagerPhase20Impl {

    private static YFCLogCategory cat = YFCLogCategory.instance(IVAvailabilityManagerPhase21Impl.class);
	
	
    @Override
	public void lockInventoryItemForAvailabilityCheck(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv)
	{
        // Both leading arguments are null; only the message text is passed, and no other work is
        // done.
        YFSAvailHotSkuManager.logExtraMessage (null, 
                                               null, 
                                               "Not locking as IV Integration Phase 2.1 or greater is enabled.");
    }

}
