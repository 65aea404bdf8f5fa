package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.UnifiedStatements;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSInventoryUpdateImpl
implements 	YFSInventoryUpdate, 
		YFSDatabaseTypes, 
		YFSConsts, 
		YFSAPILiterals, 
		YFSErrors, 
		YFSTransactionEvents, 
		YFSRulesDefn, 
		INVRuleDefn {	
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);
	
	
	private void updateInventoryForConsumingOrgs(YFSContext oEnv, String sOrgCode,
			String sItemId, String sUOM, String sProductClass) {
		
	
		// Only consuming organizations that already have a matching item get an inventory item,
		// and one is inserted only when none exists yet.
		List colConsumingOrgs = new ArrayList();
		List colOrgRelationList = INVInventoryConfigHolder.getInstance(oEnv).getConsumableOrgs(oEnv, sOrgCode);
		if (colOrgRelationList != null) {
			for (int i = 0; i < colOrgRelationList.size(); i++) {
				YFS_Inventory_Org_Relationship temp = (YFS_Inventory_Org_Relationship) colOrgRelationList.get(i);
				colConsumingOrgs.add(temp.getInventory_Organization());
			}
		}
	
		Map itemMap = YCMFactory.getInstance().getItemFactory().getItemsForInventoryOrganizations(oEnv, sOrgCode, colConsumingOrgs, sItemId, sUOM);
		
		for (Iterator iter = colConsumingOrgs.iterator(); iter.hasNext();) {
			String sConsumingOrg = (String) iter.next();
			
			YFS_Item oItem = (YFS_Item) itemMap.get(sConsumingOrg);
			if (!YFCCommon.isVoid(oItem)) {
				YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
						.getInventoryItem(oEnv, oItem.getItem_Id(),
								oItem.getUom(), sProductClass,
								sConsumingOrg);
				if (YFCCommon.isVoid(oInvItem)) {
					INVFactory.getInstance()
							.getInventoryUpdate(oEnv, sConsumingOrg)
							.insertInventoryItem(oEnv, sConsumingOrg,
									oItem.getItem_Id(), oItem.getUom(),
									sProductClass);
				}
			}
		}
		
		
	}

	// Cost is updated only for non-future adjustments at cost-maintaining nodes,
	// and only for on-hand supply types that require costing.
	private static boolean requiresCostUpdate(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFS_Inventory_Supply oSupply) {
		// External-availability updates never change cost, whatever the adjustment type or node
		// setting.
		if (stUpd.oInv.bExternalAvailability) {
			return false;
		}
		boolean bRequires = false;
		if (!YFCUtils.equals(stUpd.sAdjustmentType, "FUTURE")
				&& "Y".equalsIgnoreCase(stUpd.oShipNode.getMaintain_Inventory_Cost())) {
			if (oSupply != null && !YFCUtils.isVoid(oSupply.getSupply_Type())) {
				YFS_Inventory_Supply_Type oType = INVInventoryConfigHolder.getInstance(oEnv)
						.getSupplyDefinition(oEnv, oSupply.getSupply_Type());
				// Both flags must be "Y"; a costed supply type that is not on-hand does not
				// trigger a cost update.
				if (YFCUtils.equals(oType.getCosting_Required(), "Y") && YFCUtils.equals(oType.getOnhand_Supply(), "Y")) {
					bRequires = true;
				}
			}
			cat.debug("requiresCostUpdate : " + bRequires);
			return bRequires;
		}
		return false;
	}

	/**
	 * Adjustments map to "A", every other type to "S".
	 */
	private static String getFromCostUpdateType(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if (YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT")) {
			return "A";
		}
		return "S";
	}

	/**
	 * Adjustment and absolute types map to "A", returns to "T", everything else to "R".
	 */
	private static String getToCostUpdateType(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		if (!YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT") && !YFCUtils.equals(stUpd.sAdjustmentType, "ABSOLUTE")) {
			if (YFCUtils.equals(stUpd.sAdjustmentType, "RETURN")) {
				return "T";
			}
			return "R";
		}
		return "A";
	}


	/**
	 * This method will delete the Hold or Idle Asset Rule.
	 */
	private void deleteNodeControlForSupply(YFSContext oEnv,
			YFS_Inventory_Supply oPassedToSupply) {
		YFS_Inventory_Item oInvItem = null;
		if (oPassedToSupply.isInventory_ItemLoaded()) {
			oInvItem = oPassedToSupply.getInventory_Item();
		}
		// The inventory item is loaded through the transaction cache when the supply has none, and
		// set back on the supply for later callers.
		if (YFCObject.isVoid(oInvItem)) {
			oInvItem = ((INVTransactionCache) oEnv
					.getTransactionCache("INV"))
					.getInventoryItem(oEnv, oPassedToSupply
							.getInventory_Item_Key());
			oPassedToSupply.setInventory_Item(oInvItem);
		}

		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

		String []types = new String[]{"ON_HOLD", "IDLE_ASSET"};

		for(String type : types) {
			// With the mass adjustment driver enabled the statement is built for the driver,
			// otherwise for immediate execution.
			AbstractWhereClause<YFS_Inventory_Node_Control> where = UnifiedStatements.forWriteTo(oEnv, YFS_Inventory_Node_Control.class, !massInvDriver.isEnabled());
			where.andEquals("NODE_KEY", oPassedToSupply.getShipnode_Key());
			where.andEquals("NODE_CONTROL_TYPE", type);
			where.andEquals("ORGANIZATION_CODE", oInvItem.getOrganization_Code());
			where.andEquals("ITEM_ID", oInvItem.getItem_Id());
			where.andEquals("UOM", YFCCommon.isVoid((oInvItem.getUom())) ? " " : oInvItem.getUom());
			where.andEquals("PRODUCT_CLASS", YFCCommon.isVoid((oInvItem.getProduct_Class())) ? " " : oInvItem.getProduct_Class());
			if(massInvDriver.isEnabled()) {
				massInvDriver.deleteInventoryNodeControl(oEnv, where);
			} else {
				NodeControlEndpoints.deleteInventoryNodeControlWithWhere(oEnv, where, false);
			}
		}
	}

	/**
	 * Returns the supply rows actually adjusted; empty when there is no from-supply. Rows for
	 * which updateSupply returns null are not listed and do not reduce the remainder.
	 */
	public List reduceSupply(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd)
	{
		List colReducedSupply = new ArrayList();

		if (stUpd.oPassedFromSupply == null) {
			return colReducedSupply;
		}

		INVInventoryConfigHolder
				.getInstance(oEnv).getSupplyDefinition(oEnv,
				stUpd.oPassedFromSupply.getSupply_Type());

		// The incoming quantity is negated so a reduction of 5 becomes -5; the loop below runs
		// while this stays below zero and each adjusted row moves it back toward zero.
		double dToReduceQty = -1 * stUpd.dQuantity;

		// Without a ship-by date the reduction is spread over the existing supply rows matching
		// the passed supply; with one, the passed row is adjusted directly.
		if (stUpd.oPassedFromSupply.getShip_By_Date() == null) {
			List colToReduceSupply = selectSupplyForCriteria(oEnv, stUpd.oPassedFromSupply);

			// Rows are consumed in the order selectSupplyForCriteria returns them, and the loop
			// stops as soon as the remaining quantity is no longer negative, so later rows are
			// left untouched.
			for (int i = 0; i < colToReduceSupply.size()
					&& YFCDoubleUtils.lessThan(dToReduceQty, 0); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) colToReduceSupply
						.get(i);
				YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
						oSupply, dToReduceQty, stUpd.oShipNode
								.getInventorytype(), stUpd.oInv.bLock,
						stUpd.oInv, false);

				if (oUpdatedSupply != null) {
					// Subtracting the adjusted quantity shrinks the remainder, e.g. -10 minus an
					// adjustment of -4 leaves -6 for the next row.
					dToReduceQty -= oUpdatedSupply.getAdjustedQty();
					colReducedSupply.add(oUpdatedSupply);
				}
			}
			// Any quantity the existing rows could not absorb is booked on a new record copied
			// from the passed supply, dated with the high date, so the full reduction is always
			// applied even if supply goes negative.
			if (dToReduceQty < 0){
				YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
				oSupply.copyFrom(stUpd.oPassedFromSupply);
				oSupply.setNewRecord(true);
				oSupply.setShip_By_Date(YDate.getHighDate());
				YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
						oSupply, dToReduceQty, stUpd.oShipNode
								.getInventorytype(), stUpd.oInv.bLock,
						stUpd.oInv, true);
				if (oUpdatedSupply != null) {
					colReducedSupply.add(oUpdatedSupply);
				}
			}
		} else {
			setAdjustmentTypeIntoUpdateStruct(oEnv, stUpd);
			YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv,
					stUpd.oPassedFromSupply, dToReduceQty, stUpd.oShipNode
					.getInventorytype(), stUpd.oInv.bLock, stUpd.oInv, true);

			if (oUpdatedSupply != null) {
				colReducedSupply.add(oUpdatedSupply);
			}
		}

		return colReducedSupply;
	}

	/**
	 * Applies the full quantity to the passed to-supply in one step; colReducedSupply and
	 * dToIncreaseQty are not consulted. Returns an empty list when there is no to-supply.
	 */
	public List increaseSupply(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, List colReducedSupply) {
		List colIncreasedSupply = new ArrayList();

		if (stUpd.oPassedToSupply == null) {
			return colIncreasedSupply;
		}
		double dToIncreaseQty = stUpd.dQuantity;

		setAdjustmentTypeIntoUpdateStruct(oEnv, stUpd);
		YFS_Inventory_Supply oUpdatedSupply = updateSupply(oEnv, stUpd.oPassedToSupply, stUpd.dQuantity,
				stUpd.oShipNode.getInventorytype(), stUpd.oInv.bLock, stUpd.oInv, true);

		if (oUpdatedSupply != null) {
			colIncreasedSupply.add(oUpdatedSupply);
		}
		return colIncreasedSupply;
	}



	/**
	 * Reduced rows are audited before increased rows; each flag independently suppresses its side.
	 */
	public void logAudit(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpdInfo,
			boolean bFromUpdates, boolean bToUpdates,
			List colReducedSupplyList, List colIncreasedSupplyList) {
		Iterator oIter;
		YFS_Inventory_Supply oReducedSupply;
		YFS_Inventory_Supply oIncreasedSupply;

		if (bFromUpdates) {
			for (oIter = colReducedSupplyList.iterator(); oIter.hasNext();) {
				oReducedSupply = (YFS_Inventory_Supply) oIter.next();
				logAuditForSupply(oEnv, stUpdInfo, oReducedSupply, true);
			}
		}
		if (bToUpdates) {
			for (oIter = colIncreasedSupplyList.iterator(); oIter.hasNext();) {
				oIncreasedSupply = (YFS_Inventory_Supply) oIter.next();
				logAuditForSupply(oEnv, stUpdInfo, oIncreasedSupply, false);
			}
		}
	}

	public void logAuditForSupply(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpdInfo, YFS_Inventory_Supply oSupply,
			boolean bFromSupply) {
		YFS_Inventory_Supply_Type oSupplyType = INVInventoryConfigHolder
		.getInstance(oEnv).getSupplyDefinition(oEnv,
				oSupply.getSupply_Type());

		// Audits rows that actually changed, and also rows that are zero both in quantity and
		// adjustment, so a zero-quantity record still gets an audit and event.
		if (oSupply.getAdjustedQty() != 0 || (oSupply.getQuantity()==0 && oSupply.getAdjustedQty()==0)) {
            if ("Y".equalsIgnoreCase(oSupplyType
                    .getIs_Audit_Enabled())) {
                if (bFromSupply == true) {
                    cat
                            .debug("Calling audit data for from supply...");
                } else {
                    cat.debug("Calling audit data for to supply...");
                }
                // External-availability updates still raise the supply change event below but
                // never write an audit row.
                if (!stUpdInfo.oInv.bExternalAvailability) {

                    auditData(oEnv, stUpdInfo, oSupply, oSupply
                            .getAdjustedQty(), bFromSupply);

                }
            }
            else if (stUpdInfo.isTransferOwnership) {
				//auditData is not called when audit is disabled, so the audit record
				//needed for the ownership transfer is created here
				stUpdInfo.oInventoryAudit = YFS_Inventory_Audit.newInstance(oEnv);
				stUpdInfo.oInventoryAudit.setSupply_Type(oSupplyType.getSupply_Type());
			}

            // Raised for every qualifying row whether or not auditing is enabled for the supply
            // type.
            raiseSupplyChangeEventIfRequired(oEnv, stUpdInfo, oSupply, oSupply.getAdjustedQty());
        }

	}

	static void auditData(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpdInfo, YFS_Inventory_Supply oSupply, double dQty, boolean bFromSupply) {
		YFSEventManager oEventManager = new YFSEventManager();

		Map mapKeyData = null;

		// Key data is built only when the INVENTORY_CHANGE event is configured; otherwise
		// mapKeyData stays null and is passed as null to raiseEvent.
		if (INVInventoryConfigHolder.getInstance(oEnv).isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "INVENTORY_CHANGE")) {
			INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
			mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpdInfo, oSupply, dQty);
			mapKeyData.put("OnHandQty", String.valueOf(oSupply.getTotalQty()));
		}

		YFS_Inventory_Item oItem = stUpdInfo.oInv.oInventoryItem;
		YFS_Inventory_Tag oTag = oSupply.getTag();

		YFS_Inventory_Audit oInventoryAudit = YFS_Inventory_Audit.newInstance(oEnv);

		oInventoryAudit.setInventory_Item_Key(oSupply.getInventory_Item_Key());
		oInventoryAudit.setOrganization_Code(stUpdInfo.oInv.oOrganization.getInventory_Organization_Code());
		oInventoryAudit.setShip_Node(oSupply.getShipnode_Key());
		oInventoryAudit.setCost_Currency(stUpdInfo.sCurrency);
		// Negative unit costs are recorded as zero so the audit never carries a negative cost.
		oInventoryAudit.setUnit_Cost(YFCDoubleUtils.lessThan(stUpdInfo.dUnitCost, 0) ? 0 : stUpdInfo.dUnitCost);
		oInventoryAudit.setQuantity(dQty);
		if (cat.isVerboseEnabled()) {
			cat.debug("Auditing OnHandQty: " + oSupply.getTotalQty());
		}
		oInventoryAudit.setOn_Hand_Qty(oSupply.getTotalQty());
		oInventoryAudit.setSupply_Type(oSupply.getSupply_Type());

		// Audit Tag Info
		if (YFCObject.isVoid(oTag) && YFCObject.equals(stUpdInfo.sAdjustmentType,"RECEIPT") && stUpdInfo.oInv.oItem!=null && stUpdInfo.oInv.oItem.isTagCaptureRequired(1,stUpdInfo.oShipNode,null)){
			cat.debug("getting tag info for audit ");
			oTag=bFromSupply?stUpdInfo.oPassedFromTagInfo:stUpdInfo.oPassedToTagInfo;
		}
		if (!YFCObject.isVoid(oTag)) {
			populateTagAttributesOnAudit(oInventoryAudit, oTag, stUpdInfo);
		}

		// Audit Supply Info
		oInventoryAudit.setShip_By_Date(oSupply.getShip_By_Date());

		// Audit Item Info
		oInventoryAudit.setItem(oItem.getItem_Id());
		oInventoryAudit.setUom(oItem.getUom());
		oInventoryAudit.setProduct_Class(oItem.getProduct_Class());

		// Audit Data
		oInventoryAudit.setTransaction_Type(stUpdInfo.sAdjustmentType);
		oInventoryAudit.setAccount_No(stUpdInfo.sAccountNo);
		oInventoryAudit.setReference_1(stUpdInfo.sAuditReference1);
		oInventoryAudit.setReference_2(stUpdInfo.sAuditReference2);
		oInventoryAudit.setReference_3(stUpdInfo.sAuditReference3);
		oInventoryAudit.setReference_4(stUpdInfo.sAuditReference4);
		// When no fifth reference is supplied, the supply's availability type is recorded instead.
		if (YFCUtils.isVoid(stUpdInfo.sAuditReference5)) {
			oInventoryAudit.setReference_5(oSupply.getAvailability_Type());
		} else {
			oInventoryAudit.setReference_5(stUpdInfo.sAuditReference5);
		}
		oInventoryAudit.setReason_Code(stUpdInfo.sReasonCode);
		oInventoryAudit.setReason_Text(stUpdInfo.sReasonText);
		oInventoryAudit.setSegment(oSupply.getSegment());
		oInventoryAudit.setSegment_Type(oSupply.getSegment_Type());
		oInventoryAudit.setSequence_No(stUpdInfo.lSequenceNo);

		//Check if need to ignore audit insert for this adjustment type
		String sIgnoreAuditForAdjustmentType = "N";
		// Only these five adjustment types can be excluded from auditing, through a rule named
		// IGNORE_AUDIT_FOR_ followed by the type and looked up for the inventory organization; any
		// other type is always audited.
		if (YFCCommon.equals("ADJUSTMENT", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("RECEIPT", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("SHIPMENT", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("RETURN", stUpdInfo.sAdjustmentType)
				|| YFCCommon.equals("ABSOLUTE", stUpdInfo.sAdjustmentType)
				) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", stUpdInfo.oInv.oOrganization.getInventory_Organization_Code());
			String sRulename="IGNORE_AUDIT_FOR_"+stUpdInfo.sAdjustmentType;
			sIgnoreAuditForAdjustmentType =	YSCRuleCacheManager.getInstance().getRuleValue(oEnv, oDataBuf,"INVENTORY",sRulename);

		}


		// Only an exact "Y" rule value skips the insert; any other value, including null, writes
		// the audit.
		if (!YFCCommon.equals(sIgnoreAuditForAdjustmentType,"Y") ) {
			INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);
			// With the mass adjustment driver enabled the audit is handed to the driver instead of
			// inserted at once.
			if (!massInvDriver.isEnabled()) {
				oInventoryAudit.insert();
			}
			else {
				massInvDriver.insertInventoryAudit(oEnv, oInventoryAudit);
			}
		}

		cat.debug("##########calling raise event.............");
		// Modify stamps are set on the supply before raising the event so the event reflects this
		// context's user, time and program.
		oSupply.setModifyuserid(oEnv.getUserID());
		oSupply.setModifyts(oEnv.getDBDate());
		oSupply.setModifyprogid(oEnv.getProgID());
		oEventManager.raiseEvent(oEnv, mapKeyData, mapKeyData, "INVENTORY_CHANGE", "INVENTORY_CHANGE", oSupply.getShipnode_Key());

		// The audit is kept on the update struct so an ownership transfer can use it after this
		// call, even when the insert was skipped.
		if (stUpdInfo.isTransferOwnership) {
			stUpdInfo.oInventoryAudit = oInventoryAudit;
		}
	}

	static void populateTagAttributesOnAudit(YFS_Inventory_Audit oInventoryAudit, YFS_Inventory_Tag oTag,
			YFS_INVENTORY_UPDATE_STRUCT stUpdInfo) {
		cat.debug("Inside populateTagAttributesOnAudit");
		oInventoryAudit.setTag_Number(oTag.getTag_Number());
		oInventoryAudit.setLot_Number(oTag.getLot_Number());
		oInventoryAudit.setRevision_No(oTag.getRevision_No());
		oInventoryAudit.setBatch_No(oTag.getBatch_No());

		Set colAuditExtnAttrNames = YFS_Inventory_Audit.getXMLExtendedAttributeNames();

		if(stUpdInfo.oInv.oItem != null) {
			YFS_Item_Tag oItemTag = stUpdInfo.oInv.oItem.getInventoryTagAttributes();

			Set colItemTagExtnAttrNames = YFS_Item_Tag.getXMLExtendedAttributeNames();
			if (colItemTagExtnAttrNames != null && colItemTagExtnAttrNames.size() > 0) {
				for(Iterator i = colItemTagExtnAttrNames.iterator(); i.hasNext(); ) {
					String sName = (String)i.next();
					String sValue = (String)oItemTag.getAttrForXMLName("Extn_" + sName);

					// An extended tag attribute is copied only when the item's tag setting for it
					// is "01" or "02", the audit table has a column of the same name, and the tag
					// carries a value.
					if ((YFCCommon.equals(sValue, "01") || YFCCommon.equals(sValue, "02")) && colAuditExtnAttrNames != null && colAuditExtnAttrNames.contains(sName) && oTag.getAttrForXMLName("Extn_" + sName) != null) {
						oInventoryAudit.setAttrForXMLName("Extn_" + sName, oTag.getAttrForXMLName("Extn_" + sName));
					}
				}
			}
		}
	}

}
