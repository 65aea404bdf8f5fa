/*
 * Resolves order, line and shipment keys from XML attributes, builds WHERE clauses for matching
 * demand, order, line and shipment rows, finds event-type inventory monitor rules for an item by
 * walking up through its parent items, and applies ownership transfers as paired from/to
 * adjustments. Each query helper returns a PLTQueryBuilder that the caller passes to a DBHome
 * selectWithWhere. In the demand clause, each optional string column is compared with a single
 * blank when its value is void, so every key column appears in the clause. Monitor rule lookup
 * runs from readMonitorRulesBasedOnRules through getItemInvMonitorRule, which recurses via
 * getParentItemsList, to getMonitoringRule, and stores its results on the struct passed in.
 * Ownership transfer reads the input document into transfer structs and adjusts the source side
 * before the target side.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Order_LineDBHome;
import com.pelmevel.shared.dbclasses.YFS_ShipmentDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Shipment;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_TRANSFER_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSInventoryUpdateImpl
	implements
		YFSInventoryUpdate,
		YFSDatabaseTypes,
		YFSConsts,
		YFSAPILiterals,
		YFSErrors,
		YFSTransactionEvents,
		YFSRulesDefn {
	/**
	 * Shared logger. Several static methods start and stop named timers on it inside try/finally,
	 * so a timer is ended even when a lookup throws.
	 */
	private static YFCLogCategory cat =
		YFCLogCategory.instance(YFSInventoryUpdateImpl.class);

	/**
	 * Builds a complete DELETE statement, not only a WHERE clause, that removes detail rows for
	 * one demand key whose order line key is in the set. For example, key D1 with the set {L1, L2}
	 * gives DELETE FROM YFS_INVENTORY_DEMAND_DTLS WHERE INVENTORY_DEMAND_KEY = D1 AND
	 * ORDER_LINE_KEY IN (L1, L2). The set must hold only strings, because toArray into a String[]
	 * throws ArrayStoreException for any other element type.
	 */
	private static PLTQueryBuilder getWhereClauseDeleteDemandDetails(
		String sDemandKey,
		Set colDemandDtlsOrderLineKeySet) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append("DELETE FROM YFS_INVENTORY_DEMAND_DTLS").appendWHERE();
		qBldr.appendString("INVENTORY_DEMAND_KEY", "=", sDemandKey).appendAND();
		qBldr.appendStringForIN(
			"ORDER_LINE_KEY",
			(String[]) colDemandDtlsOrderLineKeySet.toArray(new String[0]));
		return qBldr;
	}

	/* (non-Javadoc)
	 * @see com.pelmevel.shared.inv.YFSInventoryUpdate#checkExistingDemand(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.shared.dbi.YFS_Inventory_Demand)
	 */
	@Override
	public YFS_Inventory_Demand checkExistingDemand(
		YFSContext oEnv,
		YFS_Inventory_Demand oDemand) {
		// Looks up a stored demand row that matches the given demand on every key column built by
		// getInventoryDemandWC. It returns whatever selectWithWhere yields; elsewhere in this
		// class that result is checked for null when no row matches.
		PLTQueryBuilder bldr = getInventoryDemandWC(oDemand);
		YFS_Inventory_Demand oNewDemand =
			YFS_Inventory_DemandDBHome.getInstance().selectWithWhere(
				oEnv,
				bldr);
		return oNewDemand;
	}

	/**
	 * Each void string column is compared with a single blank rather than being left out. A demand
	 * with no tag key therefore matches only rows whose INVENTORY_TAG_KEY is ' ', not rows for any
	 * tag.
	 */
	PLTQueryBuilder getInventoryDemandWC(YFS_Inventory_Demand oDemand) {
		PLTQueryBuilder bldr =
			new PLTQueryBuilder(YFS_Inventory_DemandDBHome.getInstance());
		bldr.appendString(
			"INVENTORY_ITEM_KEY",
			"=",
			oDemand.getInventory_Item_Key());
		bldr.appendAND().appendString("DEMAND_TYPE", "=", oDemand.getDemand_Type());
		if (YFCUtils.isVoid(oDemand.getInventory_Tag_Key())) {
			bldr.append(" AND INVENTORY_TAG_KEY = ' '");
		} else
			bldr.appendAND().appendString(
				"INVENTORY_TAG_KEY",
				"=",
				oDemand.getInventory_Tag_Key());
		if (YFCUtils.isVoid(oDemand.getShipnode_Key()))
			bldr.append(" AND SHIPNODE_KEY = ' '");
		else
			bldr.appendAND().appendString(
				"SHIPNODE_KEY",
				"=",
				oDemand.getShipnode_Key());
		if (YFCUtils.isVoid(oDemand.getOwner_Key())) {
			bldr.append(" AND OWNER_KEY = ' '");
		} else
			bldr.appendAND().appendString("OWNER_KEY", "=", oDemand.getOwner_Key());
		if (YFCUtils.isVoid(oDemand.getSegment())) {
			bldr.append(" AND SEGMENT = ' '");
		} else
			bldr.appendAND().appendString("SEGMENT", "=", oDemand.getSegment());
		if (YFCUtils.isVoid(oDemand.getSegment_Type())) {
			bldr.append(" AND SEGMENT_TYPE = ' '");
		} else
			bldr.appendAND().appendString(
				"SEGMENT_TYPE",
				"=",
				oDemand.getSegment_Type());
		bldr.appendAND().appendYDate(
			"DEMAND_SHIP_DATE",
			"=",
			oDemand.getDemand_Ship_Date());
		// A missing cancel date is matched against YDate.getHighDate(). A demand without a cancel
		// date therefore finds rows stored with the high date.
		if (oDemand.getDemand_Cancel_Date() != null) {
			bldr.appendAND().appendYDate(
				"DEMAND_CANCEL_DATE",
				"=",
				oDemand.getDemand_Cancel_Date());
		} else {
			YDate dTemp = YDate.getHighDate();
			bldr.appendAND().appendYDate("DEMAND_CANCEL_DATE", "=", dTemp);
		}

		if (oDemand.getMin_Ship_By_Date() != null) {
			bldr.appendAND().appendYDate(
				"MIN_SHIP_BY_DATE",
				"=",
				oDemand.getMin_Ship_By_Date());
		} else {
			// Unlike the cancel date, a missing min ship-by date is matched with IS NULL.
			bldr.append(" AND MIN_SHIP_BY_DATE IS NULL ");

		}

		if (YFCUtils.isVoid(oDemand.getDemand_Reference_Type())) {
			bldr.append(" AND DEMAND_REFERENCE_TYPE = ' '");
		} else
			bldr.appendAND().appendString(
				"DEMAND_REFERENCE_TYPE",
				"=",
				oDemand.getDemand_Reference_Type());
		if (YFCUtils.isVoid(oDemand.getDemand_Reference())) {
			bldr.append(" AND DEMAND_REFERENCE = ' '");
		} else
			bldr.appendAND().appendString(
				"DEMAND_REFERENCE",
				"=",
				oDemand.getDemand_Reference());
		return bldr;
	}

	/**
	 * Writes the order header key, the order line key and, for SHIPMENT or RETURN adjustments, the
	 * transaction key onto the struct. A key given explicitly is used as is; only when it is void
	 * is the matching number used to look the row up. A number that finds no row throws
	 * YFCException with the identifying attributes attached.
	 */
	private static void getKeysFromXML(
		YFSContext oEnv,
		YFS_INVENTORY_UPDATE_STRUCT stUpd,
		YFCElement oElement) {
		String sOrderNo = oElement.getAttribute("OrderNo");
		String sReturnNo = oElement.getAttribute("ReturnNo");
		String sShipmentNo = oElement.getAttribute("ShipmentNo");
		String sOrderHeaderKey = oElement.getAttribute("OrderHeaderKey");
		String sOrderLineKey = oElement.getAttribute("OrderLineKey");
		String sShipmentKey = oElement.getAttribute("ShipmentKey");
		String sReturnKey = oElement.getAttribute("ReturnKey");
		String sEnterprise = oElement.getAttribute("EnterpriseCode");
		YFS_Order_Header oTmpHdr;
		YFS_Order_Line oTmpLine;
		YFS_Shipment oShipment;
		YFCException yex;
		if (YFCUtils.isVoid(sOrderHeaderKey)
			&& !YFCUtils.isVoid(sOrderNo)) {
			PLTQueryBuilder bldr = getOrderHeaderWC(sOrderNo, sEnterprise);
			oTmpHdr =
				YFS_Order_HeaderDBHome.getInstance().selectWithWhere(
					oEnv,
					bldr);
			if (oTmpHdr == null) {
				yex = new YFCException("YFS10106");
				yex.setAttribute("OrderNo", sOrderNo);
				yex.setAttribute("EnterpriseCode", sEnterprise);
				throw yex;
			}
			sOrderHeaderKey = oTmpHdr.getOrder_Header_Key();
		}
		// The line lookup needs a header key, so it has to run after the header step above. If
		// PrimeLineNo is given but there is neither a header key nor an order number, the line key
		// stays as given.
		if (YFCUtils.isVoid(sOrderLineKey)
			&& !YFCUtils.isVoid(oElement.getAttribute("PrimeLineNo"))
			&& !YFCUtils.isVoid(sOrderHeaderKey)) {
			PLTQueryBuilder bldr =
				getOrderLineWC(oElement, sOrderHeaderKey);
			oTmpLine =
				YFS_Order_LineDBHome.getInstance().selectWithWhere(
					oEnv,
					bldr);
			if (oTmpLine == null) {
				yex = new YFCException("YFS10001");
				yex.setAttribute("OrderNo", sOrderNo);
				yex.setAttribute("EnterpriseCode", sEnterprise);
				yex.setAttribute(
					"PrimeLineNo",
					oElement.getAttribute("PrimeLineNo"));
				throw yex;
			}
			sOrderLineKey = oTmpLine.getOrder_Line_Key();
		}
		if (YFCUtils.equals(
			stUpd.sAdjustmentType,
			"SHIPMENT")) {
			// For SHIPMENT, the transaction key is the shipment key, either given or found by
			// ShipmentNo. It is assigned even when both are void.
			if (YFCUtils.isVoid(sShipmentKey)
				&& !YFCUtils.isVoid(sShipmentNo)) {
				PLTQueryBuilder bldr =
					YFSInventoryUpdateImpl.getShipmentWC(sShipmentNo);
				oShipment =
					YFS_ShipmentDBHome.getInstance().selectWithWhere(
						oEnv,
						bldr);
				if (oShipment == null) {
					yex = new YFCException("YFS10001");
					yex.setAttribute("OrderNo", sOrderNo);
					yex.setAttribute("EnterpriseCode", sEnterprise);
					yex.setAttribute("ShipmentNo", sShipmentNo);
					throw yex;
				}
				sShipmentKey = oShipment.getShipment_Key();
			}
			stUpd.sTranKey = sShipmentKey;
		} else if (
			YFCUtils.equals(
				stUpd.sAdjustmentType,
				"RETURN")
				&& YFCUtils.isVoid(sReturnKey)
				&& !YFCUtils.isVoid(sReturnNo)) {
			// For RETURN, only when a return number is given without a return key, the transaction
			// key becomes the order header key. In every other case sTranKey keeps its previous
			// value.
			stUpd.sTranKey = sOrderHeaderKey;
		}
		// Both keys are written back even when they are still void, replacing whatever the struct
		// held before.
		stUpd.sOrderHeaderKey = sOrderHeaderKey;
		stUpd.sOrderLineKey = sOrderLineKey;

	}

	static PLTQueryBuilder getShipmentWC(String sShipmentNo) {
		PLTQueryBuilder bldr =
			new PLTQueryBuilder(YFS_ShipmentDBHome.getInstance());
		bldr.appendString("SHIPMENT_NO", "=", sShipmentNo);
		return bldr;
	}

	static PLTQueryBuilder getOrderLineWC(
		YFCElement oElement,
		String sOrderHeaderKey) {
		PLTQueryBuilder bldr =
			new PLTQueryBuilder(YFS_Order_LineDBHome.getInstance());
		bldr.appendString("ORDER_HEADER_KEY", "=", sOrderHeaderKey);
		bldr.appendAND().appendInteger(
			"PRIME_LINE_NO",
			"=",
			oElement.getIntAttribute("PrimeLineNo"));
		bldr.appendAND().appendInteger(
			"SUB_LINE_NO",
			"=",
			oElement.getIntAttribute("SubLineNo"));
		return bldr;
	}

	/**
	 * A void enterprise code matches an ENTERPRISE_KEY of a single blank. Otherwise the code is
	 * compared directly with ENTERPRISE_KEY, then ANDed with the order number.
	 */
	static PLTQueryBuilder getOrderHeaderWC(
		String sOrderNo,
		String sEnterprise) {
		PLTQueryBuilder bldr =
			new PLTQueryBuilder(YFS_Order_HeaderDBHome.getInstance());
		if (YFCUtils.isVoid(sEnterprise)) {
			bldr.append(" ENTERPRISE_KEY =' '");
		} else
			bldr.appendString("ENTERPRISE_KEY", "=", sEnterprise);
		bldr.appendAND().appendString("ORDER_NO", "=", sOrderNo);
		return bldr;
	}

	/**
	 * This method is used to get the Inventory Monitoring Rules
	 * @param oEnv
	 * @param oInv
	 */
	public static void readMonitorRulesBasedOnRules(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("readMonitorRulesBasedOnRules");

		try {
			// With no item there is nothing to look up, and both rule fields on the struct keep
			// their earlier values.
			if (oInv.oItem == null) {
				return;
			}

			// get item level monitoring rule
			YFCDataBuf oInbuf = new YFCDataBuf();
			// The system rule is read for the organization of the inventory item.
			oInbuf.append(
				"EnterpriseCode",
				oInv.oInventoryItem.getOrganization_Code());
			if (YFCCommon.equals(
				"Y",
				YFSRuleManager.getSystemRules(
					oEnv,
					oInbuf,
					"INVENTORY",
					"USE_REALTIME_ATP_MONITOR"))) {
				YFS_Inventory_Monitor_Rules oInvMonitorRule =
					getMonitoringRule(
						oEnv,
						oInv.oItem,
						getItemInvMonitorRule(oEnv, oInv.oItem, false));
				// Only a rule whose trimmed type equals EVENT is stored. Any other type, or no
				// rule at all, leaves oInvMonitorRule unchanged.
				if (oInvMonitorRule != null
					&& oInvMonitorRule
						.getInventory_Monitor_Rule_Type()
						.trim()
						.equals("EVENT")) {
					oInv.oInvMonitorRule = oInvMonitorRule;
				}
			}
			// get node level monitoring rule
			if (YFCCommon.equals(
				"Y",
				YFSRuleManager.getSystemRules(
					oEnv,
					oInbuf,
					"INVENTORY",
					"USE_REALTIME_ATP_MONITOR"))) {
				// Repeats the same check with bNodeLevelRule set to true, so the item's node-level
				// rule field is read instead and the result goes into oNodeLevelInvMonitorRule.
				YFS_Inventory_Monitor_Rules oNodeLevelInvMonitorRule =
					getMonitoringRule(
						oEnv,
						oInv.oItem,
						getItemInvMonitorRule(oEnv, oInv.oItem, true));
				if (oNodeLevelInvMonitorRule != null
					&& oNodeLevelInvMonitorRule
						.getInventory_Monitor_Rule_Type()
						.trim()
						.equals("EVENT")) {
					oInv.oNodeLevelInvMonitorRule =
						oNodeLevelInvMonitorRule;
				}
			}
		} finally {
			cat.endTimer("readMonitorRulesBasedOnRules");
		}
	}

	/**
	 * Returns the rule ID from the item itself, otherwise the first one found depth-first through
	 * its parents in list order, otherwise null. For example, item A has no rule; its parents are
	 * B, which has no rule but whose parent C has R1, and D, which has R2. The result is R1,
	 * because B's whole branch is searched before D. The flag selects one field only, so a
	 * node-level lookup never falls back to the item-level field.
	 */
	private static String getItemInvMonitorRule(
		YFSContext oEnv,
		YFS_Item oItem,
		boolean bNodeLevelRule) {

		if (bNodeLevelRule) {
			if (!YFCCommon.isVoid(oItem.getNode_Level_Inv_Monitor_Rule())) {
				cat.debug(
					"Found Node Level Inv Monitor Rule: "
						+ oItem.getNode_Level_Inv_Monitor_Rule()
						+ " From Item: "
						+ oItem.getItem_Id()
						+ "::"
						+ oItem.getUom());
				return (oItem.getNode_Level_Inv_Monitor_Rule());
			}

		} else if (!YFCCommon.isVoid(oItem.getInventory_Monitor_Rule())) {
			cat.debug(
				"Found Inv Monitor Rule: "
					+ oItem.getInventory_Monitor_Rule()
					+ " From Item: "
					+ oItem.getItem_Id()
					+ "::"
					+ oItem.getUom());
			return (oItem.getInventory_Monitor_Rule());
		}
		// Not set on the item itself, so look through its parent items
		List colParentList = getParentItemsList(oEnv, oItem);
		Iterator i = colParentList.iterator();
		while (i.hasNext()) {
			YFS_Item oParentItem = (YFS_Item) i.next();
			String sInvMonRule =
				getItemInvMonitorRule(oEnv, oParentItem, bNodeLevelRule);
			if (!YFCCommon.isVoid(sInvMonRule)) {
				return sInvMonRule;
			}
		}
		return null;
	}

	/**
	 * Asks the item factory for the items that list this item as a component. The component is
	 * identified by item ID, unit of measure, organization code and item key, and null is passed
	 * as the third argument.
	 */
	private static List getParentItemsList(YFSContext oEnv, YFS_Item oItem) {
		cat.beginTimer("getParentItemsList");
		try {
			// Items that have the given item as a component
			YFCDocument inDoc = YFCDocument.createDocument("Item");
			YFCElement inElem = inDoc.getDocumentElement();
			inElem.setAttribute(
				"CallingOrganizationCode",
				oItem.getOrganization_Code());
			YFCElement eCompElem =
				inElem.createChild("Components").createChild(
					"Component");
			eCompElem.setAttribute(
				"ComponentItemID",
				oItem.getItem_Id());
			eCompElem.setAttribute(
				"ComponentUnitOfMeasure",
				oItem.getUom());
			eCompElem.setAttribute(
				"ComponentOrganizationCode",
				oItem.getOrganization_Code());
			eCompElem.setAttribute(
				"ComponentItemKey",
				oItem.getItem_Key());

			return YCMFactory
				.getInstance()
				.getItemFactory()
				.getItemListObjects(oEnv, inElem, null);
		} finally {
			cat.endTimer("getParentItemsList");
		}
	}

	/**
	 * This method is used to retrieve a YFS_Inventory_Monitor_Rules Object
	 * @param oEnv
	 * @param oItem
	 * @param sMonitorRuleID
	 * @return the rule, or null if there is no rule ID or the rule cannot be read
	 */

	public static YFS_Inventory_Monitor_Rules getMonitoringRule(
		YFSContext oEnv,
		YFS_Item oItem,
		String sMonitorRuleID) {
		cat.beginTimer("getMonitoringRule");
		try {
			if (YFCCommon.isVoid(sMonitorRuleID)) {
				return null;
			}

			YFCDataBuf InBuf = new YFCDataBuf();
			// The rule is read for the item's organization code, filling the new rules object in
			// place.
			InBuf.append(
				"EnterpriseCode",
				oItem.getOrganization_Code());
			YFS_Inventory_Monitor_Rules oInvMonitorRule =
				YFS_Inventory_Monitor_Rules.newInstance(oEnv);

			// A YFCException while reading the rule is swallowed and null is returned, so an
			// unreadable rule ID behaves the same as having no rule.
			try {
				YFSRuleManager.getInventoryMonitorRules(
					oEnv,
					InBuf,
					sMonitorRuleID,
					oInvMonitorRule);
				return oInvMonitorRule;
			} catch (YFCException yex) {
			}
			return null;
		} finally {
			cat.endTimer("getMonitoringRule");
		}
	}

	/**
	 * Inserts an activity row for the item at the node with its processed flag set to N. If there
	 * is no node key, nothing is written.
	 */
	private void insertInventoryActivity(
		YFSContext oEnv,
		String sInvItemkey,
		String sNodeKey) {

		if (YFCCommon.isVoid(sNodeKey)) {
			return;
		}
		YFS_Inventory_Activity oInvAct = YFS_Inventory_Activity.newInstance(oEnv);

		oInvAct.setInventory_Item_Key(sInvItemkey);
		oInvAct.setProcessed_Flag("N");
		oInvAct.setNode_Key(sNodeKey);

		oInvAct.insert();
	}

	/**
	 * Returns true only when a tag record already exists for the derived tag number and some used,
	 * non-unique descriptor differs between that record and the incoming tag. Descriptors that are
	 * null on the incoming tag are skipped, so leaving a descriptor out never counts as a change.
	 */
	public boolean hasTagDescriptorsChanged(
		YFSContext oEnv,
		YFS_Inventory_Tag oInTag,
		YFS_Item oItem) {
		String sTagNo = getTagNoFromCriteria(oEnv, oInTag, oItem);
		if (YFCUtils.isVoid(sTagNo)) {
			return false;
		}
		// As a side effect, the derived tag number is set on the incoming tag before the existing
		// record is looked up.
		oInTag.setAttrForXMLName("TagNumber", sTagNo);
		YFS_Inventory_Tag oExistingTag =
			getTagRecordFromTagNo(
				oEnv,
				sTagNo,
				oInTag.getInventory_Item_Key());
		if (oExistingTag != null) {
			List colUsedAndNonUniqueIdentifiers =
				getUsedAndNonUniqueIdentifiersForItemTag(
					oEnv,
					oItem.getInventoryTagAttributes());
			Iterator i = colUsedAndNonUniqueIdentifiers.iterator();
			while (i.hasNext()) {
				String sName = (String) i.next();
				if (oInTag.getAttrForXMLName(sName) != null
					&& !YFCCommon.equals(
						oExistingTag.getAttrForXMLName(sName),
						oInTag.getAttrForXMLName(sName))) {
					cat.debug("Tag descriptor changed for " + sName);
					return true;
				}
			}
		}
		return false;
	}

	public void transferInventoryOwnership(
		YFSContext oEnv,
		YFCDocument inDoc) {
		cat.beginTimer("transferInventoryOwnership");
		try {
			// Checking verboseEnabled first avoids serializing the whole document when verbose
			// logging is off.
			if (YFCLogManager.verboseEnabled) {
				cat.verbose(inDoc.getString());
			}
			// Turns the Items under the root element into transfer structs and hands them to the
			// list overload.
			YFCNode rootNode = inDoc.getDocumentElement();
			List lstTransfers =
				getListOfTransfers(oEnv, rootNode, "Items");
			transferInventoryOwnership(oEnv, lstTransfers);
		} finally {
			cat.endTimer("transferInventoryOwnership");
		}
	}

	/**
	 * Transfers are processed in list order, and each element must be a
	 * YFS_INVENTORY_TRANSFER_STRUCT or the cast throws ClassCastException. The from adjustment
	 * always runs first. The to adjustment and the audit record follow only when the from side
	 * leaves an audit object on its struct, so a from side without one leaves the target
	 * unchanged.
	 */
	public void transferInventoryOwnership(
		YFSContext oEnv,
		List lstAdjStructs) {
		YFS_INVENTORY_TRANSFER_STRUCT oTransferStruct;

		for (int i = 0; i < lstAdjStructs.size(); i++) {
			oTransferStruct =
				(YFS_INVENTORY_TRANSFER_STRUCT) lstAdjStructs.get(
					i);
			adjustInventory(oEnv, oTransferStruct.stUpdFrom);
			if (!YFCCommon.isVoid(
				oTransferStruct.stUpdFrom.oInventoryAudit)) {
				// Inventory adjusted on the source end, now write the to record
				adjustInventory(oEnv, oTransferStruct.stUpdTo);
				logTransferAuditRecord(oEnv, oTransferStruct);
			}
		}
	}

	/**
	 * Raises the inventory ownership transfer event, with its key data and
	 * publish data, when the event is to be raised.
	 * @param oEnv
	 * @param transferStruct
	 */
	private void raiseInvOwnershipChangeEventIfRequired(
		YFSContext oEnv,
		YFS_INVENTORY_TRANSFER_STRUCT transferStruct) {

		YFSEventManager oEventManager = new YFSEventManager();

		if (!oEventManager.isRaiseEventReqd(oEnv, "INVENTORY_CHANGE", "ON_INV_OWNERSHIP_TRNSFR")) {
			// No need to raise the event
			return;
		}

		// Key data and publish data both come from this event data manager and are built from the
		// same transfer struct. The event is then raised with the transfer's source ship node.
		INVInventoryEventDataManager oInvEventDataMrg =
			INVFactory.getInstance().getINVEventDataManager();

		// Populate the key data
		Map mapKeyData =
			oInvEventDataMrg.getInvOwnershipChangeKeyData(oEnv, transferStruct);

		// Populate the publish data
		YFCDocument docPublishData =
			oInvEventDataMrg.getInvOwnershipChangePublishedData(
				oEnv,
				transferStruct,
				"INVENTORY_CHANGE",
				"ON_INV_OWNERSHIP_TRNSFR");

		// Now raise the event
		oEventManager.raiseEvent(
			oEnv,
			mapKeyData,
			docPublishData,
				"INVENTORY_CHANGE",
				"ON_INV_OWNERSHIP_TRNSFR",
			transferStruct.stUpdFrom.sShipNode);
	}
}
