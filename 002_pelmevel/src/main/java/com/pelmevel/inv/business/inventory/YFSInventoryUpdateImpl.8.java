package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.business.resourcepool.INVNodeCapacityAdjustmentStructImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.inv.core.INVItemNodeVelocityDumpCacheImpl;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

	/*
	 * Updates YFS_INVENTORY_DEMAND
	 * _____________________________
	 * When inventory items are locked during adjustments and no lock is held
	 * here, a new record is inserted into YFS_INVENTORY_DEMAND_ADDNL.
	 * Otherwise an existing demand record is updated, or a new record is
	 * inserted into YFS_INVENTORY_DEMAND.
	 */
	@Override
	public void updateDemand(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Demand oAdjustDemand, 
			double dChangeQty) {
		try {
			cat.beginTimer("updateDemand");
			if (oInv.bExternalAvailability) {
				//demand is not updated for external availability
				return;
			}					
			String sKey = "";
			String sBackUPAddnlDemandKey = "";
			YFS_Inventory_Demand oUpdateDemand = null;
			boolean oInvUpdated = false;
			INVMassAdjustInventoryDriver oMassDriver = 
					INVMassAdjustInventoryDriver.getInstance(oEnv);
			// Three paths: without a lock and without hot-SKU item locking, an existing demand row
			// is updated in place; without a lock but with hot-SKU item locking, nothing is
			// updated and the change goes into a new additional-demand row; with a lock, or when
			// consolidating additional inventory, the row is looked up and reread under a row
			// lock.
			if(!oInv.bLock && !oInv.bFromConsolidateAddnlInv){
				if(!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments){
					if (YFCCommon.isVoid(oAdjustDemand.getInventory_Demand_Key())){
						oUpdateDemand = checkExistingDemand(oEnv, oAdjustDemand);				
					} else{ //the demand key is already known
						oUpdateDemand = oAdjustDemand;
					}
				}
			}
			else {
				if(YFCUtils.isVoid(oAdjustDemand.getInventory_Demand_Key()))
				{
					YFS_Inventory_Demand oTempDemand = checkExistingDemand(oEnv, oAdjustDemand);
					if (oTempDemand != null)
						sKey = oTempDemand.getInventory_Demand_Key();
					if (oInv.bFromConsolidateAddnlInv)
						oUpdateDemand = oTempDemand;
				}
				else
					sKey = oAdjustDemand.getInventory_Demand_Key();
				// The row is reread with a waiting lock only when a lock is requested; on the
				// consolidation path without a lock, the unlocked lookup result is used as is.
				if(oInv.bLock && !YFCUtils.isVoid(sKey)){
					oUpdateDemand = YFS_Inventory_DemandDBHome.getInstance()
									.selectWithPKForUpdWait(oEnv, sKey);
				}					
			}
			if (oUpdateDemand != null){
				// dChangeQty is a signed delta, e.g. a row at 10 with a change of -3 becomes 7;
				// the row stays even when it reaches zero.
				oUpdateDemand.setQuantity(
						oUpdateDemand.getQuantity() + dChangeQty);
			
				//always update the tag key as well, regardless of whether it has changed or not.
				//a null tag key also replaces the demand tag.
			    oUpdateDemand.setInventory_Tag_Key(
			    oAdjustDemand.getInventory_Tag_Key());
			if(oMassDriver.isEnabled())
			    oMassDriver.updateInventoryDemand(oEnv, oUpdateDemand);
			else
				oUpdateDemand.update();
			oInvUpdated = true;
			sKey = oUpdateDemand.getInventory_Demand_Key();
			}
			else {
				if(!oInv.bLock && !oInv.bFromConsolidateAddnlInv &&
						YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments){
					//Insert into inventory_demand_addnl
					YFS_Inventory_Demand_Addnl oInsertDemandAddnl = YFS_Inventory_Demand_Addnl.newInstance(oEnv);
					oInsertDemandAddnl.copyFrom(YFSAdditionalSupplyDemandManager.createDemandAddnl(oAdjustDemand));	
					oInsertDemandAddnl.setNewRecord(true);					
					oInsertDemandAddnl.setQuantity(dChangeQty);
					//Just set it to high date if its not set.
					if (oInsertDemandAddnl.getDemand_Cancel_Date() == null){
						YFCDate tTempDate = YDate.getHighDate();
						oInsertDemandAddnl.setDemand_Cancel_Date(tTempDate);
					}
					oInsertDemandAddnl.insert();	
					oInvUpdated = true;
					sBackUPAddnlDemandKey = oInsertDemandAddnl.getInventory_Demand_Addnl_Key();					
					YFS_Inventory_Demand oExistingDemand = null;
					if (oInv.bInsertDemandDetails)
					{
						// On database type 3 the extra lookup is skipped when timeout locking is
						// on; sKey then falls back to the additional-demand key, so demand details
						// hang off that key.
						if (oEnv.getDBType(YFS_Inventory_DemandDBHome.getInstance()) == 3) {
							if (!YFSAvailHotSkuManager.bUseTimeOutLocking)
								oExistingDemand = checkExistingDemand(oEnv, oAdjustDemand);	
						}
						else
							oExistingDemand = checkExistingDemand(oEnv, oAdjustDemand);
					}
					// sKey decides which demand key the detail row is attached to below; the
					// additional-demand key is also kept apart so the detail update can be retried
					// with it.
					if (oExistingDemand != null){	
						sKey = oExistingDemand.getInventory_Demand_Key();						
					}else{						
						sKey = oInsertDemandAddnl.getInventory_Demand_Addnl_Key();
					}			
				}else{
					YFS_Inventory_Demand oInsertDemand = YFS_Inventory_Demand.newInstance(oEnv);
					oInsertDemand.copyFrom(oAdjustDemand);	
					oInsertDemand.setNewRecord(true);					
					oInsertDemand.setQuantity(dChangeQty);
					//Just set it to high date if its not set.
					if (oInsertDemand.getDemand_Cancel_Date() == null){
						YFCDate tTempDate = YDate.getHighDate();
						oInsertDemand.setDemand_Cancel_Date(tTempDate);
					}				
					if(oMassDriver.isEnabled())
						oMassDriver.insertInventoryDemand(oEnv, oInsertDemand);
					else
						oInsertDemand.insert();
					oInvUpdated = true;
					sKey = oInsertDemand.getInventory_Demand_Key();
				}
			}

			// Monitoring activity and item velocity are only recorded when a demand or
			// additional-demand row was actually written.
			if (oInvUpdated) {
				boolean bMonRuleExists = (oInv.oInvMonitorRule != null && !YFCCommon.equals(
						oInv.oInvMonitorRule.getDisable_Flag(), "Y")) ||
					(oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(
									oInv.oNodeLevelInvMonitorRule.getDisable_Flag(), "Y"));

				if (bMonRuleExists) {
					INVTransactionCache oTransCache = 
						(INVTransactionCache )oEnv
						.getTransactionCache("INV");
					oTransCache.updateActivityQuantity(oEnv, oInv.sOrganizationCode, 
						oAdjustDemand.getInventory_Item_Key(),	oAdjustDemand.getShipnode_Key(), 
						dChangeQty, oAdjustDemand.getDemand_Ship_Date());
				}
				
				if(cat.isDebugEnabled()){
					boolean bIsVelocityTracked = INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInv.sOrganizationCode);
					boolean bIsForMonitoringItemsOnly = INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityEnabledForMonitoringItemsOnly(oEnv, oInv.sOrganizationCode);
					String sConsiderUnassignedDemands = YFSSystem.getProperty("yfs.considerUnassignedDemands");
					
					if(cat.isDebugEnabled()){
						cat.debug("Item Velocity Determination Variables");
						cat.debug("InventoryItem ("+oAdjustDemand.getInventory_Item_Key()+")" + 
								" for node (" + oAdjustDemand.getShipnode_Key()+")");
						cat.debug("Item Velocity Being Tracked=" + bIsVelocityTracked);
						cat.debug("Monitor Rule Exists=" + bMonRuleExists);
						cat.debug("Track Item Velocity For Monitoring Items Only="+bIsForMonitoringItemsOnly);
						cat.debug("Consider Unassigned Demands="+sConsiderUnassignedDemands);
					}
				}
				
				
				// Velocity is recorded only when tracking is on for the organization, the item is
				// monitored or tracking is not limited to monitored items, and the demand has a
				// node, unassigned demands are allowed, or no monitor rule applies.
				if (INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oEnv, oInv.sOrganizationCode) &&
						(bMonRuleExists || !INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityEnabledForMonitoringItemsOnly(oEnv, oInv.sOrganizationCode)) &&
						(!YFCCommon.isVoid(oAdjustDemand.getShipnode_Key()) || YFCCommon.equals("Y", YFSSystem.getProperty("yfs.considerUnassignedDemands")) || !bMonRuleExists)){								
					INVItemNodeVelocityDumpCacheImpl.getInstance().updateVelocityChange(
							oAdjustDemand.getInventory_Item_Key(),
							oAdjustDemand.getShipnode_Key(),dChangeQty);
				}
			}
			
			//Total demand on YFS_INVENTORY_TAG is only updated when the record is to be locked.
			//Wherever the instruction in the process is to lock the record, we will go ahead and
			//update the total demand. If the instruction is to not lock, we will not update the demand.
			if(!YFCUtils.isVoid(oAdjustDemand.getInventory_Tag_Key()) &&
					!YFCUtils.equals(oAdjustDemand.getInventory_Tag_Key(),"NO_TAG_FOUND")) {
				if (oInv.bLock) {
					YFS_Inventory_Tag oTag = oAdjustDemand.getTag();
					if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag))
						YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
					if(YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")){
						oTag.setTotal_Demand(oTag.getTotal_Demand() + dChangeQty);
					}
					try{
						oTag.update();
					}catch (YFCException yex){
						// YFC0009 is handled by rereading the tag and applying the same delta once
						// more; a second failure of the update is not caught.
						if (yex.getLastErrorCode().equals("YFC0009")){
							//reread the tag and apply the change again
							oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(oEnv, oTag.getPrimaryKey());
							if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag))
								YFSAvailabilityManagerImpl.getInstance().readUseTotalFieldsForTagRule(oEnv, oInv);
							if(YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")){
								oTag.setTotal_Demand(oTag.getTotal_Demand() + dChangeQty);
							}
							oTag.update();
						}
						else throw yex;
					}
				} else {
					cat.debug("Skip updating total demand field for inventory tag.");
				}				
			}
			
			try{
				updateDemandDetails(oEnv, oInv, sKey, dChangeQty,oAdjustDemand);
			}catch (YFCDBException e){
				// The detail update is retried with the additional-demand key only when such a row
				// was inserted in this call; otherwise the database error is passed on.
				if (YFCUtils.isVoid(sBackUPAddnlDemandKey)){
					throw e;
				}
				else{
					//retry the demand details with the additional demand key
					updateDemandDetails(oEnv, oInv, sBackUPAddnlDemandKey, dChangeQty,oAdjustDemand);										
				}
			}
			
			if(oAdjustDemand.isInvResPoolConsmptnRequired()){				
				INVNodeCapacityAdjustmentStruct struct = new INVNodeCapacityAdjustmentStructImpl(oInv,oAdjustDemand,dChangeQty,null,false);
				INVFactory.getInstance().getCapacityManager().handleCapacityAllocation(oEnv, struct);			
			}
		} finally {
			cat.endTimer("updateDemand");
		}
	}	

	
	
	/**
	 * Keeps the per-order-line demand detail in step with the delta. The detail row is searched
	 * across every demand row sharing the demand's bucket key plus sKey, so a detail row filed
	 * under a sibling key is still found.
	 */
	private void updateDemandDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			String sDemandKey, double dQty , YFS_Inventory_Demand oAdjustDemand)
	{
		if (!oInv.bInsertDemandDetails)
			return;
		// For an IBA update the details of the listed order lines are deleted under this demand
		// key and no quantity is applied.
		if (oInv.bUpdateDemandForIBA)
		{				
			if (oAdjustDemand.getDemandDtlsOrderLineKeySet() != null
					&& !oAdjustDemand.getDemandDtlsOrderLineKeySet().isEmpty())
				deleteDemandDetailsForIBAUpdate(oEnv, sDemandKey,
						oAdjustDemand.getDemandDtlsOrderLineKeySet());
			return;
		}

		PLTQueryBuilder qryInventoryDemand = 
				getInventoryDemandWC(oAdjustDemand);
		
		List<YFS_Inventory_Demand> inventoryDemandRecords = 
				YFS_Inventory_DemandDBHome.getInstance()
				    .listWithWhere(oEnv, qryInventoryDemand,Integer.MAX_VALUE);
		
		HashSet<String> demandKeys = new HashSet<String>();
		
		if(inventoryDemandRecords.size()>0)
		{
			for(YFS_Inventory_Demand oInvDemand: inventoryDemandRecords)
				demandKeys.add(oInvDemand.getInventory_Demand_Key());
		}
		
		demandKeys.add(sDemandKey);
		
		PLTQueryBuilder qryInventoryDemandecords = 
				getInventoryDemandDtlWC(oInv,demandKeys);
		YFS_Inventory_Demand_Dtls oNewDemandDetails = 
				YFS_Inventory_Demand_DtlsDBHome.getInstance().selectWithWhere(oEnv,qryInventoryDemandecords);
		if (oNewDemandDetails != null) {
			oNewDemandDetails.setQuantity(oNewDemandDetails.getQuantity()
					+ dQty);
			// A detail row that reaches zero is deleted rather than kept at zero, e.g. 5 plus -5.
			if(YFCDoubleUtils.equals(oNewDemandDetails.getQuantity(),0.0))
				oNewDemandDetails.delete();
			else
				oNewDemandDetails.update();
		} else if (YFCDoubleUtils.greaterThan(dQty,0.0)){
			oNewDemandDetails = YFS_Inventory_Demand_Dtls.newInstance(oEnv);
			oNewDemandDetails.setInventory_Demand_Key(sDemandKey);
			oNewDemandDetails.setOrder_Line_Key(oInv.orderLineKey);
			oNewDemandDetails.setQuantity(dQty);
			oNewDemandDetails.insert();
		}
	}
	
	/**
	 * Matches detail rows for any of the given demand keys and the current order line; the set
	 * always holds at least the demand key added by the caller.
	 */
	static PLTQueryBuilder getInventoryDemandDtlWC(YFS_INVENTORY_MAIN_STRUCT oInv,
			HashSet<String> setDemandKeys)
	{
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Demand_DtlsDBHome.getInstance());
		bldr.appendStringForIN("INVENTORY_DEMAND_KEY", setDemandKeys.toArray(new String[setDemandKeys.size()]));
		bldr.appendAND().appendString("ORDER_LINE_KEY", "=", oInv.orderLineKey);
		return bldr;
	}
	

	/**
	 * Runs a raw DELETE built from the where clause; SQL errors are rethrown as YFCException and
	 * the statement is always closed.
	 */
	private static void deleteDemandDetailsForIBAUpdate(YFSContext oEnv, String sDemandKey,
			Set colDemandDtlsOrderLineKeySet) {
		PLTQueryBuilder sbClause = getWhereClauseDeleteDemandDetails(sDemandKey,
				colDemandDtlsOrderLineKeySet);
		Statement stmt = null;
		try {
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv,
					YFS_Inventory_Demand_DtlsDBHome.getInstance())
					.createStatement();
			cat.sqldebug("Executing sql [ " + sbClause.getReadableWhereClause());
			stmt.executeUpdate(sbClause.getReadableWhereClause(true));
		} catch (SQLException ex) {
			throw new YFCException(ex);
		} finally {
			YFSDBHome.closeStatement(stmt);
		}
	}
	
	/**
	 * The delete is limited to one demand key and the given order lines; callers pass only a
	 * non-empty set.
	 */
	private static PLTQueryBuilder getWhereClauseDeleteDemandDetails(
			String sDemandKey,
			Set colDemandDtlsOrderLineKeySet) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("DELETE FROM YFS_INVENTORY_DEMAND_DTLS").appendWHERE();
		qBldr.appendString("INVENTORY_DEMAND_KEY", "=", sDemandKey).appendAND();
		qBldr.appendStringForIN("ORDER_LINE_KEY",
				(String[]) colDemandDtlsOrderLineKeySet.toArray(new String[0]));	
		return qBldr;
	}

	/**
	 * When mass adjustment is enabled the lookup goes through the driver's cache instead of the
	 * database, so rows it inserted in the same batch are visible.
	 */
	@Override
	public YFS_Inventory_Demand checkExistingDemand(YFSContext oEnv,
			YFS_Inventory_Demand oDemand) {
		INVMassAdjustInventoryDriver oMassDriver = 
				INVMassAdjustInventoryDriver.getInstance(oEnv);
		PLTQueryBuilder bldr = getInventoryDemandWC(oDemand);
		YFS_Inventory_Demand oInvDemand = null;
		if(oMassDriver.isEnabled())
			oInvDemand = oMassDriver.getExistingInventoryDemandFromCache(oEnv, oDemand, bldr);
		else
		    oInvDemand = YFS_Inventory_DemandDBHome.getInstance().selectWithWhere(oEnv,bldr);
		return oInvDemand;	
	}
	
	
	/**
	 * Builds the key that identifies one demand bucket: item, demand type, tag, node, owner,
	 * segment, segment type, ship date, cancel date, min ship-by date and demand reference. Empty
	 * values are matched against a single blank column value rather than NULL, so inserts must
	 * store the same blank form or later lookups will miss the row.
	 */
	PLTQueryBuilder getInventoryDemandWC(YFS_Inventory_Demand oDemand){
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
		bldr.appendString("INVENTORY_ITEM_KEY", "=", oDemand.getInventory_Item_Key());
		bldr.appendAND().appendString("DEMAND_TYPE", "=", oDemand.getDemand_Type());
		if(YFCUtils.isVoid(oDemand.getInventory_Tag_Key()))
		{
			bldr.append(" AND INVENTORY_TAG_KEY = ' '");
		}
		else 
		{
			bldr.appendAND().appendString("INVENTORY_TAG_KEY", "=", oDemand.getInventory_Tag_Key());
		}
		
		if(YFCUtils.isVoid(oDemand.getShipnode_Key()))
		{
		    bldr.append(" AND SHIPNODE_KEY = ' '");
		}
		else
		{
			bldr.appendAND().appendString("SHIPNODE_KEY", "=", oDemand.getShipnode_Key());
		}
		
		if(YFCUtils.isVoid(oDemand.getOwner_Key()))
		{
		    bldr.append(" AND OWNER_KEY = ' '");
		}
		else
		{
			bldr.appendAND().appendString("OWNER_KEY", "=", oDemand.getOwner_Key());
		}
		
		if(YFCUtils.isVoid(oDemand.getSegment()))
		{
			bldr.append(" AND SEGMENT = ' '");
		}
		else
		{
			bldr.appendAND().appendString("SEGMENT", "=", oDemand.getSegment());
		}
		
		if(YFCUtils.isVoid(oDemand.getSegment_Type()))
		{
		    bldr.append(" AND SEGMENT_TYPE = ' '");
		}
		else
		{
			bldr.appendAND().appendString("SEGMENT_TYPE", "=", oDemand.getSegment_Type());
		}
		
		bldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "=", oDemand.getDemand_Ship_Date());
		
		//a missing Demand Cancel_Date is matched as the high date
		if (oDemand.getDemand_Cancel_Date() != null){
			bldr.appendAND().appendYDate("DEMAND_CANCEL_DATE", "=", oDemand.getDemand_Cancel_Date());
		}else{
			YDate dTemp = YDate.getHighDate();
			bldr.appendAND().appendYDate("DEMAND_CANCEL_DATE", "=", 
					dTemp);
		}

		// MIN_SHIP_BY_DATE is the only key column compared with IS NULL instead of a blank, so a
		// missing value here must stay NULL in the stored row.
		if(oDemand.getMin_Ship_By_Date() != null) {
			bldr.appendAND().appendYDate("MIN_SHIP_BY_DATE", "=", oDemand.getMin_Ship_By_Date());
		}
		else 
			bldr.append(" AND MIN_SHIP_BY_DATE IS NULL ");
			
			
			if(YFCUtils.isVoid(oDemand.getDemand_Reference_Type())){
				bldr.append(" AND DEMAND_REFERENCE_TYPE = ' '");
			}
			else{	
				bldr.appendAND().appendString("DEMAND_REFERENCE_TYPE", "=", oDemand.getDemand_Reference_Type());
			}

			if(YFCUtils.isVoid(oDemand.getDemand_Reference())){			
				bldr.append(" AND DEMAND_REFERENCE = ' '");
			}
			else{
				bldr.appendAND().appendString("DEMAND_REFERENCE", "=", oDemand.getDemand_Reference());			
			}
		return bldr;
	}

}
