/*
 * Sends demand updates to the integration manager from SIVFactory instead of the inherited update
 * logic, and turns the demand-change event hook into a debug log. A single eagerly built instance
 * is returned by getInstance.
 */
package com.pelmevel.inv.business.inventory.iv;

import com.pelmevel.inv.business.inventory.YFSInventoryUpdateImpl;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.siv.SIVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;

public class YFSInventoryUpdatePhase22Impl extends YFSInventoryUpdateImpl {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdatePhase22Impl.class);
	
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static YFSInventoryUpdatePhase22Impl _instance = new YFSInventoryUpdatePhase22Impl();
	
	public static YFSInventoryUpdatePhase22Impl getInstance () {
		return _instance;
	}

	@Override
	public void updateDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            YFS_Inventory_Demand oAdjustDemand, double dChangeQty) {

        // No super call is made; the change quantity goes straight to the integration manager.
        SIVFactory.getInstance().getIntegrationManager().updateDemand(oEnv, oInv, oAdjustDemand, dChangeQty);
    }

    @Override
    protected void raiseDemandChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty) {
        cat.debug("Not raising the event since IV is the demand master");
    }
}
