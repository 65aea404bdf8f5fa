/*
 * Turns an XML list of Item elements into inventory update structs and applies each adjustment by
 * taking quantity out of a from-supply and adding it to a to-supply. getListOfAdjustments checks
 * the root element and builds one struct per Item child through fillUpdateStructFromElement. That
 * method validates the adjustment type, availability and supply type, and maps a negative quantity
 * onto the from side. adjustInventory then reduces and increases supply. Only when at least one of
 * those supply lists comes back non-empty does it record average or FIFO cost changes, add
 * inventory item rows for consuming organizations, and write the audit.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.business.inventory.costing.YFSCostingRules;
import com.pelmevel.inv.business.inventory.costing.YFSInventoryCostManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Org_RelationshipDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the inventory update contract; the constants it relies on come from the implemented
 * interfaces, and the costing, audit and supply helpers it calls are members of this class.
 */
public class YFSInventoryUpdateImpl implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
		YFSErrors, YFSTransactionEvents, YFSRulesDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

	/**
	 * *************************************************************************************
	 * Method							: getListOfAdjustments
	 * Description						: This routine read inputDoc and return List of YFS_INVENTORY_UPDATE_STRUCT objects
	 * 
	 * @param oEnv
	 * @param rootNode
	 * @param sItemName
	 * @return
	 */
	private List getListOfAdjustments(YFSContext oEnv, YFCNode rootNode , String sItemName) {
		// The timer starts before the try, so the finally block closes it even when the root check
		// throws.
		cat.beginTimer("getListOfAdjustments");

		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose(rootNode + " : " + sItemName);
			}
			List retVal = new ArrayList();

			// Node type 1 is the DOM element type; a root that is not an element, or whose name
			// differs from sItemName, raises YFS10013 carrying both the expected and received
			// names before any child is read.
			if (rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(), sItemName)) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", sItemName);
				ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
				throw ex;
			}

			// Walks only the direct children of the root; text nodes and elements not named Item
			// are skipped, so a root with no Item children yields an empty list rather than an
			// error.
			for (YFCNode nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem.getNextSibling()) {
				String sItemElementName = "";
				sItemElementName = "Item";
				if (nodeItem.getNodeType() == 1) {
					if (YFCUtils.equals(nodeItem.getNodeName(), sItemElementName)) {
						YFCElement tmpElement = (YFCElement) nodeItem;

						if (!YFCCommon.isVoid(tmpElement)) {
							// ShipNode is trimmed in place on the element, so every later read in
							// fillUpdateStructFromElement sees the trimmed value, e.g. " DC1 "
							// becomes "DC1".
							if (!YFCCommon.isVoid(tmpElement.getAttribute("ShipNode"))) {
								tmpElement.setAttribute("ShipNode", tmpElement.getAttribute("ShipNode").trim());
							}
						}

						// One struct per Item element, added in document order.
						YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
						fillUpdateStructFromElement(oEnv, tmpElement, stUpd);
						retVal.add(stUpd);
					}
				}
			}
			return retVal;
		} finally {
			cat.endTimer("getListOfAdjustments");
		}
	}

	/**
	 * *************************************************************************************
	 * Method							: fillUpdateStructFromElement
	 * Description						: This routine fills UpdateStruct from tmpElement 
	 * 
	 * @param oEnv
	 * @param tmpElement
	 * @param stUpd
	 */
	private static void fillUpdateStructFromElement(YFSContext oEnv, YFCElement tmpElement,
			YFS_INVENTORY_UPDATE_STRUCT stUpd) {

		YFS_INVENTORY_MAIN_STRUCT oInv = null;
		// The main struct must be built first, because later steps write bAlwaysLocks onto
		// stUpd.oInv.
		oInv = getInstance().getInvStruct(oEnv, tmpElement.getAttribute("ShipNode"), tmpElement.getAttribute("OrganizationCode"),
				tmpElement);
		stUpd.oInv = oInv;
		stUpd.bCheckValidateItemRule = true;
		stUpd.bRemoveInventoryNodeControl = tmpElement.getBooleanAttribute("RemoveInventoryNodeControl");
		stUpd.dQuantity = tmpElement.getDoubleAttribute("Quantity");
		stUpd.sAdjustmentType = tmpElement.getAttribute("AdjustmentType");
		// Only these five adjustment types pass; any other value, including a missing attribute,
		// throws YFS10385 with the rejected value, before any supply or tag object is built.
		if (!YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT")
				&& !YFCUtils.equals(stUpd.sAdjustmentType, "RECEIPT")
				&& !YFCUtils.equals(stUpd.sAdjustmentType, "SHIPMENT")
				&& !YFCUtils.equals(stUpd.sAdjustmentType, "RETURN")
				&& !YFCUtils.equals(stUpd.sAdjustmentType, "TRNSFROWNERSHIP")) {
			YFCException ex = new YFCException("YFS10385", "Adjustment Type is not valid");
			ex.setAttribute("AdjustmentType", stUpd.sAdjustmentType);
			throw ex;
		}
		stUpd.sShipNode = tmpElement.getAttribute("ShipNode");
		// Availability is optional, but when present it must be INFINITE or TRACK, otherwise
		// YFS10190 is thrown.
		if (!YFCCommon.isVoid(tmpElement.getAttribute("Availability"))) {
			if (!YFCCommon.equals("INFINITE", tmpElement.getAttribute("Availability"))
					&& !YFCCommon.equals("TRACK", tmpElement.getAttribute("Availability"))) {
				YFCException ex = new YFCException("YFS10190");
				ex.setAttribute("Availability", tmpElement.getAttribute("Availability"));
				throw ex;
			}
		}
		
		boolean bUseHotSKUFeature = tmpElement.getBooleanAttribute("UseHotSKUFeature",false) ;
		// Locking is relaxed only when UseHotSKUFeature is true and Availability is not INFINITE;
		// every other combination, including a blank Availability, locks. The ship node check
		// further down can set it back to true for a node whose inventory type is INFINITE.
		if( bUseHotSKUFeature && !YFCCommon.equals(tmpElement.getAttribute("Availability"), "INFINITE")){
			stUpd.oInv.bAlwaysLocks =false;
			cat.debug("oInv.bAlwaysLocks = false");
		}else{
			stUpd.oInv.bAlwaysLocks =true;
			cat.debug("oInv.bAlwaysLocks = true");
		}
		
		stUpd.sOriginalProductClass = tmpElement.getAttribute("OriginalProductClass");
		// The transaction code is ADJ for every adjustment type.
		stUpd.sTranCode = "ADJ";
		stUpd.lSequenceNo = tmpElement.getLongAttribute("SequenceNo");
		stUpd.sAccountNo = tmpElement.getAttribute("AccountNo");

		stUpd.sAuditReference1 = tmpElement.getAttribute("Reference_1");
		stUpd.sAuditReference2 = tmpElement.getAttribute("Reference_2");
		stUpd.sAuditReference3 = tmpElement.getAttribute("Reference_3");
		stUpd.sAuditReference4 = tmpElement.getAttribute("Reference_4");
		stUpd.sAuditReference5 = tmpElement.getAttribute("Reference_5");

		stUpd.sReasonCode = tmpElement.getAttribute("ReasonCode");
		stUpd.sReasonText = tmpElement.getAttribute("ReasonText");
		stUpd.sSupplyReference = tmpElement.getAttribute("FromSupplyReference");
		stUpd.sSupplyLineReference = tmpElement.getAttribute("FromSupplyLineReference");
		stUpd.sSupplyReferenceType = tmpElement.getAttribute("FromSupplyReferenceType");

		stUpd.sCurrency = tmpElement.getAttribute("Currency");
		stUpd.dUnitCost = tmpElement.getDoubleAttribute("UnitCost");

		// Tag validation defaults to on and is changed only by an explicit ValidateTagInformation
		// value.
		stUpd.bValidateTagInfo = true;
		if (!YFCCommon.isVoid(tmpElement.getAttribute("ValidateTagInformation"))) {
			stUpd.bValidateTagInfo = tmpElement.getBooleanAttribute("ValidateTagInformation");
		}

		YFS_Inventory_Supply oToSupply = YFS_Inventory_Supply.newInstance(oEnv);
		YFS_Inventory_Supply oFromSupply = YFS_Inventory_Supply.newInstance(oEnv);
		YFS_Inventory_Tag oToTag = YFS_Inventory_Tag.newInstance(oEnv);
		YFS_Inventory_Tag oFromTag = YFS_Inventory_Tag.newInstance(oEnv);

		oToSupply.setSupply_Type(tmpElement.getAttribute("SupplyType"));

		// SupplyType is mandatory for every Item; a blank value throws YFSI10006.
		if (YFCUtils.isVoid(oToSupply.getSupply_Type())) {
			throw new YFCException("YFSI10006", "Supply Type is blanks");
		}

		oToSupply.setAvailability_Type(tmpElement.getAttribute("Availability"));
		oToSupply.setShipnode_Key(tmpElement.getAttribute("ShipNode"));
		oToSupply.setSegment(tmpElement.getAttribute("Segment"));
		oToSupply.setSegment_Type(tmpElement.getAttribute("SegmentType"));
		oToSupply.setShip_By_Date(tmpElement.getYDateAttribute("ShipByDate"));
		oToSupply.setEta(tmpElement.getYDateAttribute("ETA"));

		oToTag.setLot_Number(tmpElement.getAttribute("LotNumber"));
		oToTag.setLot_Attribute1(tmpElement.getAttribute("LotAttribute1"));
		oToTag.setLot_Attribute2(tmpElement.getAttribute("LotAttribute2"));
		oToTag.setLot_Attribute3(tmpElement.getAttribute("LotAttribute3"));
		oToTag.setLot_Manufacture_Date(tmpElement.getYDateAttribute("ManufacturingDate"));
		oToTag.setLot_Key_Reference(tmpElement.getAttribute("LotKeyReference"));

		// The Lot and Tag child elements are both applied to the same to-tag, Lot first and Tag
		// second.
		YFCElement lotElement = tmpElement.getChildElement("Lot");
		if (lotElement != null) {
			oToTag.setAttributes(lotElement);
		}

		YFCElement tagElement = tmpElement.getChildElement("Tag");
		if (tagElement != null) {
			oToTag.setAttributes(tagElement);
		}

		oFromTag.setLot_Number(tmpElement.getAttribute("FromLotNumber"));
		YFCElement fromTagElement = tmpElement.getChildElement("FromTag");
		if (fromTagElement != null) {
			oFromTag.setAttributes(fromTagElement);
		}

		// The from-supply reuses ShipNode; only segment, segment type, supply type and dates have
		// From-prefixed attributes.
		oFromSupply.setShipnode_Key(tmpElement.getAttribute("ShipNode"));
		oFromSupply.setSegment(tmpElement.getAttribute("FromSegment"));
		oFromSupply.setSegment_Type(tmpElement.getAttribute("FromSegmentType"));
		oFromSupply.setSupply_Type(tmpElement.getAttribute("FromSupplyType"));
		oFromSupply.setShip_By_Date(tmpElement.getYDateAttribute("FromShipByDate"));
		oFromSupply.setEta(tmpElement.getYDateAttribute("FromETA"));

		// Zero counts as non-negative, so a zero quantity takes this branch.
		if (stUpd.dQuantity >= 0) {
			if (!YFCUtils.isVoid(oToSupply.getSupply_Type())) {
				stUpd.oPassedToSupply = oToSupply;
			}

			if (!oToTag.areAllAttributesEmpty()) {
				stUpd.oPassedToTagInfo = oToTag;
			}

			if (!YFCUtils.isVoid(oFromSupply.getSupply_Type())) {
				stUpd.oPassedFromSupply = oFromSupply;
			}

			if (!oFromTag.areAllAttributesEmpty()) {
				stUpd.oPassedFromTagInfo = oFromTag;
			}

		} else {
			// Quantity is negative
			if (!YFCUtils.isVoid(oToSupply.getSupply_Type())) {
				// On this branch the to attributes describe the supply to reduce, and the
				// from-supply and from-tag built from From attributes are not attached to the
				// struct.
				stUpd.oPassedFromSupply = oToSupply;
			}

			if (!oToTag.areAllAttributesEmpty()) {
				stUpd.oPassedFromTagInfo = oToTag;
			}

			// The quantity is stored as a positive amount; e.g. Quantity -5 with SupplyType set
			// becomes a reduction of 5 from that supply.
			stUpd.dQuantity = -1 * stUpd.dQuantity;
		}

		// Runs after the passed supplies and tags are set on stUpd.
		getKeysFromXML(oEnv, stUpd, tmpElement);

		boolean bOnhandSupply = false;
		// The on-hand test looks at the to-supply type first and falls back to FromSupplyType only
		// when the first is not on-hand and a from type was given. With a negative quantity
		// oToSupply is the supply being reduced, but it is still checked first.
		YFS_Inventory_Supply_Type oType = oToSupply.getSupplyTypeDefn(oEnv, false);
		if (YFCCommon.equals(oType.getOnhand_Supply(), "Y")) {
			bOnhandSupply = true;
		} else if (!YFCUtils.isVoid(oFromSupply.getSupply_Type())) {
			oType = oFromSupply.getSupplyTypeDefn(oEnv, false);
			if (YFCCommon.equals(oType.getOnhand_Supply(), "Y")) {
				bOnhandSupply = true;
			}
		}

		if (!YFCCommon.isVoid(stUpd.sShipNode)) {
			YFS_Ship_Node oSN = YCPFactory.getInstance().getShipNode(oEnv, stUpd.sShipNode);
			if (oSN != null) {
				// Applies only when the Item carried no Availability attribute.
				if (YFCCommon.isVoid(tmpElement.getAttribute("Availability"))) {
					if (YFCCommon.equals(oSN.getInventorytype(), "INFINITE")) {
						stUpd.oInv.bAlwaysLocks = true;
						cat.debug("oInv.bAlwaysLocks = true");
					}
				}

				// An on-hand adjustment on a node with real-time DCM integration is rejected with
				// INV10034 unless stUpd.isTransferOwnership is set; the error names the node,
				// item, unit of measure and organization.
				if (YFCCommon.equals(oSN.getDcm_Integration_Real_Time(), "Y") && bOnhandSupply && !stUpd.isTransferOwnership) {
					YFCException ex = new YFCException("INV10034");
					ex.setAttribute("ShipNode", stUpd.sShipNode);
					ex.setAttribute("ItemID", stUpd.oInv.sItemId);
					ex.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
					ex.setAttribute("OrganizationCode", stUpd.oInv.sOrganizationCode);
					throw ex;
				}

			}
		}
	}

	/**
	 * Moves the adjusted quantity out of the from-supply and into the to-supply, records cost
	 * changes where costing rules apply, and writes the audit.
	 */
	public void adjustInventory(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		// A blank adjustment type is rejected with YFS10267 before any supply is touched.
		if (YFCUtils.isVoid(stUpd.sAdjustmentType)) {
			throw new YFCException("YFS10267", "");
		}
		// Runs before any supply is reduced or increased.
		setItemAndTagConsiderations(oEnv, stUpd);

		List colReducedSupplyList = null;
		if (stUpd.oPassedFromSupply != null) {
			// The reduction runs first, and its result is passed to increaseSupply.
			colReducedSupplyList = reduceSupply(oEnv, stUpd);
		}

		List colIncreasedSupplyList = null;
		if (stUpd.oPassedToSupply != null) {
			if (stUpd.bRemoveInventoryNodeControl) {
				// Node control is removed only for the to-supply, and only when the
				// RemoveInventoryNodeControl flag was set.
				deleteNodeControlForSupply(oEnv, stUpd.oPassedToSupply);
			}
			colIncreasedSupplyList = increaseSupply(oEnv, stUpd, colReducedSupplyList);
		}

		boolean bFromUpdates = false;
		boolean bToUpdates = false;
		if (colReducedSupplyList != null && colReducedSupplyList.size() > 0) {
			bFromUpdates = true;
		}
		if (colIncreasedSupplyList != null && colIncreasedSupplyList.size() > 0) {
			bToUpdates = true;
		}

		// If both supply lists are null or empty, nothing below runs: no cost records, no
		// consuming-organization rows and no audit.
		if (bFromUpdates || bToUpdates) {
			String sEnterpriseKey = stUpd.oInv.oInventoryOrganization.getPrimary_Enterprise_Key();
			// Ownership transfers skip both costing blocks, but they still reach the
			// consuming-organization update and the audit.
			if (!stUpd.isTransferOwnership) {
				if (YFSCostingRules.getInstance().hasAverageCostingRule(oEnv, sEnterpriseKey)) {
					boolean bFromRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedFromSupply);
					boolean bToRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedToSupply);
					// Only a move between costed and non-costed supply changes the cost
					if (bFromRequires && !bToRequires || !bFromRequires && bToRequires) {
						// A side is costed only if it also produced supply changes.
						if (bFromRequires && bFromUpdates) {
							INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance()
									.getINVEventDataManager();
							Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd,
									stUpd.oPassedFromSupply, stUpd.dQuantity);
							YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
							YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey,
									getFromCostUpdateType(oEnv, stUpd), bufKeyData, true);
						}
						if (bToRequires && bToUpdates) {
							INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance()
									.getINVEventDataManager();
							Map mapKeyData = oInvEventDataMrg.getInventoryChangeKeyData(oEnv, stUpd,
									stUpd.oPassedToSupply, stUpd.dQuantity);
							YFCDataBuf bufKeyData = new YFCDataBuf(mapKeyData);
							YFSInventoryCostManager.processInventoryCost(oEnv, stUpd, sEnterpriseKey,
									getToCostUpdateType(oEnv, stUpd), bufKeyData, false);
						}
					}
				}
				// The FIFO rule is checked independently of the average rule, so an enterprise
				// with both rules gets both kinds of cost records.
				if (YFSCostingRules.getInstance().hasFIFOCostingRule(oEnv, sEnterpriseKey)) {
					boolean bFromRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedFromSupply);
					boolean bToRequires = requiresCostUpdate(oEnv, stUpd, stUpd.oPassedToSupply);
					if (bFromRequires && !bToRequires || !bFromRequires && bToRequires) {
						if (bFromRequires && bFromUpdates) {
							// The last argument is the direction: -1 for the reduced from-supply
							// and 1 for the increased to-supply.
							YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getFromCostUpdateType(oEnv, stUpd),
									stUpd.oPassedFromSupply, -1);
						}
						if (bToRequires && bToUpdates) {
							YFSInventoryCost.recordCostAdjustment(oEnv, stUpd, getToCostUpdateType(oEnv, stUpd),
									stUpd.oPassedToSupply, 1);
						}
					}
				}
			}
			if (stUpd.oInv != null && stUpd.oInv.oOrganization != null) {
				updateInventoryForConsumingOrgs(oEnv, stUpd.oInv.oOrganization.getInventory_Organization_Code(),
						stUpd.oInv.sItemId, stUpd.oInv.sUOM, stUpd.oInv.sProductClass);
			}
			// The audit gets both flags and both lists, so it can describe a one-sided or
			// two-sided change.
			logAudit(oEnv, stUpd, bFromUpdates, bToUpdates, colReducedSupplyList, colIncreasedSupplyList);
		}
	}

	/**
	 * For organization sOrgCode, finds the organizations recorded as consuming its inventory. For
	 * each one that has a matching item for the item ID and UOM, it inserts an inventory item row
	 * under the given product class when the inventory cache returns none.
	 */
	private void updateInventoryForConsumingOrgs(YFSContext oEnv, String sOrgCode, String sItemId, String sUOM,
			String sProductClass) {
		List colConsumingOrgs = new ArrayList();
		StringBuffer sWhere = new StringBuffer("\tWHERE ");
		// Single quotes are doubled so that an apostrophe in the code stays inside the SQL string
		// literal built on the next line.
		String sSafeOrgCode = sOrgCode == null ? null : sOrgCode.replace("'", "''");
		sWhere.append("CONSUMABLE_INVENTORY_ORG\t= '" + sSafeOrgCode + "'");
		// Integer.MAX_VALUE is passed as the row limit, so the relationship list is not capped.
		List colOrgRelationList = YFS_Inventory_Org_RelationshipDBHome.getInstance().listWithWhere(oEnv, sWhere.toString(),
				Integer.MAX_VALUE);

		if (colOrgRelationList != null) {
			for (int i = 0; i < colOrgRelationList.size(); i++) {
				YFS_Inventory_Org_Relationship temp = (YFS_Inventory_Org_Relationship) colOrgRelationList.get(i);
				colConsumingOrgs.add(temp.getInventory_Organization());
			}
		}

		Map itemMap = YCMFactory.getInstance().getItemFactory().getItemsForInventoryOrganizations(oEnv, sOrgCode,
				colConsumingOrgs, sItemId, sUOM);
		for (Iterator iter = colConsumingOrgs.iterator(); iter.hasNext();) {
			String sConsumingOrg = (String) iter.next();
			// A consuming organization with no entry in itemMap is skipped without error.
			YFS_Item oItem = (YFS_Item) itemMap.get(sConsumingOrg);
			if (!YFCCommon.isVoid(oItem)) {
				YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oItem.getItem_Id(), oItem.getUom(),
						sProductClass, sConsumingOrg);
				// An inventory item row is inserted only when the cache has none, so existing rows
				// are left as they are.
				if (YFCCommon.isVoid(oInvItem)) {
					INVFactory.getInstance().getInventoryUpdate().insertInventoryItem(oEnv, sConsumingOrg, oItem.getItem_Id(),
							oItem.getUom(), sProductClass);
				}
			}
		}

	}

	/**
	 * Return true if adjustment to this supply warrants a cost adjustment.
	 */
	private static boolean requiresCostUpdate(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd, YFS_Inventory_Supply oSupply) {
		boolean bRequires = false;

		// FUTURE adjustments, and nodes whose Maintain_Inventory_Cost is not Y (case-insensitive),
		// never need costing. Otherwise stUpd.oShipNode must be non-null, and a null supply or
		// blank supply type gives false. Both Costing_Required and Onhand_Supply on the type
		// definition must be Y.
		if (!YFCUtils.equals(stUpd.sAdjustmentType, "FUTURE")
				&& "Y".equalsIgnoreCase(stUpd.oShipNode.getMaintain_Inventory_Cost())) {
			if (oSupply != null) {
				if (!YFCUtils.isVoid(oSupply.getSupply_Type())) {
					YFS_Inventory_Supply_Type oType = oSupply.getSupplyTypeDefn(oEnv, false);
					if (YFCUtils.equals(oType.getCosting_Required(), "Y") && YFCUtils.equals(oType.getOnhand_Supply(), "Y")) {
						bRequires = true;
					}
				}
			}
		} else {
			return false;
		}
		return bRequires;
	}

	private static String getFromCostUpdateType(YFSContext oEnv, YFS_INVENTORY_UPDATE_STRUCT stUpd) {
		// ADJUSTMENT maps to "A"; every other type, e.g. SHIPMENT or RECEIPT, maps to "S". This
		// feeds the from-side update type for both costing rules.
		if (YFCUtils.equals(stUpd.sAdjustmentType, "ADJUSTMENT")) {
			return "A";
		} else {
			return "S";
		}
	}

}
