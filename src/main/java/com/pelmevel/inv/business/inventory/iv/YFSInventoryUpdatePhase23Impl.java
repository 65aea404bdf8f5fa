/*
 * Extends the Phase 2.2 behaviour to supply. Updates by change quantity and by absolute quantity
 * go to the integration manager from SIVFactory, while the supply-change event hook only logs. An
 * organization whose inventory is kept externally gets no update and a null result. Its own eager
 * singleton hides the parent's static getInstance.
 */
package com.pelmevel.inv.business.inventory.iv;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.siv.SIVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;

public class YFSInventoryUpdatePhase23Impl extends YFSInventoryUpdatePhase22Impl {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdatePhase23Impl.class);
	
    private static YFSInventoryUpdatePhase23Impl _instance = new YFSInventoryUpdatePhase23Impl();
	
	public static YFSInventoryUpdatePhase23Impl getInstance () {
		return _instance;
	}
	
	
	/**
	 * Delegates the supply update to the integration manager, unless inventory
	 * is kept externally or the onhand supply update is disabled for SIM.
	 */
	@Override
	public YFS_Inventory_Supply updateSupply( YFSContext oEnv, YFS_Inventory_Supply oAdjustSupply, double dChangeQty, String sShipNodeAvailType, boolean bLock, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bCanGoNegative ) 
	{
	    cat.beginTimer("updateSupply");
	    try 
	    {
	        cat.debug("Inside update supply");
	        // A flag of "Y" ends the call before any integration work; unlike
	        // updateSupplyForAbsQty, oInv and its organization are not null-checked here.
	        if(YFCCommon.equals(oInv.oInventoryOrganization.getInventory_Kept_Externally(),"Y")) 
	        {
	            return null;
	        }

	        // for SIM the onhand supply is not updated here
	        if (disableOnhandSupplyUpdateForSIM (oEnv, oAdjustSupply)) 
	        {
	            cat.debug("No supply update required for onhand supply for SIM");
	            // Same null result as the externally-kept case.
	            return null;
	        }
	        SIVFactory.getInstance().getIntegrationManager().updateSupply(oEnv, oAdjustSupply, dChangeQty, sShipNodeAvailType, bLock, oInv, bCanGoNegative);
	        // Records the full requested change as the adjusted quantity, so a change of -3 sets
	        // -3, without reading anything back from the integration manager.
	        oAdjustSupply.setAdjustedQty(dChangeQty);
	        return oAdjustSupply;

	    }
	    finally 
	    {
	        // Runs on every exit, including the null returns and exceptions, so the timer is
	        // always closed.
	        cat.endTimer ("updateSupply");
	    }
	}
	
    @Override
    public YFS_Inventory_Supply updateSupplyForAbsQty(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) 
    {
        // If oInv or its organization is null, the flag is skipped and the update still goes to
        // the integration manager.
        if(stUpd.oInv != null && stUpd.oInv.oInventoryOrganization != null && 
           YFCCommon.equals(stUpd.oInv.oInventoryOrganization.getInventory_Kept_Externally(),"Y"))
        {
           return null;
        } 
        SIVFactory.getInstance().getIntegrationManager().updateSupplyForAbsQty(oEnv, stUpd);

        // Both paths return null, so this variant never hands a supply record back.
        return null;
    }
    
    @Override
    protected void raiseSupplyChangeEventIfRequired(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply, double dChangeQty) 
    {
        cat.debug("Not raising SUPPLY_CHANGE_LIST event since IV is the supply master");
    }

    @Override
    protected void setAdjustmentTypeIntoUpdateStruct (YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) 
    {
        cat.debug ("YFSInventoryUpdatePhase23Impl.setAdjustmentTypeIntoUpdateStruct() called");
        
        // Reads stUpd.oInv without a null check, so it must be set before this is called.
        stUpd.oInv.sAdjustmentType = stUpd.sAdjustmentType;
    }

}
