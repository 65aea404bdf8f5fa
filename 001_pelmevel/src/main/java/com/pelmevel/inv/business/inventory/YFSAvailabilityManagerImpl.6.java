package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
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
import com.pelmevel.yfc.log.YFCLogManager;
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

/**
 * Implements the constant interfaces so their literals can be used unqualified; it holds no
 * instance state, so each call works only through the context and the inventory struct it is
 * given.
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, 
		YFSTransactionEvents, YFSRulesDefn {
	
	/**
	 * Shared logger whose begin and end timers bracket the public lock methods and the allocation
	 * builders inside try/finally, so each timer ends even on exceptions and early returns.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	
	/**
	 * Ensures the item is locked, or deliberately left unlocked, before availability is read. With
	 * the hot SKU feature off, the row is always locked and no lock time is registered. A
	 * tag-controlled item that fails the tag check is locked without registering time. Otherwise
	 * the item is locked only when it is not already in the transaction's unlock cache and the hot
	 * SKU manager says it needs locking. A no-lock decision is written to that cache, so later
	 * calls in the same transaction skip the manager.
	 */
	@Override
	public void lockInventoryItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("lockInventoryItem");
		try {
			if (oInv.oInventoryItem != null) {
				boolean bLock = true;
				boolean bRegisterLock = true;
				if (YFSAvailHotSkuManager.bUseHotSKUFeature) {
					if (isValidTagControlledItem(oInv.oItem) && !useHotSKUForTagForRetrivingAvail(oEnv, oInv)) {
						logHotSkuExtraMessage("Not using Hot SKU logic for while retrieving availability for tag-controlled item.");
						bRegisterLock = false;
					}else {
						logHotSkuExtraMessage("Using Hot SKU logic for while retrieving availability.");
						if (!((INVTransactionCache) oEnv.getTransactionCache("INV")).isItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), 
								oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), 
								oInv.oInventoryItem.getProduct_Class())) { 
							bLock = YFSAvailHotSkuManager.getInstance().doesItemNeedToBeLocked(oInv.oInventoryItem.getOrganization_Code(), 
									oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), 
									oInv.oInventoryItem.getProduct_Class(), oInv.colShipNodeKeys, oInv.sShipNode, 
									oInv.tRequiredShipDate, null, oInv.dRequiredQty, oInv.sDemandType, oInv.tMinShipByDate);
						}else {
							bLock = false;
						}
					}
				}else {
					bRegisterLock = false;
				}

				if (bLock) {			
					// The false and null arguments mark this as the availability path, so a
					// timeout retry re-enters lockInventoryItem rather than the supply-demand
					// variant.
					lockInvItemAndRegisterTime(
							oEnv, oInv, bRegisterLock, false, null);

				}
				else {
					((INVTransactionCache) oEnv.getTransactionCache("INV")).setItemInUnlockItemCache(
							oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), 
							oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
				}
			}
			else {
				// With no inventory item yet, one is inserted from the org-item cross reference
				// and its key is copied onto the struct; the new row is not locked here.
				oInv.oInventoryItem = YFSInventoryUpdateImpl.getInstance()
						.insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, 
								oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, 
								oInv.oInventoryOrgItemXref.sProductClass);
				oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();

			}		
		}
		finally {
			cat.endTimer("lockInventoryItem");
		}		
	}


	/**
	 * A tag control flag of Y or S counts as tag-controlled; a null item or any other flag value
	 * does not.
	 */
	private boolean isValidTagControlledItem(YFS_Item oItem) {
		if (oItem != null && 
				(YFCCommon.equals(oItem.getTag_Control_Flag(),"Y")
						|| YFCCommon.equals(oItem.getTag_Control_Flag(),"S"))) {
			return true;
		}
		return false;
	}


	/**Returns true if Hot SKU logic can be used during retrieving availability for tag-controlled item
	 */
	private boolean useHotSKUForTagForRetrivingAvail(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		// Tag criteria exist when a tag key is given or when any filter tag has at least one
		// attribute set; filter tags whose attributes are all empty are ignored.
		boolean bHasTagCriteria = false;
		// Check for tag criteria sent by user.
		if (!YFCCommon.isVoid(oInv.sInventoryTagKey)) {
			bHasTagCriteria = true;
		}
		if (oInv.colTagFilterCriteria != null && oInv.colTagFilterCriteria.size() > 0) {
			Iterator i = oInv.colTagFilterCriteria.iterator();
			while (i.hasNext()) {
				YFS_Inventory_Tag oTempTag = (YFS_Inventory_Tag) i.next();
				if (!oTempTag.areAllAttributesEmpty()) {
					bHasTagCriteria = true;
				}
			}
		}			
		// The rule is read once per struct and kept on it, so a later call finds a non-void value
		// and skips the lookup.
		if (YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
			readUseTotalFieldsForTagRule(oEnv, oInv);
		}
		// Example: no tag key, only empty filter tags and a rule value of N give true; the same
		// input with rule Y, or with any filled filter tag, gives false.
		if (!bHasTagCriteria && !YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y")) {
			cat.debug("useHotSKUForTagForRetrivingAvail = true");
			return true;
		}
		else {
			cat.debug("useHotSKUForTagForRetrivingAvail = false : HasTagCriteria = "+bHasTagCriteria+" : UseTotalFieldsForTag : "+oInv.sUseTotalFieldsForTag);
			return false;
		}
	}


	/**
	 * Looks up the installation-level system rule for the struct's inventory organization and
	 * stores the value on the struct; the callers here treat a void value as not yet read.
	 */
	public void readUseTotalFieldsForTagRule(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		YFCDataBuf ruleBuf = new YFCDataBuf();
		ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
		oInv.sUseTotalFieldsForTag = YFSRuleManager.getSystemRules(oEnv,
				ruleBuf, "INSTALLATION", "SUM_AND_MAINTAIN_TOTAL_SUPPLY_DEMAND_FOR_TAG");
	}

	/**Returns true if Hot SKU logic can be used during inventory update for tag-controlled item
	 * @param oEnv
	 * @param oInv
	 * @param stUpd
	 * @return
	 */
	private boolean useHotSKUForTagForSupplyDemandUpdate(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, 
			YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if (YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
			readUseTotalFieldsForTagRule(oEnv, oInv);
		}
		// Because of short-circuiting, hasTagDescriptorsChanged runs only when the rule is not Y,
		// so only then do the passed tag infos get their item key set.
		if (!YFCCommon.equals(oInv.sUseTotalFieldsForTag, "Y") && !hasTagDescriptorsChanged(
				oEnv, oInv, stUpd)) {
			cat.debug("useHotSKUForTagForSupplyDemandUpdate = true");
			return true;
		}
		else {
			cat.debug("useHotSKUForTagForSupplyDemandUpdate = false : UseTotalFieldsForTag = "+oInv.sUseTotalFieldsForTag);
			return false;
		}
	}
	private boolean hasTagDescriptorsChanged(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		// Without an update struct there are no passed tags, so nothing counts as changed.
		if (stUpd == null) {
			return false;
		}
		if (stUpd.oPassedFromTagInfo != null) {
			// The passed tag info is stamped with the struct's inventory item key before the
			// comparison, which changes the caller's update struct.
			stUpd.oPassedFromTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);
			if (YFSInventoryUpdateImpl.getInstance().hasTagDescriptorsChanged(oEnv, stUpd.oPassedFromTagInfo, oInv.oItem)) {
				cat.debug("Tag descriptors of FromTag has changed.");
				return true;
			}
		}
		if (stUpd.oPassedToTagInfo != null) {
			stUpd.oPassedToTagInfo.setInventory_Item_Key(oInv.sInventoryItemKey);	
			if (YFSInventoryUpdateImpl.getInstance().hasTagDescriptorsChanged(oEnv, stUpd.oPassedToTagInfo, oInv.oItem)) {
				cat.debug("Tag descriptors of ToTag has changed.");
				return true;
			}
		}
		return false;
	}

	private void lockInvItemAndRegisterTime(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bRegisterLock, 
			boolean bForSupplyDemandUpd, YFS_INVENTORY_UPDATE_STRUCT stUpd) {

		// The start time is taken before either lock path, so the registered seconds include the
		// no-wait retries and their sleeps as well as any blocking wait.
		long lStartTimeMillis = System.currentTimeMillis();

		// The no-wait path applies only when the hot SKU feature and timeout locking are on, an
		// abnormal-time threshold above zero is set, and this struct has failed fewer times than
		// the switch threshold; otherwise the code waits until the row lock is granted.
		if (YFSAvailHotSkuManager.bUseHotSKUFeature 
				&& YFSAvailHotSkuManager.bUseTimeOutLocking 
				&& YFCDoubleUtils.greaterThan(YFSAvailHotSkuManager.secondsToClassifyAsAbnormalTime,0.0) 
				&& oInv.iNumFailedAttempsToLockItem < YFSAvailHotSkuManager.numberOfAbnormalLocksForSwitchToHotSKU) {						
			try {
				logHotSkuExtraMessage("Selecting inventory item: "+oInv.oInventoryItem.getInventory_Item_Key()+" with query time out.");
				lockInvItemWithNoWait(oEnv, oInv.oInventoryItem.getInventory_Item_Key());
				double dElapseTimeSecs = (System.currentTimeMillis() 
						- lStartTimeMillis)/1000.0;
				registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);	
			}
			catch (YFCDBException e) {
				// Each failure raises the struct's counter, which bounds the re-entry below.
				// Example with a threshold of 2: the first call fails, the re-entry fails, and a
				// third call takes the blocking branch.
				oInv.iNumFailedAttempsToLockItem++;
				logHotSkuExtraMessage("Time out occured during lock inventory item and register time for item : "
						+ oInv.oInventoryItem.getInventory_Item_Key()	
						+" :Failed attempt = "+oInv.iNumFailedAttempsToLockItem);
				double dElapseTimeSecs = (System.currentTimeMillis() 
						- lStartTimeMillis)/1000.0;
				// Lock time is registered even for a failed attempt.
				registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
				// Callers building the promisable supply list get no retry here: the flag records
				// the failure and the exception propagates.
				if (oInv.bForGetPromisableSupplyList) {
					oInv.bFailedDuringlockInvItemAndRegisterTime  = true;
					throw e;
				}
				else {
					// Re-entering through the public method that matches the caller runs the whole
					// lock decision again, including the unlock cache and hot SKU checks.
					if (bForSupplyDemandUpd) {
						lockInventoryItemForSupplyDemandUpdate(oEnv, oInv, stUpd);
					}
					else {
						lockInventoryItem(oEnv, oInv);
					}
				}
			}
		}
		else {			
			// Blocking select-for-update by primary key.
			YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv, oInv.oInventoryItem.getInventory_Item_Key());
			double dElapseTimeSecs = (System.currentTimeMillis() 
					- lStartTimeMillis)/1000.0;
			registerLockTime(oInv, bRegisterLock, dElapseTimeSecs);
		}
	}


	/**Lock entry in YFS_Inventory_ITEM with no wait.
	 * @param oEnv
	 * @param sInvItemKey
	 */
	private void lockInvItemWithNoWait(YFSContext oEnv, String sInvItemKey) {		
		// Attempts count from 1 up to the configured limit. Each failure except the last sleeps
		// for the manager's interval before retrying; the last one rethrows the database exception
		// to lockInvItemAndRegisterTime.
		int iNumberOfAttempt = 1;
		while (iNumberOfAttempt <= YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime) {
			try {	
				PLTQueryBuilder bldr = getInventoryItemWC(sInvItemKey);
				// A failed select surfaces as YFCDBException, which drives the retry below.
				YFS_Inventory_ItemDBHome.getInstance().selectWithWhere(oEnv, bldr,true,false);
	
				logHotSkuExtraMessage("Successfully obtained a lock for with no wait for: InventoryItemKey = "+sInvItemKey);
				return;
			}
			catch (YFCDBException e) {
				logHotSkuExtraMessage("Select for update no wait failed for: InventoryItemKey = "+sInvItemKey
						+" : Number of attempt = "+iNumberOfAttempt);
				if (iNumberOfAttempt == YFSAvailHotSkuManager.iNumberOfLockWithNoWaitAttemptsWithinTheAbnormalTime) {
					logHotSkuExtraMessage("Lock inventory item with no wait failed for: InventoryItemKey = "+sInvItemKey);
					throw e;
				}
				logHotSkuExtraMessage("Sleeping for "+
						YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails()
						+" ms.");					
				// An interrupt during the sleep is logged, and the loop goes on to the next
				// attempt.
				try {
					Thread.sleep(YFSAvailHotSkuManager.getInstance().getSleepTimeInMSWhenLockNoWaitFails());
				} catch (InterruptedException inte) {
					cat.debug("Interruped while sleeping. Will continue");
					cat.verbose(inte);
				}				
			}
			iNumberOfAttempt++;
		}
	}
	
	/**
	 * Builds a query on the inventory item table that matches the key exactly, after passing the
	 * key through fixDBString.
	 */
	PLTQueryBuilder getInventoryItemWC(String sInvItemKey) {
			StringBuffer sbWhere = new StringBuffer();
			sbWhere.append(" WHERE INVENTORY_ITEM_KEY = '"
					+ YFCEntityDBHome.fixDBString(sInvItemKey)+"'");
			PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
			bldr.appendString("INVENTORY_ITEM_KEY", "=", YFCEntityDBHome.fixDBString(sInvItemKey));
			return bldr;
	}


	/**
	 * Reports the elapsed seconds to the hot SKU manager under the item's organization, item id,
	 * UOM and product class; callers pass false when hot SKU logic is off or bypassed, so those
	 * times are not recorded.
	 */
	private void registerLockTime(YFS_INVENTORY_MAIN_STRUCT oInv,
			boolean bRegisterLock, double dElapseTimeSecs) {
		if (bRegisterLock) {
			YFSAvailHotSkuManager.getInstance().registerLockTime(oInv.oInventoryItem.getOrganization_Code(),
					oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(),
					oInv.oInventoryItem.getProduct_Class(), dElapseTimeSecs);
		}
	}


	/**
	 * Makes the lock decision before a supply or demand change and, unlike lockInventoryItem,
	 * stores it in oInv.bLock. The lock is forced when the feature is off, when bAlwaysLocks is
	 * set, or when a tag-controlled item fails the update tag check, and in those cases no time is
	 * registered. Otherwise the manager's update-mode answer decides, unless the unlock cache
	 * already lists the item.
	 */
	@Override
	public void lockInventoryItemForSupplyDemandUpdate(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, 
			YFS_INVENTORY_UPDATE_STRUCT stUpd) {	
		cat.beginTimer("lockInventoryItemForSupplyDemandUpdate");
		try {
			if (oInv.oInventoryItem != null) {
				boolean bRegisterLock = true;
				if (YFSAvailHotSkuManager.bUseHotSKUFeature) {
					if (oInv.bAlwaysLocks || (isValidTagControlledItem(oInv.oItem) && !useHotSKUForTagForSupplyDemandUpdate(oEnv, oInv, stUpd))) {						
						logHotSkuExtraMessage("Not using Hot SKU logic for supply or demand update.");
						oInv.bLock = true;
						bRegisterLock = false;
					}else {
						logHotSkuExtraMessage("Using Hot SKU logic for supply or demand update.");
						if (!((INVTransactionCache) oEnv.getTransactionCache("INV")).isItemInUnlockItemCache(oInv.oInventoryItem.getOrganization_Code(), 
								oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), 
								oInv.oInventoryItem.getProduct_Class())) { 
							oInv.bLock = YFSAvailHotSkuManager.getInstance().
							useUpdateModeForInventoryTables(oInv.oInventoryItem.getOrganization_Code(), 
									oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), 
									oInv.oInventoryItem.getProduct_Class());
						}
						else {
							oInv.bLock = false;
						}
					}
				}else {
					oInv.bLock = true;
					bRegisterLock = false;
				}

				if (oInv.bLock) {			
					// Passing true and stUpd makes a timeout retry re-enter this method with the
					// same update struct.
					lockInvItemAndRegisterTime(
							oEnv, oInv, bRegisterLock, true, stUpd);

				}
				else {
					((INVTransactionCache) oEnv.getTransactionCache("INV")).setItemInUnlockItemCache(
							oInv.oInventoryItem.getOrganization_Code(), oInv.oInventoryItem.getItem_Id(), 
							oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
				}
			}
			else {
				// Same insert as the availability path, but obtained through INVFactory;
				// oInv.bLock is not set on this branch.
				oInv.oInventoryItem = INVFactory.getInstance().getInventoryUpdate()
						.insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, 
								oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, 
								oInv.oInventoryOrgItemXref.sProductClass);
				oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();

			}		
		}
		finally {
			cat.endTimer("lockInventoryItemForSupplyDemandUpdate");
		}		
	}
	/**
	 * Rebuilds oInv.colAllocatableNodes starting from a new empty list. Each supply that matches
	 * the demand gets its priority from the sourcing structure's item ship nodes and is added;
	 * then, when requested, each demand whose allocated quantity differs from its quantity is
	 * added as unmatched.
	 */
	private static void makeAllocatableMapFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand) {
		cat.beginTimer("makeAllocatableMapFromSupply");
		if (YFCLogManager.verboseEnabled){
			cat.verbose(" : "+oInv);
		}
		try {
			oInv.colAllocatableNodes = new ArrayList();
			if (oInv.colSupply != null) {
				// The sourcing structure is fetched once per call, only when there is supply, and
				// reused for every supply row.
				YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance().
						getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
				for (int i=0; i<oInv.colSupply.size(); i++) {
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
					// Set before the match check so that validSupplyDemandMatch sees partial tag
					// matching allowed for supply-detail requests; the flag stays set on the
					// struct afterwards.
					if (oInv.bForGetSupplyDetails) {
						// Supply details allow partial tag matches
						oInv.bAllowPartialTagMatch = true;
					}
					if (validSupplyDemandMatch(oEnv, oInv, oSupply, oDemand)) {
						fillSupplyPriority(oEnv, oSupply, oSourcingStruct.colItemShipNode);
						addSupplyForAllocate(oEnv, oInv, oInv.colAllocatableNodes, oSupply);
					}
				}
			}
			YFS_Inventory_Demand oTempDemand = null;
			if (oInv.colDemand != null && oInv.bPopulateUnmatchedDemand) {
				Iterator i = oInv.colDemand.iterator();
				while (i.hasNext()) {
					oTempDemand = (YFS_Inventory_Demand) i.next();
					// Example: a quantity of 10 with 10 allocated is skipped, while 10 with 6
					// allocated is added as unmatched.
					if (!YFCDoubleUtils.equals(oTempDemand.getAllocatedQty(), 
							oTempDemand.getQuantity())) {
						addUnmatchedDemand(oEnv, oInv, oInv.colAllocatableNodes, oTempDemand);		
					}
				}
			}
		} finally {
			cat.endTimer("makeAllocatableMapFromSupply");
		}
	}

	/**
	 * The first item ship node whose key equals the supply's node sets the priority. Example:
	 * nodes A with 1 and B with 2, and supply at node C, leave C at 9999999.
	 */
	private static void fillSupplyPriority(YFSContext oEnv, YFS_Inventory_Supply oSupply, List colItemShipNode) {
		//Default priority for nodes not in the item ship node list
		oSupply.setPriority(9999999);
		for (int i=0; i<colItemShipNode.size(); i++) {
			YFS_Item_Ship_Node oItemShipNode = (YFS_Item_Ship_Node) colItemShipNode.get(i);
			if (YFCUtils.equals(oItemShipNode.getShipnode_Key(), (oSupply.getShipnode_Key()))) {
				oSupply.setPriority(oItemShipNode.getPriority());
				break;
			}
		}

	}

	/**
	 * For a kit, each child struct first receives the parent demand's data and builds its own
	 * allocatable list. The parent's list then gets one entry per node in the first child's list,
	 * with supply from getQtyForShipNode on the parent; nodes that appear only in other children
	 * are not added.
	 */
	private static void makeKitAllocatableMapFromSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, YFS_Inventory_Demand oParentDemand) {
		cat.beginTimer("makeKitAllocatableMapFromSupply");
		if (YFCLogManager.verboseEnabled){
			cat.verbose(" : "+oParentInv);
		}
		try {
			oParentInv.colAllocatableNodes = new ArrayList();
			for (int i=0; i<oParentInv.colChildInv.size(); i++) {
				YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
				fillDemandData(oEnv, oChildInv, oParentDemand);
				YFSAvailabilityManagerImpl.makeAllocatableMapFromSupply(oEnv, oChildInv, oParentDemand);
			}
			// With no children, the parent keeps its new empty list, and the finally block still
			// ends the timer.
			if (oParentInv.colChildInv.size() <= 0) {
				return;
			}
			//Get the shipnodes from the first child
			List colDriver = ((YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(0)).colAllocatableNodes;
			for (int i = 0; i < colDriver.size(); i++) {
				YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) colDriver.get(i);
				YFS_Inventory_Supply oSupply = getQtyForShipNode(oEnv, oParentInv, oAllocateStruct.getShipNodeKey());
				YFSAvailabilityManagerImpl.addSupplyForAllocate(oEnv, oParentInv, oParentInv.colAllocatableNodes, oSupply);
			}
		}
		finally {
			cat.endTimer("makeKitAllocatableMapFromSupply");
		}
	}

}
