package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_IBA_TriggerDBHome;
import com.pelmevel.shared.dbi.YFS_IBA_Trigger;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes","cast"})
public class YFSAvailabilityManagerImpl implements
		YFSAvailabilityManager, YFSDatabaseTypes,
		YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents,
		YFSRulesDefn {

	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);
	
    /** 
     * Counts, for each consumable inventory organization, the number of
     * relationships it takes part in.
     * @param orgRelationshipList list of YSCInventoryOrgRelationshipStruct
     * @return map of inventory organization code to its number of relationships
     */
    public Map getNoOfRelationsForInvOrgs(List orgRelationshipList) {
    	cat.beginTimer("AvailManagerImpl:getNoOfRelationsForInvOrgs");
    	Map invOrgNoOfRelationMap = new HashMap();
    	Iterator i = orgRelationshipList.iterator();
    	while(i.hasNext()) {
    		YSCInventoryOrgRelationshipStruct oRelStruct = (YSCInventoryOrgRelationshipStruct)i.next();
    		List consumableOrgList = oRelStruct.consumableOrgList; 
    		// Each relationship struct must carry a non-null consumableOrgList.
    		for(int index =0; index < consumableOrgList.size(); index++){
    			if(invOrgNoOfRelationMap.containsKey(consumableOrgList.get(index))) {
		    		// Each occurrence adds one, so an org listed twice in one relationship counts
		    		// twice. Example: relationships [A,B] and [A] give A=2, B=1.
		    		int j = ((Integer)invOrgNoOfRelationMap.get(consumableOrgList.get(index))).intValue()+1;
					invOrgNoOfRelationMap.put(consumableOrgList.get(index), new Integer(j));
    			} else {
					invOrgNoOfRelationMap.put(consumableOrgList.get(index), new Integer(1));
    			}
    		}
    	}
    	cat.endTimer("AvailManagerImpl:getNoOfRelationsForInvOrgs");
    	return invOrgNoOfRelationMap;
    }
    
	/**
	 * Checks if any of the Enterprise Driven Rules are conflicting. The method
	 * throws an exception in case it finds a conflicting rule
	 * (IBA Rules, FutureSupplyOfInventoryControlNode Rules, ATP Rules,
	 * supply type safety factors, Distribution Rules)
	 * @param oFirstInv
	 * @param oInv
	 */
	private void validateEnterpriseRules(YFS_INVENTORY_MAIN_STRUCT oFirstInv, 
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		
		// The IBA flag, future supply flag and ATP rule checks form one chain, so only the first
		// mismatch among them is reported. Every conflict throws INV80_042 with both organization
		// codes as attributes.
		if (oInv.bUseIBARule != oFirstInv.bUseIBARule) {
			YFCException ex = new YFCException("INV80_042");
			ex.setAttribute("Organization", oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode", oInv.sOrganizationCode);
			ex.setAttribute("Use IBA Rule for " + oFirstInv.sOrganizationCode, oFirstInv.bUseIBARule ? "YES" :"NO");
			ex.setAttribute("Use IBA Rule for " + oInv.sOrganizationCode, oInv.bUseIBARule ? "YES" :"NO");
			throw ex;		
		} else if (oInv.bUseFutureSupplyOfInvControlNode != oFirstInv.bUseFutureSupplyOfInvControlNode){
			YFCException ex = new YFCException("INV80_042");
			ex.setAttribute("Organization", oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode", oInv.sOrganizationCode);
			ex.setAttribute("Use Future Supply Of Inventory Control Nodes for " + oFirstInv.sOrganizationCode, oFirstInv.bUseFutureSupplyOfInvControlNode ? "YES" :"NO");
			ex.setAttribute("Use Future Supply Of Inventory Control Nodes for " + oInv.sOrganizationCode, oInv.bUseFutureSupplyOfInvControlNode ? "YES" :"NO");
			throw ex;
		} else if (YFCCommon.isVoid(oInv.oAtpRule) || YFCCommon.isVoid(oFirstInv.oAtpRule))
			;
		else {
			// equals here returns the names of the attributes that differ, not a boolean. A
			// non-empty list is a conflict, and each name is reported with both values.
			List unequalAttrs = (oInv.oAtpRule).equals(oFirstInv.oAtpRule);
			if(!YFCCommon.isVoid(unequalAttrs) && unequalAttrs.size() > 0)
			{
				YFCException ex = new YFCException("INV80_042");
				ex.setAttribute("Organization", oFirstInv.sOrganizationCode);
				ex.setAttribute("FromOrganizationCode", oInv.sOrganizationCode);
				ex.setAttribute("ATPRule", oFirstInv.oAtpRule.getAtp_Rule_Name());
				ex.setAttribute("FromATPRule", oInv.oAtpRule.getAtp_Rule_Name());
				for(int i=0;i<unequalAttrs.size();i++)
				{
					ex.setAttribute(
							(String)unequalAttrs.get(i),
							oFirstInv.oAtpRule.getAttrForXMLName(unequalAttrs.get(i).toString()).toString());
					ex.setAttribute("From "+(String)unequalAttrs.get(i),
							oInv.oAtpRule.getAttrForXMLName(unequalAttrs.get(i).toString()).toString());
				}
				throw ex;
			}
		}
		
		// A void value on either side is never a conflict. Safety factors and the distribution
		// rule are compared only when both structs carry one.
		if (!YFCCommon.isVoid(oInv.mFutureSupplyTypeSafetyFactorPct) && !YFCCommon.isVoid(oFirstInv.mFutureSupplyTypeSafetyFactorPct)) {
			if (!oInv.mFutureSupplyTypeSafetyFactorPct.equals(oFirstInv.mFutureSupplyTypeSafetyFactorPct)) {
				YFCException ex = new YFCException("INV80_042");
				ex.setAttribute("Organization", oFirstInv.sOrganizationCode);
				ex.setAttribute("FromOrganizationCode", oInv.sOrganizationCode);
				ex.setAttribute("FutureSupplyTypeSafetyFactor:" + oFirstInv.sOrganizationCode, oFirstInv.mFutureSupplyTypeSafetyFactorPct.toString());
				ex.setAttribute("FutureSupplyTypeSafetyFactor:" + oInv.sOrganizationCode, oInv.mFutureSupplyTypeSafetyFactorPct.toString());
				throw ex;
			}
		}
		
		if (!YFCCommon.isVoid(oInv.mOnhandSupplyTypeSafetyFactorPct) && !YFCCommon.isVoid(oFirstInv.mOnhandSupplyTypeSafetyFactorPct)) {
			if (!oInv.mOnhandSupplyTypeSafetyFactorPct.equals(oFirstInv.mOnhandSupplyTypeSafetyFactorPct)) {
				YFCException ex = new YFCException("INV80_042");
				ex.setAttribute("Organization", oFirstInv.sOrganizationCode);
				ex.setAttribute("FromOrganizationCode", oInv.sOrganizationCode);
				ex.setAttribute("OnhandSupplyTypeSafetyFactor:" + oFirstInv.sOrganizationCode, oFirstInv.mOnhandSupplyTypeSafetyFactorPct.toString());
				ex.setAttribute("OnhandSupplyTypeSafetyFactor:" + oInv.sOrganizationCode, oInv.mOnhandSupplyTypeSafetyFactorPct.toString());
				throw ex;
			}
		}
		
		if (!YFCCommon.isVoid(oInv.sDistributionRuleId) && !YFCCommon.isVoid(oFirstInv.sDistributionRuleId)) {
			if (!oInv.sDistributionRuleId.equals(oFirstInv.sDistributionRuleId)) {
				YFCException ex = new YFCException("INV80_042");
				ex.setAttribute("Organization", oFirstInv.sOrganizationCode);
				ex.setAttribute("FromOrganizationCode", oInv.sOrganizationCode);
				ex.setAttribute("Distribution Rule for " + oFirstInv.sOrganizationCode, oFirstInv.sDistributionRuleId);
				ex.setAttribute("Distribution Rule for " + oInv.sOrganizationCode, oInv.sDistributionRuleId);
				throw ex;
			}
		}
		
	}

	/**
	 * This method does the following:
	 * 1. Sets the value of oInv.consumingInventoryStruct if oInv is 
	 * the consuming Inv Org for that Item or creates a clone object of
	 * the consumingInventoryStruct and sets it.
	 * 2. Creates oInv.consumableInventoryStructList by invoking
	 * populateConsumableStructListInMainStruct
	 * @param oInv
	 * @param oRelStruct
	 */
	private void setConsumableAndConsumingStructsInMainStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YSCInventoryOrgRelationshipStruct oRelStruct, 
			Map invOrgNoOfRelationMap, Map itemOrgRelationMap, Map vendorsParticipatingWithManyEnterprisesMap) {
		List consumableInventoryOrgs = new ArrayList();
		String inventoryOrganizationCode = oInv.oOrganization.getInventory_Organization_Code();
		String consumingInventoryOrg = oRelStruct.sConsumingInventoryOrg;
		if (oRelStruct.consumableOrgList != null){
			consumableInventoryOrgs =  oRelStruct.consumableOrgList;
		}
		// Three cases. If oInv is the consuming org, it serves as the consuming struct. If it is
		// only a consumable org, a clone is built for the consuming org. Otherwise nothing is set
		// on oInv.
		if (inventoryOrganizationCode.equals(consumingInventoryOrg)) {
			oInv.consumingInventoryStruct = oInv;
			oRelStruct.oInv = oInv;
			populateConsumableStructListInMainStruct(oEnv,oInv, consumableInventoryOrgs, oRelStruct.oInv,
					itemOrgRelationMap, invOrgNoOfRelationMap,vendorsParticipatingWithManyEnterprisesMap); 

		} else if (consumableInventoryOrgs.contains(inventoryOrganizationCode)){
			YFS_INVENTORY_MAIN_STRUCT clonedConsumingObject = new YFS_INVENTORY_MAIN_STRUCT();
			clonedConsumingObject.sOrganizationCode = consumingInventoryOrg;
			YFS_Item oItem = (YFS_Item) itemOrgRelationMap.get(consumingInventoryOrg);
			stampItemOnNewInventoryStruct(oInv,clonedConsumingObject, oItem);
			// The clone is stamped after the item is set, so its inventory item lookup uses the
			// consuming org's item.
			stampStructAttributes(oEnv,clonedConsumingObject, oInv);
			// Set the relevant details only if inventory item is present
			if (!YFCCommon.isVoid(clonedConsumingObject.oInventoryItem)) {
				setDatesForSetItemDetails(oEnv, clonedConsumingObject);
				oInv.copyStructAttributes(oEnv, clonedConsumingObject);
				// The flag is true, so IBA nodes are read from the consuming org's inventory item
				// rather than from oInv's.
				stampRulesOnMainStruct(oEnv, oInv, consumingInventoryOrg, clonedConsumingObject.oInventoryItem, true);
				oInv.consumingInventoryStruct = clonedConsumingObject;
				oRelStruct.oInv = clonedConsumingObject;
				populateConsumableStructListInMainStruct(oEnv,oInv, consumableInventoryOrgs, oRelStruct.oInv, itemOrgRelationMap,
						invOrgNoOfRelationMap,vendorsParticipatingWithManyEnterprisesMap);
			}
		}
	}
	/**
	 * This method creates the consumableInventoryStructList in the main struct.
	 * 1. It checks to see if the struct for the Org is the same as oInv and
	 * sets it on the object
	 * 2. For the cloned objects, it finds the corresponding item for the inv org
	 * and calls stampItemOnNewInventoryStruct to complete the cloning process
	 * 3. It is the responsibility of the caller to pass in the correct object as oInv
	 *  since this is used to copy the properties for the clone
	 * 4. The consuming struct is added to the list at the end and 
	 * is set as its own consuming Inv struct
	 * @param oInv
	 * @param consumableInventoryOrgs
	 */
	private void populateConsumableStructListInMainStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List consumableInventoryOrgs,
			YFS_INVENTORY_MAIN_STRUCT consumingStruct,Map itemOrgRelationMap, Map invOrgNoOfRelationMap,
			Map vendorsParticipatingWithManyEnterprisesMap) {
		for (int i=0; i<consumableInventoryOrgs.size(); i++) {
			// The consumable org that matches oInv's own inventory organization reuses oInv itself
			// instead of a clone.
			if(YFCObject.equals((String)consumableInventoryOrgs.get(i), oInv.oInventoryOrganization.getOrganization_Code())) {
				// invOrgNoOfRelationMap must hold a count for every consumable org. An absent key
				// yields null, and the comparison below would fail when unboxing it.
				oInv.noOfInvOrgRelationships =  (Integer) invOrgNoOfRelationMap.get(consumableInventoryOrgs.get(i));
				cat.debug(oInv.sOrganizationCode + " is participating with "+ oInv.noOfInvOrgRelationships + " Enterprises");
				// A vendor org with more than one relationship gets a single shared struct. The
				// first consuming struct to meet it registers it here, and later ones reuse that
				// same instance, so one object can sit in several consuming lists.
				if ((oInv.noOfInvOrgRelationships > 1) && (vendorsParticipatingWithManyEnterprisesMap.keySet().contains(consumableInventoryOrgs.get(i)))) {
					oInv.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.get(consumableInventoryOrgs.get(i)));
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.get(consumableInventoryOrgs.get(i)));
				} else if (oInv.noOfInvOrgRelationships > 1) {
					vendorsParticipatingWithManyEnterprisesMap.put(consumableInventoryOrgs.get(i),oInv);
					oInv.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.get(consumableInventoryOrgs.get(i)));
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.get(consumableInventoryOrgs.get(i)));
				} else {
					oInv.consumableInventoryStructList.add(oInv);
					consumingStruct.consumableInventoryStructList.add(oInv);
				}	
			} else {
				YFS_INVENTORY_MAIN_STRUCT clonedConsumableObject = new YFS_INVENTORY_MAIN_STRUCT();
				clonedConsumableObject.sOrganizationCode = (String)consumableInventoryOrgs.get(i);
				YFS_Item item = (YFS_Item) itemOrgRelationMap.get(consumableInventoryOrgs.get(i));
				stampItemOnNewInventoryStruct(oInv, clonedConsumableObject, item);
				// Attributes are copied from the consuming struct before stampStructAttributes
				// runs, so the stamped item, key and product class override the copied ones.
				consumingStruct.copyStructAttributes(oEnv, clonedConsumableObject);
				stampStructAttributes(oEnv,clonedConsumableObject, consumingStruct);
				
				// Copies the ATP rule of the consuming struct onto the clone
				clonedConsumableObject.oAtpRule = consumingStruct.oAtpRule;
				// This runs after stampStructAttributes, so the product class of oInv wins over
				// the one copied from the consuming struct.
				clonedConsumableObject.sProductClass = oInv.sProductClass;

				// Sets the number of relationships for the inventory organization
				clonedConsumableObject.noOfInvOrgRelationships = (Integer) invOrgNoOfRelationMap.get(consumableInventoryOrgs.get(i));
				cat.debug(clonedConsumableObject.sOrganizationCode + " is participating with "+ clonedConsumableObject.noOfInvOrgRelationships + " Enterprises");

				// Checks if the inv Org is in vendorsParticipatingWithManyEnterprisesMap.keySet().
				// If it is not participating and has more than 1 relationship then it puts it in the map and also adds it to the Consuming Struct
				if ((clonedConsumableObject.noOfInvOrgRelationships > 1) && (vendorsParticipatingWithManyEnterprisesMap.keySet().contains(consumableInventoryOrgs.get(i)))) {
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.get(consumableInventoryOrgs.get(i)));
				} else if (clonedConsumableObject.noOfInvOrgRelationships > 1) {
					vendorsParticipatingWithManyEnterprisesMap.put(consumableInventoryOrgs.get(i), clonedConsumableObject);
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.get(consumableInventoryOrgs.get(i)));
				} else {
					consumingStruct.consumableInventoryStructList.add(clonedConsumableObject);
				}
			}
		}
		// The consuming struct always goes last in its own consumable list and is its own
		// consuming struct. The list therefore holds every consumable org plus the consuming one.
		consumingStruct.consumableInventoryStructList.add(consumingStruct);
		consumingStruct.consumingInventoryStruct = consumingStruct;	
	}
	
	/**
	 * Stamps the enterprise, distribution, future supply, safety factor and IBA
	 * rules on the main struct.
	 * @param oInv
	 * @param sOrganization
	 * @param oInvItem
	 */
	private void stampRulesOnMainStruct(YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization, 
			YFS_Inventory_Item oInvItem,
			boolean areRulesStampedFromConsumingOrganization) {
		YFS_Organization 
			oOrganization=YCPFactory.getInstance().getOrganization(oEnv,sOrganization), 
			oEnterprise=null;
		
		// The enterprise is defaulted from the organization's primary enterprise only when none is
		// set.
		if(YFCUtils.isVoid(oInv.sEnterpriseCode))
			oInv.sEnterpriseCode = oOrganization.getPrimary_Enterprise_Key();
		
		// Resolve the enterprise organization
		oEnterprise = YCPFactory.getInstance().getOrganization(oEnv, oInv.sEnterpriseCode);
		cat.debug("Debug for DefaultDistributionGroup in stampRulesForMainStruct ");
		cat.debug("DistributionRuleId  "+oInv.sDistributionRuleId);
		cat.debug("bAcrossAllDistributionRule  "+oInv.bAcrossAllDistributionRule);
		cat.debug("oEnterprise.getIs_Sourcing_Kept()  "+oEnterprise.getIs_Sourcing_Kept());
		cat.debug("sEnterpriseCode  "+oInv.sEnterpriseCode);
		// The enterprise's default distribution rule applies only when no rule is set,
		// availability is not across all distribution rules, and the enterprise keeps sourcing.
		if (YFCUtils.isVoid(oInv.sDistributionRuleId) 
				&& !oInv.bAcrossAllDistributionRule 
				&& "Y".equalsIgnoreCase(oEnterprise.getIs_Sourcing_Kept()))
		{
			oInv.sDistributionRuleId=oEnterprise.getDefault_Distribution_Rule_Id();
		}

		YFCDataBuf ruleBuf = new YFCDataBuf();
		// System rules for future supply and safety factors are keyed by the inventory
		// organization of sOrganization. The IBA rule below is keyed by oInv.sOrganizationCode
		// instead.
		ruleBuf.append("EnterpriseCode", oOrganization.getInventory_Organization_Code());
		String sUseFutureSupplyOfInvControlNode = 
				YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", 
						"USE_FUTURE_SUPPLY_OF_INVENTORY_CONTROL_NODE");
		// This only ever turns the flag on, never off.
		if (YFCCommon.equals(sUseFutureSupplyOfInvControlNode, "Y")) {
			oInv.bUseFutureSupplyOfInvControlNode = true;
		}
		
		//stamp the safety factors percentages for the enterprise	
		if ((oInv.bApplyFutureSafetyFactor)&&(oInv.mFutureSupplyTypeSafetyFactorPct==null)) {
			oInv.mFutureSupplyTypeSafetyFactorPct = YFSRuleManager.getSupplyTypeSafetyFactorPercentageMap(oEnv, ruleBuf,true);
		}	
		if ((oInv.bApplyOnhandSafetyFactor)&&(oInv.mOnhandSupplyTypeSafetyFactorPct==null)) {
			oInv.mOnhandSupplyTypeSafetyFactorPct = YFSRuleManager.getSupplyTypeSafetyFactorPercentageMap(oEnv, ruleBuf,false);
		}	
		
		//check whether IBA is used for the organization
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", oInv.sOrganizationCode);
		String sUseIBA = YFSRuleManager.getSystemRules(oEnv, oDataBuf, "INSTALLATION",
				"USE_IBA");
		cat.debug("UseIBA="+sUseIBA);
		if (YFCCommon.equals(sUseIBA, "Y")){
			// Both branches turn IBA on. They differ only in which inventory item the IBA triggers
			// are read for, and nodes are collected only when availability is not read for IBA.
			if(!areRulesStampedFromConsumingOrganization) {
				oInv.bUseIBARule = true;
				if(!oInv.bReadAvailForIBA) {
					cat.debug("ReadAvailForIBA=N");
					// Uses the inventory item on the main struct
					populateIBARequiredNodesForItem(oEnv, oInv, oInv.oInventoryItem);
				}
			} else {
				oInv.bUseIBARule = true;
				if(!oInv.bReadAvailForIBA) {
					cat.debug("ReadAvailForIBA=N");
					// Uses the inventory item of the consuming organization
					populateIBARequiredNodesForItem(oEnv, oInv, oInvItem);
				}
				
			}
		}
	}

	/**
	 * Copies the product class from the original struct and sets the item organization,
	 * inventory item, enterprise and inventory item key on the cloned struct.
	 * @param clonedStruct
	 * @param original
	 */
	private void stampStructAttributes(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT clonedStruct, YFS_INVENTORY_MAIN_STRUCT original) {
		clonedStruct.sProductClass = original.sProductClass;
		// A clone's item organization is its own organization code. The inventory item below is
		// looked up with that code.
		clonedStruct.sItemOrganizationCode = clonedStruct.sOrganizationCode;
		clonedStruct.oInventoryItem = getInventoryItem(oEnv, clonedStruct);
		// The enterprise is taken from the clone's organization only when one is present.
		if(!YFCCommon.isVoid(clonedStruct.oOrganization))
			clonedStruct.sEnterpriseCode = clonedStruct.oOrganization.getPrimary_Enterprise_Key();
		// An empty key, not null, marks a clone without an inventory item.
		if(clonedStruct.oInventoryItem != null)
			clonedStruct.sInventoryItemKey = clonedStruct.oInventoryItem.getInventory_Item_Key();
		else 
			clonedStruct.sInventoryItemKey = "";
	}
	
	/**
	 * This method collects the nodes of the item's IBA triggers that have IBA required
	 * @param oEnv
	 * @param oInv
	 */
	private void populateIBARequiredNodesForItem(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Item oInvItem) {
		
		// This returns early when the main struct has no inventory item, even though the triggers
		// are queried for oInvItem.
		if(oInv.oInventoryItem == null)
			return;
		PLTQueryBuilder bldr = getIBATriggerListWC(oInvItem);
		
		// Integer.MAX_VALUE leaves the trigger list unbounded.
		List colTriggers = YFS_IBA_TriggerDBHome.getInstance().listWithWhere(oEnv,bldr, Integer.MAX_VALUE);
		// The set is replaced only when at least one trigger exists. Otherwise
		// colIBARequiredNodesForItem keeps its previous value, and duplicate node keys collapse in
		// the set.
		if(colTriggers.size() >0) {
			oInv.colIBARequiredNodesForItem = new HashSet();
			Iterator i = colTriggers.iterator();
			while(i.hasNext()) {
				YFS_IBA_Trigger oTrigger = (YFS_IBA_Trigger) i.next();
				oInv.colIBARequiredNodesForItem.add(oTrigger.getNode_Key());
			}
		}
	}

	// Matches triggers on organization, item, UOM and product class of the inventory item, limited
	// to rows with IBA_REQUIRED = 'Y'.
	PLTQueryBuilder getIBATriggerListWC(YFS_Inventory_Item oInvItem) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_IBA_TriggerDBHome.getInstance());
		qBldr.appendString("ORGANIZATION_CODE", "=", oInvItem.getOrganization_Code());
		qBldr.appendAND().appendString("ITEM_ID", "=", oInvItem.getItem_Id());
		qBldr.appendAND().appendString("UOM", "=", oInvItem.getUom());
		qBldr.appendAND().appendString("PRODUCT_CLASS", "=", oInvItem.getProduct_Class());
		qBldr.append(" AND IBA_REQUIRED = 'Y' ");
		return qBldr;
	}
}
