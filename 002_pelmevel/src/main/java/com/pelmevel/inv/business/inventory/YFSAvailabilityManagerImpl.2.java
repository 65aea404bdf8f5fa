package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl
implements YFSAvailabilityManager,YFSDatabaseTypes,YFSConsts,YFSAPILiterals,
YFSErrors,YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
	
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);
	
	/**
	 * The new struct's item is always replaced by oItem; when oItem is void, the item id and UOM
	 * are carried over from oInv instead.
	 */
	private void stampItemOnNewInventoryStruct(YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_INVENTORY_MAIN_STRUCT oNewInv, YFS_Item oItem) {
		if (!YFCCommon.isVoid(oItem)) {
			oNewInv.oItem = oItem;
			oNewInv.sItemId = oItem.getItem_Id();
			oNewInv.sUOM = oItem.getUom();
		} else {
			oNewInv.oItem = oItem;
			oNewInv.sItemId = oInv.sItemId;
			oNewInv.sUOM = oInv.sUOM;
		}
	}
	
	/**
	 * Counts how many relationship structs list each consumable organization. Example: relations
	 * [V1, V2] and [V1] give V1=2, V2=1. An organization listed twice in one list counts twice.
	 * Every consumableOrgList must be non-null here.
	 */
	public Map getNoOfRelationsForInvOrgs (List orgRelationshipList){
		
		cat
		.beginTimer("AvailManagerImpl:getNoOfRelationsForInvOrgs");
		
		Map invOrgNoOfRelationMap = new HashMap();
		Iterator i=orgRelationshipList.iterator();
		while(i.hasNext()){
			
			YSCInventoryOrgRelationshipStruct oRelStruct = (YSCInventoryOrgRelationshipStruct)i.next();
			
			List consumableOrgList = oRelStruct.consumableOrgList;

			for( int index = 0 ; index < consumableOrgList.size(); index ++ ){
				
				if(invOrgNoOfRelationMap.containsKey(consumableOrgList.get(index))){
					
					int j = ((Integer)invOrgNoOfRelationMap.get(consumableOrgList.get(index))).intValue();
					j++ ;
					invOrgNoOfRelationMap.put(consumableOrgList.get(index),new Integer(j));
				}else{
					invOrgNoOfRelationMap.put(consumableOrgList.get(index),new Integer(1));
				}
			}
		}
		cat.endTimer("AvailManagerImpl:getNoOfRelationsForInvOrgs");
		return invOrgNoOfRelationMap;
	}
	
	/**
	 * Every struct must agree with the first one on IBA use, future supply of control nodes, ATP
	 * rule, both safety factor maps and distribution rule; any mismatch throws INV80_042 with both
	 * values. Map, rule and distribution checks are skipped when either side is void.
	 */
	private void validateEnterpriseRules(YFS_INVENTORY_MAIN_STRUCT oFirstInv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		YFCException ex = null ;
		
		if(oInv.bUseIBARule != oFirstInv.bUseIBARule)
		{
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("Use IBA Rule for " + oFirstInv.sOrganizationCode,
					oFirstInv.bUseIBARule ? "YES" : "NO" );
			ex.setAttribute("Use IBA Rule for " + oInv.sOrganizationCode , 
					oInv.bUseIBARule ? "YES" : "NO");
			throw ex;
		}
		
		if(oInv.bUseFutureSupplyOfInvControlNode != oFirstInv.bUseFutureSupplyOfInvControlNode)
		{
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("Use Future Supply Of Inventory Control Nodes for " + oFirstInv.sOrganizationCode,
					oFirstInv.bUseFutureSupplyOfInvControlNode ? "YES" : "NO" );
			ex.setAttribute("Use Future Supply Of Inventory Control Nodes for " + oInv.sOrganizationCode , 
					oInv.bUseFutureSupplyOfInvControlNode ? "YES" : "NO");
			throw ex;
		}
		
		if(!YFCCommon.isVoid(oInv.oAtpRule) && !YFCCommon.isVoid(oFirstInv.oAtpRule)){
			
			// This equals returns the names of the differing ATP rule attributes, not a boolean;
			// an empty or void list means the rules match.
			List unequalAttrs = oInv.oAtpRule.equals(oFirstInv.oAtpRule);
			
			if(!YFCCommon.isVoid(unequalAttrs) && unequalAttrs.size()>0){
				ex = new YFCException("INV80_042");
				ex.setAttribute("Organization",
						oFirstInv.sOrganizationCode);
				ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
				ex.setAttribute("ATPRule", oFirstInv.oAtpRule.getAtp_Rule_Name());
				ex.setAttribute("FromATPRule" , oInv.oAtpRule.getAtp_Rule_Name());
				for(int i = 0 ; i < unequalAttrs.size() ; i ++){
					ex.setAttribute( (String)unequalAttrs.get(i), oFirstInv.oAtpRule.getAttrForXMLName
							(unequalAttrs.get(i).toString()).toString() );
					ex.setAttribute("From " + (String)unequalAttrs.get(i), oInv.oAtpRule.getAttrForXMLName
							(unequalAttrs.get(i).toString()).toString());	
				}
				throw ex;
			}
		}
		
		if(!YFCCommon.isVoid(oInv.mFutureSupplyTypeSafetyFactorPct) &&
				!YFCCommon.isVoid(oFirstInv.mFutureSupplyTypeSafetyFactorPct) &&
				!oInv.mFutureSupplyTypeSafetyFactorPct.equals(oFirstInv.mFutureSupplyTypeSafetyFactorPct)){
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("FutureSupplyTypeSafetyFactor:"+ oFirstInv.sOrganizationCode,
					oFirstInv.mFutureSupplyTypeSafetyFactorPct.toString());
			ex.setAttribute("FutureSupplyTypeSafetyFactor:" +oInv.sOrganizationCode , 
					oInv.mFutureSupplyTypeSafetyFactorPct.toString());
			
			throw ex;
		}
		
		if(!YFCCommon.isVoid(oInv.mOnhandSupplyTypeSafetyFactorPct) &&
				!YFCCommon.isVoid(oFirstInv.mOnhandSupplyTypeSafetyFactorPct) &&
				!oInv.mOnhandSupplyTypeSafetyFactorPct.equals(oFirstInv.mOnhandSupplyTypeSafetyFactorPct)){
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("OnhandSupplyTypeSafetyFactor:"+ oFirstInv.sOrganizationCode,
					oFirstInv.mOnhandSupplyTypeSafetyFactorPct.toString());
			ex.setAttribute("OnhandSupplyTypeSafetyFactor:" +oInv.sOrganizationCode , 
					oInv.mOnhandSupplyTypeSafetyFactorPct.toString());
			
			throw ex;
		}
		
		if(!YFCCommon.isVoid(oInv.sDistributionRuleId) && !YFCCommon.isVoid(oFirstInv.sDistributionRuleId)
				&& !oInv.sDistributionRuleId.equals(oFirstInv.sDistributionRuleId)){
			ex = new YFCException("INV80_042");
			ex.setAttribute("Organization",
					oFirstInv.sOrganizationCode);
			ex.setAttribute("FromOrganizationCode",oInv.sOrganizationCode);
			ex.setAttribute("Distribution Rule for "+oFirstInv.sOrganizationCode,
					oFirstInv.sDistributionRuleId);
			ex.setAttribute("Distribution Rule for "+oInv.sOrganizationCode,
					oInv.sDistributionRuleId);
			throw ex;
		}

	}
	

	
	private void setConsumableAndConsumingStructsInMainStruct(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,YSCInventoryOrgRelationshipStruct oRelStruct,Map invOrgNoOfRelationMap,
			Map itemOrgRelationMap,Map vendorsParticipatingWithManyEnterprisesMap,boolean bForOrderCreation) {

		List consumableInventoryOrgs = new ArrayList();
		String inventoryOrganizationCode = oInv.oOrganization.getInventory_Organization_Code();
		String consumingInventoryOrg = oRelStruct.sConsumingInventoryOrg;
		
		// A null consumable list is treated as empty.
		if( oRelStruct.consumableOrgList!=null){
			consumableInventoryOrgs = oRelStruct.consumableOrgList;
		}

		// Either this struct's own inventory organization is the consuming one and it becomes its
		// own consuming struct, or it is a consumable and a clone is built for the consuming
		// organization. If neither applies, nothing is linked.
		if(inventoryOrganizationCode.equals(consumingInventoryOrg)){
			
			oInv.consumingInventoryStruct = oInv;

			oRelStruct.oInv = oInv;
			
			populateConsumableStructListInMainStruct(oEnv, oInv,consumableInventoryOrgs, oRelStruct.oInv,
					itemOrgRelationMap, invOrgNoOfRelationMap, vendorsParticipatingWithManyEnterprisesMap);
		}
		else if (consumableInventoryOrgs
				.contains(inventoryOrganizationCode)){
			
			YFS_INVENTORY_MAIN_STRUCT clonedConsumingObject = new YFS_INVENTORY_MAIN_STRUCT();
			
			clonedConsumingObject.sOrganizationCode = consumingInventoryOrg;
			
			YFS_Item oItem = (YFS_Item)itemOrgRelationMap.get(consumingInventoryOrg);
			
			stampItemOnNewInventoryStruct(oInv,clonedConsumingObject,oItem);
			
			// This sets oInventoryItem, so it must run before the check below.
			stampStructAttributes(oEnv, clonedConsumingObject, oInv);
			
			// Without an inventory item for the consuming organization, the clone is discarded and
			// oInv gets no consuming struct.
			if(!YFCCommon.isVoid(clonedConsumingObject.oInventoryItem)){
				
				oInv.copyStructAttributes(oEnv,clonedConsumingObject);
				
				setDatesForSetItemDetails(oEnv, clonedConsumingObject,bForOrderCreation);

				// Passing true makes the IBA node lookup use the clone's inventory item rather
				// than oInv's.
				stampRulesOnMainStruct(oEnv,clonedConsumingObject,
						consumingInventoryOrg,clonedConsumingObject.oInventoryItem,true);

				oInv.consumingInventoryStruct = clonedConsumingObject;
				
				oRelStruct.oInv=clonedConsumingObject;

				populateConsumableStructListInMainStruct(oEnv, oInv,
						consumableInventoryOrgs, oRelStruct.oInv, itemOrgRelationMap,
						invOrgNoOfRelationMap, vendorsParticipatingWithManyEnterprisesMap);
			}
		}
	}

	private void populateConsumableStructListInMainStruct(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List consumableInventoryOrgs,
			YFS_INVENTORY_MAIN_STRUCT consumingStruct, Map itemOrgRelationMap,
			Map invOrgNoOfRelationMap, Map vendorsParticipatingWithManyEnterprisesMap) {
		
		for(int i=0;i< consumableInventoryOrgs.size();i++){

			if(YFCObject.equals( (String) consumableInventoryOrgs.get(i),oInv.oInventoryOrganization.
					getOrganization_Code())){

				// The count must come from getNoOfRelationsForInvOrgs over the same relationship
				// list; if this organization is missing from that map, the comparison below
				// unboxes null and throws.
				oInv.noOfInvOrgRelationships = (Integer)invOrgNoOfRelationMap.get(consumableInventoryOrgs.get(i));
				
				cat.debug(oInv.sOrganizationCode+" is participating with "+oInv.noOfInvOrgRelationships+" Enterprises");

				// an organization shared by several enterprises is represented by one struct
				if(oInv.noOfInvOrgRelationships > 1 &&
					vendorsParticipatingWithManyEnterprisesMap.keySet().contains(consumableInventoryOrgs.get(i))){
				
					oInv.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
				}
				else if(oInv.noOfInvOrgRelationships > 1 ){ 
				
					vendorsParticipatingWithManyEnterprisesMap.
						put(consumableInventoryOrgs.get(i), oInv);
					
					oInv.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
				}
				else{

					oInv.consumableInventoryStructList.add(oInv);

					consumingStruct.consumableInventoryStructList.add(oInv);
				}
				
				// Organization and enterprise codes reach the consuming struct only when set, so
				// earlier values are not overwritten with null.
				if(oInv.mOrgCode != null){
					consumingStruct.mOrgCode = oInv.mOrgCode;
				}
				
				if(oInv.mEntCode != null){
					consumingStruct.mEntCode = oInv.mEntCode;
				}
				
			}else{
					
					
				YFS_INVENTORY_MAIN_STRUCT clonedConsumableObject = new YFS_INVENTORY_MAIN_STRUCT();

				clonedConsumableObject.sOrganizationCode = (String)consumableInventoryOrgs.get(i);
				
				YFS_Item item = (YFS_Item)itemOrgRelationMap.get(consumableInventoryOrgs.get(i));
				
				stampItemOnNewInventoryStruct(oInv,clonedConsumableObject,item);

				consumingStruct.copyStructAttributes(oEnv,clonedConsumableObject);
				
				stampStructAttributes(oEnv, clonedConsumableObject, consumingStruct);

				// The clone takes the consuming struct's ATP rule, so the ATP comparison never
				// finds a difference between them.
				clonedConsumableObject.oAtpRule = consumingStruct.oAtpRule;

				clonedConsumableObject.sProductClass = oInv.sProductClass;

				clonedConsumableObject.noOfInvOrgRelationships = (Integer)invOrgNoOfRelationMap.get(consumableInventoryOrgs.get(i));
					
				// Control nodes are looked up with the item, UOM and product class from oInv's
				// inventory organization cross reference, not from the clone's own item.
				clonedConsumableObject.colInvNodeControlNodes =
					INVFactory.getCache(oEnv).getInventoryNodeControlNodesForItem(oEnv, 
							clonedConsumableObject.sOrganizationCode, 
							oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM,
							oInv.oInventoryOrgItemXref.sProductClass);

				cat.debug(clonedConsumableObject.sOrganizationCode+" is participating with "+clonedConsumableObject.noOfInvOrgRelationships+" Enterprises");
				
				// The same sharing rule as above, applied to a clone: a clone is registered only
				// if no struct exists yet for this organization, otherwise the existing one is
				// linked and the clone is dropped.
				if(clonedConsumableObject.noOfInvOrgRelationships > 1 &&
					vendorsParticipatingWithManyEnterprisesMap.keySet().contains(consumableInventoryOrgs.get(i))){
			
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
					
				}
				else if(clonedConsumableObject.noOfInvOrgRelationships > 1 ){ 
			
					vendorsParticipatingWithManyEnterprisesMap.
						put(consumableInventoryOrgs.get(i),clonedConsumableObject );
					
					consumingStruct.consumableInventoryStructList.add(vendorsParticipatingWithManyEnterprisesMap.
							get(consumableInventoryOrgs.get(i)));
				}
				else{
				
					consumingStruct.consumableInventoryStructList.add(clonedConsumableObject);

				}
			}
		}
		// The consuming struct always ends its own consumable list and points to itself, so a
		// caller walking the list also covers the consuming organization.
		consumingStruct.consumableInventoryStructList.add(consumingStruct);

		consumingStruct.consumingInventoryStruct = consumingStruct;
	}

	private void stampRulesOnMainStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			String sOrganization,YFS_Inventory_Item oInvItem, boolean areRulesStampedFromConsumingOrganization) {
		
		YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,sOrganization);
		
		YFS_Organization oEnterprise = null;
		
		// Without an enterprise code, the organization's primary enterprise is used and kept on
		// the struct.
		if(YFCUtils.isVoid(oInv.sEnterpriseCode)) oInv.sEnterpriseCode = oOrganization.getPrimary_Enterprise_Key();
		oEnterprise = YCPFactory.getInstance().getOrganization(oEnv, oInv.sEnterpriseCode);
		
		if (cat.isDebugEnabled()) {
			cat.debug("Debug for DefaultDistributionGroup in stampRulesForMainStruct ");
			
			cat.debug("DistributionRuleId  "+oInv.sDistributionRuleId );
			cat.debug("bAcrossAllDistributionRule  "+oInv.bAcrossAllDistributionRule );
			cat.debug("oEnterprise.getIs_Sourcing_Kept()  "+oEnterprise.getIs_Sourcing_Kept() );
			cat.debug("sEnterpriseCode  "+oInv.sEnterpriseCode );
		}
		
		if ((YFCUtils.isVoid(oInv.sDistributionRuleId) && !oInv.bAcrossAllDistributionRule)
				&& "Y".equalsIgnoreCase(oEnterprise.getIs_Sourcing_Kept()) ) {
			//no distribution rule given, not across all distribution rules and sourcing kept: use the enterprise default
			oInv.sDistributionRuleId = oEnterprise.getDefault_Distribution_Rule_Id();
		}
		
		// Rules of the inventory organization
		YFCDataBuf ruleBuf = new YFCDataBuf();
		// These rules are read under the inventory organization code, while USE_IBA below is read
		// under the struct's own organization code.
		ruleBuf.append("EnterpriseCode", oOrganization.getInventory_Organization_Code());
		oInv.bMatchEarliestETASupply = YFCCommon.equals("Y", YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "OPTIMIZE_SUPPLY_BASED_ON_EARLIEST_ETA" ));
		
		oInv.bMatchNearestETASupplyForIBA = YFCCommon.equals("Y", YFSRuleManager.getSystemRules(oEnv, ruleBuf, "ORDER", "OPTIMIZE_SUPPLY_SELECT_TO_MAXIMIZE_AVAIL" ));
		
		oInv.bUseEnhancedSegmentBasedAllocation = YFCCommon.equals("Y", YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "ENABLE_SEGMENT_BASED_ALLOCATION" ));
		
		String sUseFutureSupplyOfInvControlNode = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, "INVENTORY", 
				"USE_FUTURE_SUPPLY_OF_INVENTORY_CONTROL_NODE" );
		
		// This only ever turns the flag on; a value already set to true is never cleared.
		if(YFCCommon.equals(sUseFutureSupplyOfInvControlNode, "Y"))
			oInv.bUseFutureSupplyOfInvControlNode = true;
		
		// Getting the rules for Future Safety Factor Settings.
		if(oInv.bApplyFutureSafetyFactor && oInv.mFutureSupplyTypeSafetyFactorPct == null)
			oInv.mFutureSupplyTypeSafetyFactorPct = YFSRuleManager.getSupplyTypeSafetyFactorPercentageMap(oEnv, ruleBuf ,true);
		
		// Getting the rules for Onhand Safety Factor Settings.
		if(oInv.bApplyOnhandSafetyFactor && oInv.mOnhandSupplyTypeSafetyFactorPct == null)
			oInv.mOnhandSupplyTypeSafetyFactorPct = YFSRuleManager.getSupplyTypeSafetyFactorPercentageMap(oEnv, ruleBuf ,false);

		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode",oInv.sOrganizationCode);
		
		String sUseIBA = YSCRuleCacheManager.getInstance().getRuleValue(oEnv,oDataBuf,
				"INSTALLATION", "USE_IBA");
		
		cat.debug("UseIBA="+sUseIBA);
				
		if(YFCCommon.equals(sUseIBA, "Y")){
			
			// Both branches set the IBA flag; they differ only in which inventory item supplies
			// the required nodes.
			if(!areRulesStampedFromConsumingOrganization){
				oInv.bUseIBARule = true;
				if(!oInv.bReadAvailForIBA)
				{
					cat.debug("ReadAvailForIBA=N");
					populateIBARequiredNodesForItem(oEnv, oInv, oInv.oInventoryItem);
				}

			}else{
				oInv.bUseIBARule = true;
				if(!oInv.bReadAvailForIBA)
				{
					cat.debug("ReadAvailForIBA=N");
					populateIBARequiredNodesForItem(oEnv, oInv, oInvItem);
				}
			}
		}
	}
	
	private void stampStructAttributes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT clonedStruct,
			YFS_INVENTORY_MAIN_STRUCT original) {

		clonedStruct.sProductClass = original.sProductClass;

		// The clone's item organization is its own organization code; product class and item
		// organization are set before the inventory item lookup.
		clonedStruct.sItemOrganizationCode = clonedStruct.sOrganizationCode;

		clonedStruct.oInventoryItem = getInventoryItem(oEnv, clonedStruct);

		if(!YFCCommon.isVoid(clonedStruct.oOrganization)){
			clonedStruct.sEnterpriseCode = clonedStruct.oOrganization.
				getPrimary_Enterprise_Key();
		}
		
		if(clonedStruct.oInventoryItem !=null){
			clonedStruct.sInventoryItemKey = clonedStruct.oInventoryItem.
				getInventory_Item_Key();
		}else{
			// The key is never left null; an empty string marks a missing inventory item.
			clonedStruct.sInventoryItemKey = "";
	 	}
	}

}
