/*
 * Writes inventory cost rows when supply changes and manages pending adjustments.
 * recordCostAdjustment can first let a user exit override currency, unit cost and account number,
 * then sends the data by cost type to a receipt insert, a shipment insert or merge, or a
 * pending-adjustment insert. Pending rows in status "01" can be listed, grouped by node and item,
 * or posted. Posting re-reads each row under lock, writes a receipt or shipment row from the sign
 * of its quantity (one row per adjustment or one summed row), then moves the row to status "02"
 * with the posted key and table. modifyReceiptCost rewrites unit cost on matching receipts and
 * adds match rows holding the cost difference. Inserts and updates go through the mass-adjust
 * driver when it is enabled, and straight to the row object otherwise.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_MatchDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Pending_AdjDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Match;
import com.pelmevel.shared.dbi.YFS_Inventory_Pending_Adj;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetAdjustmentDetailsUE;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.StringHolder;

/**
 * Records inventory cost entries in YFS_INVENTORY_RECEIPT,
 * YFS_INVENTORY_SHIPMENT and YFS_INVENTORY_PENDING_ADJ, posts pending
 * adjustments and records receipt cost changes in YFS_INVENTORY_MATCH.
 */
public class YFSInventoryCost implements YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	/** Receipt. */
	public static final String YFS_INVENTORY_COST_TYPE_RECEIPT = "R";

	/** Adjustment. */
	public static final String YFS_INVENTORY_COST_TYPE_ADJUSTMENT = "A";

	/** Return. */
	public static final String YFS_INVENTORY_COST_TYPE_RETURN = "T";

	/** Shipment. */
	public static final String YFS_INVENTORY_COST_TYPE_SHIPMENT = "S";

	/**
	 * inserts a record in YFS_INVENTORY_RECEIPT, YFS_INVENTORY_SHIPMENT, or
	 * YFS_INVENTORY_PENDING_ADJ
	 * 
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param sCostType
	 *            - adjustment string cost
	 * @param oSupply
	 *            - YFS_Inventory_Supply object reference
	 * @param iQtyMultiplyFactor
	 *            - multiplier applied to the quantity
	 */
	public static String recordCostAdjustment(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, String sCostType,
			YFS_Inventory_Supply oSupply, int iQtyMultiplyFactor)
			throws YFCException {
		// Stays empty when sCostType matches none of the four cost-type constants, so nothing is
		// written and the caller gets "" back.
		String sKey = "";
		// The user exit runs only when a supply row is given; postAdjustments passes null, so
		// posted adjustments keep the cost values taken from their input XML.
		if (oSupply != null)
			getAdjustmentDetails(oEnv, stUpd, sCostType, oSupply);

		// For a return in the original product class, the shipment path gets the negated factor
		// and stores dQuantity * -1 * -1 * factor. Example: a return of 5 with factor 1 writes +5
		// against shipments, which are stored as -5 for an outgoing 5.
		if (YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_RECEIPT))
			sKey = recordReceiptCost(oEnv, stUpd, iQtyMultiplyFactor);
		else if (YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_SHIPMENT))
			sKey = recordShipmentCost(oEnv, stUpd, iQtyMultiplyFactor);
		else if (YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_ADJUSTMENT))
			sKey = recordAdjustmentCost(oEnv, stUpd, iQtyMultiplyFactor);
		else if (YFCUtils.equals(sCostType, YFS_INVENTORY_COST_TYPE_RETURN)) {
			// A return in the originally shipped product class reverses the
			// shipment; otherwise it is recorded as an adjustment
			if (YFCUtils.equals(stUpd.sOriginalProductClass,
					stUpd.oInv.sProductClass))
				sKey = recordShipmentCost(oEnv, stUpd, -1 * iQtyMultiplyFactor);
			else
				sKey = recordAdjustmentCost(oEnv, stUpd, iQtyMultiplyFactor);
		}

		// Key of the row written or merged by the chosen recorder, or "" when no branch matched.
		return sKey;
	}

	/**
	 * inserts a record in YFS_INVENTORY_RECEIPT
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param iQtyMultiplyFactor
	 *            - multiplier applied to the quantity
	 */
	private static String recordReceiptCost(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, int iQtyMultiplyFactor)
			throws YFCException {

		// A new receipt row is always created; receipts are never merged the way aggregated
		// shipment rows are.
		YFS_Inventory_Receipt oObj = YFS_Inventory_Receipt.newInstance(oEnv);

		// The item key comes from the oInventoryItem object here, while the shipment and
		// adjustment recorders read oInv.sInventoryItemKey.
		oObj.setInventory_Item_Key(stUpd.oInv.oInventoryItem
				.getInventory_Item_Key());
		oObj.setShipnode_Key(stUpd.sShipNode);
		oObj.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
		oObj.setSupply_Reference(stUpd.sSupplyReference);
		oObj.setReference_1(stUpd.sAuditReference1);
		oObj.setReference_2(stUpd.sAuditReference2);

		// The quantity keeps the caller's sign times the factor; with factor 1 a receipt of 8 is
		// stored as 8.
		oObj.setQuantity(stUpd.dQuantity * iQtyMultiplyFactor);
		oObj.setCurrency(stUpd.sCurrency);

		// A negative unit cost is not written, so the row's unit cost is left unset.
		if (stUpd.dUnitCost >= 0)
			oObj.setUnit_Cost(stUpd.dUnitCost);

		// The received date comes from the database clock, not the application server clock.
		oObj.setDate_Received(YDate.newDate(oEnv.getDBDate().getTime()));

		oObj.setOrder_Header_Key(stUpd.sOrderHeaderKey);
		oObj.setOrder_Line_Key(stUpd.sOrderLineKey);
		// The cost currency comes from the inventory organization's locale and is separate from
		// sCurrency, which the user exit may have replaced.
		oObj.setCost_Currency(YFCLocale.getYFCLocale(
				stUpd.oInv.oInventoryOrganization.getLocale_Code())
				.getCurrency());
		// The costing method is always written as "01" for receipts recorded here.
		oObj.setCosting_Method("01");
		oObj.setTran_Type(stUpd.sAdjustmentType);

		// The driver decides whether the row is inserted now or handed to the mass-adjust driver;
		// the same pattern is used for every write in this class.
		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver
				.getInstance(oEnv);

		if (!massInvDriver.isEnabled()) {
			oObj.insert();
		} else {

			massInvDriver.insertInventoryReceipt(oEnv, oObj);

		}

		// The key is read back from the row object on both the direct-insert and the driver path.
		return oObj.getInventory_Receipt_Key();
	}

	/**
	 * inserts a record in YFS_INVENTORY_SHIPMENT, or adds to an existing one
	 * when shipment cost is not kept per order line
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param iQtyMultiplyFactor
	 *            - multiplier applied to the quantity
	 */
	public static String recordShipmentCost(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, int iQtyMultiplyFactor)
			throws YFCException {
		// Fetched up front because every branch below writes through it or inserts directly.
		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver
				.getInstance(oEnv);
		// Stays unsaved if an existing aggregated row is found and updated instead.
		YFS_Inventory_Shipment oObj = YFS_Inventory_Shipment.newInstance(oEnv);

		oObj.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
		oObj.setShipnode_Key(stUpd.sShipNode);
		oObj.setReference_1(stUpd.sAuditReference1);
		oObj.setReference_2(stUpd.sAuditReference2);

		// Shipment quantities are stored with the opposite sign: dQuantity 4 with factor 1 gives
		// -4, and factor -1 (a return) gives +4.
		oObj.setQuantity(stUpd.dQuantity * -1 * iQtyMultiplyFactor);
		oObj.setAccount_No(stUpd.sAccountNo);
		oObj.setTran_Type(stUpd.sAdjustmentType);
		oObj.setTran_Date(YDate.newDate(oEnv.getDBDate().getTime()));
		oObj.setAccount_No(stUpd.sAccountNo);

		// When the SALES_COST_LEVEL rule is "02", each call writes its own row tied to the
		// transaction and order line. Any other value merges into a single row per item, node and
		// adjustment type.
		if (YFCUtils.equals(getInventoryCostLevelForShipment(oEnv, stUpd),
				"02")) {
			oObj.setTran_Key(stUpd.sTranKey);
			oObj.setTran_Key(stUpd.sTranKey);
			oObj.setOrder_Header_Key(stUpd.sOrderHeaderKey);
			oObj.setOrder_Line_Key(stUpd.sOrderLineKey);
            if (!massInvDriver.isEnabled()) {
                oObj.insert();
            } else {

                massInvDriver.insertInventoryShipment(oEnv,oObj);

            }
        } else {
            // Order and reference fields are blanked so that the merged row is not tied to any
            // single order or audit reference.
            oObj.setOrder_Header_Key("");
            oObj.setOrder_Line_Key("");
            oObj.setReference_1("");
            oObj.setReference_2("");

			// Looks up an existing merged row by item, node and adjustment type through the "INV"
			// transaction cache.
			YFS_Inventory_Shipment oDB = ((INVTransactionCache) oEnv
					.getTransactionCache("INV")).getInventoryShipment(oEnv,
					stUpd.oInv.sInventoryItemKey, stUpd.sShipNode,
					stUpd.sAdjustmentType);

			if (oDB != null) {

				// The row is fetched again by primary key from the same cache, and that instance
				// is the one modified and saved.
				YFS_Inventory_Shipment oTmp = ((INVTransactionCache) oEnv
						.getTransactionCache("INV")).getInventoryShipment(oEnv, oDB
						.getInventory_Shipment_Key());

				// The quantity added uses the same sign convention as a new row, including
				// iQtyMultiplyFactor, so a return with factor -1 reverses a shipment. Example:
				// existing -10 with dQuantity 3 and factor 1 gives -13.
				oTmp.setQuantity(oTmp.getQuantity() + stUpd.dQuantity * -1 * iQtyMultiplyFactor);

                // A merge updates the existing row rather than inserting a new one.
                if (!massInvDriver.isEnabled()) {
					oTmp.update();
				} else {

					massInvDriver.updateInventoryShipment(oEnv, oTmp);

				}
				// Returns the merged row's key, so callers get the same key for every merge into
				// one row.
				return oTmp.getInventory_Shipment_Key();
			} else {
				// No merged row exists yet, so this call's row (with blanked order fields) becomes
				// the one that later calls merge into.
				if (!massInvDriver.isEnabled()) {
					oObj.insert();
				} else {

					massInvDriver.insertInventoryShipment(oEnv, oObj);

				}
			}
		}

		return oObj.getInventory_Shipment_Key();
	}

	/**
	 * inserts a record in YFS_INVENTORY_PENDING_ADJ
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param iQtyMultiplyFactor
	 *            - adjustment quantity multiplication factor
	 */
	public static String recordAdjustmentCost(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, int iQtyMultiplyFactor)
			throws YFCException {
		// Each call creates a new pending-adjustment row; rows are never merged.
		YFS_Inventory_Pending_Adj oObj = YFS_Inventory_Pending_Adj
				.newInstance(oEnv);

		oObj.setInventory_Item_Key(stUpd.oInv.sInventoryItemKey);
		oObj.setShipnode_Key(stUpd.sShipNode);
		oObj.setSupply_Reference_Type(stUpd.sSupplyReferenceType);
		oObj.setSupply_Reference(stUpd.sSupplyReference);
		oObj.setReference_2(stUpd.sAuditReference2);
		oObj.setReference_1(stUpd.sAuditReference1);
		// The quantity keeps its sign here (no negation), and postAdjustments later uses that sign
		// to choose between a receipt and a shipment.
		oObj.setReference_2(stUpd.sAuditReference2);

		oObj.setQuantity(stUpd.dQuantity * iQtyMultiplyFactor);
		oObj.setCurrency(stUpd.sCurrency);

		// As with receipts, a negative unit cost leaves the column unset.
		if (stUpd.dUnitCost >= 0)
			oObj.setUnit_Cost(stUpd.dUnitCost);

		oObj.setAccount_No(stUpd.sAccountNo);
		oObj.setAdjustment_Type(stUpd.sAdjustmentType);
		// Status "01" is what doPendingAdjustmentsExist and getPendingAdjustments query for, so
		// the row counts as pending until updatePendingAdjustments sets "02".
		oObj.setStatus("01");

		INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver
				.getInstance(oEnv);

		if (!massInvDriver.isEnabled()) {
			oObj.insert();
		} else {

			massInvDriver.insertInventoryPendingAdj(oEnv, oObj);

		}
		// Key of the new pending row; recordCostAdjustment returns it for adjustments and for
		// returns in a different product class.
		return oObj.getInventory_Pending_Adj_Key();
	}

	/**
	 * get's the sales cost level rule of the inventory organization
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @return String the rule value, or "02" if the rule cannot be read
	 */
	public static String getInventoryCostLevelForShipment(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd) throws YFCException {
		// Filled in place by the rule manager, which is why a holder is used instead of a return
		// value.
		StringHolder sValue = new StringHolder();

		try {
			YFCDataBuf oBuf = new YFCDataBuf();
			// The rule is read for the inventory organization code, passed under the
			// EnterpriseCode name.
			oBuf.append("EnterpriseCode",
					stUpd.oInv.oOrganization.getInventory_Organization_Code());
			YFSRuleManager.getSystemRules(oEnv, oBuf, "INVENTORY",
					"SALES_COST_LEVEL", sValue);
		} catch (YFCException e) {
			// If the rule lookup throws, "02" is used, so shipments then get one row per order
			// line instead of merged rows.
			sValue.value = "02";
		}

		return sValue.value;
	}

	/**
	 * passes node, item and supply information to the user-exit, which may
	 * change the cost details
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param sCostType
	 *            - cost type
	 * @param oSupply
	 *            - YFS_Inventory_Supply reference
	 *            <p>
	 *            The following attributes are taken back from the user-exit
	 *            output:
	 *            <p>
	 *            Currency, UnitCost, AccountNo
	 */
	public static void getAdjustmentDetails(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, String sCostType,
			YFS_Inventory_Supply oSupply) throws YFCException {
		// Builds the user exit's input: a Supply root holding item, node, cost, references, reason
		// and supply data.
		YFCDocument inDoc = YFCDocument.createDocument("Supply");
		YFCElement root = inDoc.getDocumentElement();

		root.setAttribute("ItemID", stUpd.oInv.sItemId);
		root.setAttribute("ProductClass", stUpd.oInv.sProductClass);
		root.setAttribute("UnitOfMeasure", stUpd.oInv.sUOM);
		root.setAttribute("OrganizationCode", stUpd.oInv.sOrganizationCode);

        root.setAttribute("ShipNode", stUpd.sShipNode);
		// Sends the caller's current unit cost, currency and account so that the exit can return
		// them unchanged or replace them.
		root.setAttribute("UnitCost", stUpd.dUnitCost);
		root.setAttribute("Currency", stUpd.sCurrency);
		root.setAttribute("Reference_1", stUpd.sAuditReference1);
		root.setAttribute("Reference_2", stUpd.sAuditReference2);
		root.setAttribute("Reference_3", stUpd.sAuditReference3);
		root.setAttribute("Reference_4", stUpd.sAuditReference4);
		root.setAttribute("Reference_5", stUpd.sAuditReference5);
		root.setAttribute("ReasonCode", stUpd.sReasonCode);
		root.setAttribute("ReasonText", stUpd.sReasonText);
		root.setAttribute("AccountNo", stUpd.sAccountNo);
		root.setAttribute("AdjustmentType", stUpd.sAdjustmentType);
		// oSupply must be non-null here; recordCostAdjustment only calls this method when it has a
		// supply row.
		root.setAttribute("SupplyType", oSupply.getSupply_Type());
		root.setAttribute("SupplyReference", stUpd.sSupplyReference);
		root.setAttribute("SupplyReferenceType", stUpd.sSupplyReferenceType);

		root.setAttribute("Quantity", stUpd.dQuantity);
		root.setAttribute("ShipByDate", oSupply.getShip_By_Date());

		// Lot attributes and a nested Tag element are added only when the supply row has a tag.
		if (oSupply.getTag() != null) {
			root.setAttribute("LotNumber", oSupply.getTag().getLot_Number());
			root.setAttribute("LotAttribute1", oSupply.getTag()
					.getLot_Attribute1());
			root.setAttribute("LotAttribute2", oSupply.getTag()
					.getLot_Attribute2());
			root.setAttribute("LotAttribute3", oSupply.getTag()
					.getLot_Attribute3());
			root.setAttribute("ManufacturingDate", oSupply.getTag()
					.getLot_Manufacture_Date());

			// The template document's Tag root is passed to getXML to shape the tag output. The
			// element is created in root's owner document so that it can be appended under root.
			YFCDocument outTemplateDoc=YFCDocument.createDocument();
			YFCElement templateRoot=outTemplateDoc.createElement("Tag");
			outTemplateDoc.appendChild(templateRoot);
		
			YFCElement tagElm = oSupply.getTag().getXML(root.getOwnerDocument(), 
					templateRoot,"Tag");
			root.appendChild(tagElm);
		}

		YFCDocument outDoc = null;

		try {
			// The enterprise code is set as a user-exit parameter before the exit is looked up and
			// called.
			oEnv.setUEParam("EnterpriseCode", stUpd.oInv.sEnterpriseCode);

			YFSGetAdjustmentDetailsUE ue = (YFSGetAdjustmentDetailsUE) oEnv
					.getUserExit("yfs.ue.getAdjustmentDetails.class");
			// When no exit is configured, stUpd is left unchanged and the caller's cost values are
			// kept.
			if (ue != null) {
				outDoc = YFCDocument.getDocumentFor(ue.getAdjustmentDetails(
						oEnv.getEnvironment(), inDoc.getDocument()));

				if (outDoc != null) {
					YFCElement temp = outDoc.getDocumentElement();
					if (temp != null) {
						// Currency, unit cost and account are replaced together whenever the
						// output has a root element, so an exit must echo back every value it
						// means to keep.
						stUpd.sCurrency = temp.getAttribute("Currency");
						stUpd.dUnitCost = temp
								.getDoubleAttribute("UnitCost");
						stUpd.sAccountNo = temp.getAttribute("AccountNo");
					}
				}
			}

		} catch (YFSUserExitException e) {
			// The exit's failure is rethrown as a YFCException carrying the exit name, so callers
			// only handle one exception type.
			YFCException ex = new YFCException(e, e.getMessage());
			ex.setAttribute("UserExit", "yfs.ue.getAdjustmentDetails.class");

			throw ex;
		}

	}

	/**
	 * Query to check if a pending adjustment entry exsists for the item
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param inXML
	 *            - input XML
	 * @return boolean if an entry for pending adjustment exsits
	 */
	public static boolean doPendingAdjustmentsExist(YFSContext oEnv,
			YFCDocument inXML) throws YFCException {
		// A temporary struct used only to carry the node and inventory struct into the query.
		YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();

		YFCElement root = inXML.getDocumentElement();
		// The inventory struct is resolved from the OrganizationCode and the whole input element
		// before the node check below.
		stUpd.sShipNode = root.getAttribute("ShipNode");
		// Find Inventory Architecture Runtime Implementation
		YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance(
				).getInventoryUpdate(oEnv,
						root.getAttribute("OrganizationCode")).getInvStruct(
				oEnv, stUpd.sShipNode, root
						.getAttribute("OrganizationCode"), root);

		stUpd.oInv = oInv;

		// A blank ShipNode is rejected with YFS10151, because the existence check is always scoped
		// to one node.
		if (YFCUtils.isVoid(stUpd.sShipNode))
			throw new YFCException("YFS10151",
					stUpd.sShipNode);

		// Matches rows for this item and node that are still in status "01".
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Pending_AdjDBHome.getInstance());

		qBldr.appendString("INVENTORY_ITEM_KEY", "=",
				oInv.sInventoryItemKey);

		qBldr.appendAND().appendString("SHIPNODE_KEY", "=", stUpd.sShipNode);

		qBldr.appendAND().appendString("STATUS", "=", "01");

		List retVal;
		// Fetches at most one row, because only existence matters.
		retVal = YFS_Inventory_Pending_AdjDBHome.getInstance().listWithWhere(oEnv, qBldr,
				1);

		// Both a null and an empty list mean that no pending row exists.
		if (retVal == null || retVal.size() == 0)
			return false;

		return true;
	}

	/**
	 * get's pending adjustments based on the input
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param inXML
	 *            - input XML
	 * @return YFCDocument Note: Filters available:
	 *         ShipNode,ItemID,ProductClass,UnitOfMeasure
	 *         ,OrganizationCode,FromDate,ToDate,MaximumRecords
	 *         <p>
	 *         ItemID is mandatory, as is ShipNode or OrganizationCode
	 */
	public YFCDocument getPendingAdjustments(YFSContext oEnv, YFCDocument inXML)
			throws YFCException {
		// Carries the node and inventory struct into formQryForPendingAdjustments.
		YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();

		YFCElement root = inXML.getDocumentElement();
		String sItemId = root.getAttribute("ItemID");

		// ItemID is required in every case; it is checked before the node and organization
		// branches.
		if (YFCUtils.isVoid(sItemId)) {
			YFCException ex = new YFCException("YFS10047");
			throw ex;
		}

		// stUpd.sShipNode keeps the node exactly as given, while the local sShipNode may be
		// replaced below to resolve the item. Only stUpd.sShipNode filters the query.
		stUpd.sShipNode = root.getAttribute("ShipNode");
		String sShipNode = stUpd.sShipNode;

		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

		// Chooses how to resolve the inventory struct from which of ShipNode and OrganizationCode
		// are present. When both are present they are used directly.
		if ((!YFCUtils.isVoid(sShipNode))
				&& (!YFCUtils.isVoid(root.getAttribute("OrganizationCode")))) {
			// Find Inventory Architecture Runtime Implementation
			oInv = INVFactory.getInstance().getInventoryUpdate(
							oEnv, root
									.getAttribute("OrganizationCode"))
					.getInvStruct(
							oEnv, sShipNode, root
									.getAttribute("OrganizationCode"),
							root);
		} else if (YFCUtils.isVoid(sShipNode)
				&& (!YFCUtils.isVoid(root.getAttribute("OrganizationCode")))) {
			// Organization only: the organization must exist, and its first ship node is used just
			// to resolve the item. The query stays unfiltered by node because stUpd.sShipNode is
			// still blank.
			YFS_Organization org = YFS_OrganizationDBHome.getInstance().selectWithPK(
					oEnv, root.getAttribute("OrganizationCode"));

			if (org == null) {
				YFCException ex = new YFCException(
						"YFS10395");
				ex.setAttribute("Organization", root
						.getAttribute("Organization"));
				throw ex;
			}

			List colShipNode = org.getShipNodeList();

			// When the organization has no ship nodes, sShipNode stays blank and is passed to
			// getInvStruct as is.
			if (colShipNode != null && colShipNode.size() > 0) {
				YFS_Ship_Node s = (YFS_Ship_Node) colShipNode.get(0);
				sShipNode = s.getShip_Node();
			}

			// Find Inventory Architecture Runtime Implementation
			oInv = INVFactory.getInstance().getInventoryUpdate(
							oEnv, root
									.getAttribute("OrganizationCode"))
					.getInvStruct(
							oEnv, sShipNode, root
									.getAttribute("OrganizationCode"),
							root);
		} else if ((!YFCUtils.isVoid(sShipNode))
				&& (YFCUtils.isVoid(root.getAttribute("OrganizationCode")))) {

			// Node only: the node must exist, and its owner key stands in for the organization
			// when resolving the item.
			YFS_Ship_Node oNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv,
					sShipNode);

			if (oNode == null) {
				YFCException ex = new YFCException("YFS10048");
				ex.setAttribute("ShipNode", sShipNode);
				throw ex;
			}

			// Find Inventory Architecture Runtime Implementation
			oInv = INVFactory.getInstance().getInventoryUpdate(
							oEnv, oNode.getOwner_Key())
					.getInvStruct(oEnv, sShipNode, oNode.getOwner_Key(), root);
		} else {
			// Neither value given: the request is rejected with YFS10048.
			YFCException ex = new YFCException("YFS10048",
					"Ship node or organization is mandatory.");
			throw ex;
		}

		// No inventory item: return an empty list
		if (YFCUtils.isVoid(oInv.sInventoryItemKey)) {
			YFCDocument outDoc = YFCDocument.createDocument("Adjustments");
			outDoc.setLocale(oEnv.getYFCLocale());
			YFCElement outRoot = outDoc.getDocumentElement();
			outRoot.setAttribute("TotalNumberOfRecords", 0L);
			return outDoc;
		}

		stUpd.oInv = oInv;

		YDate tFromDate = null;

		// A FromDate that fails to parse is reported as YFS10243 with the raw attribute value.
		try {
			if (!YFCUtils.isVoid(root.getAttribute("FromDate")))
				tFromDate = root.getYDateAttribute("FromDate");
		} catch (Exception ex) {
			YFCException yex = new YFCException(ex, "YFS10243");
			yex.setAttribute("FromDate", root.getAttribute("FromDate"));
			throw yex;
		}

		YDate tToDate = null;

		// ToDate gets the same parse handling as FromDate.
		try {
			if (!YFCUtils.isVoid(root.getAttribute("ToDate")))
				tToDate = root.getYDateAttribute("ToDate");
		} catch (Exception ex) {
			YFCException yex = new YFCException(ex, "YFS10243");
			yex.setAttribute("ToDate", root.getAttribute("ToDate"));
			throw yex;
		}

		// A MaximumRecords of 0 falls back to 500 rows.
		int iMaxRecords = root.getIntAttribute("MaximumRecords");

		if (iMaxRecords == 0)
			iMaxRecords = 500;

		// Two queries with identical filters: this one is ordered and limited to iMaxRecords, and
		// the second, unordered, only counts. Example: 800 matching rows with the default limit
		// return 500 Adjustment elements but TotalNumberOfRecords 800.
		PLTQueryBuilder qBldr1 = formQryForPendingAdjustments(oEnv, stUpd,
				root.getAttribute("OrganizationCode"), tFromDate, tToDate,
				true);

		List retVal;
		retVal = YFS_Inventory_Pending_AdjDBHome.getInstance().listWithWhere(oEnv,
				qBldr1, iMaxRecords);

		PLTQueryBuilder qBldr2 = formQryForPendingAdjustments(oEnv, stUpd,
				root.getAttribute("OrganizationCode"), tFromDate, tToDate,
				false);

		int iMaximumNumberOfRecords = YFS_Inventory_Pending_AdjDBHome.getInstance()
				.countWithWhere(oEnv, qBldr2);

		// Loads item master details when getInvStruct did not, so that descriptions can be added
		// to the output.
		if (oInv != null && oInv.oItem == null)
			YFSAvailabilityManagerImpl.getInstance(
					).setItemDetails(oEnv, oInv);

		YFCDocument outDoc = formOutDocumentForPendingAdjustments(oEnv,
				retVal, oInv, iMaximumNumberOfRecords);

		return outDoc;
	}

	/**
	 * Forms a query to get Pending Adjustments
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param sOrganization
	 *            - organization
	 * @param tFromDate
	 *            - From Date
	 * @param tToDate
	 *            - To Date
	 * @param bAppendOrderBy
	 *            - if sorting is needed
	 * @return PLTQueryBuilder object
	 */
	PLTQueryBuilder formQryForPendingAdjustments(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, String sOrganization,
			YDate tFromDate, YDate tToDate, boolean bAppendOrderBy) {

		// Builds a hand-written WHERE clause; the status literal is appended directly rather than
		// through appendString.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Pending_AdjDBHome.getInstance(), false);

		qBldr.append(" WHERE STATUS = '");

		qBldr.append("01");

		qBldr.append("'");

		// Optional filters: the item key, the adjustment date range (inclusive at both ends) and
		// the ship node, each added only when given.
		if (!YFCUtils.isVoid(stUpd.oInv.sInventoryItemKey))
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=",
					stUpd.oInv.sInventoryItemKey);

		if (tFromDate != null)
			qBldr.appendAND().appendYDate("ADJUSTMENT_DATE", ">=",
					tFromDate);

		if (tToDate != null)
			qBldr.appendAND().appendYDate("ADJUSTMENT_DATE", "<=", tToDate);

		if (!YFCUtils.isVoid(stUpd.sShipNode))
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", stUpd.sShipNode);

		// Ordering by node and then item is needed by formOutDocumentForPendingAdjustments, which
		// starts a new group whenever the node changes.
		if (bAppendOrderBy)
			qBldr.appendOrderBy("SHIPNODE_KEY,INVENTORY_ITEM_KEY");

		return qBldr;
	}

	/**
	 * Forms a Pending Adjustments output document
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param colPendingAdj
	 *            - YFS_Inventory_Pending_Adj reference
	 * @param oInv
	 *            - YFS_INVENTORY_MAIN_STRUCT
	 * @param iMaximumNumberOfRecords
	 *            - maximum records
	 * @return YFCDocument
	 */
	private YFCDocument formOutDocumentForPendingAdjustments(YFSContext oEnv,
			List colPendingAdj, YFS_INVENTORY_MAIN_STRUCT oInv,
			int iMaximumNumberOfRecords) throws YFCException {
		// TotalNumberOfRecords is the full count from countWithWhere, not the number of rows in
		// colPendingAdj.
		YFCDocument outDoc = YFCDocument.createDocument("Adjustments");
		outDoc.setLocale(oEnv.getYFCLocale());
		YFCElement root = outDoc.getDocumentElement();
		root.setAttribute("TotalNumberOfRecords",
				iMaximumNumberOfRecords);

		// Starts empty so that the first row always opens a ShipNode group.
		String sLastShipNode = "";
		YFCElement eShipNode = null;
		YFCElement eItem = null;
		String sLastItem = "";

		for (Iterator itr = colPendingAdj.iterator(); itr.hasNext();) {
			YFS_Inventory_Pending_Adj oAdj = (YFS_Inventory_Pending_Adj) itr
					.next();

			// A ShipNode element and one Item element are created only when the node key changes;
			// later rows for the same node are added under that Item. This relies on the node
			// ordering from the query.
			if (!YFCUtils.equals(sLastShipNode, oAdj.getShipnode_Key())) {
				eShipNode = outDoc.createElement("ShipNode");
				root.appendChild(eShipNode);
				eShipNode.setAttribute("ShipNode", oAdj
						.getShipnode_Key());
				sLastShipNode = oAdj.getShipnode_Key();

				eItem = outDoc.createElement("Item");
				eShipNode.appendChild(eItem);
				eItem.setAttribute("InventoryItemKey", oAdj
						.getInventory_Item_Key());

				// The item row is read by key for its ID, product class, unit and organization.
				YFS_Inventory_Item oItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(
						oEnv, oAdj.getInventory_Item_Key());

				eItem.setAttribute("ItemID", oItem.getItem_Id());
				eItem.setAttribute("ProductClass", oItem.getProduct_Class());
				eItem.setAttribute("UnitOfMeasure", oItem.getUom());
				eItem.setAttribute("OrganizationCode", oItem
						.getOrganization_Code());

				// Descriptions come from the request's resolved item (oInv.oItem), so every group
				// gets the same descriptions.
				if (oInv != null & oInv.oItem != null) {
					eItem.setAttribute("Description", oInv.oItem.getDescription());
					eItem.setAttribute("ShortDescription", oInv.oItem.getShort_Description());
					eItem.setAttribute("ExtendedDescription", oInv.oItem.getExtended_Description());
                    YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
                            oEnv, eItem, oInv.oItem);
                }

				sLastItem = oAdj.getInventory_Item_Key();
			}

			// Each pending row becomes one Adjustment element under the current Item.
			YFCElement eDetails = outDoc.createElement("Adjustment");
			eItem.appendChild(eDetails);

			eDetails.setAttribute("AdjustmentKey", oAdj
					.getInventory_Pending_Adj_Key());

			eDetails
					.setAttribute("Date", oAdj.getAdjustment_Date());
			eDetails.setAttribute("AccountNo", oAdj.getAccount_No());
			eDetails.setAttribute("Quantity", oAdj.getQuantity());
			eDetails.setAttribute("UnitCost", oAdj.getUnit_Cost());
			eDetails.setAttribute("Currency", oAdj.getCurrency());
			eDetails.setAttribute("Reference_1", oAdj.getReference_1());
			eDetails.setAttribute("Reference_2", oAdj.getReference_2());
			eDetails.setAttribute("SupplyReference", oAdj
					.getSupply_Reference());
			eDetails.setAttribute("SupplyReferenceType", oAdj
					.getSupply_Reference_Type());
		}

		return outDoc;
	}

	/**
	 * Posts Pending adjustments and updated status to POSTED
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param inXML
	 *            - input XML
	 */
	public void postPendingAdjustments(YFSContext oEnv, YFCDocument inXML)
			throws YFCException {

		// Expects a root with ShipNode children, each holding Item children with Adjustment
		// children; children with other names are skipped.
		YFCElement root = inXML.getDocumentElement();

		for (Iterator itr = (Iterator) root.getChildren(); itr.hasNext();) {
			YFCElement eShipNode = (YFCElement) itr.next();
			String name = eShipNode.getNodeName();

			if (YFCUtils.equals(name, "ShipNode")) {
				String sShipNodeValue = eShipNode
						.getAttribute("ShipNode");
				YFCElement eItem = null;

				for (Iterator itr1 = (Iterator) eShipNode.getChildren(); itr1.hasNext();) {
					eItem = (YFCElement) itr1.next();

					if (eItem == null
							|| !YFCUtils.equals(eItem.getNodeName(), "Item"))
						continue;

					// PostType "02" sums an item's adjustments into one posting; any other value
					// posts each adjustment on its own.
					String sPostType = eItem.getAttribute("PostType");

					List colPostAdjust = getListOfAdjustmentsForItem(oEnv,
							eItem, sShipNodeValue, sPostType);

					// Posting must come before updating, because postAdjustments fills the
					// sPostKey and sPostTable values that updatePendingAdjustments writes to the
					// pending rows.
					if (colPostAdjust.size() > 0 && colPostAdjust != null) {
						postAdjustments(oEnv, colPostAdjust, sPostType);
						updatePendingAdjustments(oEnv, colPostAdjust);
					}

				}
			}
		}

	}

	/**
	 * Forms a list for all pending adjustments that need to be posted
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param eItem
	 *            - item XML
	 * @param sShipNode
	 *            - ship node
	 * @return list of YFS_INVENTORY_UPDATE_STRUCT
	 */
	private List getListOfAdjustmentsForItem(YFSContext oEnv, YFCElement eItem,
			String sShipNode, String sPostType) {

		// One update struct per Adjustment child, in document order.
		List colPostAdjust = new ArrayList();

		// The node's owner key is used to find the inventory implementation, and the item is
		// resolved from the Item element with a blank organization code.
		YFS_Ship_Node oNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv,
				sShipNode);

		// Find Inventory Architecture Runtime Implementation
		YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance(
				).getInventoryUpdate(oEnv,
						oNode.getOwner_Key()).getInvStruct(oEnv, sShipNode, "",
				eItem);

		YFCElement eAdjust;

		// Every struct in the list shares the same oInv instance.
		for (Iterator itr1 = (Iterator) eItem.getChildren("Adjustment"); itr1.hasNext();) {
			eAdjust = (YFCElement) itr1.next();

			YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();

			stUpd.sShipNode = sShipNode;
			stUpd.oInv = oInv;
			stUpd.sAdjustmentKey = eAdjust.getAttribute("AdjustmentKey");

			// Entries with a blank key skip these checks; postAdjustments rejects them later with
			// YFS10001.
			if (!YFCUtils.isVoid(stUpd.sAdjustmentKey)) {

				// Locks the pending row, waiting for any other lock, so that a concurrent post of
				// the same row has to wait.
				YFS_Inventory_Pending_Adj obj = YFS_Inventory_Pending_AdjDBHome.getInstance()
						.selectWithPKForUpdWait(oEnv, stUpd.sAdjustmentKey);

				if (obj == null) {
					YFCException ex = new YFCException("YFS10001");
					ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
					ex
							.setAttribute("TABLE_NAME",
									"YFS_INVENTORY_PENDING_ADJ");
					throw ex;
				}

				// The adjustment must belong to the item resolved from the Item element, otherwise
				// YFS10505 is raised with both keys.
				if (!YFCUtils.equals(obj.getInventory_Item_Key(), oInv.oInventoryItem
						.getInventory_Item_Key())) {
					YFCException ex = new YFCException(
							"YFS10505");
					ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
					ex.setAttribute("AdjustmentKey.InventoryItemKey", obj
							.getInventory_Item_Key());
					ex.setAttribute("InventoryItemKey",
							oInv.oInventoryItem.getInventory_Item_Key());
					throw ex;
				}
			}

			// Summed posting takes the details from the item element
			if (YFCUtils.equals(sPostType, "02"))
				fillInventoryUpdateStruct(stUpd, eItem);
			else
				fillInventoryUpdateStruct(stUpd, eAdjust);
			// Added to the list after the checks; any exception above stops the whole Item before
			// anything is posted.
			colPostAdjust.add(stUpd);

		}

		return colPostAdjust;
	}

	/**
	 * Copies attributes from YFCElement to YFS_INVENTORY_UPDATE_STRUCT
	 * 
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param eAdjust
	 *            - YFCElement
	 */
	private void fillInventoryUpdateStruct(YFS_INVENTORY_UPDATE_STRUCT stUpd,
			YFCElement eAdjust) {
		// Copies the cost details from the given element, which is the Item for summed posting and
		// the Adjustment otherwise.
		stUpd.sSupplyReference = eAdjust
				.getAttribute("SupplyReference");
		stUpd.sSupplyReferenceType = eAdjust
				.getAttribute("SupplyReferenceType");
		stUpd.sAccountNo = eAdjust.getAttribute("AccountNo");
		stUpd.sAuditReference1 = eAdjust.getAttribute("Reference_1");
		stUpd.sAuditReference2 = eAdjust.getAttribute("Reference_2");

		// The transaction date is set only when Date is present; otherwise it is left as it was.
		if (!YFCUtils.isVoid(eAdjust.getAttribute("Date")))
			stUpd.tTranDate = eAdjust.getYDateAttribute("Date");

		// This quantity is only provisional: postAdjustments replaces dQuantity with the quantity
		// stored on the pending row.
		stUpd.dUnitCost = eAdjust.getDoubleAttribute("UnitCost");
		stUpd.sCurrency = eAdjust.getAttribute("Currency");
		stUpd.dQuantity = eAdjust.getDoubleAttribute("Quantity");
	}

	/**
	 * Posts pending adjustments in Receipt/Shipment table
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param colPostAdjust
	 *            - list of YFS_INVENTORY_UPDATE_STRUCT
	 * @param sPostType
	 *            - posting adjustment type
	 */
	private void postAdjustments(YFSContext oEnv, List colPostAdjust,
			String sPostType) throws YFCException {
		// Running total used only for summed posting (PostType "02").
		double dSummedQty = 0.0;
		YFS_Inventory_Pending_Adj obj;

		String sKey = "";
		String sCostType = "";
		YFS_INVENTORY_UPDATE_STRUCT stUpdTemp = null;

		for (Iterator itr = colPostAdjust.iterator(); itr.hasNext();) {
			YFS_INVENTORY_UPDATE_STRUCT stUpd = (YFS_INVENTORY_UPDATE_STRUCT) itr
					.next();

			// A blank adjustment key cannot be posted and is reported as YFS10001.
			if (YFCUtils.isVoid(stUpd.sAdjustmentKey)) {
				YFCException ex = new YFCException("YFS10001");
				ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
				ex.setAttribute("TABLE_NAME",
						"YFS_INVENTORY_PENDING_ADJ");
				throw ex;
			}
			// Re-reads the row under lock, so that the quantity and status used come from the
			// database rather than the input XML.
			obj = YFS_Inventory_Pending_AdjDBHome.getInstance().selectWithPKForUpdWait(oEnv,
					stUpd.sAdjustmentKey);

			if (obj == null) {
				YFCException ex = new YFCException("YFS10001");
				ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
				ex.setAttribute("TABLE_NAME",
						"YFS_INVENTORY_PENDING_ADJ");
				throw ex;
			}

			// A row already in status "02", which updatePendingAdjustments writes after posting,
			// is refused, so the same adjustment is not posted twice.
			if (YFCUtils.equals(obj.getStatus(), "02")) {
				YFCException ex = new YFCException(
						"YFS10401");
				ex.setAttribute("AdjustmentKey", stUpd.sAdjustmentKey);
				ex.setAttribute("Status", obj.getStatus());
				throw ex;
			}

			// The stored quantity overrides the one from the input XML.
			stUpd.dQuantity = obj.getQuantity();

			// A positive quantity posts as a receipt and zero or negative as a shipment. Example:
			// -3 becomes a shipment row of -3 * -1 * 1 = 3, and +7 becomes a receipt of 7.
			if (stUpd.dQuantity > 0) {
				stUpd.sAdjustmentType = "POSITIVE";
				stUpd.sPostTable = "YFS_INVENTORY_RECEIPT";
				sCostType = YFS_INVENTORY_COST_TYPE_RECEIPT;
			} else {
				stUpd.sAdjustmentType = "NEGATIVE";
				stUpd.sPostTable = "YFS_INVENTORY_SHIPMENT";
				sCostType = YFS_INVENTORY_COST_TYPE_SHIPMENT;
			}

			// Individual posting writes one row per adjustment and keeps its key. Null is passed
			// as the supply, so the user exit is not called.
			if (!YFCUtils.equals(sPostType, "02")) {
				sKey = recordCostAdjustment(oEnv, stUpd, sCostType, null, 1);
				stUpd.sPostKey = sKey;
			} else
				dSummedQty += stUpd.dQuantity;

		}

		// Summed posting puts the net quantity on the first struct and writes a single row.
		// Example: +5, -2 and +1 give a receipt of 4; a net of exactly 0 takes the shipment
		// branch.
		if (YFCUtils.equals(sPostType, "02") && colPostAdjust.size() > 0) {
			YFS_INVENTORY_UPDATE_STRUCT stUpd = (YFS_INVENTORY_UPDATE_STRUCT) colPostAdjust
					.get(0);

			stUpd.dQuantity = dSummedQty;

			if (stUpd.dQuantity > 0) {
				stUpd.sAdjustmentType = "POSITIVE";
				stUpd.sPostTable = "YFS_INVENTORY_RECEIPT";
				sCostType = YFS_INVENTORY_COST_TYPE_RECEIPT;
			} else {
				stUpd.sAdjustmentType = "NEGATIVE";
				stUpd.sPostTable = "YFS_INVENTORY_SHIPMENT";
				sCostType = YFS_INVENTORY_COST_TYPE_SHIPMENT;
			}

			sKey = recordCostAdjustment(oEnv, stUpd, sCostType, null, 1);
			stUpd.sPostKey = sKey;
			// Copies the single posting's key and table to every struct, so that all summed
			// pending rows point to the same posted row.
			for (Iterator itr = colPostAdjust.iterator(); itr.hasNext();) {
				stUpdTemp = (YFS_INVENTORY_UPDATE_STRUCT) itr.next();

				YFS_INVENTORY_UPDATE_STRUCT stUpd_0 = (YFS_INVENTORY_UPDATE_STRUCT) colPostAdjust
						.get(0);
				stUpdTemp.sPostKey = stUpd_0.sPostKey;
				stUpdTemp.sPostTable = stUpd_0.sPostTable;
			}
		}

	}

	/**
	 * Updates Pending adjustment entry
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param colPostAdjust
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 */
	private void updatePendingAdjustments(YFSContext oEnv, List colPostAdjust)
			throws YFCException {
		// Used for every pending row passed in.
		YFS_Inventory_Pending_Adj obj;

        INVMassAdjustInventoryDriver massInvDriver = INVMassAdjustInventoryDriver.getInstance(oEnv);

		for (Iterator itr = colPostAdjust.iterator(); itr.hasNext();) {
			YFS_INVENTORY_UPDATE_STRUCT stUpd = (YFS_INVENTORY_UPDATE_STRUCT) itr
					.next();

			// Structs with a blank key are skipped; postAdjustments has already rejected them by
			// the time this runs.
			if (!YFCUtils.isVoid(stUpd.sAdjustmentKey)) {

				// Fetched through the INV cache rather than the database, using the key that
				// postAdjustments locked.
				obj = INVFactory.getCache(oEnv).getInventoryPendingAdj(
						oEnv, stUpd.sAdjustmentKey);

				// Marks the row as posted and links it to the receipt or shipment row it produced.
				obj.setStatus("02");
				obj.setPosted_Key(stUpd.sPostKey);
				obj.setPosted_Table_Name(stUpd.sPostTable);

				if (!massInvDriver.isEnabled()) {
					obj.update();
				} else {
					massInvDriver.updateInventoryPendingAdj(oEnv, obj);
				}

			}
		}
	}

	/**
	 * Performs a cost update and creates an audit entry in
	 * YFS_Inventory_Match
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param inXML
	 *            - input XML
	 */
	public void modifyReceiptCost(YFSContext oEnv, YFCDocument inXML)
			throws YFCException {
		// Carries the node, item and supply reference used to find the receipts.
		YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();

		YFCElement root = inXML.getDocumentElement();
		// The inventory struct is resolved from OrganizationCode, the node and the whole input
		// element.
		stUpd.sShipNode = root.getAttribute("ShipNode");
		// Find Inventory Architecture Runtime Implementation
		YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance(
				).getInventoryUpdate(oEnv,
						root.getAttribute("OrganizationCode")).getInvStruct(
				oEnv, stUpd.sShipNode, root
						.getAttribute("OrganizationCode"), root);

		stUpd.oInv = oInv;
		// Supply reference fields narrow the receipt query only when they are non-blank.
		stUpd.sSupplyReference = root.getAttribute("SupplyReference");
		stUpd.sSupplyReferenceType = root
				.getAttribute("SupplyReferenceType");
		YDate tDate = null;

		try {
			// A DateReceived that fails to parse is reported as YFS10243 with the raw value.
			if (!YFCUtils.isVoid(root.getAttribute("DateReceived")))
				tDate = root.getYDateAttribute("DateReceived");
		} catch (Exception ex) {
			YFCException yex = new YFCException(ex, "YFS10243");
			yex.setAttribute("DateReceived", root
					.getAttribute("DateReceived"));
			throw yex;
		}

		PLTQueryBuilder qBldr = formQryForModifyReceiptCost(oEnv, stUpd, tDate);

		List retVal;

		// Fetches every matching receipt, with no row limit.
		retVal = YFS_Inventory_ReceiptDBHome.getInstance().listWithWhere(oEnv, qBldr,
				Integer.MAX_VALUE);

		// No matching receipt is reported as YFS10001.
		if (retVal.size() <= 0) {
			YFCException ex = new YFCException("YFS10001");
			throw ex;
		}

		YFS_Inventory_Receipt temp;
		YFS_Inventory_Receipt oReceipt;

		for (int i = 0; i < retVal.size(); i++) {
			temp = (YFS_Inventory_Receipt) retVal.get(i);

			// Each receipt is read again for update, so the old cost and the change are taken from
			// a locked row.
			oReceipt = YFS_Inventory_ReceiptDBHome.getInstance().selectWithPKForUpd(oEnv,
					temp.getInventory_Receipt_Key());

			if (oReceipt != null) {
				// The previous cost must be read before the new one is set, because
				// updateMatchTable stores the difference. Example: 10.00 changed to 12.50 records
				// 2.50.
				double dPrevCost = oReceipt.getUnit_Cost();
				oReceipt.setUnit_Cost(root.getDoubleAttribute("UnitCost"));
				oReceipt.setCurrency(root.getAttribute("Currency"));

				updateMatchTable(oEnv, dPrevCost, oReceipt);

				// The receipt is saved after its match rows are inserted; every matching receipt
				// gets the same UnitCost and Currency.
				oReceipt.update();
			}
		}

	}

	/**
	 * Form query for cost modification
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param stUpd
	 *            - YFS_INVENTORY_UPDATE_STRUCT
	 * @param tDateReceived
	 *            - date received
	 */
	PLTQueryBuilder formQryForModifyReceiptCost(YFSContext oEnv,
			YFS_INVENTORY_UPDATE_STRUCT stUpd, YDate tDateReceived) {
		// Always filters by item; date, node and supply reference filters are added only when
		// given.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ReceiptDBHome.getInstance());

		qBldr.appendString("INVENTORY_ITEM_KEY", "=", stUpd.oInv.sInventoryItemKey);

		// The date filter is an exact match, not a range.
		if (tDateReceived != null)
			qBldr.appendAND().appendYDate("DATE_RECEIVED", "=", tDateReceived);

		if (!YFCUtils.isVoid(stUpd.sShipNode))
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", stUpd.sShipNode);

		if (!YFCUtils.isVoid(stUpd.sSupplyReferenceType))
			qBldr.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=",
					stUpd.sSupplyReferenceType);

		if (!YFCUtils.isVoid(stUpd.sSupplyReference))
			qBldr.appendAND().appendString("SUPPLY_REFERENCE", "=",
					stUpd.sSupplyReference);

		qBldr.appendOrderBy("SHIPNODE_KEY,INVENTORY_ITEM_KEY");

		return qBldr;
	}

	/**
	 * prepares a entry for YFS_Inventory_Match
	 * 
	 * @param oEnv
	 *            - YFSContext object reference
	 * @param prevCost
	 *            - previous cost
	 * @param oReceipt
	 *            - YFS_Inventory_Receipt reference
	 */
	void updateMatchTable(YFSContext oEnv, double prevCost,
			YFS_Inventory_Receipt oReceipt) {
		// Selects existing match rows of types 01, 02 and 03 for this receipt.
		PLTQueryBuilder qBldr = getInventoryMatchListWC(oReceipt);

		YFS_Inventory_Match temp;
		YFS_Inventory_Match oMatch;

		List retVal = YFS_Inventory_MatchDBHome.getInstance().listWithWhere(oEnv, qBldr,
				Integer.MAX_VALUE);

		for (int i = 0; i < retVal.size(); i++) {
			temp = (YFS_Inventory_Match) retVal.get(i);

			// Each existing match is copied, and its key is cleared before insert so that a new
			// row is added rather than the source row being changed.
			oMatch = (YFS_Inventory_Match) temp.clone();
			oMatch.setInventory_Match_Key(null);
			// Stores the cost difference, not the new cost: the receipt's new unit cost minus
			// prevCost.
			oMatch.setUnit_Cost(oReceipt.getUnit_Cost() - prevCost);
			oMatch.setCurrency(oReceipt.getCurrency());
			// Type "04" is not in the list getInventoryMatchListWC selects, so later cost changes
			// copy only the original 01–03 rows and never earlier difference rows.
			oMatch.setMatch_Type("04");
			oMatch.setStatus("01");

			oMatch.insert();
		}
	}

	/**
	 * get's the list for inventory match on a receipt
	 * 
	 * @param oReceipt
	 *            - YFS_Inventory_Receipt reference
	 * @return PLTQueryBuilder
	 */
	PLTQueryBuilder getInventoryMatchListWC(YFS_Inventory_Receipt oReceipt) {
		// Matches one receipt key and match types 01, 02 or 03; the type filter is appended as a
		// raw SQL string.
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_MatchDBHome.getInstance());

		qBldr.appendString("INVENTORY_RECEIPT_KEY", "=", oReceipt
				.getInventory_Receipt_Key());

		qBldr.append(" AND ( MATCH_TYPE = '");
		qBldr.append("01");
		qBldr.append("' OR ");

		qBldr.append(" MATCH_TYPE = '");
		qBldr.append("02");
		qBldr.append("' OR ");

		qBldr.append(" MATCH_TYPE = '");
		qBldr.append("03");
		qBldr.append("' )");

		return qBldr;
	}
}
