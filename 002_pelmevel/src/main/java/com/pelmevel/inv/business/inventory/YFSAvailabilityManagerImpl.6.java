package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFSAvailabilityManagerImpl
	implements
		YFSAvailabilityManager,
		YFSDatabaseTypes,
		YFSConsts,
		YFSAPILiterals,
		YFSErrors,
		YFSTransactionEvents,
		YFSRulesDefn,
		INVRuleDefn{

	private static YFCLogCategory  cat=YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	
	private boolean useHotSKUForTagForRetrivingAvail(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv){
		boolean bHasTagCriteria =false;
		if(!YFCCommon.isVoid(oInv.sInventoryTagKey)){
			bHasTagCriteria =true;
		}		
		if(oInv.colTagFilterCriteria!= null && oInv.colTagFilterCriteria.size() > 0){
			Iterator i=oInv.colTagFilterCriteria.iterator();
			YFS_Inventory_Tag oTempTag=null;
			while(i.hasNext()){
				oTempTag=(YFS_Inventory_Tag) i.next();
				if(!oTempTag.areAllAttributesEmpty()){
					bHasTagCriteria=true;
				}
			}
		}
		// The rule is read once and cached on the struct. A void result causes it to be read again
		// on the next call.
		if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
			readUseTotalFieldsForTagRule(oEnv, oInv);
		}
		// Hot SKU logic is used for availability only when no tag key or non-empty tag filter is
		// given and the summed-tag-totals rule is not "Y".
		if(!bHasTagCriteria && !YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")) {
			cat.debug("useHotSKUForTagForRetrivingAvail = true");
			return true;
		}
		cat.debug("useHotSKUForTagForRetrivingAvail = false : HasTagCriteria = "+bHasTagCriteria+
				" : UseTotalFieldsForTag : "+oInv.sUseTotalFieldsForTag);
		return false;
	}
	
	public void readUseTotalFieldsForTagRule(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		YFCDataBuf ruleBuf = new YFCDataBuf();
		// The enterprise code falls back from the inventory organization to the item's
		// organization and then to "DEFAULT". The second branch needs oInventoryItem to be
		// non-null.
		if(!YFCCommon.isVoid(oInv.oOrganization)) {
			ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
		} else if(!YFCCommon.isVoid(oInv.oInventoryItem.getOrganization_Code())) {
			ruleBuf.append("EnterpriseCode", oInv.oInventoryItem.getOrganization_Code());
		} else {
			ruleBuf.append("EnterpriseCode", "DEFAULT");
		}
		oInv.sUseTotalFieldsForTag = YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INSTALLATION", "SUM_AND_MAINTAIN_TOTAL_SUPPLY_DEMAND_FOR_TAG");
	}
	
	private boolean useHotSKUForTagForSupplyDemandUpdate(YFSContext oEnv, 
									YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_UPDATE_STRUCT stUpd){
		if(YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
			readUseTotalFieldsForTagRule(oEnv, oInv);
		}
		if(!YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y") 
					&& !hasTagDescriptorsChanged(oEnv, oInv, stUpd)) {
			cat.debug("useHotSKUForTagForSupplyDemandUpdate = true");
			return true;
		}
		cat.debug("useHotSKUForTagForSupplyDemandUpdate = false : UseTotalFieldsForTag = "+oInv.sUseTotalFieldsForTag);
		return false;
	}
	
	private boolean hasTagDescriptorsChanged(YFSContext oEnv, 
					YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if(stUpd == null) return false;
		if(stUpd.oPassedFromTagInfo != null) {
			// Both passed tags get the current item key stamped on them before comparison, which
			// changes the caller's update struct.
			stUpd.oPassedFromTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);

			if(INVFactory.getInstance().getInventoryUpdate(oEnv,oInv.getInvItemOrg())
					.hasTagDescriptorsChanged(oEnv, stUpd.oPassedFromTagInfo, oInv.oItem)) {
				cat.debug("Tag descriptors of FromTag has changed.");
				return true;
			}
		}
		if(stUpd.oPassedToTagInfo != null) {
			stUpd.oPassedToTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);

			if(INVFactory.getInstance().getInventoryUpdate(oEnv, oInv.getInvItemOrg())
					.hasTagDescriptorsChanged(oEnv, stUpd.oPassedToTagInfo, oInv.oItem)) {
				cat.debug("Tag descriptors of ToTag has changed.");
				return true;
			}
		}
		return false;
	}
	
	private void lockInvItemAndRegisterTime(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterLock
			, boolean bForSupplyDemandUpd, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if(cat.isDebugEnabled()){
			cat.debug("Locking Inventory Item Key="+oInv.oInventoryItem.getInventory_Item_Key()
					+ ", Org="+oInv.oInventoryItem.getOrganization_Code()
					+ ", ID="+oInv.oInventoryItem.getItem_Id() +", PC="+oInv.oInventoryItem.getProduct_Class()
					+ ", UOM="+oInv.oInventoryItem.getUom());
		}
		long lStartTimeMillis=System.currentTimeMillis();
		// The timed, no-wait path runs only when the hot SKU feature and timeout locking are both
		// on, the abnormal-time threshold is above zero, and this item has not yet failed the
		// allowed number of times.
		if(YFSAvailHotSkuManager.bUseHotSKUFeature  && YFSAvailHotSkuManager.bUseTimeOutLocking 
				&& YFCDoubleUtils.greaterThan(YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime, 0)  
					&& oInv.iNumFailedAttempsToLockItem < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU){
			try{
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Selecting inventory item: "+oInv.oInventoryItem.getInventory_Item_Key()+
						" with query time out.");
				lockInvItemWithNoWait(oEnv, oInv.oInventoryItem.getInventory_Item_Key());
				double dElapseTimeSecs=(System.currentTimeMillis() - lStartTimeMillis) / 1000.0d;
				registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
			}catch(YFCDBException e){
				// This count lives on the struct, so it carries across every retry for the same
				// item within this request.
				oInv.iNumFailedAttempsToLockItem++;
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Time out occured during lock inventory item and register time for item : "+
						oInv.oInventoryItem.getInventory_Item_Key() + " :Failed attempt = "+oInv.iNumFailedAttempsToLockItem);
				// Lock time is registered even on failure, so slow or timed-out locks still feed
				// the hot SKU statistics. For example, 2500 ms elapsed is registered as 2.5
				// seconds.
				double dElapseTimeSecs=(System.currentTimeMillis() - lStartTimeMillis) / 1000.0d;
				registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
				// When the caller asked for an exception, the flag is set before rethrowing so the
				// caller can tell a lock timeout from other database errors.
				if(oInv.bThrowExceptionOnTimeoutLockFailure) {
					oInv.bFailedDuringlockInvItemAndRegisterTime = true;
					throw e;
				}
				// Recursing back into the public lock entry point retries with the failure count
				// raised, so after numberOfAbnormalLocksForSwitchToHotSKU failures the timed path
				// is skipped and the blocking lock in the else branch is used.
				if(bForSupplyDemandUpd) {
					lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, stUpd);
				} else {
					lockInventoryItemForAvailabilityCheck(oEnv, oInv);
				}
			}
		}else{
			// The true flag takes the lock by waiting rather than failing at once, unlike the
			// no-wait attempts.
			INVFactory.getCache(oEnv).getInventoryItemWithLock(oEnv, oInv.oInventoryItem.getInventory_Item_Key(), true);
			double dElapseTimeSecs=(System.currentTimeMillis() - lStartTimeMillis) / 1000.0d;
			registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
		}
	}
	
	private void lockInvItemWithNoWait(YFSContext oEnv, String sInvItemKey){
		int iNumberOfAttempt = 1;
		
		// If the configured attempt count is below 1, the loop body never runs and the method
		// returns without taking the lock.
		while(iNumberOfAttempt <= YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
			try{
				INVFactory.getCache(oEnv).getInventoryItemWithLock(oEnv, sInvItemKey, false);
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Successfully obtained a lock for with no wait for: InventoryItemKey = "+sInvItemKey);
				return;
			}catch(YFCDBException e){
				YFSAvailHotSkuManager.logExtraMessage(null, null, "Select for update no wait failed for: InventoryItemKey = "+sInvItemKey + " : Number of attempt = "+iNumberOfAttempt);
				// The last attempt rethrows instead of sleeping, so the caller sees the database
				// exception only after every attempt has failed.
				if(iNumberOfAttempt == YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime){
					YFSAvailHotSkuManager.logExtraMessage(null, null, "Lock inventory item with no wait failed for: InventoryItemKey = "+sInvItemKey);
					throw e;
				}
			}
			YFSAvailHotSkuManager.logExtraMessage(null, null, "Sleeping for " + YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails() + " ms.");
			try {
				Thread.sleep(YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails());
			} catch(InterruptedException inte) {
				cat.debug("Interruped while sleeping. Will continue");
				cat.verbose(inte);
			}
			iNumberOfAttempt ++;
		}
	}
	
	PLTQueryBuilder getInventoryItemWC(String sInvItemKey){
		StringBuffer sbWhere=new StringBuffer();	
		sbWhere.append(" WHERE INVENTORY_ITEM_KEY = '"+YFCEntityDBHome.fixDBString(sInvItemKey)+"'");
		
		PLTQueryBuilder bldr = new PLTQueryBuilder(
			(YFCEntityDBHome)YFS_Inventory_ItemDBHome.getInstance());
		bldr.appendString("INVENTORY_ITEM_KEY", "=", YFCEntityDBHome.fixDBString(sInvItemKey));
		return bldr;
	}

	private void registerLockTime(YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterLock,
			double dElapseTimeSecs) {
		if(bRegisterLock){
			YFSAvailHotSkuManager.getInstance().registerLockTime(oInv.oInventoryItem.getOrganization_Code(),
					oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class(), dElapseTimeSecs);					
		}
	}
	
	@Override
	public void lockInventoryItemForSupplyDemandUpdate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
															YFS_INVENTORY_UPDATE_STRUCT stUpd){
		cat.beginTimer("lockInventoryItemForSupplyDemandUpdate");
		try{
			if(oInv.oInventoryItem!=null){
				boolean bRegisterLock=true;
				if(YFSAvailHotSkuManager.bUseHotSKUFeature ){
					// Always-lock structs and tag-controlled items whose totals or tag descriptors
					// must be maintained are locked directly. Their lock time is not registered,
					// so they do not affect hot SKU classification.
					if(oInv.bAlwaysLocks || (isValidTagControlledItem(oInv.oItem) 
								&& !useHotSKUForTagForSupplyDemandUpdate(oEnv, oInv, stUpd))){
						YFSAvailHotSkuManager.logExtraMessage(null, null, "Not using Hot SKU logic for supply or demand update.");
						oInv.bLock=true;
						bRegisterLock=false;
					}else {
						YFSAvailHotSkuManager.logExtraMessage(null, null, "Using Hot SKU logic for supply or demand update.");
						// Once an item has been left unlocked in this transaction, it stays
						// unlocked for the rest of the transaction, so repeated updates to it
						// never block.
						if(!((INVTransactionCache)oEnv.getTransactionCache("INV"))
								.isItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id()
														, oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class())){
							oInv.bLock =YFSAvailHotSkuManager.getInstance().useUpdateModeForInventoryTables(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());	
						}else {
							cat.debug("Inventory item is in unlock transaction cache. Not locking.");
							oInv.bLock =false;
						}
					}
				}else {
					oInv.bLock=true;
					bRegisterLock=false;
				}
				if(oInv.bLock) {
					// Passing true sends a timed-out lock back into this method rather than into
					// the availability-check lock.
					lockInvItemAndRegisterTime(oEnv, oInv, bRegisterLock, true, stUpd);
				}else{
					((INVTransactionCache)oEnv.getTransactionCache("INV"))
						.setItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id()
								, oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
				}
			}else if (!oInv.bExternalAvailability){
				// No inventory item exists yet, so one is created from the org-item cross
				// reference and no lock is taken. Externally available items are left without one.
				oInv.oInventoryItem=
					INVFactory.getInstance().getInventoryUpdate(oEnv,oInv.getInvItemOrg()).insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode,
						oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM,oInv.oInventoryOrgItemXref.sProductClass);				
				oInv.sInventoryItemKey=oInv.oInventoryItem.getInventory_Item_Key();
			} 
		}finally{
			cat.endTimer("lockInventoryItemForSupplyDemandUpdate");
		}
	}
	
	private void makeAllocatableMapFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand){
		
		cat.beginTimer("makeAllocatableMapFromSupply");

		if (cat.isVerboseEnabled()){
			cat.verbose(" : " + oInv);
		}
		try{
			// The list is rebuilt on every call, so earlier allocatable nodes on this struct are
			// discarded.
			oInv.colAllocatableNodes=new ArrayList<YFSAllocateItemShipNode>();
			if(oInv.colSupply!=null){
				YFS_Inventory_Supply oSupply=null;
				//shipnode priority 
				YFSSourcingStruct oSourcingStruct= YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, 
						oInv.sOrganizationCode,oInv.sDistributionRuleId);
				int i=0;
				for(;i<oInv.colSupply.size();i++){
					oSupply=(YFS_Inventory_Supply)oInv.colSupply.get(i);
					// This setting stays on the struct after the loop, so later matching with the
					// same struct also allows partial tag matches.
					if (oInv.bForGetSupplyDetails) {
						//Using soft matching on Get Supply only
						oInv.bAllowPartialTagMatch = true;
					}
					if(validSupplyDemandMatch(oEnv, oInv, oSupply, oDemand)){
						fillSupplyPriority(oEnv, oSupply, oSourcingStruct.colItemShipNode);
						addSupplyForAllocate(oEnv,oInv,oInv.colAllocatableNodes,oSupply);
					}
				}
			}

			
			Iterator i=null;
			YFS_Inventory_Demand oTempDemand=null;
			//Check for the demand that did not get allocated
			if(oInv.colDemand!=null && oInv.bPopulateUnmatchedDemand){
				i=oInv.colDemand.iterator();
				while(i.hasNext()){
					oTempDemand=(YFS_Inventory_Demand)i.next();

					// Any demand not fully allocated is reported, whether it is partly allocated
					// or not allocated at all. For example, a quantity of 10 with 4 allocated is
					// added.
					if(!YFCDoubleUtils.equals(oTempDemand.getAllocatedQty(),oTempDemand.getQuantity())){
						addUnmatchedDemand(oEnv,oInv,oInv.colAllocatableNodes,oTempDemand);
					}
				}
			}
			
		}finally{
			cat.endTimer("makeAllocatableMapFromSupply");
		}
	}
	
	private void fillSupplyPriority(YFSContext oEnv, YFS_Inventory_Supply oSupply, List colItemShipNode) {
		// A supply whose ship node is not in the sourcing list keeps this default priority.
		// Otherwise the first list entry with the same node key supplies it.
		oSupply.setPriority(9999999.0f);
		int iSize = colItemShipNode.size();
		for(int i=0; i<iSize; i++) {
			YFS_Item_Ship_Node oItemShipNode =  (YFS_Item_Ship_Node)colItemShipNode.get(i);
			if(YFCUtils.equals(oItemShipNode.getShipnode_Key(), oSupply.getShipnode_Key())) {
				oSupply.setPriority(oItemShipNode.getPriority());
				break;
			}
		}
	}
	private void makeKitAllocatableMapFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv
			, YFS_Inventory_Demand oParentDemand){
		
		cat.beginTimer("makeKitAllocatableMapFromSupply");

		if (cat.isVerboseEnabled()){
			cat.verbose(" : " + oParentInv);
		}
		try{
			oParentInv.colAllocatableNodes = new ArrayList<YFSAllocateItemShipNode>();
			
			for(int i=0; i<oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
				// Each component is matched against the kit's demand before its own allocatable
				// map is built.
				fillDemandData(oEnv, oChildInv, oParentDemand);
				makeAllocatableMapFromSupply(oEnv, oChildInv, oParentDemand);
			}
			

			// A kit with no components ends with an empty allocatable list.
			if(oParentInv.colChildInv.size() <= 0) return;
			
			// The first component's allocatable nodes drive the kit's node list.
			List colDriver = ((YFS_INVENTORY_MAIN_STRUCT)oParentInv.colChildInv.get(0)).colAllocatableNodes;
			// Only ship nodes that the first component can allocate from are considered for the
			// kit.
			for(int i=0; i<colDriver.size(); i++){
				YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode)colDriver.get(i);
				YFS_Inventory_Supply oSupply = getQtyForShipNode(oEnv, oParentInv, oAllocateStruct.getShipNodeKey());
				addSupplyForAllocate(oEnv, oParentInv,oParentInv.colAllocatableNodes, oSupply);
			}
			
		}finally{
			cat.endTimer("makeKitAllocatableMapFromSupply");
		}
	}

}
