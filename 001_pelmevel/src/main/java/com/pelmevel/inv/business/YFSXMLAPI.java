/*
 * Answers the inventory XML APIs: check availability, ATP, current and future inventory,
 * distribution setup, supply details, and reserving, listing or cancelling reservations. Most
 * entry points take an input document, check that the root element has the expected name, and copy
 * its attributes into a fresh YFS_INVENTORY_MAIN_STRUCT through setInvFromElement. They then hand
 * that struct to the YFSAvailabilityManagerImpl singleton, which fills in results, and render it
 * into the output document with a matching createOut method. Supplies and demands are grouped with
 * addBreakup into one entry per type, organization and inventory item key before being written.
 * Several writers take an optional template, where a template element with no attributes means
 * every attribute is written. reserveItemInventory validates the request, reserves when a positive
 * quantity is asked for, and then always runs the cancellation step in the same call.
 */
package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.inv.business.inventory.YFSShipNodeSupplyDemand;
import com.pelmevel.inv.business.inventory.YFS_ATP;
import com.pelmevel.inv.business.inventory.YFS_QUANTITY_BREAKUP_STRUCT;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.japi.util.YFSInitializer;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the constant interfaces, which brings their constants into scope without
 * qualification, and Comparator, whose compare method orders YFS_Order_Line objects by item,
 * product class and unit of measure.
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts,
		YFSConsts, YFSStatusDefns, YFSTransactionEvents, YFSFieldSizes,
		Comparator {

	// One logger is shared by every instance. Many methods here call beginTimer on entry and
	// endTimer in a finally block, so the timer is closed even when the body throws, and they
	// build verbose parameter dumps only when verbose logging is on.
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSXMLAPI.class);

	public YFSXMLAPI() {
		cat.debug("YFSXMLAPI");
	}

	public YFSXMLAPI(YFSXMLAPI oCopy) {
		cat.debug("YFSXMLAPI");
	}

	// Runs checkAvailability once from the command line. It builds a context for a test user,
	// initializes the system, parses a CheckAvailability request from a fixed local file, prints
	// the output document and then rolls the context back, so the call's database work is not
	// kept.
	public static void main(String[] args) throws Exception {
		YFSContext oEnv = null;
		oEnv = new YCPContext("testuser", "testuser");

		YFSInitializer.initialize();
		YFCDocument doc = null;

		File x = new File("c:/TestData/checkAvailability.xml");
		FileReader xml = new FileReader(x);
		doc = YFCDocument.parse(xml);

		YFCDocument outDoc = YFCDocument.createDocument();
		YFCDocument errDoc = YFCDocument.createDocument();

		YFSXMLAPI oXMLAPI = new YFSXMLAPI();

		oXMLAPI.checkAvailability(oEnv, doc, outDoc, errDoc);
		System.out.println(outDoc.getString());
		oEnv.rollback();
	}

	// Both arguments must be YFS_Order_Line objects, or the casts below throw ClassCastException.
	// The two lines compare equal only when item, product class and unit of measure all match
	// after null handling and padding.
	public int compare(Object arg1, Object arg2) {
		cat.beginTimer("compare");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(arg1) + ":"
					+ YFCLogUtil.toString(arg2));
		}
		try {
			{
				// order lines are compared by item id, product class and uom
				String str1, str2;
				// get item id from the object
				// if null then assign a ""
				// RPAD it to 40 char
				String item1, pc1, uom1;
				// A null item, product class or uom is replaced by an empty string first, so RPAD
				// and the concatenation below never receive null, and a null field sorts the same
				// as an empty one.
				item1 = ((YFS_Order_Line) arg1).getItem_Id();
				if (item1 == null) {
					item1 = "";
				}
				item1 = YFCUtils.RPAD(item1, 40);
				// get the product class from the object
				// if null then assign a ""
				// RPAD it to 10 char
				pc1 = ((YFS_Order_Line) arg1).getProduct_Class();
				if (pc1 == null) {
					pc1 = "";
				}
				pc1 = YFCUtils.RPAD(pc1, 10);
				// get the uom from the object
				// if null then assign a ""
				// RPAD it to 40 char
				uom1 = ((YFS_Order_Line) arg1).getUom();
				if (uom1 == null) {
					uom1 = "";
				}
				uom1 = YFCUtils.RPAD(uom1, 40);
				// now we have 3 strings, add them up to form a single string
				str1 = item1 + pc1 + uom1;
				String item2, pc2, uom2;
				item2 = ((YFS_Order_Line) arg2).getItem_Id();
				if (item2 == null) {
					item2 = "";
				}
				item2 = YFCUtils.RPAD(item2, 40);
				pc2 = ((YFS_Order_Line) arg2).getProduct_Class();
				if (pc2 == null) {
					pc2 = "";
				}
				pc2 = YFCUtils.RPAD(pc2, 10);
				uom2 = ((YFS_Order_Line) arg2).getUom();
				if (uom2 == null) {
					uom2 = "";
				}
				uom2 = YFCUtils.RPAD(uom2, 40);
				str2 = item2 + pc2 + uom2;
				// Whatever magnitude compareStrings returns, the result is reduced to -1, 1 or 0,
				// so callers such as Collections.sort see only the sign.
				if (YFCUtils.compareStrings(str1, str2) < 0) {
					return -1;
				} else if (YFCUtils.compareStrings(str1, str2) != 0) {
					return 1;
				} else {
					return 0;
				}
			}
		} finally {
			cat.endTimer("compare");
		}
	}

	public boolean equals(Object arg1) {
		return false;
	}

	// Writes one AvailableToPromiseInventory element per YFS_ATP bucket in colATP, in list order.
	// Each element carries the bucket's dates and totals, followed by Supplies, Demands, Shortages
	// and Availability children built from the bucket's four breakup lists. An empty colATP adds
	// nothing to parent.
	public void addATPInventoryNodes(YFSContext oEnv, YFCElement parent,
			List colATP) {
		// loop through the ATP array
		cat.beginTimer("addATPInventoryNodes");
		int iCount = 0;
		try {
			for (; iCount < colATP.size(); iCount++) {
				// create a new element "AvailableToPromiseInventory"
				// Set the FromDate and EndDate from the corresponding values in
				// object
				// Set the Demand, Supply, Available and Shortage

				YFCElement atpElm = parent.createChild("AvailableToPromiseInventory");
				YFS_ATP oTempATP = (YFS_ATP) colATP.get(iCount);
				// Today is taken from the database clock of the context, not the JVM clock, so
				// FromDate matches the dates the availability calculation used. It is rebuilt for
				// every bucket.
				YDate tToday = YDate.newDate(oEnv.getDBDate().getTime());
				YDate oLowDate = YDate.getLowDate();
				// A bucket whose start date is on or before the low-date sentinel has no real
				// start. It is reported as starting today; any other bucket keeps its own start
				// date.
				if (oLowDate.gte(oTempATP.tStartDate, false))
					atpElm.setAttribute("FromDate", tToday);
				else
					atpElm.setAttribute("FromDate",
							oTempATP.tStartDate);
				atpElm.setAttribute("EndDate",
						oTempATP.tEndDate);
				atpElm.setQtyAttribute("Supply",
						oTempATP.dSupply);
				atpElm.setQtyAttribute("Demand",
						oTempATP.dDemand);
				atpElm.setQtyAttribute("Available",
						oTempATP.dAvailable);
				atpElm.setQtyAttribute("Shortage",
						oTempATP.dShortage);
				// The projected on-hand quantity excludes the bucket's future supply. For example,
				// a projected on-hand of 100 with 30 of future supply is written as 70.
				atpElm.setQtyAttribute(
						"ProjectedOnhandQty",
						oTempATP.getProjectedOnhandQty()
								- oTempATP.dFutureSupplyQty);
				atpElm.setQtyAttribute("AccumulatedShortage",
						oTempATP.getAccumulatedShortage());
				// Each supply breakup becomes one Supply child with its type, organization and
				// quantity. The breakups were merged earlier, so one child can stand for several
				// supply records.
				YFCElement supElm = atpElm.createChild("Supplies");

				// now loop through Supply Breakup ArrayList of This ATP object
				// create a new element for each element and set the Attribute
				// type, organization and quantity
				// Element Name = Supply
				for (int iCount1 = 0; iCount1 < oTempATP.colSupplyBreakup
						.size(); iCount1++) {
					YFCElement sElm = supElm.createChild("Supply");
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colSupplyBreakup
							.get(iCount1);
					sElm.setAttribute("SupplyType",
							oTempQuantityBreakUP.sType);
					sElm.setAttribute("OrganizationCode",
							oTempQuantityBreakUP.sOrganizationCode);
					sElm.setQtyAttribute("Quantity",
							oTempQuantityBreakUP.dQuantity);
					// Inventory item details are attached only when the breakup carries an
					// inventory item key. The item is fetched from the INVFactory cache for this
					// context and rendered with the fixed template used by non-template-controlled
					// APIs, into the document that owns supElm, which is the same document as
					// atpElm.
					if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
								.getInventoryItem(oEnv,
										oTempQuantityBreakUP.sInventoryItemKey);
						sElm
								.appendChild(oInvItem
										.getXML(
												supElm.getOwnerDocument(),
												INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));

					}

				}
				// now add the demand breakup array in a new node
				// create node "Demand" and
				// set attributes "DemandType", "OrganizationCode" and "Quantity"

				YFCElement demElm = atpElm.createChild("Demands");
				// Demand breakups are written like supplies, with DemandType in place of
				// SupplyType, and again get item details only when they carry an inventory item
				// key.
				for (int iCount2 = 0; iCount2 < oTempATP.colDemandBreakup
						.size(); iCount2++) {
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colDemandBreakup
							.get(iCount2);
					YFCElement dElm = demElm.createChild("Demand");
					dElm.setAttribute("DemandType",
							oTempQuantityBreakUP.sType);
					dElm.setAttribute("OrganizationCode",
							oTempQuantityBreakUP.sOrganizationCode);
					dElm.setQtyAttribute("Quantity",
							oTempQuantityBreakUP.dQuantity);
					if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
								.getInventoryItem(oEnv,
										oTempQuantityBreakUP.sInventoryItemKey);
						dElm
								.appendChild(oInvItem
										.getXML(
												supElm.getOwnerDocument(),
												INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}

				}

				// now add the shortage breakup array in a new node
				// create node "Shortage" and
				// set attributes "DemandType" and "Quantity"

				YFCElement shrtElm = atpElm.createChild("Shortages");
				// Shortage breakups record only type and quantity; no organization is written for
				// them.
				for (int iCount3 = 0; iCount3 < oTempATP.colShortageBreakup
						.size(); iCount3++) {
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colShortageBreakup
							.get(iCount3);
					YFCElement sElm = shrtElm.createChild("Shortage");
					sElm.setAttribute("DemandType",
							oTempQuantityBreakUP.sType);
					sElm.setQtyAttribute("Quantity",
							oTempQuantityBreakUP.dQuantity);
					if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
								.getInventoryItem(oEnv,
										oTempQuantityBreakUP.sInventoryItemKey);
						sElm
								.appendChild(oInvItem
										.getXML(
												supElm.getOwnerDocument(),
												INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}

				}

				// Available breakups carry the supply type that the available quantity comes from,
				// plus its quantity and any item details.
				YFCElement availElm = atpElm.createChild("Availability");
				for (int iCount4 = 0; iCount4 < oTempATP.colAvailableBreakup
						.size(); iCount4++) {
					YFCElement avElm = availElm.createChild("Available");
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colAvailableBreakup
							.get(iCount4);
					avElm
							.setAttribute("SupplyType",
									oTempQuantityBreakUP.sType);
					avElm.setQtyAttribute("Quantity",
									oTempQuantityBreakUP.dQuantity);
					if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
								.getInventoryItem(oEnv,
										oTempQuantityBreakUP.sInventoryItemKey);
						avElm
								.appendChild(oInvItem
										.getXML(
												supElm.getOwnerDocument(),
												INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}

				}

			}
		} finally {
			cat.endTimer("addATPInventoryNodes");
		}
	}

	// Merges one quantity into colQtyBreakup, a list of YFS_QUANTITY_BREAKUP_STRUCT that the
	// caller owns and that is changed in place. An entry is reused when its type, organization
	// code and inventory item key all equal the arguments; otherwise a new entry is appended. The
	// merged or new entry is returned. For example, adding 3 of type X for org O to a list that
	// holds X/O with 5 leaves one entry with 8.
	public YFS_QUANTITY_BREAKUP_STRUCT addBreakup(YFSContext oEnv,
			String sType, String sOrgCode, double dQuantity,
			double dAvailableQty, Object obj, String sInventoryItemKey,
			List colQtyBreakup) {
		cat.beginTimer("addBreakup");
		YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = null;

		boolean bFound = false;
		int i = 0;
		try {
			while (i < colQtyBreakup.size()) {
				oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(i);
				// The match uses all three keys, so the same type under two organizations, or
				// under two inventory items, stays in two separate entries.
				if (YFCUtils.equals(oQtyBreakup.sType, sType)
						&& YFCUtils.equals(oQtyBreakup.sOrganizationCode,
								sOrgCode)
						&& YFCCommon.equals(oQtyBreakup.sInventoryItemKey,
								sInventoryItemKey)) {
					bFound = true;
					// On a match both running totals grow. obj, when given, is kept in colObjects
					// so the writers can later list each record behind the total.
					oQtyBreakup.dQuantity += dQuantity;
					if (!YFCUtils.isVoid(sOrgCode))
						oQtyBreakup.sOrganizationCode = sOrgCode;
					oQtyBreakup.dAvailableQty += dAvailableQty;
					if (obj != null)
						oQtyBreakup.colObjects.add(obj);
					break;
				}
				i++;
			}

			// A new entry copies the organization code and inventory item key only when they are
			// not void. Otherwise it keeps whatever the struct's constructor set.
			if (!bFound) {
				oQtyBreakup = new YFS_QUANTITY_BREAKUP_STRUCT();
				oQtyBreakup.sType = sType;
				oQtyBreakup.dQuantity = dQuantity;
				if (!YFCUtils.isVoid(sOrgCode))
					oQtyBreakup.sOrganizationCode = sOrgCode;
				oQtyBreakup.dAvailableQty += dAvailableQty;

				if (!YFCCommon.isVoid(sInventoryItemKey))
					oQtyBreakup.sInventoryItemKey = sInventoryItemKey;

				if (obj != null)
					oQtyBreakup.colObjects.add(obj);
				// New entries go to the end of the list, so output order follows the order in
				// which each key was first seen.
				colQtyBreakup.add(oQtyBreakup);
			}
			return oQtyBreakup;
		} finally {
			cat.endTimer("addBreakup");
		}
	}

	// Writes an InventoryCalculator element with RequiredQty and one Inventory child per
	// calculator entry, each with a date and an AvailableQuantity. Nothing is written when
	// colInventoryCalc is null.
	public void addCalculatorNodes(YFSContext oEnv, YFCElement parent, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("addCalculatorNodes");
		try {
			if (oInv.colInventoryCalc != null) {
				YFCElement invcElm = parent.createChild("InventoryCalculator");				
				invcElm.setQtyAttribute("RequiredQty",
						oInv.dRequiredQty);
				for (int iCount = 0; iCount < oInv.colInventoryCalc.size(); iCount++) {
					YFS_INVENTORY_CALCULATOR oTempCalc = (YFS_INVENTORY_CALCULATOR) oInv.colInventoryCalc
							.get(iCount);
					YFCElement inElm = invcElm.createChild("Inventory");
					// Only the first eight characters of the entry's date string are parsed. A
					// string shorter than eight characters makes substring throw
					// StringIndexOutOfBoundsException.
					YDate tmpDate = YDate.newDate(oTempCalc.sDate
							.substring(0, 8));
					YDate tToday = YDate.newDate(oEnv.getDBDate().getTime());
					tToday.setBeginOfDay();
					// An entry dated at the low-date sentinel is shown as the start of today on
					// the database clock, so the output shows a real date instead of the sentinel.
					if (YDate.getLowDate().equals(tmpDate)) {
						inElm.setAttribute("Date", tToday);
					} else {
						inElm.setAttribute("Date", tmpDate);
					}

					inElm.setQtyAttribute("AvailableQuantity", oTempCalc.dQty);
				}
			}
		} finally {
			cat.endTimer("addCalculatorNodes");
		}
	}

	// Gathers the supply records of every ATP bucket into one list and writes their grouped
	// totals, so this section covers supply over the whole horizon.
	private void addSupplyNodes(YFSContext oEnv, YFCElement supElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {
		cat.beginTimer("addSupplyNodes");
		try {
			List colFilteredSupply = new ArrayList();
			for (int i = 0; i < outINVStruct.colATP.size(); i++) {
				YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(i);
				colFilteredSupply.addAll(oATP.colSupply);
			}
			addFilteredSupplyToXML(oEnv, supElm, outINVStruct,
					colFilteredSupply);
		} finally {
			cat.endTimer("addSupplyNodes");
		}
	}

	// Current supply comes only from the first ATP bucket, and only supplies whose ETA is exactly
	// the low-date sentinel, meaning supply without an arrival date. colATP must hold at least one
	// bucket, or get(0) throws.
	private void addCurrentSupplyNodes(YFSContext oEnv, YFCElement supElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {
		cat.beginTimer("addCurrentSupplyNodes");
		try {
			List colFilteredSupply = new ArrayList();
			YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(0);
			for (int i = 0; i < oATP.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oATP.colSupply
						.get(i);
				if (oSupply.getEta().equals(YDate.getLowDate())) {
					colFilteredSupply.add(oSupply);
				}
			}
			addFilteredSupplyToXML(oEnv, supElm, outINVStruct,
					colFilteredSupply);
		} finally {
			cat.endTimer("addCurrentSupplyNodes");
		}
	}

	// Groups the given supplies by type, organization and inventory item key, writes TotalSupply
	// on supElm and adds one Supply child per group. Supplies with availability type INFINITE are
	// left out of both the groups and the total, so an infinite source never inflates the numbers.
	private void addFilteredSupplyToXML(YFSContext oEnv, YFCElement supElm,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colFilteredSupply) {
		cat.beginTimer("addFilteredSupplyToXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(supElm) + ":"
					+ YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colFilteredSupply));
		}
		try {
			List colQtyBreakup = new ArrayList();
			double dTotal = 0.0;
			for (int iCount = 0; iCount < colFilteredSupply.size(); iCount++) {
				// For each supply that is not INFINITE add it to the
				// breakup and increment the total supply variable
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) colFilteredSupply
						.get(iCount);
				if (!YFCUtils.equals(oSupply.getAvailability_Type(),
						"INFINITE")) {
					// if the supply has no inventory item pick up the
					// quantity, or else pick the quantity allocated to the
					// caller org
					String sOrg = "";
					double dRawAvailability = 0.0;
					// A supply without an inventory item counts in full under the requesting
					// item's organization. A supply with one counts only its share allocated to
					// that organization, and is filed under the inventory item's own organization
					// when it has one.
					if (YFCCommon.isVoid(oSupply.getInvItem())) {
						dRawAvailability = oSupply.getQuantity();
						sOrg = oInv.oInventoryItem.getOrganization_Code();
					} else {
						dRawAvailability = oSupply
								.getSupplyQtyAllocatedToCallerOrg(oInv.oInventoryItem
										.getOrganization_Code());
						sOrg = oSupply.getInvItem().getOrganization_Code();
						if (YFCUtils.isVoid(sOrg))
							sOrg = oInv.oInventoryItem.getOrganization_Code();

					}
					// addBreakup receives 0.0 as the available quantity because this section
					// reports supply quantities only.
					addBreakup(oEnv, oSupply.getSupply_Type(), sOrg,
							dRawAvailability, 0.0, oSupply, oSupply
									.getInventory_Item_Key(), colQtyBreakup);
					dTotal += dRawAvailability;
				}
			}

			// TotalSupply is the sum over all counted supplies. For example, two non-infinite
			// supplies of 10 and 5 with the same type, organization and key give TotalSupply 15
			// and a single Supply child of 15; an INFINITE supply beside them changes neither
			// figure.
			supElm.setQtyAttribute("TotalSupply", dTotal);
			for (int iCount = 0; iCount < colQtyBreakup.size(); iCount++) {
				YFCElement aElm = supElm.createChild("Supply");
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(iCount);
				aElm.setAttribute("SupplyType", oQtyBreakup.sType);
				aElm.setAttribute("OrganizationCode",
						oQtyBreakup.sOrganizationCode);
				aElm.setQtyAttribute("Quantity", oQtyBreakup.dQuantity);
				
				// For each supply object we float the inventory item object with tag.
				if(!YFCCommon.isVoid(oQtyBreakup.sInventoryItemKey)) {
					// Item details come from the INVFactory cache, as in addATPInventoryNodes, so
					// groups with the same key render the same item data.
					YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oQtyBreakup.sInventoryItemKey);

					aElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
				}
			}
		} finally {
			cat.endTimer("addFilteredSupplyToXML");
		}

	}

	// Gathers the demand of every ATP bucket and writes grouped totals. Demands are attributed to
	// the inventory item's organization, or to the inventory organization when oInventoryItem is
	// void.
	private void addDemandNodes(YFSContext oEnv, YFCElement demElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {
		cat.beginTimer("addDemandNodes");
		try {
			List colFilteredDemand = new ArrayList();
			for (int i = 0; i < outINVStruct.colATP.size(); i++) {
				YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(i);
				colFilteredDemand.addAll(oATP.colDemand);
			}
			String sInvOrg = YFCCommon.isVoid(outINVStruct.oInventoryItem) ? outINVStruct.oInventoryOrganization
					.getOrganization_Code()
					: outINVStruct.oInventoryItem.getOrganization_Code();
			addFilteredDemandToXML(oEnv, demElm, colFilteredDemand, sInvOrg);
		} finally {
			cat.endTimer("addDemandNodes");
		}
	}

	// Current demand is the demand in the first ATP bucket whose ship date is on or before
	// oInv.tToday. Reserved demand is also summed separately, so TotalOrders can show the
	// non-reserved part. colATP must not be empty.
	private void addCurrentDemandNodes(YFSContext oEnv, YFCElement demElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {
		cat.beginTimer("addCurrentDemandNodes");
		try {
			List colFilteredDemand = new ArrayList();

			YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(0);
			double dTotalReservations = 0.0;
			for (int i = 0; i < oATP.colDemand.size(); i++) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oATP.colDemand
						.get(i);
				// current demand is any demand shipping on or before today
				if (oDemand.getDemand_Ship_Date().lte(outINVStruct.tToday)) {
					colFilteredDemand.add(oDemand);
					// Only demand of type RESERVED is counted as reservations, at its full
					// quantity.
					if (YFCUtils.equals(oDemand.getDemand_Type(),"RESERVED")) {
						dTotalReservations = dTotalReservations + oDemand.getQuantity();
					}
				}
				
			}
			// To get the total orders we have to substract reservation demand from 
			// total demand
			// loop through the collection and add Demand elements to the
			// demands node
			double dTotalOrders = 0.0;
			String sInvOrg = YFCCommon.isVoid(outINVStruct.oInventoryItem) ? outINVStruct.oInventoryOrganization
					.getOrganization_Code()
					: outINVStruct.oInventoryItem.getOrganization_Code();
			double dTotalQuantity = addFilteredDemandToXML(oEnv, demElm,
					colFilteredDemand, sInvOrg);
			// For example, current demands of 4 of another type and 6 of RESERVED, none tied to an
			// inventory item, give TotalDemand 10 and TotalOrders 10 - 6 = 4.
			dTotalOrders = dTotalQuantity - dTotalReservations;
			demElm.setQtyAttribute("TotalOrders", dTotalOrders);
		} finally {
			cat.endTimer("addCurrentDemandNodes");
		}
	}

	// Groups the given demands with addBreakup, writes TotalDemand on demElm and adds one Demand
	// child per group. It returns the same total so that callers, such as the current-inventory
	// writer, can derive further figures from it.
	public double addFilteredDemandToXML(YFSContext oEnv, YFCElement demElm,
			List colDemand, String sCallerOrg) {
		cat.beginTimer("addFilteredDemandToXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(demElm) + ":"
					+ YFCLogUtil.toString(colDemand));
		}
		try {
			List colQtyBreakup = new ArrayList();
			double dTotal = 0.0;
			for (int iCount = 0; iCount < colDemand.size(); iCount++) {
				// For each demand add it to the breakup and
				// increment the total demand variable
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) colDemand
						.get(iCount);

				double dRawShortage = 0.0;
				String sOrg = "";
				
				// A demand without an inventory item counts in full under sCallerOrg. One with an
				// item counts only its share allocated to sCallerOrg, and is filed under the
				// item's organization when that is set.
				if (YFCCommon.isVoid(oDemand.getInvItem())) {
					dRawShortage = oDemand.getQuantity();
					sOrg = sCallerOrg;
				} else {
					dRawShortage = oDemand
							.getDemandQtyAllocatedToCallerOrg(sCallerOrg);
					sOrg = oDemand.getInvItem().getOrganization_Code();
					if (YFCUtils.isVoid(sOrg))
						sOrg = sCallerOrg;
				}
				// 0.0 is passed as the available quantity; only the demand quantity matters here.
				addBreakup(oEnv, oDemand.getDemand_Type(), sOrg,
						dRawShortage, 0.0, oDemand, oDemand
								.getInventory_Item_Key(), colQtyBreakup);
				dTotal += dRawShortage;
			}

			// TotalDemand is written before the children are built, so it appears on demElm even
			// when colDemand is empty, in which case it is 0.
			demElm.setQtyAttribute("TotalDemand", dTotal);
			for (int iCount = 0; iCount < colQtyBreakup.size(); iCount++) {
				YFCElement aElm = demElm.createChild("Demand");
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(iCount);
				aElm.setAttribute("DemandType", oQtyBreakup.sType);
				aElm.setAttribute("OrganizationCode",
						oQtyBreakup.sOrganizationCode);
				aElm.setQtyAttribute("Quantity", oQtyBreakup.dQuantity);
				if (!YFCCommon.isVoid(oQtyBreakup.sInventoryItemKey)) {
					YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv)
							.getInventoryItem(oEnv,
									oQtyBreakup.sInventoryItemKey);
					aElm.appendChild(oInvItem
									.getXML(
											demElm.getOwnerDocument(),
											INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
				}
			}
			return dTotal;
		} finally {
			cat.endTimer("addFilteredDemandToXML");
		}
	}

	// Entry point for cancelling a reservation. It passes the input's root element to
	// processCancelReservation, which validates it and writes the result into outDoc.
	public void cancelReservation(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc, YFCDocument errDoc) {
		cat.beginTimer("cancelReservation");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc) + ":"
					+ YFCLogUtil.toString(errDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());

			processCancelReservation(oEnv, inDoc, rootNode, outDoc);
		} finally {
			cat.endTimer("cancelReservation");
		}
	}

	// Entry point for checkAvailability. Validation, the availability call and the output are all
	// handled in processCheckAvailability.
	public void checkAvailability(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc, YFCDocument errDoc) {
		cat.beginTimer("checkAvailability");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc) + ":"
					+ YFCLogUtil.toString(errDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());

			processCheckAvailability(oEnv, inDoc, rootNode, outDoc);
		} finally {
			cat.endTimer("checkAvailability");
		}
	}

	// Entry point for getDistributionSetup, delegating to processGetDistributionSetup with the
	// input's root element.
	public void getDistributionSetup(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc, YFCDocument errDoc) {
		cat.beginTimer("getDistributionSetup");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc) + ":"
					+ YFCLogUtil.toString(errDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());

			processGetDistributionSetup(oEnv, inDoc, rootNode, outDoc);
		} finally {
			cat.endTimer("getDistributionSetup");
		}
	}

	// Writes one CancelReservation element holding the requested and the actually cancelled
	// quantity.
	public void createOutCancelReservationBuf(YFCDocument outDoc,
			String sReservationId, String sSegment, String sItemId,
			String sProductClass, String sUOM, double dQtyToBeChanged,
			String sShipNode, double dQtyChanged) {
		cat.beginTimer("createOutCancelReservationBuf");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(outDoc) + ":"
					+ sReservationId + ":" + sSegment + ":" + sItemId + ":"
					+ sProductClass + ":" + sUOM + ":" + dQtyToBeChanged + ":"
					+ sShipNode + ":" + dQtyChanged);
		}
		try {
			YFCElement root = outDoc.getDocumentElement();
			YFCElement aElm;
			// If outDoc is still empty, the element becomes its root. Otherwise it is appended
			// under the existing root, so repeated calls on one document collect several
			// cancellations.
			if (root == null) {
				root = (YFCElement) outDoc
						.createElement("CancelReservation");
				outDoc.appendChild(root);
				aElm = root;
			} else {
				aElm = (YFCElement) outDoc
						.createElement("CancelReservation");
				root.appendChild(aElm);
			}
			aElm.setAttribute("ReservationID", sReservationId);
			aElm.setAttribute("ItemID", sItemId);
			aElm.setAttribute("ProductClass", sProductClass);
			aElm.setAttribute("UnitOfMeasure", sUOM);
			aElm.setQtyAttribute("QtyToBeCancelled", dQtyToBeChanged);
			aElm.setQtyAttribute("CancelledQty", dQtyChanged);
			aElm.setAttribute("ShipNode", sShipNode);
		} finally {
			cat.endTimer("createOutCancelReservationBuf");
		}
	}

	// Renders a check-availability result as an Item element with the available quantity and a Y/N
	// flag showing whether the required quantity can be met. If outDoc already has a root, a new
	// Item is added under it; otherwise the Item becomes the root.
	public void createOutCheckAvailabilityXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
		cat.beginTimer("createOutCheckAvailabilityXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCElement root = outDoc.getDocumentElement();
			YFCElement aElm;
			if (root == null) {
				root = (YFCElement) outDoc.createElement("Item");
				outDoc.appendChild(root);
				aElm = root;
			} else {
				aElm = (YFCElement) outDoc.createElement("Item");
				root.appendChild(aElm);
			}
			appendStandardItemAttrFromInv(root, oInv, null);
			aElm
					.setQtyAttribute("Quantity",
							oInv.dAvailableForDateQty);
			// Available reflects the manager's decision in bRequiredQtyAvailable, not a comparison
			// made here.
			if (oInv.bRequiredQtyAvailable) {
				aElm.setAttribute("Available", "Y");
			} else {
				aElm.setAttribute("Available", "N");
			}
			if (oInv != null && oInv.oItem != null) {
				aElm.setAttribute("Description", oInv.oItem.getDescription());
				aElm.setAttribute("ShortDescription", oInv.oItem
						.getShort_Description());
				aElm.setAttribute("ExtendedDescription", oInv.oItem
						.getExtended_Description());
				// Language descriptions of the item are added through the item factory only when
				// an item record is loaded.
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
						oEnv, aElm, oInv.oItem);
			}
			aElm.setAttribute("ConsiderAllSegments",
					oInv.bConsiderAllSegments);
			// When all segments are considered, Segment and SegmentType are written as empty
			// strings, so a caller never sees a segment that did not limit the result.
			if (oInv.bConsiderAllSegments) {
				aElm.setAttribute("Segment", "");
				aElm.setAttribute("SegmentType", "");
			} else {
				aElm.setAttribute("Segment", oInv.sSegment);
				aElm.setAttribute("SegmentType", oInv.sSegmentType);
			}
		} finally {
			cat.endTimer("createOutCheckAvailabilityXML");
		}
	}

	// Renders the distribution setup as an Item root with a ShipNodes list and a TotalAvailableQty
	// summed over the reported nodes. outDoc must be empty, since the Item is appended as its
	// root.
	public void createOutGetDistributionSetupXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
		cat.beginTimer("createOutGetDistributionSetupXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			{
				YFSAvailabilityManagerImpl oAvailMgr = YFSAvailabilityManagerImpl
						.getInstance();
				YFCElement root = outDoc.createElement("Item");
				outDoc.appendChild(root);
				appendStandardItemAttrFromInv(root, oInv, null);
				YFCElement shpElm = root.createChild("ShipNodes");
				cat.debug("listsize-->" + oInv.colAllocatableNodes.size());
				// Sorting uses the natural ordering of YFSAllocateItemShipNode and reorders oInv's
				// own list in place, which also affects any later reader of that list.
				Collections.sort(oInv.colAllocatableNodes);
				double totalAvailableQty = fillDistributionSetupSupplyDemandDetails(
						oEnv, oInv, oInv.colAllocatableNodes, shpElm);
				root.setAttribute("TotalAvailableQty",
						totalAvailableQty);
			}
		} finally {
			cat.endTimer("createOutGetDistributionSetupXML");
		}
	}

	// Copies item-level fields of oInv onto element. With no template, or a template with no
	// attributes, every field is written; otherwise only the attributes named on the template are.
	// For example, a template with only ItemID and AvailableQty writes just those two.
	// Descriptions are written only when an item record is loaded.
	private void appendStandardItemAttrFromInv(YFCElement element,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
		boolean includeAll = false;
		Map amap = template == null ? null : template.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		if (includeAll || template.hasAttribute("ItemID")) {
			element.setAttribute("ItemID", oInv.sItemId);
		}
		if (includeAll || template.hasAttribute("ProductClass")) {
			element.setAttribute("ProductClass", oInv.sProductClass);
		}
		if (includeAll || template.hasAttribute("UnitOfMeasure")) {
			element.setAttribute("UnitOfMeasure", oInv.sUOM);
		}

		// ConsiderAllNodes and DistributionRuleId both follow bAcrossAllDistributionRule. When all
		// nodes are considered, the rule id is written empty, since no rule limited the search.
		if (includeAll || template.hasAttribute("ConsiderAllNodes")) {
			if (oInv.bAcrossAllDistributionRule) {
				element.setAttribute("ConsiderAllNodes", "Y");
			} else {
				element.setAttribute("ConsiderAllNodes", "N");
			}
		}

		if (includeAll || template.hasAttribute("DistributionRuleId")) {
			if (oInv.bAcrossAllDistributionRule) {
				element.setAttribute("DistributionRuleId", "");
			} else {
				element
						.setAttribute("DistributionRuleId",
								oInv.sDistributionRuleId);
			}
		}

		// ConsiderUnassignedDemand is reported from b45VersionATPCalc, the flag that
		// setInvFromElement fills from that same input attribute.
		if (includeAll || template.hasAttribute("ConsiderUnassignedDemand")) {
			if (oInv.b45VersionATPCalc) {
				element.setAttribute("ConsiderUnassignedDemand", "Y");
			} else {
				element.setAttribute("ConsiderUnassignedDemand", "N");
			}
		}

		if (includeAll || template.hasAttribute("ConsiderInventoryNodeControl")) {
			element.setAttribute("ConsiderInventoryNodeControl",
					oInv.bConsiderInventoryNodeControl);
		}

		if (oInv.oItem != null) {
			if (includeAll || template.hasAttribute("ShortDescription")) {
				element.setAttribute("ShortDescription", oInv.oItem
						.getShort_Description());
			}
			if (includeAll || template.hasAttribute("ExtendedDescription")) {
				element.setAttribute("ExtendedDescription", oInv.oItem
						.getExtended_Description());
			}
			if (includeAll || template.hasAttribute("Description")) {
				element.setAttribute("Description", oInv.oItem.getDescription());
			}
		}

		if (includeAll || template.hasAttribute("ConsiderAllSegments")) {
			element.setAttribute("ConsiderAllSegments",
					oInv.bConsiderAllSegments);
		}

		if (includeAll || template.hasAttribute("AvailableQty")) {
			element.setQtyAttribute("AvailableQty",
					oInv.dAvailableForDateQty);
		}

		// ConsiderFEFOMatching is written only for supply-details requests, and as true only when
		// the input value was exactly "Y".
		if (oInv.bForGetSupplyDetails
				&& (includeAll || template.hasAttribute("ConsiderFEFOMatching"))) {
			boolean bConsiderFEFOMatching = YFCUtils.equals(
					oInv.sConsiderFEFOMatching, "Y");
			element.setAttribute("ConsiderFEFOMatching",
					bConsiderFEFOMatching);
		}

	}

	// Adds one ShipNode element per allocatable node, showing its key, tracking flag, priority and
	// available quantity, and returns the sum of those quantities. When oInv.sShipNode is null
	// every node is listed. Otherwise only the node with that key is listed and counted. For
	// example, nodes with 5 and 7 available give 12 when no node is named.
	private double fillDistributionSetupSupplyDemandDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes,
			YFCElement shpElm) {
		cat.beginTimer("fillDistributionSetupSupplyDemandDetails");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colAllocatableNodes) + ":"
					+ YFCLogUtil.toString(shpElm));
		}
		try {
			// loop through the shipnode struct arraylist and create a ship node
			// in XML
			double totalAvailableQty = 0.0;
			// populate the ship node info
			YFS_Order_Line_Schedule oSchedule = YFS_Order_Line_Schedule
					.newInstance(oEnv);
			// One empty schedule object, created once, is passed to every getAvailableQty call, so
			// all nodes are measured against the same neutral schedule.
			for (int i = 0; i < colAllocatableNodes.size(); i++) {
				YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) colAllocatableNodes
						.get(i);

				// when a ship node is passed, only that node is reported
				if (oInv.sShipNode == null
						|| YFCUtils.equals(oInv.sShipNode, oAllocateStruct
								.getShipNodeKey())) {

					YFCElement shpNodeElm = shpElm.createChild("ShipNode");
					shpNodeElm.setAttribute("ShipNode", oAllocateStruct
							.getShipNodeKey());
					boolean sTracked = oAllocateStruct.getTracked();
					if (sTracked == false)
						shpNodeElm.setAttribute("Tracked", "N");
					else
						shpNodeElm.setAttribute("Tracked", "Y");
					shpNodeElm.setAttribute("Priority", YFCUtils
							.stringfromDouble(oAllocateStruct.getPriority()));
					// getAvailableQty is called twice per node, once for the total and once for
					// the attribute. Both use the same arguments, so the total matches the sum of
					// the written values as long as the calls return the same figure.
					totalAvailableQty += oAllocateStruct
							.getAvailableQty(oSchedule, "");
					shpNodeElm.setQtyAttribute("AvailableQty",
							oAllocateStruct.getAvailableQty(oSchedule, ""));
					
				}

			}
			return totalAvailableQty;
		} finally {
			cat.endTimer("fillDistributionSetupSupplyDemandDetails");
		}

	}

	// Builds and returns a new document with an Item root for getSupplyDetails. With no template,
	// language descriptions and the full ShipNodes tree are written. With a template, only its
	// LanguageDescriptionList and ShipNodes children are built, in the order they appear in the
	// template, and each is passed along as the template for its own section.
	public YFCDocument createOutSupplyDetailsXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
		cat.beginTimer("createOutSupplyDetailsXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv));
		}
		try {
			YFCDocument outDoc = YFCDocument.createDocument();
			YFCElement root = outDoc.createElement("Item");
			outDoc.appendChild(root);
			appendStandardItemAttrFromInv(root, oInv, template);
			if (template == null) {
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
						oEnv, root, oInv.oItem, null);
				getShipNodesXML(oEnv, oInv, root, null);
			} else {
				// go through the subchildren of template and build the
				// matching output elements
				YFCIterable children = (YFCIterable) template
						.getChildren();

				// Template children with any other tag name are ignored, so an unknown section in
				// the template adds nothing to the output.
				while (((Iterator) children).hasNext()) {

					YFCElement tmpNode = (YFCElement) ((Iterator) children)
							.next();
					String tagName = tmpNode.getTagName();

					if ("LanguageDescriptionList".equals(tagName)) {
						YCMFactory.getInstance().getItemFactory()
								.addLanguageDescNodes(oEnv, root, oInv.oItem,
										tmpNode);
					}

					if ("ShipNodes".equals(tagName)) {
						getShipNodesXML(oEnv, oInv, root, tmpNode);
					}
				}
			}

			return outDoc;
		} finally {
			cat.endTimer("createOutSupplyDetailsXML");
		}
	}

	// Writes a ShipNodes element under retVal and one ShipNode child per allocatable node, after
	// sorting the nodes by their natural ordering. Each node's attributes follow the ShipNode
	// template, and its Supplies and UnmatchedDemands sections are built either in full or as the
	// template's children ask.
	protected void getShipNodesXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement retVal,
			YFCElement template) {
		Collections.sort(oInv.colAllocatableNodes);
		// Create the <ShipNodes> element
		YFCElement listChild = retVal.getOwnerDocument()
				.createElement("ShipNodes");
		retVal.appendChild(listChild);

		// Get the template for shipNode
		YFCElement shipNodeTemplate = template != null ? template
				.getChildElement("ShipNode", true) : null;

		// A missing ShipNode template, or one without attributes, means every ShipNode attribute
		// is written.
		boolean includeAll = false;
		Map amap = shipNodeTemplate == null ? null : shipNodeTemplate
				.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		// Iterate over the shipnodes and construct xml.
		for (Iterator i = oInv.colAllocatableNodes.iterator(); i.hasNext();) {
			YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) i
					.next();

			// Unlike the distribution-setup writer, this filter uses isVoid, so both a null and an
			// empty ship node in the request list every node.
			if (!YFCUtils.isVoid(oInv.sShipNode)
					&& !YFCUtils.equals(oInv.sShipNode, oAllocateStruct
							.getShipNodeKey())) {
				continue; // consider supplies only from the given node
			}

			YFCElement shpNodeElm = listChild.createChild("ShipNode");
			listChild.appendChild(shpNodeElm);
			if (includeAll || shipNodeTemplate.hasAttribute("ShipNode")) {
				shpNodeElm.setAttribute("ShipNode", oAllocateStruct
						.getShipNodeKey());
			}

			if (includeAll || shipNodeTemplate.hasAttribute("Tracked")) {
				boolean sTracked = oAllocateStruct.getTracked();
				if (sTracked == false) {
					shpNodeElm.setAttribute("Tracked", "N");
				} else {
					shpNodeElm.setAttribute("Tracked", "Y");
				}
			}
			if (includeAll || shipNodeTemplate.hasAttribute("Priority")) {
				shpNodeElm.setAttribute("Priority", YFCUtils
						.stringfromDouble(oAllocateStruct.getPriority()));
			}
			// Available quantity is asked for with a null schedule here, while the
			// distribution-setup writer passes an empty schedule object.
			if (includeAll || shipNodeTemplate.hasAttribute("AvailableQty")) {
				shpNodeElm.setQtyAttribute("AvailableQty", oAllocateStruct
						.getAvailableQty(null, ""));
			}

			// With no ShipNode template, both sections are always produced. With one, a section
			// appears only when the template holds a child of that name.
			if (shipNodeTemplate == null) {
				getSuppliesXML(oEnv, oInv, oAllocateStruct, shpNodeElm, null);
				getUnmatchedDemandsXML(oEnv, oInv, oAllocateStruct, shpNodeElm,
						null);
			} else {

				YFCIterable children = (YFCIterable) shipNodeTemplate
						.getChildren();

				while (((Iterator) children).hasNext()) {

					YFCElement tmpNode = (YFCElement) ((Iterator) children)
							.next();
					String tagName = tmpNode.getTagName();

					if ("Supplies".equals(tagName)) {
						getSuppliesXML(oEnv, oInv, oAllocateStruct, shpNodeElm,
								tmpNode);
					}

					if ("UnmatchedDemands".equals(tagName)) {
						getUnmatchedDemandsXML(oEnv, oInv, oAllocateStruct,
								shpNodeElm, tmpNode);
					}
				}

			}
		}
	}

	// Writes a Supplies element for one ship node. The node's supply records are grouped by supply
	// type only, since null is passed as the organization. Each group reports TotalQuantity, the
	// sum of supply quantities, and AvailableQty, the sum of allocatable quantities, and then
	// lists each contributing supply with its matched demands. For example, supplies of 10 with 6
	// allocatable and 4 with 4 allocatable, same type and key, give TotalQuantity 14 and
	// AvailableQty 10.
	private void getSuppliesXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,
			YFSAllocateItemShipNode oAllocateStruct, YFCElement shpNodeElm,
			YFCElement suppliesTemplate) {
		cat.beginTimer("getSuppliesXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(oAllocateStruct) + ":"
					+ YFCLogUtil.toString(shpNodeElm));
		}
		try
		{
			// loop through the supply array and create a supply in XML
			YFCElement suppliesElm = shpNodeElm.createChild("Supplies");

			//Get the template for supply
			YFCElement supplyTemplate = suppliesTemplate != null ? suppliesTemplate
					.getChildElement("Supply", true)
					: null;

			boolean includeAll = false;
			Map amap = supplyTemplate == null ? null : supplyTemplate
					.getAttributes();
			if (amap == null || amap.size() == 0) {
				includeAll = true;
			}

			// if template is specified then take out SupplyDetails element
			// from template
			YFCElement supplyDetailsTemplate = null;
			// The SupplyDetails child of the Supply template, when present, controls how each
			// contributing supply record is rendered.
			if (supplyTemplate != null) {
				supplyDetailsTemplate = supplyTemplate
						.getChildElement("SupplyDetails");
			}

			// populate breakup array
			List colQtyBreakup = new ArrayList();
			// addBreakup also keeps each supply in colObjects, which the detail loop below relies
			// on to list every record behind a group.
			for (int i = 0; i < oAllocateStruct.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oAllocateStruct.colSupply
						.get(i);
				addBreakup(oEnv, oSupply.getSupply_Type(), null, oSupply
						.getQuantity(), oSupply.getAllocatableQty(), oSupply,
						oSupply.getInventory_Item_Key(), colQtyBreakup);
			}

			// For the supply breakup loop through and create breakup in XML
			for (int i = 0; i < colQtyBreakup.size(); i++) {
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(i);
				YFCElement supplyElm = suppliesElm.createChild("Supply");
				if (includeAll || supplyTemplate.hasAttribute("SupplyType")) {
					supplyElm.setAttribute("SupplyType", oQtyBreakup.sType);
				}
				if (includeAll || supplyTemplate.hasAttribute("TotalQuantity")) {
					supplyElm
							.setAttribute("TotalQuantity", oQtyBreakup.dQuantity);
				}
				if (includeAll || supplyTemplate.hasAttribute("AvailableQty")) {
					supplyElm.setQtyAttribute("AvailableQty", oQtyBreakup.dAvailableQty);
				}

				// populate all the detail objects that contribute to the
				// breakup
	
				for (int j = 0; j < oQtyBreakup.colObjects.size(); j++) {
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oQtyBreakup.colObjects
							.get(j);

					// Each contributing supply is written with its exact and soft demand matches
					// through addSupplyDetailsWithAllocatedDemands.
					addSupplyDetailsWithAllocatedDemands(oEnv, oSupply,
							supplyElm, supplyDetailsTemplate);

				}
			}
		} 
		finally
		{
			cat.endTimer("getSuppliesXML");
		}

	}

	// Writes an UnmatchedDemands element for one ship node, grouping the node's unmatched demand
	// records by demand type. Each group reports TotalQuantity and UnavailableQty, which is the
	// quantity still not allocated. Its contributing demands are listed with no matched quantity.
	private void getUnmatchedDemandsXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv,
			YFSAllocateItemShipNode oAllocateStruct, YFCElement shpNodeElm,
			YFCElement unmatchedDemandTemplate) {
		cat.beginTimer("getUnmatchedDemandsXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(oAllocateStruct) + ":"
					+ YFCLogUtil.toString(shpNodeElm));
		}
		try {
			// populate breakup array

			YFCElement unmatchedDemandsElm = shpNodeElm
					.createChild("UnmatchedDemands");
			
			//Get the template for Demand
			YFCElement eDemandTemplate = unmatchedDemandTemplate != null ? unmatchedDemandTemplate
					.getChildElement("Demand", true)
					: null;

			boolean includeAll = false;
			Map amap = eDemandTemplate == null ? null : eDemandTemplate.getAttributes();
			if (amap == null || amap.size() == 0) {
				includeAll = true;
			}
			
			List colQtyBreakup = new ArrayList();
			for (Iterator i = oAllocateStruct.colUnmatchedDemand.iterator(); i
					.hasNext();) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i
						.next();
				// When oInv asks to ignore communicated demand, a communicated demand whose own
				// ship node is one of the external supply nodes is skipped. If
				// colExternalSupplyNodeKeys is null, nothing is skipped.
				if (oInv.bIgnoreCommunicatedDemand
						&& oDemand.isCommunicatedDemand(oEnv)
						&& (oInv.colExternalSupplyNodeKeys != null)
						&& (oInv.colExternalSupplyNodeKeys.contains(oDemand
								.getShipnode_Key()))) {
					continue;
				}
				// The second quantity handed to addBreakup is quantity minus allocated, and it is
				// later written as UnavailableQty. For example, a demand of 10 with 7 allocated
				// adds 3.
				addBreakup(oEnv, oDemand.getDemand_Type(), null, oDemand
						.getQuantity(), oDemand.getQuantity()
						- oDemand.getAllocatedQty(), oDemand, oDemand
						.getInventory_Item_Key(), colQtyBreakup);
			}
			
			/**
			 * The DemandDetails element of the Demand template, if there is
			 * one, is used as the template for the demand details.
			 */
			YFCElement eDemandDtlsTemplate = null;
			if (eDemandTemplate != null) {
				eDemandDtlsTemplate = eDemandTemplate.getChildElement("DemandDetails");
			}
			

			// For the demand breakup loop through and create breakup in XML						
			for (Iterator i = colQtyBreakup.iterator(); i.hasNext();) {
				// Groups are written in the order addBreakup first saw each demand type.
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) i
						.next();
				YFCElement demandElm = unmatchedDemandsElm.createChild("Demand");
				if (includeAll || eDemandTemplate.hasAttribute("DemandType")) {
					demandElm.setAttribute("DemandType", oQtyBreakup.sType);
				}
				
				if (includeAll || eDemandTemplate.hasAttribute("UnavailableQty")) {
					demandElm.setQtyAttribute("UnavailableQty", oQtyBreakup.dAvailableQty);
				}					
				
				if (includeAll || eDemandTemplate.hasAttribute("TotalQuantity")) {					
					demandElm.setQtyAttribute("TotalQuantity", oQtyBreakup.dQuantity);
				}					
				
				for (Iterator i2 = oQtyBreakup.colObjects.iterator(); i2
						.hasNext();) {
					YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i2
							.next();
					// 0.0 is passed as the matched quantity because these demands have no supply
					// match to report.
					addDemandDetails(oDemand, 0.0, demandElm, eDemandDtlsTemplate);

				}
			}	
			
		} finally {
			cat.endTimer("getUnmatchedDemandsXML");			
		}		
	}

	// Builds the getATP output: an InventoryInformation root holding one Item with item
	// attributes, InventoryTotals across all buckets, CurrentInventory from the first bucket, the
	// per-bucket ATP elements, the calculator section and language descriptions. outDoc must be
	// empty, and oInv.colATP must hold at least one bucket for the current sections and
	// addItemAttribute.
	public void createOutGetATPXMLBuf(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
		// create the root node
		// iterate through the oInv elements and populate them in the output xml
		// iterate through the ATP object populate them in the xml
		cat.beginTimer("createOutGetATPXMLBuf");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			{
				YFCElement root = outDoc
						.createElement("InventoryInformation");
				outDoc.appendChild(root);
				YFCElement aItem = root.createChild("Item");
				// Item attributes are written first, so they sit on the Item element before any
				// child section is added.
				addItemAttribute(oEnv, aItem, oInv);

				YFCElement aElm = aItem.createChild("InventoryTotals");

				YFCElement supElm = aElm.createChild("Supplies");
				addSupplyNodes(oEnv, supElm, oInv);

				YFCElement demElm = aElm.createChild("Demands");
				addDemandNodes(oEnv, demElm, oInv);
				// aElm is reused for the CurrentInventory element; the totals section is already
				// complete at this point.
				aElm = aItem.createChild("CurrentInventory");

				supElm = aElm.createChild("Supplies");
				addCurrentSupplyNodes(oEnv, supElm, oInv);

				demElm = aElm.createChild("Demands");
				addCurrentDemandNodes(oEnv, demElm, oInv);

				// The ATP buckets go directly under Item, as siblings of the two inventory
				// summaries.
				addATPInventoryNodes(oEnv, aItem, oInv.colATP);

				addCalculatorNodes(oEnv, aItem, oInv);
				if (oInv != null && oInv.oItem != null) {

					YCMFactory.getInstance().getItemFactory()
							.addLanguageDescNodes(oEnv, aItem, oInv.oItem);
				}

				return;

			}
		} finally {
			cat.endTimer("createOutGetATPXMLBuf");
		}

	}

	// Builds the getCurrentInventory output: an Item root with the request's item fields,
	// descriptions when an item record is loaded, and a ShipNodes list with one entry per
	// YFSShipNodeSupplyDemand returned by the manager. outDoc must be empty.
	public void createOutGetCurrentInventoryXML(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand,
			YFCDocument outDoc) {
		cat.beginTimer("createOutGetCurrentInventoryXML");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			// create the item node and add it as root node of the output buffer
			YFCElement root = outDoc.createElement("Item");
			outDoc.appendChild(root);
			YFCElement aItem = root;
			aItem.setAttribute("ItemID", oInv.sItemId);
			aItem.setAttribute("ProductClass", oInv.sProductClass);
			aItem.setAttribute("UnitOfMeasure", oInv.sUOM);
			aItem.setAttribute("Description", oInv.sDescription);
			aItem.setAttribute("OrganizationCode", oInv.sOrganizationCode);
			if (oInv != null && oInv.oItem != null) {
				aItem.setAttribute("ShortDescription", oInv.oItem
						.getShort_Description());
				aItem.setAttribute("ExtendedDescription", oInv.oItem
						.getExtended_Description());
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
						oEnv, aItem, oInv.oItem);
			}

			// create an element "ShipNodes", and an element "ShipNode" in it
			// for each object in colShipNodeSupplyDemand,
			// with the supply and demand of that node.
			YFCElement shpElm = aItem.createChild("ShipNodes");
			fillSupplyDemandDetails(oEnv, oInv, colShipNodeSupplyDemand, shpElm);
		} finally {
			cat.endTimer("createOutGetCurrentInventoryXML");
		}
	}

	// For each ship node result, adds a ShipNode child with the node's key and description, its
	// total supply and demand, and Supplies and Demands sections built from that node's breakups.
	// An empty list leaves shpElm without children.
	public void fillSupplyDemandDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand,
			YFCElement shpElm) {
		cat.beginTimer("fillSupplyDemandDetails");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(shpElm));
		}
		try {
			// loop through the shipnode struct arraylist and create a ship node
			// in XML
			double dQuantity = 0.0;

			for (int i = 0; i < colShipNodeSupplyDemand.size(); i++) {

				// populate the ship node info
				YFSShipNodeSupplyDemand oShipNodeSupplyDemand = (YFSShipNodeSupplyDemand) colShipNodeSupplyDemand
						.get(i);
				YFCElement shpNodeElm = shpElm.createChild("ShipNode");
				// The node's identity is taken from the ship node record carried by the result,
				// not from the request.
				addShipNode(oShipNodeSupplyDemand.oShipNode, shpNodeElm);
				shpNodeElm.setQtyAttribute("TotalSupply",
						oShipNodeSupplyDemand.dSupply);
				shpNodeElm.setQtyAttribute("TotalDemand",
						oShipNodeSupplyDemand.dDemand);

				// populate the supply node for each ship node
				addSupply(oEnv, oShipNodeSupplyDemand, shpNodeElm);

				// populate the demand node for each ship node
				addDemand(oShipNodeSupplyDemand, shpNodeElm);
			}
		} finally {
			cat.endTimer("fillSupplyDemandDetails");
		}
	}

	public void addShipNode(YFS_Ship_Node oShipNode, YFCElement aElm) {
		// set the ship node info on the element from the objects attributes
		aElm.setAttribute("ShipNode", oShipNode.getShipnode_Key());
		aElm.setAttribute("ShipNodeDescription", oShipNode.getDescription());
	}

	// Adds a Supplies element with one Supply child per supply breakup of the node. Each child
	// lists every supply record of the node whose type equals that breakup's type. The records are
	// matched by type again instead of being read from the breakup, so each breakup scans the
	// whole supply list.
	public void addSupply(YFSContext oEnv,
			YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent) {
		cat.beginTimer("addSupply");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:"
					+ YFCLogUtil.toString(oShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(parent));
		}
		try {
			YFCElement supElm = parent.createChild("Supplies");
			// get the breakup from supply object
			// each element of the breakup is an aggregated set of supply
			// objects.
			// so for supply type for each element of breakup we need to call
			// addsupplyDetails
			for (int i = 0; i < oShipNodeSupplyDemand.colSupplyBreakup.size(); i++) {
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) oShipNodeSupplyDemand.colSupplyBreakup
						.get(i);
				// for each element create a node
				// set the qty attribute and the supply type
				YFCElement supplyElm = supElm.createChild("Supply");
				supplyElm.setAttribute("SupplyType", oQtyBreakup.sType);
				supplyElm.setQtyAttribute("TotalQuantity",
						oQtyBreakup.dQuantity);
				// For example, breakups for types A and B over records A, B, A give Supply A with
				// two details and Supply B with one.
				for (int j = 0; j < oShipNodeSupplyDemand.colSupply.size(); j++) {
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oShipNodeSupplyDemand.colSupply
							.get(j);
					if (YFCUtils.equals(oSupply.getSupply_Type(),
							oQtyBreakup.sType)) {
						addSupplyDetails(oEnv, oSupply, supplyElm);
					}
				}

			}
		} finally {
			cat.endTimer("addSupply");
		}
	}

	// Adds a SupplyDetails child carrying all of the supply's attributes and, when the supply has
	// a tag, a Tag element without the create and modify housekeeping attributes.
	public void addSupplyDetails(YFSContext oEnv, YFS_Inventory_Supply oSupply,
			YFCElement parent) {
		cat.beginTimer("addSupplyDetails");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oSupply) + ":"
					+ YFCLogUtil.toString(parent));
		}
		try {
			// create a "SupplyDetails" node
			YFCElement supDetailsElm = parent
					.createChild("SupplyDetails");
			supDetailsElm.setAttributes(oSupply.getAttributeList(oEnv));
			// The Tag template is built as an empty Tag root in a separate document. It is passed
			// to the tag's getXML, which renders the result into parent's document.
			YFCDocument outTemplateDoc = YFCDocument.createDocument();
			YFCElement templateRoot = outTemplateDoc.createElement("Tag");
			outTemplateDoc.appendChild(templateRoot);

			if (oSupply.getTag() != null) {

				YFCElement tagElm = oSupply.getTag().getXML(parent
						.getOwnerDocument(), templateRoot, "Tag");

				// Remove house keeping attributes.
				removeHouseKeepingFields(tagElm);
				supDetailsElm.appendChild(tagElm);
			}
		} finally {
			cat.endTimer("addSupplyDetails");
		}
	}

	// Appends a SupplyDetails element for one supply and sorts the demands matched to it into
	// ExactMatchedDemands and SoftMatchedDemands, each with a TotalQuantity of its matched
	// quantities. Templates for both sections and their DemandDetails are taken from
	// supplyDetailsTemplate when it is given.
	public void addSupplyDetailsWithAllocatedDemands(YFSContext oEnv,
			YFS_Inventory_Supply oSupply, YFCElement parent,
			YFCElement supplyDetailsTemplate) {
		cat.beginTimer("addSupplyDetailsWithAllocatedDemands");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oSupply) + ":"
					+ YFCLogUtil.toString(parent));
		}
		try {
			//Pass supplyDetailsTemplate to fill up the required details in the supply element
			YFCElement supDetailsElm = getSupplyDetailsAndTagInfoXML(oEnv, oSupply, parent, supplyDetailsTemplate);
			parent.appendChild(supDetailsElm);

			double dTotalExactMatch = 0.0;
			double dTotalSoftMatch = 0.0;
			
			// The matched-demand templates are looked up from the SupplyDetails template. Without
			// it, all are null and every attribute is written.
			YFCElement exactDemandsTemplate = supplyDetailsTemplate != null ? supplyDetailsTemplate
					.getChildElement("ExactMatchedDemands", true)
					: null;
				
			YFCElement softDemandsTemplate = supplyDetailsTemplate != null ? supplyDetailsTemplate
					.getChildElement("SoftMatchedDemands", true)
					: null;

			YFCElement exactDemandDetailsTemplate = null;
			if(exactDemandsTemplate != null) {
				exactDemandDetailsTemplate = exactDemandsTemplate.getChildElement("DemandDetails", true);
			}
			
			YFCElement softDemandDetailsTemplate = null;
			if(softDemandsTemplate != null) {
				softDemandDetailsTemplate = softDemandsTemplate.getChildElement("DemandDetails", true);
			}			
			
			YFCElement exactElm = supDetailsElm
					.createChild("ExactMatchedDemands");
			YFCElement softElm = supDetailsElm
					.createChild("SoftMatchedDemands");

			// Whether a match counts as exact is decided by the supply's exactMatch for that
			// demand. For example, matches of 3 exact, 2 soft and 1 exact give exact TotalQuantity
			// 4 and soft TotalQuantity 2.
			for (int i = 0; i < oSupply.getColMatchedDemand().size(); i++) {
				YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) oSupply
						.getColMatchedDemand().get(i);
				
				if (oSupply.exactMatch(oMatch.oMatchedDemand)){
					dTotalExactMatch += oMatch.dQuantity;
					addDemandDetails(oMatch.oMatchedDemand, oMatch.dQuantity, exactElm, exactDemandDetailsTemplate);
				}
				else
				{
					dTotalSoftMatch += oMatch.dQuantity;
					addDemandDetails(oMatch.oMatchedDemand, oMatch.dQuantity, softElm, softDemandDetailsTemplate);
				}
			}

			// The includeAll flag is recomputed for each section, because the exact and soft
			// templates may name different attributes.
			boolean includeAll = false;
			Map amap = exactDemandsTemplate == null ? null : exactDemandsTemplate
					.getAttributes();
			if (amap == null || amap.size() == 0) {
				includeAll = true;
			}
			
			if (includeAll || exactDemandsTemplate.hasAttribute("TotalQuantity")) {				
				exactElm.setQtyAttribute("TotalQuantity", dTotalExactMatch);
			}			

			includeAll = false;
			amap = softDemandsTemplate == null ? null : softDemandsTemplate
					.getAttributes();			
			if (amap == null || amap.size() == 0) {
				includeAll = true;
			}			
			
			if (includeAll || softDemandsTemplate.hasAttribute("TotalQuantity")) {
				softElm.setQtyAttribute("TotalQuantity", dTotalSoftMatch);
			}
		} finally {
			cat.endTimer("addSupplyDetailsWithAllocatedDemands");
		}
	}

	// Renders the supply through its own getXML under the tag name SupplyDetails, then adds Track
	// and tag fields that the template allows. Track is N for a supply with availability type
	// INFINITE and Y otherwise. Tag fields are written only when the supply has a tag.
	private YFCElement getSupplyDetailsAndTagInfoXML(YFSContext oEnv,
			YFS_Inventory_Supply oSupply, YFCElement parent,
			YFCElement supplyDetailsTemplate) {
		// create a "SupplyDetails" node
		YFCElement supDetailsElm = oSupply.getXML(parent.getOwnerDocument(),
				supplyDetailsTemplate, "SupplyDetails");
		boolean includeAll = false;
		Map amap = supplyDetailsTemplate == null ? null : supplyDetailsTemplate
				.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		if (includeAll || supplyDetailsTemplate.hasAttribute("Track")) {
			String sTrack = YFCUtils.equals(oSupply.getAvailability_Type(),
					"INFINITE") ? "N" : "Y";
			supDetailsElm.setAttribute("Track", sTrack);
		}

		// Lot number, tag number, lot attributes, manufacturing date and lot reference come from
		// the inventory tag, so an untagged supply shows none of them.
		YFS_Inventory_Tag oTag = oSupply.getTag();
		if (oTag != null) {
			if (includeAll || supplyDetailsTemplate.hasAttribute("LotNumber")) {
				supDetailsElm.setAttribute("LotNumber", oTag.getLot_Number());
			}
			if (includeAll || supplyDetailsTemplate.hasAttribute("TagNumber")) {				
				supDetailsElm.setAttribute("TagNumber", oTag.getTag_Number());
			}
			if (includeAll || supplyDetailsTemplate.hasAttribute("LotAttribute1")) {
				supDetailsElm.setAttribute("LotAttribute1", oTag
						.getLot_Attribute1());
			}
			if (includeAll || supplyDetailsTemplate.hasAttribute("LotAttribute2")) {
				supDetailsElm.setAttribute("LotAttribute2", oTag
						.getLot_Attribute2());
			}
			if (includeAll || supplyDetailsTemplate.hasAttribute("LotAttribute3")) {
				supDetailsElm.setAttribute("LotAttribute3", oTag
						.getLot_Attribute3());
			}
			if (includeAll || supplyDetailsTemplate.hasAttribute("ManufacturingDate")) {
				supDetailsElm.setAttribute("ManufacturingDate", oTag
						.getLot_Manufacture_Date());
			}
			if (includeAll || supplyDetailsTemplate.hasAttribute("LotReference")) {
				supDetailsElm.setAttribute("LotReference", oTag
						.getLot_Key_Reference());
			}					
		}
		return supDetailsElm;
	}

	// Adds a Demands element with one Demand child per demand breakup of the node. Each child
	// lists the node's demand records of the same type, found by scanning the full demand list for
	// each breakup, without template filtering and with no matched quantity.
	public void addDemand(YFSShipNodeSupplyDemand oShipNodeSupplyDemand,
			YFCElement parent) {
		cat.beginTimer("addDemand");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:"
					+ YFCLogUtil.toString(oShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(parent));
		}
		try {
			// populate the demand from oShipNodeSupplyDemand in the xml in a
			// new Demand element.
			YFCElement dmndsElem = parent.createChild("Demands");
			for (int i = 0; i < oShipNodeSupplyDemand.colDemandBreakup.size(); i++) {
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) oShipNodeSupplyDemand.colDemandBreakup
						.get(i);
				YFCElement dmElm = dmndsElem.createChild("Demand");
				dmElm.setAttribute("DemandType", oQtyBreakup.sType);
				dmElm.setQtyAttribute("TotalQuantity",
						oQtyBreakup.dQuantity);
				for (int j = 0; j < oShipNodeSupplyDemand.colDemand.size(); j++) {
					YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oShipNodeSupplyDemand.colDemand
							.get(j);
					if (YFCUtils.equals(oDemand.getDemand_Type(),
							oQtyBreakup.sType)) {
						addDemandDetails(oDemand,0.0, dmElm, null);
					}
				}
			}
		} finally {
			cat.endTimer("addDemand");
		}

	}

	// Renders one demand as DemandDetails under parent, with the template deciding which extra
	// attributes appear. UnavailableQty is quantity minus allocated quantity; for example, 8 with
	// 5 allocated shows 3. MatchedQuantity is whatever the caller passes, which is 0.0 on the
	// unmatched and per-node paths here.
	public void addDemandDetails(YFS_Inventory_Demand oDemand, double dMatchedQty, YFCElement parent, YFCElement detailsTemplate) {
		// populate the demand info
		YFCElement dmDtlElm = oDemand.getXML(parent.getOwnerDocument(),
				detailsTemplate, "DemandDetails");
		parent.appendChild(dmDtlElm);
		
		boolean includeAll = false;
		Map amap = detailsTemplate == null ? null : detailsTemplate
				.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		// OrganizationCode is filled from the demand's owner key.
		if (includeAll || detailsTemplate.hasAttribute("OrganizationCode")) {
			dmDtlElm
					.setAttribute("OrganizationCode", oDemand.getOwner_Key());
		}

		if (includeAll || detailsTemplate.hasAttribute("ShipDate")) {
			dmDtlElm
					.setAttribute("ShipDate", oDemand.getDemand_Ship_Date());
		}

		if (includeAll || detailsTemplate.hasAttribute("UnavailableQty")) {
			dmDtlElm.setAttribute("UnavailableQty", oDemand.getQuantity()
					- oDemand.getAllocatedQty());
		}
		
		if (includeAll || detailsTemplate.hasAttribute("MatchedQuantity")) {
			dmDtlElm.setAttribute("MatchedQuantity", dMatchedQty);
		}		
		
		// Lot and tag numbers are added only when the demand is tied to a tag.
		YFS_Inventory_Tag oTag = oDemand.getTag();
		if (oTag != null) {
			if (includeAll || detailsTemplate.hasAttribute("LotNumber")) {
				dmDtlElm.setAttribute("LotNumber", oTag.getLot_Number());
			}
			if (includeAll || detailsTemplate.hasAttribute("TagNumber")) {
				dmDtlElm.setAttribute("TagNumber", oTag.getTag_Number());
			}
		}

	}

	// Builds the getFutureAvailability output as an Item root with a ShipNodes list. Each supply
	// record of each node becomes its own ShipNode element, repeating the node key and description
	// and carrying the supply's attributes directly, so a node with three supplies appears three
	// times. outDoc must be empty.
	public void createOutGetFutureAvailXMLBuf(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand,
			YFCDocument outDoc) {
		cat.beginTimer("createOutGetFutureAvailXMLBuf");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			{
				YFCElement root = outDoc.createElement("Item");
				outDoc.appendChild(root);
				YFCElement aItem = root;
				aItem.setAttribute("ItemID", oInv.sItemId);
				aItem.setAttribute("ProductClass", oInv.sProductClass);
				aItem.setAttribute("UnitOfMeasure", oInv.sUOM);
				aItem.setAttribute("Description", oInv.sDescription);
				aItem.setAttribute("OrganizationCode", oInv.sOrganizationCode);
				if (oInv != null && oInv.oItem != null) {
					aItem.setAttribute("ShortDescription", oInv.oItem
							.getShort_Description());
					aItem.setAttribute("ExtendedDescription", oInv.oItem
							.getExtended_Description());
					YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
							oEnv, aItem, oInv.oItem);
				}

				YFCElement shpNodeElm = aItem.createChild("ShipNodes");

				// A single empty Tag template is built once and reused for every tagged supply.
				YFCDocument outTemplateDoc = YFCDocument.createDocument();
				YFCElement templateRoot = outTemplateDoc.createElement("Tag");
				outTemplateDoc.appendChild(templateRoot);

				for (int i = 0; i < colShipNodeSupplyDemand.size(); i++) {

					YFSShipNodeSupplyDemand oShipNodeSupplyDemand = (YFSShipNodeSupplyDemand) colShipNodeSupplyDemand
							.get(i);
					for (int j = 0; j < oShipNodeSupplyDemand.colSupply.size(); j++) {
						YFS_Inventory_Supply oSupplyExt = (YFS_Inventory_Supply) oShipNodeSupplyDemand.colSupply
								.get(j);
						YFCElement shpElm = shpNodeElm.createChild("ShipNode");
						shpElm.setAttribute("ShipNode",
								oShipNodeSupplyDemand.oShipNode
										.getShipnode_Key());
						shpElm.setAttribute("ShipNodeDescription",
								oShipNodeSupplyDemand.oShipNode
										.getDescription());
						YFCElement supElm = shpElm;
						supElm.setAttributes(oSupplyExt
								.getAttributeList(oEnv));

						if (oSupplyExt.getTag() != null) {

							// Tags are rendered into outDoc and stripped of housekeeping
							// attributes before being attached to the supply's ShipNode element.
							YFCElement tagElm = oSupplyExt.getTag().getXML(outDoc,
									templateRoot, "Tag");

							// Remove house keeping attributes.
							removeHouseKeepingFields(tagElm);
							shpElm.appendChild(tagElm);
						}
					}
				}
			}
		} finally {
			cat.endTimer("createOutGetFutureAvailXMLBuf");
		}
	}

	// Builds the getReservation output as an Item root with one ItemReservation per reservation
	// record in InvReservationList, in list order. The reservation date is the record's create
	// timestamp. outDoc must be empty.
	public void createOutGetReservationXMLBuf(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc,
			List InvReservationList) {
		cat.beginTimer("createOutGetReservationXMLBuf");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(outDoc) + ":"
					+ YFCLogUtil.toString(InvReservationList));
		}
		try {
			YFCElement root = outDoc.createElement("Item");
			outDoc.appendChild(root);
			root.setAttribute("ItemID", oInv.sItemId);
			root.setAttribute("ProductClass", oInv.sProductClass);
			root.setAttribute("UnitOfMeasure", oInv.sUOM);
			if (oInv != null && oInv.oItem != null) {
				root.setAttribute("Description", oInv.oItem.getDescription());
				root.setAttribute("ShortDescription", oInv.oItem
						.getShort_Description());
				root.setAttribute("ExtendedDescription", oInv.oItem
						.getExtended_Description());
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
						oEnv, root, oInv.oItem);
			}
			YFCElement resElm = root.createChild("ItemReservations");
			for (int iCount = 0; iCount < InvReservationList.size(); iCount++) {
				YFS_Inventory_Reservation oTempInv = (YFS_Inventory_Reservation) InvReservationList
						.get(iCount);
				YFCElement rElm = resElm.createChild("ItemReservation");
				rElm.setAttribute("ReservationID", oTempInv.getReservation_Id());
				rElm.setAttribute("Segment", oTempInv.getSegment());
				rElm.setAttribute("DemandType", oTempInv.getDemand_Type());
				rElm.setAttribute("TagKey", oTempInv.getInventory_Tag_Key());
				rElm.setQtyAttribute("ReservationQuantity", oTempInv.getQuantity());
				rElm.setAttribute("ReservationDate", oTempInv.getCreatets());
				rElm.setAttribute("ShipNode", oTempInv.getShipnode_Key());
				rElm.setAttribute("ShipDate", oTempInv.getShip_Date());
				rElm.setAttribute("ExpirationDate", oTempInv.getExpiration_Date());
				
				// MinShipByDate is written only when the reservation has one.
				if (oTempInv.getMin_Ship_By_Date() != null)
					rElm.setAttribute("MinShipByDate",
							oTempInv.getMin_Ship_By_Date());				
			}
		} finally {
			cat.endTimer("createOutGetReservationXMLBuf");
		}
	}

	// Builds the reserve output as a ReserveItemInventory root holding the request fields, the
	// given status and partial flag, the requested and actually reserved quantities, the
	// expiration date and the two safety-factor flags. outDoc must be empty.
	public void createOutReserveXMLBuf(YFS_INVENTORY_MAIN_STRUCT oInv,
			String sReservationStatus, String partialFlag, YFCDocument outDoc) {
		cat.beginTimer("createOutReserveXMLBuf");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ sReservationStatus + ":" + partialFlag + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCElement root = outDoc.createElement("ReserveItemInventory");
			outDoc.appendChild(root);
			root.setAttribute("ReservationID", oInv.sReservationId);
			root.setAttribute("ItemID", oInv.sItemId);
			root.setAttribute("ProductClass", oInv.sProductClass);
			root.setAttribute("UnitOfMeasure", oInv.sUOM);
			root.setAttribute("OrganizationCode", oInv.sOrganizationCode);
			root.setAttribute("ReservationStatus", sReservationStatus);
			root.setAttribute("ReserveIfPartial", partialFlag);
			root.setQtyAttribute("QtyToBeReserved", oInv.dRequiredQty);
			root.setQtyAttribute("ReservedQty", oInv.dQtyReserved);
			root.setAttribute("ShipNode", oInv.sShipNode);
			root.setAttribute("ExpirationDate", oInv.reserveExpirationDate );
			root.setAttribute("ApplyOnhandSafetyFactor", oInv.bApplyOnhandSafetyFactor);
			root.setAttribute("ApplyFutureSafetyFactor", oInv.bApplyFutureSafetyFactor);			
		} finally {
			cat.endTimer("createOutReserveXMLBuf");
		}
	}

	// Entry point for getATP, handing the input's root element to processGetATP.
	public void getATP(YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc) {
		cat.beginTimer("getATP");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());

			processGetATP(oEnv, rootNode, outDoc);
		} finally {
			cat.endTimer("getATP");
		}
	}

	// Entry point for getCurrentInventory, handing the root element to processGetCurrentInventory.
	public void getCurrentInventory(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc) {
		cat.beginTimer("getCurrentInventory");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());

			processGetCurrentInventory(oEnv, inDoc, rootNode, outDoc);
		} finally {
			cat.endTimer("getCurrentInventory");
		}
	}

	// Entry point for getFutureAvailability, handing the root element to getProcessFutureAvail.
	public void getFutureAvailability(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc) {
		cat.beginTimer("getFutureAvailability");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());
			getProcessFutureAvail(oEnv, rootNode, outDoc);
		} finally {
			cat.endTimer("getFutureAvailability");
		}
	}

	// Checks that the root is named getFuture, reads the common attributes plus the FromETADate
	// and ToETADate window, asks the availability manager for future availability per ship node
	// and renders the result.
	private void getProcessFutureAvail(YFSContext oEnv, YFCNode rootNode,
			YFCDocument outDoc) {
		// call future availability function from the availability manager
		cat.beginTimer("getProcessFutureAvail");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

			oInv.oItem = YFS_Item.newInstance(oEnv);
			// A root of another node type or name is rejected with YFS10013, with the expected and
			// received names attached to the exception.
			if ((rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode
					.getNodeName(), "getFuture"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "getFuture");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI", "getProcessFutureAvail");
				throw ex;
			}
			setInvFromElement(oInv, (YFCElement) rootNode);
			// The ETA window is read after setInvFromElement, so it is not affected by the common
			// parsing.
			oInv.tFromETADate = ((YFCElement) rootNode)
					.getYDateAttribute("FromETADate");
			oInv.tToETADate = ((YFCElement) rootNode).getYDateAttribute("ToETADate");
			List colShipNodeSupplyDemand = YFSAvailabilityManagerImpl
					.getInstance().getFutureAvailability(oEnv, oInv);
			createOutGetFutureAvailXMLBuf(oEnv, oInv, colShipNodeSupplyDemand,
					outDoc);
			return;
		} finally {
			cat.endTimer("getProcessFutureAvail");
		}
	}

	// Entry point for getReservation, handing the root element to processGetReservation.
	public void getReservation(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc) {
		cat.beginTimer("getReservation");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());
			processGetReservation(oEnv, rootNode, outDoc);

		} finally {
			cat.endTimer("getReservation");
		}
	}

	// Validates a CancelReservation request, fills the struct, has the availability manager
	// cancel, then writes the requested and cancelled quantities to outDoc and adds the
	// organization code to its root. handleCancellations also calls this with a copied document.
	private void processCancelReservation(YFSContext oEnv, YFCDocument inDoc,
			YFCNode rootNode, YFCDocument outDoc) {
		cat.beginTimer("processCancelReservation");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			YFSAvailabilityManagerImpl oAvailabilityManager = YFSAvailabilityManagerImpl
					.getInstance();
			//every call to CancelReservation is only for one item
			if (rootNode.getNodeType() != 1
					|| !YFCUtils.equals(rootNode.getNodeName(),
							"CancelReservation")) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "CancelReservation");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				throw ex;
			}
			//populate oInv with element values
			setInvFromElement(oInv, (YFCElement) rootNode);
			// QtyToBeCancelled is read here and not in setInvFromElement, since only this request
			// uses it. A negative value is rejected with YFS10102; zero is allowed through.
			oInv.dToCancelQty = ((YFCElement) rootNode)
					.getDoubleAttribute("QtyToBeCancelled");
			if (oInv.dToCancelQty < 0.0) {
				YFCException ex = new YFCException("YFS10102");
				ex.setAttribute("ReservationID", oInv.sReservationId);
				ex.setAttribute("ItemID", oInv.sItemId);
				ex.setAttribute("QtyToBeCancelled", ((YFCElement) rootNode)
						.getAttribute("QtyToBeCancelled"));
				ex.setAttribute("QtyToBeCancelled", YFSSystem.getString(oEnv.getYFCLocale(),
						"Should_be_greater_than_0.0"));
				throw ex;
			}

			// The ship node is checked on the raw attribute, so a missing or empty ShipNode fails
			// with YFS10049 before the manager is called.
			if (YFCUtils.isVoid(((YFCElement)rootNode).getAttribute("ShipNode"))){
				YFCException ex = new YFCException("YFS10049");
				throw ex;				
			}

			// call cancelReservation method of availability manager
			// and build the output from oInv
			oAvailabilityManager.cancelReservation(oEnv, oInv);
			// The cancelled quantity written is oInv.dCanceledQty, which the manager's
			// cancelReservation is expected to have filled.
			createOutCancelReservationBuf(outDoc, oInv.sReservationId,
					oInv.sSegment, oInv.sItemId, oInv.sProductClass,
					oInv.sUOM, oInv.dToCancelQty, oInv.sShipNode,
					oInv.dCanceledQty);
			// The output's root is read back to add OrganizationCode. When outDoc already had a
			// root, that existing root receives the attribute.
			YFCElement root = outDoc.getDocumentElement();
			root.setAttribute("OrganizationCode", oInv.sOrganizationCode);
			return;
		} finally {
			cat.endTimer("processCancelReservation");
		}
	}

	// Checks that the root is named CheckAvailability, reads the common attributes and
	// RequiredQty, runs the manager's availability check on the struct and renders the outcome
	// with createOutCheckAvailabilityXML.
	private void processCheckAvailability(YFSContext oEnv, YFCDocument inDoc,
			YFCNode rootNode, YFCDocument outDoc) {
		cat.beginTimer("processCheckAvailability");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			
			oInv.oItem = YFS_Item.newInstance(oEnv);
			if ((rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode
					.getNodeName(), "CheckAvailability"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "CheckAvailability");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI", "processCheckAvailability");
				throw ex;
			}
			setInvFromElement(oInv, (YFCElement) rootNode);
			oInv.dRequiredQty = ((YFCElement) rootNode)
					.getDoubleAttribute("RequiredQty");

			YFSAvailabilityManagerImpl.getInstance()
			.checkAvailability(oEnv, oInv);		
				
			createOutCheckAvailabilityXML(oEnv, oInv, outDoc);
			return;
		} finally {
			cat.endTimer("processCheckAvailability");
		}
	}

	// Copies the attributes shared by these requests from aElm into oInv. Boolean flags are
	// overwritten only when their attribute is present, so otherwise the struct's own defaults
	// remain. The order matters: ConsiderAllNodes is read before the distribution rule and
	// unassigned-demand checks, which both depend on it.
	private void setInvFromElement(YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement aElm) {
		cat.beginTimer("setInvFromElement");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(aElm));
		}
		try {
			oInv.sItemId = aElm.getAttribute("ItemID");
			oInv.sProductClass 	= aElm.getAttribute("ProductClass");
			oInv.sUOM = aElm.getAttribute("UnitOfMeasure");
			oInv.sDescription = aElm.getAttribute("Description");
			String sEnterpriseCode = aElm.getAttribute("EnterpriseCode");
			oInv.sShipNode = aElm.getAttribute("ShipNode");
			oInv.sOrganizationCode = aElm.getAttribute("OrganizationCode");
			oInv.sItemOrganizationCode = aElm
					.getAttribute("ItemOrganizationCode");
			oInv.sReservationId = aElm.getAttribute("ReservationID");
			oInv.sDemandType = aElm.getAttribute("DemandType");
			oInv.sTagNumber = aElm.getAttribute("TagNumber");
			// hasAttribute guards keep absent flags from being read as false and overwriting the
			// struct's default.
			if (aElm.hasAttribute("ConsiderInventoryNodeControl"))
				oInv.bConsiderInventoryNodeControl = aElm.getBooleanAttribute("ConsiderInventoryNodeControl");			
			if (aElm.hasAttribute("ConsiderAllSegments"))
				oInv.bConsiderAllSegments = aElm.getBooleanAttribute("ConsiderAllSegments");
			oInv.sSegment = aElm.getAttribute("Segment");
			oInv.sSegmentType = aElm.getAttribute("SegmentType");
			if (aElm.hasAttribute("ConsiderAllNodes"))
				oInv.bAcrossAllDistributionRule = aElm.getBooleanAttribute("ConsiderAllNodes");
			// A distribution rule id is read only when not all nodes are considered. A non-void id
			// is marked as passed by the caller.
			if (!oInv.bAcrossAllDistributionRule) {
				oInv.sDistributionRuleId = aElm.getAttribute("DistributionRuleId");
				if (!YFCCommon.isVoid(oInv.sDistributionRuleId))
					oInv.bManuallyPassedDistributionRuleId = true;
			}
			// Asking to consider unassigned demand together with ConsiderAllNodes true fails with
			// YFS10499, reporting both attribute values; otherwise the flag is stored in
			// b45VersionATPCalc.
			if (aElm.hasAttribute("ConsiderUnassignedDemand")) {
				if (oInv.bAcrossAllDistributionRule) {					
					YFCException ex = new YFCException("YFS10499");
					ex.setAttribute("ConsiderAllNodes", aElm
							.getAttribute("ConsiderAllNodes"));
					ex.setAttribute("ConsiderUnassignedDemand", aElm
							.getAttribute("ConsiderUnassignedDemand"));
					throw ex;
				}				
				oInv.b45VersionATPCalc = aElm.getBooleanAttribute("ConsiderUnassignedDemand");				
			}
			
			// BumpLowerPriority is true only for "Y" in either case; any other value, or no
			// attribute, leaves the struct's value unchanged.
			String sBumpLowerPriority = aElm.getAttribute("BumpLowerPriority");
			if("Y".equalsIgnoreCase(sBumpLowerPriority))
				oInv.bBumpLowerPriority = true;
			
			// When OrganizationCode is void, EnterpriseCode is used instead, so either attribute
			// can name the organization.
			if (YFCUtils.isVoid(oInv.sOrganizationCode))
				oInv.sOrganizationCode = sEnterpriseCode;
			YDate tTimeStamp;
			// ShipDate and EndDate overwrite the struct only when parsed to a non-null date, so
			// callers can apply their own defaults afterwards, as the distribution setup and
			// supply details paths do.
			tTimeStamp = aElm.getYDateAttribute("ShipDate");
			if (tTimeStamp != null)
				oInv.tRequiredShipDate = tTimeStamp;
			tTimeStamp = aElm.getYDateAttribute("EndDate");
			if (tTimeStamp != null)
				oInv.tATPDemandEndDate = tTimeStamp;
			
			if (aElm.hasAttribute("MinShipByDate"))
				oInv.tMinShipByDate = aElm.getYDateAttribute("MinShipByDate");
			
			if(aElm.hasAttribute("ConsiderFEFOMatching"))
				oInv.sConsiderFEFOMatching = aElm.getAttribute("ConsiderFEFOMatching");
			
			// The ItemFilter child, if any, is kept as an element for the manager to use.
			oInv.elemChildModelFilter = aElm.getChildElement("ItemFilter");
		} finally {
			cat.endTimer("setInvFromElement");
		}
	}

	// Checks that the root is named getDistributionSetup, fills the struct, defaults the ship date
	// to the database date when none was given, loads supply details through the manager, adds
	// missing sourcing nodes and renders the node list.
	private void processGetDistributionSetup(YFSContext oEnv,
			YFCDocument inDoc, YFCNode rootNode, YFCDocument outDoc) {
		cat.beginTimer("processGetDistributionSetup");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFSAvailabilityManagerImpl oAvailMgr = YFSAvailabilityManagerImpl
					.getInstance();
			String sTempDate = null;
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.oItem = YFS_Item.newInstance(oEnv);
			if ((rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode
					.getNodeName(), "getDistributionSetup"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "getDistributionSetup");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI", "processGetDistributionSetup");
				throw ex;
			}
			
			setInvFromElement(oInv, (YFCElement) rootNode);

			if (oInv.tRequiredShipDate == null) {				
				oInv.tRequiredShipDate = YDate.newDate(oEnv.getDBDate().getTime());		
			}			
			
			oInv.dRequiredQty = ((YFCElement) rootNode)
					.getDoubleAttribute("RequiredQty");
			
			// getSupplyDetails fills oInv.colAllocatableNodes, which
			// ensureCompleteShipNodeInclusion then extends, so the order of these two calls
			// matters.
			oAvailMgr.getSupplyDetails(oEnv, oInv);
			
			// add the ship nodes of the sourcing rule that are not
			// among the allocatable nodes yet
			ensureCompleteShipNodeInclusion(oEnv, oInv);
			
			// The output is built only after the node list is complete, so added nodes appear in
			// the sorted ShipNodes list.
			createOutGetDistributionSetupXML(oEnv, oInv, outDoc);
			return;
		} finally {
			cat.endTimer("processGetDistributionSetup");
		}
	}

	// Looks up the sourcing setup for the request's organization and distribution rule, then adds
	// every ship node of that setup that is not already allocatable. Nodes with no supply still
	// appear in the distribution setup this way.
	private void ensureCompleteShipNodeInclusion(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("ensureCompleteShipNodeInclusion");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv));
		}
		try {
			YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl
					.getInstance().getSourcingStructForOrganization(
							oEnv, oInv, oInv.sOrganizationCode,
							oInv.sDistributionRuleId);
			fillCompleteShipNodeDetails(oEnv, oInv, oInv.colAllocatableNodes,
					oSourcingStruct.colItemShipNode);
		} finally {
			cat.endTimer("ensureCompleteShipNodeInclusion");
		}

	}

	// For each item ship node, scans colAllocatableNodes for the same ship node key and, if none
	// is found, appends a new entry with the item id, node key and priority. The list is changed
	// in place. For example, allocatable nodes N1 and sourcing nodes N1 and N2 leave N1 as it was
	// and add N2.
	private void fillCompleteShipNodeDetails(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colAllocatableNodes,
			List colItemShipNode) {
		cat.beginTimer("fillCompleteShipNodeDetails");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colAllocatableNodes) + ":"
					+ YFCLogUtil.toString(colItemShipNode));
		}
		try {
			boolean bFoundShipNode = false;
			for (int i = 0; i < colItemShipNode.size(); i++) {
				YFS_Item_Ship_Node oItemShipNode = (YFS_Item_Ship_Node) colItemShipNode
						.get(i);
				bFoundShipNode = false;
				// The inner scan restarts for every item ship node, so the cost grows with the
				// product of the two list sizes.
				for (int j = 0; j < colAllocatableNodes.size(); j++) {
					YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) colAllocatableNodes
							.get(j);
					cat.debug("AllocateStruct->ShipNodeKey="
							+ oAllocateStruct.getShipNodeKey());
					cat.debug("ItemShipNode->ShipNodeKey="
							+ oItemShipNode.getShipnode_Key());
					if (YFCUtils.equals(oAllocateStruct.getShipNodeKey(),
							oItemShipNode.getShipnode_Key())) {
						bFoundShipNode = true;
						break;
					}
				}
				if (!bFoundShipNode) {
					YFSAllocateItemShipNode oAllocateNode = null;
					oAllocateNode = new YFSAllocateItemShipNode();
					oAllocateNode.setItemId(oItemShipNode.getItem_Id());
					oAllocateNode.setShipNodeKey(oEnv, oItemShipNode
							.getShipnode_Key());
					oAllocateNode.setPriority(oItemShipNode.getPriority());
					// A new node is marked untracked only when the item ship node's inventory type
					// is INFINITE; any other type is tracked.
					if (YFCUtils.equals("INFINITE", oItemShipNode
							.getInventorytype()))
						oAllocateNode.setTracked(false);
					else
						oAllocateNode.setTracked(true);
					colAllocatableNodes.add(oAllocateNode);
				}
			}
		} finally {
			cat.endTimer("fillCompleteShipNodeDetails");
		}
	}

	//////////////////////////////////////////////////////////
	// getSupplyDetails implementation
	public YFCDocument getSupplyDetails(YFSContext oEnv,
			YFCDocument inDoc) {
		// Unlike the other entry points, this one returns a new output document instead of filling
		// a document passed in.
		cat.beginTimer("getSupplyDetails");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc));
		}
		try {
			YFCNode rootNode = null;

			rootNode = (YFCNode) (inDoc.getDocumentElement());

			return processGetSupplyDetails(oEnv, inDoc, rootNode);
		} finally {
			cat.endTimer("getSupplyDetails");
		}
	}

	// Checks that the root is named getSupplyDetails, fills the struct, applies an optional Tag
	// filter and a default ship date, and turns on supply-details mode. It then resolves the
	// output template, derives from it whether unmatched demand is needed, calls the manager and
	// renders the result against that template.
	private YFCDocument processGetSupplyDetails(YFSContext oEnv,
			YFCDocument inDoc, YFCNode rootNode) {
		cat.beginTimer("processGetSupplyDetails");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(rootNode));
		}
		try {
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.oItem = YFS_Item.newInstance(oEnv);

			if ((rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode
					.getNodeName(), "getSupplyDetails"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "getSupplyDetails");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI", "processGetSupplyDetails");
				throw ex;
			}
			setInvFromElement(oInv, (YFCElement) rootNode);
			
			// A Tag child becomes a one-element list of tag criteria read from that element.
			// Without it, colTagFilterCriteria is left as the struct had it.
			YFCElement eTagElem = ((YFCElement) rootNode).getChildElement("Tag");
			if(eTagElem != null)
			{
				YFS_Inventory_Tag oTagCriteria = YFS_Inventory_Tag.newInstance(oEnv);
				//set criteria from tag passed.
				oTagCriteria.readXML(eTagElem);
				oInv.colTagFilterCriteria = new ArrayList();
				oInv.colTagFilterCriteria.add(oTagCriteria);
			}
			
			// default the ship date to today
			if (oInv.tRequiredShipDate == null) {				
				oInv.tRequiredShipDate = YDate.newDate(oEnv.getDBDate().getTime());		
			}

			// RequiredQty is read after the common attributes, as in the other request handlers.
			oInv.dRequiredQty = ((YFCElement) rootNode)
					.getDoubleAttribute("RequiredQty");

			// These two flags tell the manager not to aggregate supply records and mark the
			// request as a supply-details request. appendStandardItemAttrFromInv also checks the
			// second flag before writing ConsiderFEFOMatching.
			oInv.bDontAggregateSupply = true;
			oInv.bForGetSupplyDetails = true;

			// The template is looked up for this API with the request document; when no template
			// is configured, templateElem stays null and the full output is built.
			YFCDocument templateDoc = (YFCDocument) YCPTemplateManager
				.getInstance().getAPITemplate(oEnv, "getSupplyDetails",
						((YFCElement) rootNode).getOwnerDocument(),
								null);
			
			YFCElement templateElem = null;			
			if(templateDoc != null)
				templateElem = templateDoc.getDocumentElement();
			
			//Check if UnmatchedDemand Template has been specified by the caller
			//If it has been then we will get the value and populate UnMatchedDemandElements
			//In the supply objects.
			
			checkUnmatchedDemandTemplate(oEnv, oInv, templateElem);

			// checkUnmatchedDemandTemplate has already set bPopulateUnmatchedDemand on oInv, so
			// the flag is in place when the struct is handed to the manager.
			YFSAvailabilityManagerImpl.getInstance().getSupplyDetails(
					oEnv, oInv);

			YFCDocument outDoc = createOutSupplyDetailsXML(oEnv, oInv,
					templateElem);
			return outDoc;
		} finally {
			cat.endTimer("processGetSupplyDetails");
		}
	}

	/*
		Set the flag bPopulateUnmatchedDemand if there is a "Demand" element
		specified in the "UnmatchedDemands" of the "ShipNode" in the template
		passed by the caller, or if there is no template
	*/
	
	private void checkUnmatchedDemandTemplate(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
		
		// Only the path ShipNodes, ShipNode, UnmatchedDemands, Demand under the template root is
		// inspected. If any level is missing, the flag keeps the struct's existing value.
		if(template != null)
		{
			YFCElement eShipNodes = template.getChildElement("ShipNodes");
			
			if(eShipNodes != null)
			{
				YFCElement eShipNode = eShipNodes.getChildElement("ShipNode");
				
				if(eShipNode != null)
				{
					YFCElement unmatchedDemandsTemplate = eShipNode.getChildElement("UnmatchedDemands");
					
					if(unmatchedDemandsTemplate != null)
					{
						YFCElement eDemandNode = unmatchedDemandsTemplate.getChildElement("Demand");
						if(eDemandNode != null)
						{
							oInv.bPopulateUnmatchedDemand = true;							
						}
					}					
				}
			}			
		}
		else
			oInv.bPopulateUnmatchedDemand = true;		
	} 

	// End getSupplyDetails implementation
	//////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////
	// Standard getATP implementation
	private void processGetATP(YFSContext oEnv, YFCNode rootNode,
			YFCDocument outDoc) {
		// Initializing oInv Struct Pointer
		cat.beginTimer("processGetATP");
		// Checks that the root is named GetATP, reads the common attributes and the ATP options,
		// runs the manager's ATP calculation and builds the InventoryInformation output.
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.oItem = YFS_Item.newInstance(oEnv);

			// double check if the node name is GetATP
			if ((rootNode.getNodeType() != 1) || (!YFCUtils.equals(rootNode
					.getNodeName(), "GetATP"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "GetATP");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI", "processGetATP");
				throw ex;
			}

			// call the setInvStruct
			setInvFromElement(oInv, (YFCElement) rootNode);
			// now call standard ATP
			oInv.iPeriodicalLength = 0;
			// PeriodicalLength accepts only 0, 1 or 2. For example, 3 or -1 is reset to 0.
			oInv.iPeriodicalLength = ((YFCElement) rootNode)
					.getIntAttribute("PeriodicalLength");
			if (oInv.iPeriodicalLength < 0 || oInv.iPeriodicalLength > 2) {
				oInv.iPeriodicalLength = 0;
			}
			oInv.dRequiredQty = ((YFCElement) rootNode)
					.getDoubleAttribute("RequiredQty");

			oInv.sCalculateProjectedOnhandQty = ((YFCElement) rootNode)
					.getAttribute("CalculateProjectedOnhandQty");
			// CalculateProjectedOnhandQty is normalized so that anything other than "Y", including
			// a missing attribute, becomes "N".
			if ((oInv.sCalculateProjectedOnhandQty == null)
					|| !YFCCommon.equals(oInv.sCalculateProjectedOnhandQty, "Y"))
				oInv.sCalculateProjectedOnhandQty = "N";

			// Call Availability manager function
			cat.beginTimer("AvailabilityManager.getATP");
			if (YFCLogManager.verboseEnabled) {
				cat.verbose("Parameters :" + oInv.sItemId + ":"
						+ oInv.sProductClass + ":" + oInv.sUOM + ":"
						+ String.valueOf(oInv.iPeriodicalLength) + ":"
						+ oInv.tRequiredShipDate);
			}
			// The manager call is timed separately, so its cost can be told apart from parsing and
			// XML building in the timer output.
			YFSAvailabilityManagerImpl.getInstance().getATP(oEnv, oInv);
			cat.endTimer("AvailabilityManager.getATP");
			createOutGetATPXMLBuf(oEnv, oInv, outDoc);
			return;
		} finally {
			cat.endTimer("processGetATP");
		}
	}

	// End Standard ATP implementation
	//////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////
	// Begin getCurrentInventory implementation
	private void processGetCurrentInventory(YFSContext oEnv,
			YFCDocument inDoc, YFCNode rootNode, YFCDocument outDoc) {
		// Initializing oInv Struct Pointer
		cat.beginTimer("processGetCurrentInventory");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		// Checks that the root is named getCurrentInventory, reads the common attributes and
		// renders the per-node supply and demand list returned by the manager.
		try {
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.oItem = YFS_Item.newInstance(oEnv);

			// double check if the node name is getCurrentInventory
			if ((rootNode.getNodeType() != 1)
					|| (!YFCUtils.equals(rootNode.getNodeName(),
							"getCurrentInventory"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "getCurrentInventory");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex
						.setAttribute("YFSXMLAPI",
								"processgetCurrentInventory");
				throw ex;
			}

			// call the setInvStruct
			setInvFromElement(oInv, (YFCElement) rootNode);
			// The manager returns one YFSShipNodeSupplyDemand per ship node, which the output
			// writer turns into ShipNode elements.
			List colShipNodeSupplyDemand = YFSAvailabilityManagerImpl
					.getInstance().getCurrentInventory(oEnv, oInv);
			createOutGetCurrentInventoryXML(oEnv, oInv,
					colShipNodeSupplyDemand, outDoc);
		} finally {
			cat.endTimer("processGetCurrentInventory");
		}

	}

	// End getCurrentInventory implementation
	//////////////////////////////////////////////////////////////////////////////

	// Begin getReservation implementation
	//////////////////////////////////////////////////////////////////////////////
	public void processGetReservation(YFSContext oEnv,
			YFCNode rootNode, YFCDocument outDoc) {
		// Initializing oInv Struct Pointer
		cat.beginTimer("processGetReservation");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			// The reservation list starts empty and is filled by the manager's getReservation
			// before it is rendered.
			List InvReservationList;
			InvReservationList = new ArrayList();
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.oItem = YFS_Item.newInstance(oEnv);

			// double check if the node name is getReservation
			if ((rootNode.getNodeType() != 1)
					|| (!YFCUtils.equals(rootNode.getNodeName(),
							"getReservation"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ", "getReservation");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI", "processGetATP");
				throw ex;
			}

			// call the setInvStruct
			setInvFromElement(oInv, (YFCElement) rootNode);
			// Call Availability manager function

			YFSAvailabilityManagerImpl.getInstance().getReservation(oEnv,
					oInv, InvReservationList);
			// Reservations are written in the order the manager added them.
			createOutGetReservationXMLBuf(oEnv, oInv, outDoc,
					InvReservationList);
			return;
		} finally {
			cat.endTimer("processGetReservation");
		}

	}

	// End getReservation implementation
	//////////////////////////////////////////////////////////////////////////////

	public void processReserveItemInventory(YFSContext oEnv,
			YFCDocument inDoc, YFCNode rootNode, YFCDocument outDoc) {
		// Parses a ReserveItemInventory request, checks the ship date and quantity, sets the
		// reservation options, has the manager reserve and writes the result with status "1000".
		// The CheckInventory flag that was used is added to the output root.
		cat.beginTimer("processReserveItemInventory");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(rootNode) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try {
			String partialFlag = new String();
			
			YFSAvailabilityManagerImpl oAvailabilityManager = YFSAvailabilityManagerImpl
					.getInstance();
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.oItem = YFS_Item.newInstance(oEnv);
			//every call to ReserveItemInventory is only for one item
 
			// double check if the node name is ReserveItemInventory
			if ((rootNode.getNodeType() != 1)
					|| (!YFCUtils.equals(rootNode.getNodeName(),
							"ReserveItemInventory"))) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Root Node ",
						"ReserveItemInventory");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				ex.setAttribute("YFSXMLAPI",
						"processReserveItemInventory");
				throw ex;
			}
			setInvFromElement(oInv, (YFCElement) rootNode);
			{
				YDate tToday;
				tToday = YDate.newDate(oEnv.getDBDate().getTime());
				// Today is taken from the database clock and moved to the start of the day, so any
				// ship date today is accepted and any earlier one fails with YFSI10013.
				tToday.setBeginOfDay();
				// a ship date in the past is rejected
				if (oInv.tRequiredShipDate != null) {
					if (!oInv.tRequiredShipDate.gte(tToday)) {
						YFCException ex = new YFCException("YFSI10013");
						ex.setAttribute("ShipDate",
								oInv.tRequiredShipDate.getString());
						ex.setAttribute("YFSXMLAPI",
								"processReserveItemInventory");
						throw ex;
					}
				}
				// QtyToBeReserved must be above zero or YFS10402 is thrown. reserveItemInventory
				// only calls this method when the value is positive, so the check guards direct
				// callers.
				oInv.dRequiredQty = ((YFCElement) rootNode)
						.getDoubleAttribute("QtyToBeReserved");
				partialFlag = ((YFCElement) rootNode)
						.getAttribute("ReserveIfPartial");					

				String checkInventoryFlag = ((YFCElement) rootNode).getAttribute("CheckInventory");
				//retrieve expiration date.
				oInv.reserveExpirationDate = ((YFCElement) rootNode).getYTimestampAttribute("ExpirationDate");
				
				// Both safety factors default to applied and are turned off only by an explicit
				// "N" in the matching attribute.
				oInv.bApplyOnhandSafetyFactor = true;
				oInv.bApplyFutureSafetyFactor = true;
				
				if (oInv.dRequiredQty <= 0)
					throw new YFCException("YFS10402");
				if ("Y".equalsIgnoreCase(partialFlag))
					oInv.bReserveIfPartial = true;
			
				// Inventory checking is turned off only by CheckInventory "N" in either case;
				// otherwise bCheckInventory keeps the struct's value.
				if ("N".equalsIgnoreCase(checkInventoryFlag))
					oInv.bCheckInventory = false;
				

				if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ApplyOnhandSafetyFactor")))
					oInv.bApplyOnhandSafetyFactor = false;
				if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ApplyFutureSafetyFactor")))
					oInv.bApplyFutureSafetyFactor = false;				

				// null is passed as the manager's third argument.
				oAvailabilityManager
						.reserveItemInventory(oEnv, oInv, null);
				createOutReserveXMLBuf(oInv, "1000", partialFlag, outDoc);
				YFCElement outRoot = outDoc.getDocumentElement();
				outRoot.setAttribute("CheckInventory", oInv.bCheckInventory);
				return;
			}
		} finally {
			cat.endTimer("processReserveItemInventory");
		}
	};

	// Validates the request, reserves when QtyToBeReserved is positive and then always runs the
	// cancellation step. A single request can therefore reserve, cancel or both. For example,
	// QtyToBeReserved 0 with QtyToBeCancelled 5 skips the reservation, and handleCancellations
	// creates the output root.
	public void reserveItemInventory(YFSContext oEnv, YFCDocument inDoc,
			YFCDocument outDoc, YFCDocument errDoc) {
		cat.beginTimer("reserveItemInventory");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(outDoc) + ":"
					+ YFCLogUtil.toString(errDoc));
		}
		try {
			YFCNode rootNode = null;
			rootNode = (YFCNode) (inDoc.getDocumentElement());
			// Validation runs first, so a bad root, a missing quantity or an unknown ship node
			// fails before any reservation or cancellation.
			validationForReserveItemInventory(oEnv, rootNode);
			
			if (inDoc.getDocumentElement().getDoubleAttribute("QtyToBeReserved") > 0)
				processReserveItemInventory(oEnv, inDoc, rootNode, outDoc);
			// Cancellation runs after the reservation so its results are merged onto the
			// ReserveItemInventory root that the reservation wrote.
			handleCancellations(oEnv, inDoc, inDoc.getDocumentElement(), outDoc);
		} finally {
			cat.endTimer("reserveItemInventory");
		}
	}

	// Rejects a root not named ReserveItemInventory with YFS10013, a request with neither
	// QtyToBeReserved nor QtyToBeCancelled with YFS10416, a missing ShipNode with YFS10049, and a
	// ship node with no database record with YFS10048.
	private void validationForReserveItemInventory(YFSContext oEnv,
			YFCNode rootNode) {
		cat.beginTimer("validationForReserveItemInventory");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode));
		}
		try {
			if ((rootNode.getNodeType() != 1)
					|| (!YFCUtils.equals(rootNode.getNodeName(),
							"ReserveItemInventory"))) {
				YFCException ex = new YFCException("YFS10013");
				// throw the YFS10013 exception
				ex.setAttribute("Expected Root Node ",
						"ReserveItemInventory");
				ex
						.setAttribute(" Actually received Node ", rootNode
								.getNodeName());
				throw ex;

			}
			YFCElement root = (YFCElement) rootNode;
			if (YFCUtils.isVoid(root.getAttribute("QtyToBeReserved"))
					&& YFCUtils.isVoid(root.getAttribute("QtyToBeCancelled"))) {
				YFCException ex = new YFCException("YFS10416");
				throw ex;
			}
			if (YFCUtils.isVoid(root.getAttribute("ShipNode"))){
				YFCException ex = new YFCException("YFS10049");
				throw ex;				
			}
			YFS_Ship_Node oShipNode;
			// The ship node must exist as a record found by primary key through the ship node DB
			// home.
			oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, root.getAttribute("ShipNode"));
			if (oShipNode == null)
				throw new YFCException("YFS10048", root.getAttribute("ShipNode"));				
		} finally {
			cat.endTimer("validationForReserveItemInventory");
		}
	}
	
	// Runs the cancellation part of a reserve request and records its outcome on the output root.
	// When nothing was reserved, a ReserveItemInventory root with empty status and zero quantities
	// is created first. A cancel quantity of zero or less writes zeros for both cancel quantities
	// and stops.
	private void handleCancellations(YFSContext oEnv, YFCDocument inDoc,
			YFCElement root, YFCDocument outDoc) {
		
		cat.beginTimer("handleCancellations");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"
					+ YFCLogUtil.toString(root) + ":"
					+ YFCLogUtil.toString(outDoc));
		}
		try
		{	
			YFCElement outputRoot = outDoc.getDocumentElement();
			if (outputRoot==null) {
				//in cancelation only case when the root node doesnt exist
				outputRoot = outDoc.createElement("ReserveItemInventory");
				outputRoot.setAttribute("ReservationStatus", "");
				outputRoot.setAttribute("ReserveIfPartial", "");
				outputRoot.setQtyAttribute("QtyToBeReserved", 0);
				outputRoot.setQtyAttribute("ReservedQty", 0);
				outDoc.appendChild(outputRoot);
			}
			double qtyCancelled = root.getDoubleAttribute("QtyToBeCancelled");
			if (qtyCancelled <= 0) {
				outputRoot.setQtyAttribute("CancelledQty", 0);
				outputRoot.setQtyAttribute("QtyToBeCancelled", 0);
				return;
			}
			// All of the request's attributes are copied onto a new CancelReservation document, so
			// processCancelReservation sees the same item, ship node and reservation id with the
			// name it requires.
			YFCDocument tempInDoc = YFCDocument.createDocument("CancelReservation");
			tempInDoc.setLocale(inDoc.getLocale());
			YFCElement tempRoot = tempInDoc.getDocumentElement();
			tempRoot.setAttributes(root.getAttributes());
			YFCDocument tempOutDoc = YFCDocument.createDocument();
			tempOutDoc.setLocale(oEnv.getYFCLocale());
			// processCancelReservation applies its own checks, such as a negative quantity, and
			// throws before anything is merged into outDoc.
			processCancelReservation(oEnv, tempInDoc, tempRoot, tempOutDoc);
			YFCElement tempoutRoot = tempOutDoc.getDocumentElement();
			// Every attribute of the cancel output is copied onto the reserve output root,
			// replacing any with the same name, such as ShipNode or OrganizationCode. The two
			// quantities are then set again as quantity attributes.
			outputRoot.setAttributes(tempoutRoot.getAttributes());
			outputRoot.setQtyAttribute("CancelledQty", tempoutRoot.getDoubleAttribute("CancelledQty"));		
			outputRoot.setQtyAttribute("QtyToBeCancelled", tempoutRoot.getDoubleAttribute("QtyToBeCancelled"));	
		}finally {
			cat.endTimer("handleCancellations");
		}
	}

	// Writes the Item attributes for the getATP output: the standard item fields without
	// AvailableQty, descriptions, lead time, ATP rule times, period settings, the first bucket's
	// available-to-sell quantity, expired supply, organizations, tracking and segment data.
	// oAtpRule must be set and colATP must not be empty, or the reads below throw.
	private void addItemAttribute(YFSContext oEnv, YFCElement aElm,
			YFS_INVENTORY_MAIN_STRUCT outInvStruct) {
		cat.beginTimer("addItemAttribute");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(aElm) + ":"
					+ YFCLogUtil.toString(outInvStruct));
		}
		try
		{
			appendStandardItemAttrFromInv(aElm, outInvStruct, null);
			// appendStandardItemAttrFromInv always writes AvailableQty here, since no template is
			// passed, so it is removed again; ATP output reports AvailableToSell instead.
			aElm.removeAttribute("AvailableQty");		
			// Without an item record, the descriptions fall back to the values copied from the
			// request into the struct.
			if (outInvStruct.oItem != null) {
				aElm.setAttribute("Description", outInvStruct.oItem.getDescription());
				aElm.setAttribute("ShortDescription", outInvStruct.oItem
						.getShort_Description());
			} else {
				aElm.setAttribute("Description", outInvStruct.sDescription);
				aElm.setAttribute("ShortDescription", outInvStruct.sShortDescription);
			}
			
			aElm.setAttribute("LeadTime", outInvStruct.iLeadTime);
	
			// The ATP rule's processing and advance notification times are truncated to int for
			// the output.
			aElm.setIntAttribute("ProcessingTime", (int)outInvStruct.oAtpRule.getProcessing_Time());
			aElm.setIntAttribute("AdvanceNotificationTime", (int)outInvStruct.oAtpRule.getAdvance_Notification_Time());
			
			aElm.setAttribute("PeriodicalLength", outInvStruct.iPeriodicalLength);
			aElm.setAttribute("EndDate", outInvStruct.tDemandEndDate);
			// AvailableToSell is the available quantity of the first ATP bucket, the same bucket
			// the current inventory sections use.
			aElm.setQtyAttribute("AvailableToSell",
					((YFS_ATP) outInvStruct.colATP.get(0)).dAvailable);
			aElm.setQtyAttribute("TotalExpiredSupply",
					outInvStruct.dTotalExpiredSupply);
			aElm.setAttribute("ShipNode", outInvStruct.sShipNode);
			aElm.setAttribute("OrganizationCode",
					outInvStruct.sOrganizationCode);
	
			// set the inventory organization attribute
			String sInvOrg = "";
			// The inventory organization comes from the inventory item, else from the organization
			// record's inventory organization code, else from the OrganizationCode attribute
			// written just above.
			if (!YFCCommon.isVoid(outInvStruct.oInventoryItem))
				sInvOrg = outInvStruct.oInventoryItem.getOrganization_Code();
			else if (!YFCCommon.isVoid(outInvStruct.oOrganization))
				sInvOrg = outInvStruct.oOrganization
						.getInventory_Organization_Code();
			else
				sInvOrg = aElm.getAttribute("OrganizationCode");
			aElm.setAttribute("InventoryOrganization", sInvOrg);
			aElm.setAttribute("CalculateProjectedOnhandQty",
					outInvStruct.sCalculateProjectedOnhandQty);
			// the item is tracked everywhere unless the ATP has infinite supply
			YFS_ATP oATP = (YFS_ATP) outInvStruct.colATP.get(0);
			String tracked = "Y";
			// TrackedEverywhere is N only when the first ATP bucket reports infinite supply.
			if (oATP.bInfiniteSupply)
				tracked = "N";
			aElm.setAttribute("TrackedEverywhere", tracked);
	
			// tag control and time sensitivity come from the item
			if (outInvStruct.oItem != null) {
				// Tag control and time sensitivity come from the item record; without one, both
				// are reported as N.
				aElm.setAttribute("TagControl", outInvStruct.oItem
						.getTag_Control_Flag());
				aElm.setAttribute("TimeSensitive", outInvStruct.oItem
						.getTime_Sensitive());
			} else {
				aElm.setAttribute("TagControl", "N");
				aElm.setAttribute("TimeSensitive", "N");
			}
			aElm.setAttribute("ConsiderAllSegments",
					outInvStruct.bConsiderAllSegments);
			if (outInvStruct.bConsiderAllSegments) {
				aElm.setAttribute("Segment", "");
				aElm.setAttribute("SegmentType", "");
			} else {
				aElm.setAttribute("Segment", outInvStruct.sSegment);
				aElm.setAttribute("SegmentType",
						outInvStruct.sSegmentType);
			}
		}finally {
			cat.endTimer("addItemAttribute");
		}
	}

	private YFCDataBuf orderBuf = new YFCDataBuf();
	private YFCDataBuf order_PIShipTo = new YFCDataBuf();
	private YFCDataBuf order_PIBillTo = new YFCDataBuf();
	private YFCDataBuf order_PIMarkFor = new YFCDataBuf();
	private YFCDataBuf order_PIContact = new YFCDataBuf();
	private YFCDataBuf creditCardBuf = new YFCDataBuf();
	private YFCDataBuf primaryPaymentBuf = new YFCDataBuf();
	private YFCDataBuf primaryPaymentColBuf = new YFCDataBuf();

	private List colOutStruct = new ArrayList();
	private List colSecondaryPaymentBuf = new ArrayList();
	private List colSecondaryPaymentColBuf = new ArrayList();
	private List aOrderLine = new ArrayList();
	private List aOrderInstruct = new ArrayList();
	private List aOrderLineInstruct = new ArrayList();
	private List aOrderReference = new ArrayList();
	private List aOrderLineReference = new ArrayList();
	private List aOrderLine_PIShipTo = new ArrayList();
	private List aOrderLine_PIMarkFor = new ArrayList();
	private List aKitLinesBuf = new ArrayList();
	private List aOrderCharges = new ArrayList();
	private List aOrderTaxes = new ArrayList();
	private List aOrderLineCharges = new ArrayList();
	private List aOrderLineTaxes = new ArrayList();
	private boolean xmlParserInitialized;

	// Removes the create and modify user, program and timestamp attributes and the lock id from a
	// rendered element, so tag output shows only the tag's own data.
	private void removeHouseKeepingFields(YFCElement oElem) {

		oElem.removeAttribute("Createprogid");
		oElem.removeAttribute("Createts");
		oElem.removeAttribute("Createuserid");

		oElem.removeAttribute("Lockid");

		oElem.removeAttribute("Modifyprogid");
		oElem.removeAttribute("Modifyts");
		oElem.removeAttribute("Modifyuserid");
	}
}
