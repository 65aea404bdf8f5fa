/*
 * Turns inventory API requests into calls on the inventory managers and turns their results back
 * into XML. Each entry point checks the root element name and copies the input attributes into a
 * new YFS_INVENTORY_MAIN_STRUCT, in most cases through setInvFromElement. It then passes the
 * struct to an availability or reservation manager from INVFactory, and a createOut* builder
 * renders the filled struct. The builders share addBreakup, which groups supply or demand records
 * into YFS_QUANTITY_BREAKUP_STRUCT totals. They also share one template rule: a missing template,
 * or one with no attributes, writes every attribute. List reservations are merged per key, sorted,
 * and replayed one child document at a time through reserveItemInventory, which reserves first and
 * cancels second. Cached reservation pool consumption is persisted at the end unless the
 * yfs.persitCapacityAdjustments property is true.
 */
package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFS_ATP;
import com.pelmevel.inv.business.inventory.YFS_QUANTITY_BREAKUP_STRUCT;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Order_Line_Schedule;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.util.YFCConfigurator;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import com.pelmevel.inv.business.inventory.YFSShipNodeSupplyDemand;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Kit_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Kit_Item;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import java.util.Collection;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.inv.INVInventoryNodeControlManager;
import com.pelmevel.yfc.util.YFCDataBuf;
import java.util.HashMap;
import org.w3c.dom.Node;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReservationDBHome;
import com.pelmevel.shared.inv.INVReserveInventoryItemComparator;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.yfc.util.YFCDateUtils;
import java.util.HashSet;
import java.util.Set;


/**
 * Besides the XML API methods, the class is a Comparator over YFS_Order_Line objects through
 * compare. The API methods build a fresh inventory struct and fresh documents per call, so they
 * pass data between helpers through arguments rather than through instance fields.
 */
public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts, YFSConsts, YFSStatusDefns, YFSTransactionEvents, YFSFieldSizes, Comparator {

	/**
	 * The one static logger shared by every method. Most methods bracket their work with
	 * beginTimer and endTimer on it, usually in a finally block, so the timer closes even when an
	 * exception is thrown.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSXMLAPI.class);
	public YFSXMLAPI() {
		cat.debug("YFSXMLAPI");
	}
	/**
	 * Orders order lines by item, product class and unit of measure.
	 */
	@Override
	public int compare(Object o1, Object o2) {

		cat.beginTimer("compare");
		if (cat.isVerboseEnabled()) {
			cat.verbose(	"Parameters:" + YFCLogUtil.toString(o1) + ":" + YFCLogUtil.toString(o2));
		}
		try {
			// Both arguments must be YFS_Order_Line, or the cast throws ClassCastException. Each
			// side builds one sort key from item, product class and UOM, with a null field treated
			// as empty. Each part is brought to a fixed width of 40, 10 and 40 characters, so the
			// parts sit at the same offsets in both keys. Comparing the keys therefore compares
			// item first, then product class, then UOM.
			String item1 = ((YFS_Order_Line) o1).getItem_Id();
			if (item1 == null)
				item1 = "";
			item1 = YFCUtils.RPAD(item1, 40);
			String pc1 = ((YFS_Order_Line) o1).getProduct_Class();
			if (pc1 == null)
				pc1 = "";
			pc1 = YFCUtils.RPAD(pc1, 10);
			String uom1 = ((YFS_Order_Line) o1).getUom();
			if (uom1 == null)
				uom1 = "";
			uom1 = YFCUtils.RPAD(uom1, 40);
			String key1 = item1 + pc1 + uom1;

			String item2 = ((YFS_Order_Line) o2).getItem_Id();
			if (item2 == null)
				item2 = "";
			item2 = YFCUtils.RPAD(item2, 40);
			String pc2 = ((YFS_Order_Line) o2).getProduct_Class();
			if (pc2 == null)
				pc2 = "";
			pc2 = YFCUtils.RPAD(pc2, 10);
			String uom2 = ((YFS_Order_Line) o2).getUom();
			if (uom2 == null)
				uom2 = "";
			uom2 = YFCUtils.RPAD(uom2, 40);
			String key2 = item2 + pc2 + uom2;

			// Only the sign of compareStrings is used and mapped to -1, 0 or 1. For example, item
			// "A" with class "X" against item "A" with class "Y" gives keys that match in their
			// first 40 characters and differ at the product class, so the first line sorts ahead.
			if (YFCUtils.compareStrings(key1, key2) < 0)
				return -1;
			else if (YFCUtils.compareStrings(key1, key2) == 0)
				return 0;
			else
				return 1;
		} finally {
			cat.endTimer("compare");
		}
	}

	@Override
	public boolean equals(Object other) {
		return false;
	}

	/**
	 * Writes one AvailableToPromiseInventory element per YFS_ATP period in oInv.colATP. Each
	 * carries the period totals plus four breakup lists: Supplies, Demands, Shortages and
	 * Availability. Inventory item XML is attached per breakup entry from its sInventoryItemKey
	 * through the INV cache. Above integration phase 2, supply and availability entries instead
	 * all get the one item built from the struct values.
	 */
	public void addATPInventoryNodes(YFSContext oEnv, YFCElement parent,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		cat.beginTimer("addATPInventoryNodes");
		try {
			List colATP = oInv.colATP;

			YFS_Inventory_Item oInvItemInstance = null;
			// The integration phase is checked once for the inventory item organization, and the
			// result drives every period and breakup below.
			boolean bIVIntegrationEnabled = YFCDoubleUtils.greaterThanEqualTo(INVFactory.getInstance().getInventoryVisibilityIntegrationPhase(oEnv, oInv.getInvItemOrg()), 2);
			if(bIVIntegrationEnabled) {
				// With inventory visibility integration the item is built from the struct values
				oInvItemInstance = oInv.getInvItemInstanceFromStructValues(oEnv);
			}
			for (int iCount = 0; iCount < colATP.size(); iCount++) {

				YFCElement atpElm = parent
						.createChild("AvailableToPromiseInventory");
				YFS_ATP oTempATP = (YFS_ATP) colATP.get(iCount);

				// "Today" comes from the database date, not the JVM clock. A period whose start
				// date is at or before the low date is open-ended, so it is reported as starting
				// today.
				YDate tToday = YDate.newDate(oEnv.getDBDate().getTime());
				YDate oLowDate = YDate.getLowDate();
				if (oLowDate.gte(oTempATP.tStartDate, false)) {
					atpElm.setAttribute("FromDate", tToday);
				} else {
					atpElm.setAttribute("FromDate", oTempATP.tStartDate);
				}

				atpElm.setAttribute("EndDate", oTempATP.tEndDate);
				atpElm.setQtyAttribute("Supply", oTempATP.dSupply);
				atpElm.setQtyAttribute("Demand", oTempATP.dDemand);
				atpElm.setQtyAttribute("Available", oTempATP.dAvailable);
				atpElm.setQtyAttribute("Shortage", oTempATP.dShortage);
				// The reported projected on-hand quantity leaves out future supply. For example, a
				// projected quantity of 120 with 20 future supply is written as 100.
				atpElm.setQtyAttribute("ProjectedOnhandQty", oTempATP.getProjectedOnhandQty()-oTempATP.dFutureSupplyQty);

				atpElm.setQtyAttribute("AccumulatedShortage", oTempATP.getAccumulatedShortage());

				YFCElement supElm = atpElm.createChild("Supplies");

				for (int iCount1 = 0; iCount1 < oTempATP.colSupplyBreakup
						.size(); iCount1++) {

					YFCElement sElm = supElm
							.createChild("Supply");
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colSupplyBreakup
							.get(iCount1);

					sElm
							.setAttribute("SupplyType",
									oTempQuantityBreakUP.sType);
					sElm.setAttribute("OrganizationCode",
							oTempQuantityBreakUP.sOrganizationCode);
					sElm.setQtyAttribute("Quantity", oTempQuantityBreakUP.dQuantity);
					
					if(bIVIntegrationEnabled) {
						// With integration, every supply entry gets the same item XML, whatever
						// key the entry carries. A null oInvItemInstance here would throw, so the
						// struct must be able to build the item.
						sElm.appendChild(oInvItemInstance.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					} else if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oTempQuantityBreakUP.sInventoryItemKey);
						sElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}
				}

				YFCElement demElm = atpElm.createChild("Demands");

				for (int iCount2 = 0; iCount2 < oTempATP.colDemandBreakup
						.size(); iCount2++) {

					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colDemandBreakup
							.get(iCount2);

					YFCElement dElm = demElm
							.createChild("Demand");
					dElm.setAttribute("DemandType",
							oTempQuantityBreakUP.sType);
					dElm.setAttribute("OrganizationCode",
							oTempQuantityBreakUP.sOrganizationCode);
					dElm.setQtyAttribute("Quantity", oTempQuantityBreakUP.dQuantity);

					// Demand and shortage entries always take the key lookup path, even when
					// integration is on, and are skipped only when they carry no key.
					if (!YFCCommon
							.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oTempQuantityBreakUP.sInventoryItemKey);
						// All elements created here belong to one owner document, so using
						// supElm's owner for demand children builds nodes in the same document.
						dElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}
				}

				YFCElement shrtElm = atpElm.createChild("Shortages");
				for (int iCount3 = 0; iCount3 < oTempATP.colShortageBreakup.size(); iCount3++) {

					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colShortageBreakup
							.get(iCount3);

					YFCElement sElm = shrtElm
							.createChild("Shortage");
					sElm.setAttribute("DemandType",
							oTempQuantityBreakUP.sType);
					sElm
							.setQtyAttribute("Quantity",
									oTempQuantityBreakUP.dQuantity);

					if (!YFCCommon
							.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oTempQuantityBreakUP.sInventoryItemKey);
						
						sElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}
				}

				YFCElement availElm = atpElm
						.createChild("Availability");
				for (int iCount4 = 0; iCount4 < oTempATP.colAvailableBreakup
						.size(); iCount4++) {

					YFCElement avElm = availElm
							.createChild("Available");
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colAvailableBreakup
							.get(iCount4);
					avElm.setAttribute("SupplyType",
							oTempQuantityBreakUP.sType);
					avElm
							.setQtyAttribute("Quantity",
									oTempQuantityBreakUP.dQuantity);
					
					if(bIVIntegrationEnabled) {
						avElm.appendChild(oInvItemInstance.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					} else if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oTempQuantityBreakUP.sInventoryItemKey);
						avElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}
				}
			}

		} finally {
			cat.endTimer("addATPInventoryNodes");
		}
	}

	/**
	 * Merges one quantity into colQtyBreakup, keyed on type, organization code and inventory item
	 * key, and returns the entry it touched. A matching entry gets dQuantity and dAvailableQty
	 * added, and obj appended to its colObjects. Otherwise a new entry is appended at the end, so
	 * the list keeps first-seen order. For example, adding (ONHAND, ORG1, K1, 5) and then (ONHAND,
	 * ORG1, K1, 3) leaves one entry of 8 holding two objects. The search is linear, so grouping n
	 * records costs up to n squared comparisons.
	 */
	public YFS_QUANTITY_BREAKUP_STRUCT addBreakup(YFSContext oEnv, String sType,
			String sOrgCode, double dQuantity, double dAvailableQty,
			Object obj, String sInventoryItemKey, List colQtyBreakup) {
		cat.beginTimer("addBreakup");
		YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = null;
		boolean bFound = false;
		int i = 0;

		try {
			while (i < colQtyBreakup.size()) {
				oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(i);
				if (YFCUtils.equals(oQtyBreakup.sType, sType)
						&& YFCUtils.equals(oQtyBreakup.sOrganizationCode,
								sOrgCode)
						&& YFCCommon.equals(oQtyBreakup.sInventoryItemKey,
								sInventoryItemKey)) {

					bFound = true;
					// Quantities accumulate in place on the shared entry, so the caller's list
					// reflects every earlier call.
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

			// A new entry stores the organization code and item key only when they are not void,
			// so those fields keep the struct's defaults for void inputs.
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
				colQtyBreakup.add(oQtyBreakup);
			}

			return oQtyBreakup;
		} finally {
			cat.endTimer("addBreakup");
		}
	}

	/**
	 * Writes an InventoryCalculator element only when colInventoryCalc is non-null. RequiredQty
	 * goes on the element, and each calculator entry becomes one Inventory child with a date and
	 * an available quantity.
	 */
	public void addCalculatorNodes(YFSContext oEnv, YFCElement parent,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		cat.beginTimer("addCalculatorNodes");
		try {
			if (oInv.colInventoryCalc != null) {
				YFCElement invcElm = parent
						.createChild("InventoryCalculator");
				invcElm.setQtyAttribute("RequiredQty", oInv.dRequiredQty);
				for (int iCount = 0; iCount < oInv.colInventoryCalc.size(); iCount++) {

					YFS_INVENTORY_CALCULATOR oTempCalc = (YFS_INVENTORY_CALCULATOR) oInv.colInventoryCalc
							.get(iCount);

					YFCElement inElm = invcElm.createChild("Inventory");
					// Only the first eight characters of sDate are parsed as the date. A shorter
					// string makes substring throw StringIndexOutOfBoundsException.
					YDate tmpDate = YDate.newDate(oTempCalc.sDate.substring(0,
							8));
					YDate tToday = YDate.newDate(oEnv.getDBDate()
							.getTime());
					tToday.setBeginOfDay();

					// A low date stands for "no date", and is shown as the start of today taken
					// from the database date.
					if (YDate.getLowDate().equals(tmpDate))
						inElm.setAttribute("Date", tToday);
					else
						inElm.setAttribute("Date", tmpDate);

					inElm.setQtyAttribute("AvailableQuantity", oTempCalc.dQty);
				}
			}
		} finally {
			cat.endTimer("addCalculatorNodes");
		}
	}

	/**
	 * Feeds InventoryTotals: every supply record of every ATP period is pooled, then grouped and
	 * totalled by addFilteredSupplyToXML.
	 */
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

	/**
	 * Feeds CurrentInventory. Only the first ATP period is read, and only supplies whose ETA
	 * equals the low date are kept. colATP must hold at least one period, or get(0) throws.
	 */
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

	/**
	 * Groups the given supplies by supply type, organization and item key, and writes TotalSupply
	 * plus one Supply child per group. Supplies with INFINITE availability are left out of both
	 * the total and the groups.
	 */
	private void addFilteredSupplyToXML(YFSContext oEnv, YFCElement supElm,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colFilteredSupply) {
		cat.beginTimer("addFilteredSupplyToXML");
		if (cat.isVerboseEnabled()) {
			cat.verbose(	"Parameters:" + YFCLogUtil.toString(supElm) + ":" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(colFilteredSupply));
		}
		try {
			List colQtyBreakup = new ArrayList();
			double dTotal = 0.0;

			for (int iCount = 0; iCount < colFilteredSupply.size(); iCount++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) colFilteredSupply
						.get(iCount);

				if (!YFCUtils.equals(oSupply.getAvailability_Type(),
						"INFINITE")) {

					double dRawAvailability = 0.00;
					String sOrg = "";
					// From integration phase 2 on, the organization is always the struct's
					// inventory item org. Without an inventory item the whole quantity counts;
					// with one, only the part allocated to that org counts.
					if(YFCDoubleUtils.greaterThanEqualTo(INVFactory.getInstance().getInventoryVisibilityIntegrationPhase(oEnv, oInv.getInvItemOrg()), 2)) {
						// Without an inventory item the whole supply quantity counts,
						// otherwise only the part allocated to the caller org
						dRawAvailability = (YFCCommon.isVoid(oSupply.getInvItem())) ?
							oSupply.getQuantity() :
							oSupply.getSupplyQtyAllocatedToCallerOrg(oInv.getInvItemOrg());
						sOrg = oInv.getInvItemOrg();
					} 
					else 
					{
						// Below phase 2, oInv.oInventoryItem must be non-null. A supply without
						// its own item uses the full quantity under the struct item's org.
						// Otherwise it uses the caller-org allocation under the supply item's org,
						// falling back to the struct item's org when that is blank.
						if (YFCCommon.isVoid(oSupply.getInvItem())) {
							dRawAvailability = oSupply.getQuantity();
							sOrg = oInv.oInventoryItem.getOrganization_Code();
					 } 		
					else {
							dRawAvailability = oSupply
								.getSupplyQtyAllocatedToCallerOrg(oInv.oInventoryItem.getOrganization_Code());
							sOrg = oSupply.getInvItem()
								.getOrganization_Code();
							if (YFCUtils.isVoid(sOrg))
								sOrg = oInv.oInventoryItem
									.getOrganization_Code();
						}
					}
					addBreakup(oEnv, oSupply.getSupply_Type(), sOrg,
							dRawAvailability, 0.00, oSupply, oSupply.getInventory_Item_Key(),
							colQtyBreakup);

					// For example, a 10-unit ONHAND supply and a 5-unit PO supply give TotalSupply
					// 15 and two Supply children.
					dTotal += dRawAvailability;
				}
			}

			// The phase is evaluated again after the loop, so the grouping pass and the output
			// pass can each read it separately.
			supElm.setQtyAttribute("TotalSupply", dTotal);
			boolean bIVIntegrationEnabled = YFCDoubleUtils.greaterThanEqualTo(INVFactory.getInstance().getInventoryVisibilityIntegrationPhase(oEnv, oInv.getInvItemOrg()), 2);
			for (int iCount = 0; iCount < colQtyBreakup.size(); iCount++) {
				YFCElement aElm = supElm.createChild("Supply");
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(iCount);
				aElm.setAttribute("SupplyType", oQtyBreakup.sType);
				aElm.setAttribute("OrganizationCode", oQtyBreakup.sOrganizationCode);
				aElm.setQtyAttribute("Quantity", oQtyBreakup.dQuantity);
								
				// With integration, the item XML comes from the first grouped supply's own
				// inventory item object rather than from a cache lookup, and is skipped when that
				// object is null.
				if(bIVIntegrationEnabled) {
					if(!oQtyBreakup.colObjects.isEmpty()) {
						YFS_Inventory_Supply oSupplyObj = (YFS_Inventory_Supply)(oQtyBreakup.colObjects.get(0));
						
						YFS_Inventory_Item oInvItem = oSupplyObj.getInvItem();
						if(oInvItem != null) {
							aElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
						}
					}
				} else if (!YFCCommon.isVoid(oQtyBreakup.sInventoryItemKey)) {
					YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oQtyBreakup.sInventoryItemKey);
					aElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
				}
			}
		} finally {
			cat.endTimer("addFilteredSupplyToXML");
		}
	}

	/**
	 * Feeds InventoryTotals demand by pooling the demand of every ATP period. The caller org is
	 * the inventory item's org, or the inventory organization's code when no inventory item is
	 * set.
	 */
	private void addDemandNodes(YFSContext oEnv, YFCElement demElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {

		cat.beginTimer("addDemandNodes");
		try {
			List colFilteredDemand = new ArrayList();
			for (int i = 0; i < outINVStruct.colATP.size(); i++) {
				YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(i);
				colFilteredDemand.addAll(oATP.colDemand);
			}
			String sInvOrg = YFCCommon.isVoid(outINVStruct.oInventoryItem) ?
				outINVStruct.oInventoryOrganization.getOrganization_Code() :
				outINVStruct.oInventoryItem.getOrganization_Code();

			addFilteredDemandToXML(oEnv, demElm, colFilteredDemand, sInvOrg);
		} finally {
			cat.endTimer("addDemandNodes");
		}
	}

    /** Logger. */

    /**
     * Adds the current demand under the given demand element and sets the
     * TotalOrders attribute.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param demElm
     *            Demand element.
     * @param outINVStruct
     *            Inventory struct holding the ATP and demand details.
     */
    private void addCurrentDemandNodes(YFSContext oEnv, YFCElement demElm,
            YFS_INVENTORY_MAIN_STRUCT outINVStruct) {
        cat.beginTimer("addCurrentDemandNodes");
        try {
            /**
             * Only demand with a ship date up to today is shown. Reserved
             * quantities are totalled separately.
             */

            List colFilteredDemand = new ArrayList();

            // Only the first ATP entry is used.
            YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(0);
            // Reservations are totalled from the full demand quantity. For example, 10 open demand
            // and 4 RESERVED demand, both due by today, give TotalDemand 14 from the helper and
            // TotalOrders 10.
            double dTotalReservations = 0;

            // Filter out the demand
            for (int i = 0; i < oATP.colDemand.size(); i++) {
                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oATP.colDemand
                        .get(i);
                // Only demand due on or before the struct's tToday is counted. Later demand is
                // left out of both totals.
                if (oDemand.getDemand_Ship_Date().lte(outINVStruct.tToday)) {
                    colFilteredDemand.add(oDemand);
                    // Separate out reserved numbers
                    if (YFCUtils.equals(oDemand.getDemand_Type(), "RESERVED")) {
                        dTotalReservations += oDemand.getQuantity();
                    }
                }
            }
            double dTotalOrders = 0.0;
            String sInvOrg = YFCCommon.isVoid(outINVStruct.oInventoryItem) ? outINVStruct.oInventoryOrganization
                    .getOrganization_Code()
                    : outINVStruct.oInventoryItem.getOrganization_Code();
            double dTotalQuantity = addFilteredDemandToXML(oEnv, demElm,
                    colFilteredDemand, sInvOrg);
            dTotalOrders = dTotalQuantity - dTotalReservations;
            // Total orders is the filtered demand less the reservations.
            demElm.setQtyAttribute("TotalOrders", dTotalOrders);
        } finally {
            cat.endTimer("addCurrentDemandNodes");
        }
    }

    /**
     * Adds one Demand element per demand breakup under the given element and
     * sets the TotalDemand attribute.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param demElm
     *            Element the demand is added to.
     * @param colDemand
     *            List of inventory demand records.
     * @param sCallerOrg
     *            Organization of the caller.
     * @return The total demand quantity.
     */
    public double addFilteredDemandToXML(YFSContext oEnv, YFCElement demElm,
            List colDemand, String sCallerOrg) {
        // Returns the same total it writes as TotalDemand, so addCurrentDemandNodes can derive
        // TotalOrders from it. Unlike the supply version, no demand type is excluded and there is
        // no integration-phase branch.
        cat.beginTimer("addFilteredDemandToXML");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(demElm) + ":"
                    + YFCLogUtil.toString(colDemand));
        try {
            List colQtyBreakup = new ArrayList();
            double dTotal = 0;
            for (int iCount = 0; iCount < colDemand.size(); iCount++) {

                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) colDemand
                        .get(iCount);
                double dRawShortage = 0.0;
                String sOrg = "";
                // Demand without an inventory item counts whole under the caller org. Otherwise
                // only the quantity allocated to the caller org counts, under the demand item's
                // org, or under the caller org when that is blank.
                if (YFCCommon.isVoid(oDemand.getInvItem())) {
                    dRawShortage = oDemand.getQuantity();
                    sOrg = sCallerOrg;
                } else {
                    dRawShortage = oDemand
                            .getDemandQtyAllocatedToCallerOrg(sCallerOrg);
                    sOrg = oDemand.getInvItem().getOrganization_Code();
                    if (YFCUtils.isVoid(sOrg)) {
                        sOrg = sCallerOrg;
                    }
                }
                // Available quantity is passed as 0, because only the grouped demand quantity is
                // reported here.
                addBreakup(oEnv, oDemand.getDemand_Type(), sOrg, dRawShortage,
                        0, oDemand, oDemand.getInventory_Item_Key(),
                        colQtyBreakup);
                dTotal += dRawShortage;
            }
            // Output the list of demands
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


    /**
     * Cancels reservations as given in the input document.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param inDoc
     *            Input Document.
     * @param outDoc
     *            Output Document.
     * @param errDoc
     *            Error Document.
     */
    public void cancelReservation(YFSContext oEnv, YFCDocument inDoc,
            YFCDocument outDoc, YFCDocument errDoc) {
        cat.beginTimer("cancelReservation");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" +
                    YFCLogUtil.toString(inDoc) +
                    ":" +
                    YFCLogUtil.toString(outDoc)
                    + ":" +YFCLogUtil.toString(errDoc)) ;
        try {
            YFCElement rootNode=null;
            // The input root is changed in place, so processCancelReservation and the caller both
            // see the filled-in OrganizationCode.
            rootNode = (YFCElement) (inDoc).getDocumentElement();
            // Default the organization to the calling organization's inventory organization
            if (!YFCCommon.isVoid(rootNode.getAttribute("CallingOrganizationCode"))
                    && YFCCommon.isVoid(rootNode.getAttribute("OrganizationCode"))) {
                YFS_Organization org = YCPFactory.getInstance().getOrganization(oEnv , rootNode.getAttribute("CallingOrganizationCode"));
                if (!YFCCommon.isVoid(org.getInventory_Organization_Code()))
                    rootNode.setAttribute("OrganizationCode", org.getInventory_Organization_Code());
            }
            // The root element is passed both as the document's root and as a node, so the process
            // method can check the node type and name itself.
            processCancelReservation(oEnv , inDoc , (YFCNode)rootNode , outDoc);

            // The cached reservation pool consumption is written only after the whole cancel,
            // including every bundle component, has run. It is written only while
            // yfs.persitCapacityAdjustments is false, which is its default here.
            if (YFCConfigurator.getInstance().getBooleanProperty(
                    "yfs.persitCapacityAdjustments", false) == false) {
                INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
            }
        } finally {
            cat.endTimer("cancelReservation");
        }
    }
    /**
     * Checks the availability of the item given in the input document.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param inDoc
     *            Input Document.
     * @param outDoc
     *            Output Document.
     * @param errDoc
     *            Error Document.
     */

    public void checkAvailability(YFSContext oEnv, YFCDocument inDoc,
            YFCDocument outDoc, YFCDocument errDoc) {
        cat.beginTimer("checkAvailability");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:"
                    + YFCLogUtil.toString(inDoc) + ":"
                    + YFCLogUtil.toString(outDoc) + ":"
                    + YFCLogUtil.toString(errDoc));
        try {
        	YFCNode rootNode=null;
        	// The document root goes in as a generic node. processCheckAvailability checks that it
        	// is a CheckAvailability element before casting it.
        	rootNode = (YFCNode) (inDoc).getDocumentElement();
            processCheckAvailability(oEnv,inDoc,rootNode,outDoc);
        } finally {
            cat.endTimer("checkAvailability");
        }
    }
    
    /**
     * Gets the distribution setup for the item given in the input document.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param inDoc
     *            Input Document.
     * @param outDoc
     *            Output Document.
     * @param errDoc
     *            Error Document.
     */

    public void getDistributionSetup(YFSContext oEnv, YFCDocument inDoc,
            YFCDocument outDoc, YFCDocument errDoc) {
        cat.beginTimer("getDistributionSetup");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":"+ YFCLogUtil.toString(outDoc) +":"+ YFCLogUtil.toString(errDoc));
        try {
        	YFCNode rootNode=null;
        	// Same flow as checkAvailability, but the process method expects a
        	// getDistributionSetup root and returns node-level detail.
        	rootNode = (YFCNode) (inDoc).getDocumentElement();
        	processGetDistributionSetup(oEnv,inDoc,rootNode,outDoc);
        } finally {
            cat.endTimer("getDistributionSetup");
        }
    }   
    /**
     * Creates the XML which is the return value of the cancelReservation API.
     * 
     * @param outDoc
     *            The document to be created.
     * @param sReservationId
     *            The reservation Id.
     * @param sSegment
     *            The Segment.
     * @param sSegmentType
     *            The SegmentType.
     * @param sItemId
     *            The ItemId.
     * @param sProductClass
     *            The ProductClass.
     * @param sUOM
     *            The UOM.
     * @param dQtyToBeChanged
     *            The quantity modification to be done.
     * @param sShipNode
     *            The Ship Node.
     * @param dQtyChanged
     *            The quantity modified.
     */
    public void createOutCancelReservationBuf(YFCDocument outDoc,
            String sReservationId, String sSegment, String sSegmentType,
            String sItemId, String sProductClass, String sUOM,
            double dQtyToBeChanged, String sShipNode, double dQtyChanged) {
        cat.beginTimer("createOutCancelReservationBuf");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(outDoc) + ":"
                   + sReservationId + ":" + sSegment + ":" + sItemId + ":"
                    + sProductClass + ":" + sUOM + ":" + dQtyToBeChanged + ":"
                    + sShipNode + ":" + dQtyChanged);
        try {
            // On an empty output document the CancelReservation element becomes the root.
            // Otherwise it is appended under the existing root, so several calls on one document
            // build a list under the first root.
            YFCElement root = (YFCElement) outDoc.getDocumentElement();
            YFCElement aElm;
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
            // Output the XML
            aElm.setAttribute("ReservationID", sReservationId);
            aElm.setAttribute("ReservationPool", sSegment);
            aElm.setAttribute("ReservationPoolType", sSegmentType);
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
    /**
     * Creates the output Item element for the checkAvailability API.
     * 
     * @param oEnv
     *            Environment object to use in this API.
     * @param oInv
     *            The inventory object to be used.
     * @param outDoc
     *            The output Document.
     */
    public void createOutCheckAvailabilityXML(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
        cat.beginTimer("createOutCheckAvailabilityXML");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
                    + YFCLogUtil.toString(outDoc));
        try {
            // Same root-or-child rule as the cancel output. An empty document gets Item as its
            // root; otherwise Item is appended under the existing root.
            YFCElement root = (YFCElement) outDoc.getDocumentElement();
            YFCElement aElm;
            if (root == null) {
                root = (YFCElement) outDoc.createElement("Item");
                outDoc.appendChild(root);
                aElm = root;
            } else {
                aElm = (YFCElement) outDoc.createElement("Item");
                root.appendChild(aElm);
            }

            // The standard attributes are written first. The explicit settings below then
            // overwrite the quantity, description and segment attributes with the
            // check-availability values.
            appendStandardItemAttrFromInv(aElm,oInv, null);

            // Create other attributes from this struct
            aElm.setQtyAttribute("Quantity", oInv.dAvailableForDateQty);
            // Available is Y only when the manager flagged the required quantity as available.
            // Quantity is the amount available for the date.
            if (oInv.bRequiredQtyAvailable)
                aElm.setAttribute("Available", "Y");
            else
                aElm.setAttribute("Available", "N");
            // Descriptions are written again, and language-specific description nodes are added,
            // only when item details were loaded.
            if (oInv != null && oInv.oItem != null)
            {
            	aElm.setAttribute("Description", oInv.oItem.getDescription());
            	aElm.setAttribute( "ShortDescription", oInv.oItem.getShort_Description());
            	aElm.setAttribute("ExtendedDescription", oInv.oItem.getExtended_Description());
            	YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, aElm, oInv.oItem);
            }
            aElm.setAttribute("ConsiderAllSegments", oInv.bConsiderAllSegments);
            // When all segments are considered, Segment and SegmentType are emitted blank rather
            // than with the input values.
            if (oInv.bConsiderAllSegments == true) {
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
    
    /**
     * Populating the Output for GetDistributionSetup API. 
     */
    public void createOutGetDistributionSetupXML(YFSContext oEnv,
            YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
    	cat.beginTimer("createOutGetDistributionSetupXML");
    	if (cat.isVerboseEnabled())
 			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":"
 					+ YFCLogUtil.toString(outDoc));
    	try {
    		/*Creating the OutputXML*/
    		YFCElement root = (YFCElement) outDoc.createElement("Item");
    		// A new Item root is appended every time, so the output document is expected to start
    		// out empty.
    		outDoc.appendChild(root);
    		appendStandardItemAttrFromInv(root,oInv, null);
    		
    		YFCElement shpElm = (YFCElement) root.createChild("ShipNodes");
    		cat.debug("listsize-->" +oInv.colAllocatableNodes.size());
    		// Sorting changes oInv.colAllocatableNodes in place, using the elements' own natural
    		// ordering. They must therefore be Comparable, and the ShipNode elements appear in
    		// that order.
    		Collections.sort(oInv.colAllocatableNodes);
    		double totalAvailableQty = 0.0;
    		// TotalAvailableQty adds up only the nodes actually written, so with a ShipNode filter
    		// it is that one node's quantity.
    		totalAvailableQty = fillDistributionSetupSupplyDemandDetails(oEnv, oInv , oInv.colAllocatableNodes , shpElm);
    		root.setAttribute("TotalAvailableQty", totalAvailableQty);
    	} finally {
    	cat.endTimer("createOutGetDistributionSetupXML");
    	}
    }
    
    
    /*
     * Sets the standard item attributes on the element; with a template, only
     * the attributes the template has are set.
     */
    private void appendStandardItemAttrFromInv(YFCElement element, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template)
    {
    	// A null template, or a template with no attributes, sets includeAll. In that case
    	// template is never dereferenced below, because includeAll short-circuits each
    	// hasAttribute call.
    	boolean includeAll = false;
    	
    	Map amap = (template == null) ? null : template.getAttributes();
    	if(amap == null || amap.size() == 0) 
    	{
    		 includeAll = true;
    	}
    	if(includeAll || template.hasAttribute("ItemID"))
    		element.setAttribute("ItemID", oInv.sItemId);
    	if(includeAll || template.hasAttribute("ProductClass"))
    		element.setAttribute("ProductClass", oInv.sProductClass);
    	if(includeAll || template.hasAttribute("UnitOfMeasure"))
    		element.setAttribute("UnitOfMeasure", oInv.sUOM);
    	// ConsiderAllNodes Y also blanks DistributionRuleId below, since a single rule does not
    	// apply when all nodes are considered.
    	if(includeAll || template.hasAttribute("ConsiderAllNodes"))
    	{
    		if (oInv.bAcrossAllDistributionRule)
    			element.setAttribute("ConsiderAllNodes", "Y");
    		else
    			element.setAttribute("ConsiderAllNodes", "N");
    	}
    	if(includeAll || template.hasAttribute("DistributionRuleId"))
    	{
	    	if (oInv.bAcrossAllDistributionRule)
	    		element.setAttribute("DistributionRuleId", "");
	        else
	            element.setAttribute("DistributionRuleId", oInv.sDistributionRuleId);
    	}
    	
    	// ConsiderUnassignedDemand echoes b45VersionATPCalc, the flag setInvFromElement fills from
    	// the same input attribute.
    	if(includeAll || template.hasAttribute("ConsiderUnassignedDemand")){
    		if (oInv.b45VersionATPCalc)
            	element.setAttribute("ConsiderUnassignedDemand", "Y");
            else
            	element.setAttribute("ConsiderUnassignedDemand", "N");
    	}
    	
    	if(includeAll || template.hasAttribute("ConsiderInventoryNodeControl"))
    		element.setAttribute("ConsiderInventoryNodeControl", oInv.bConsiderInventoryNodeControl);
    	
    	// Descriptions are skipped entirely when no item was loaded, even if the template asks for
    	// them.
    	if(oInv.oItem != null) {
    		if(includeAll || template.hasAttribute("ShortDescription"))
    			element.setAttribute("ShortDescription", oInv.oItem.getShort_Description());
    		if(includeAll || template.hasAttribute("ExtendedDescription"))
    			element.setAttribute("ExtendedDescription", oInv.oItem.getExtended_Description());
    		if(includeAll || template.hasAttribute("Description"))
    			element.setAttribute("Description", oInv.oItem.getDescription());
        }
    	if(includeAll || template.hasAttribute("ConsiderAllSegments"))
    		element.setAttribute("ConsiderAllSegments", oInv.bConsiderAllSegments);
    	if(includeAll || template.hasAttribute("AvailableQty"))
    		element.setQtyAttribute("AvailableQty", oInv.dAvailableForDateQty);
    	
    	// ConsiderFEFOMatching appears only on supply-details output. Input Y maps to true, and
    	// any other value, including absent, maps to false.
    	if(oInv.bForGetSupplyDetails)		
    	{
    		if(includeAll || template.hasAttribute("ConsiderFEFOMatching"))
    		{
	            boolean bConsiderFEFOMatching = YFCUtils.equals(oInv.sConsiderFEFOMatching, "Y") ? true : false;
	            element.setAttribute("ConsiderFEFOMatching" , bConsiderFEFOMatching);
    		}
    	}	

    	
    }
    
    /*
     * Adds a ShipNode element per allocatable node and returns the total
     * available quantity of the nodes added.
     */
    private double fillDistributionSetupSupplyDemandDetails(YFSContext oEnv, 
	    YFS_INVENTORY_MAIN_STRUCT oInv,List colAllocatableNodes , YFCElement shpElm){
     	cat.beginTimer("fillDistributionSetupSupplyDemandDetails");
    	if (cat.isVerboseEnabled())
     		cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" +
     				YFCLogUtil.toString(colAllocatableNodes) + ":" +
     				YFCLogUtil.toString(shpElm));
     	try {
     		// Adds one ShipNode element per allocatable node, with key, tracked flag, priority and
     		// available quantity, and returns the sum of the quantities written.
     		YFCElement shpNodeElm;
     		boolean sTracked;
     		double totalAvailableQty = 0.0;
     		YFS_Order_Line_Schedule oSchedule = YFS_Order_Line_Schedule.newInstance(oEnv);
     		for (int i =0 ; i < colAllocatableNodes.size(); i++) {
     			YFSAllocateItemShipNode oAllocateStruct=(YFSAllocateItemShipNode)colAllocatableNodes.get(i);
     			// Only a null sShipNode means "all nodes" here. Otherwise only the node with that
     			// exact key is written. getShipNodesXML treats any void value as "all".
     			if (oInv.sShipNode == null || YFCUtils.equals(oInv.sShipNode,oAllocateStruct.getShipNodeKey())) {
     				shpNodeElm = (YFCElement)shpElm.createChild("ShipNode");
     				shpNodeElm.setAttribute("ShipNode", oAllocateStruct.getShipNodeKey());
     				sTracked = oAllocateStruct.getTracked();
     				if (!sTracked) {
     					shpNodeElm.setAttribute("Tracked", "N");
     				} else {
     					shpNodeElm.setAttribute("Tracked", "Y");
     				}
     				shpNodeElm.setAttribute("Priority", YFCUtils.stringfromDouble(oAllocateStruct.getPriority()));
     				// For example, with nodes A (10) and B (5) and sShipNode B, one ShipNode is
     				// written and the method returns 5.
     				totalAvailableQty = totalAvailableQty +  oAllocateStruct.getAvailableQty(oSchedule, ""); //Adding available qty
     				shpNodeElm.setQtyAttribute("AvailableQty",oAllocateStruct.getAvailableQty(oSchedule, ""));
     			}
     		}
     		return totalAvailableQty;
     	} finally {
     		cat.endTimer("fillDistributionSetupSupplyDemandDetails");
     	}
     }

	/**
	 * Builds and returns a new document rather than filling a caller's one. Without a template,
	 * language descriptions and full ShipNodes detail are written. With a template, only its
	 * LanguageDescriptionList and ShipNodes children are acted on, in template order. Every other
	 * child is ignored.
	 */
	public YFCDocument createOutSupplyDetailsXML(YFSContext oEnv,
     		YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
        cat.beginTimer("createOutSupplyDetailsXML");
        if (cat.isVerboseEnabled())
     			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv));
        try {
        		YFCDocument outDoc = YFCDocument.createDocument();
        		YFCElement root = (YFCElement) outDoc.createElement("Item");
        		outDoc.appendChild(root);

        		appendStandardItemAttrFromInv(root,oInv, template);
        		
        		if(template == null)
        		{
        			YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, root, oInv.oItem, null);
        			getShipNodesXML(oEnv,oInv,root,null);
        		}
        		else
        		{
        			YFCIterable children = template.getChildren();
            		// The YFCIterable is used directly as an Iterator through a cast, so the
            		// returned object must implement Iterator as well, or the cast throws.
            		while(((Iterator) children).hasNext()) {
            			YFCElement tmpNode = (YFCElement)((Iterator) children).next();
            			String tagName = tmpNode.getTagName();
            			if("LanguageDescriptionList".equals(tagName)) {
            				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, root, oInv.oItem, tmpNode);
            			}
            			if("ShipNodes".equals(tagName)) {
            				getShipNodesXML(oEnv,oInv,root,tmpNode);
            			}
            			
            		}
        		}
        		
        		return outDoc;
        } finally {
          	cat.endTimer("createOutSupplyDetailsXML");
       	}
     }

	
	/**
	 * Writes a ShipNodes list with one ShipNode per allocatable node, optionally restricted to
	 * oInv.sShipNode. Each node shows key, tracked flag, priority and available quantity, followed
	 * by its Supplies and UnmatchedDemands, all shaped by the ShipNode template when one is given.
	 */
	protected void getShipNodesXML(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFCElement retVal, YFCElement template) {
		// The sort changes oInv.colAllocatableNodes in place, and the elements' natural order
		// fixes the output order.
		Collections.sort(oInv.colAllocatableNodes);
		YFCElement listChild = retVal.getOwnerDocument().createElement("ShipNodes");
		retVal.appendChild(listChild);
		
		// The ShipNode child of the template governs the node attributes and lists which sections
		// to emit.
		YFCElement shipNodeTemplate = 
			template != null ? template.getChildElement("ShipNode", true) : null ;
		boolean includeAll = false;
		Map amap = shipNodeTemplate == null ? null : shipNodeTemplate.getAttributes();
		if (amap == null || amap.size() == 0)
			includeAll = true;		
		
		Iterator nodeIterator = oInv.colAllocatableNodes.iterator();
		while (nodeIterator.hasNext()) {
			YFSAllocateItemShipNode oAllocateStruct = (YFSAllocateItemShipNode) nodeIterator.next();
			// A non-void sShipNode filters the output to that node. Other nodes are skipped
			// without output.
			if (!YFCUtils.isVoid(oInv.sShipNode) && !YFCUtils.equals(oInv.sShipNode, oAllocateStruct.getShipNodeKey()))
				continue;
			
			YFCElement shpNodeElm = listChild.createChild("ShipNode");	
			listChild.appendChild(shpNodeElm);			
			if (includeAll || shipNodeTemplate.hasAttribute("ShipNode")) //template shd have shipNode attr
				shpNodeElm.setAttribute("ShipNode", oAllocateStruct.getShipNodeKey());	
			if (includeAll || shipNodeTemplate.hasAttribute("Tracked")) //template shd have tracked attr
			{
				if (!oAllocateStruct.getTracked())
					shpNodeElm.setAttribute("Tracked", "N");
				else
					shpNodeElm.setAttribute("Tracked", "Y");
			}				
			if (includeAll || shipNodeTemplate.hasAttribute("Priority")) //template shd have priority attr
				shpNodeElm.setAttribute("Priority", YFCUtils.stringfromDouble(oAllocateStruct.getPriority()));
			// The available quantity is asked for with a null schedule here. The distribution
			// setup path passes a fresh schedule instead.
			if (includeAll || shipNodeTemplate.hasAttribute("AvailableQty")) //template shd have qty attr
				shpNodeElm.setQtyAttribute("AvailableQty", oAllocateStruct.getAvailableQty(null, ""));
			
			// Without a ShipNode template both sections are always written. With one, only the
			// Supplies and UnmatchedDemands children named in the template are written, each with
			// that child as its own template.
			if (shipNodeTemplate == null) {
				getSuppliesXML(oEnv, oInv, oAllocateStruct, shpNodeElm, null);
				getUnmatchedDemandsXML(oEnv, oInv, oAllocateStruct, shpNodeElm, null);				
			}
			else 
			{		
				for (Iterator children = (Iterator) shipNodeTemplate.getChildren(); children.hasNext();)
				{
					YFCElement tmpNode = (YFCElement)children.next();
					String tagName = tmpNode.getTagName();
					if ("Supplies".equals(tagName))
						getSuppliesXML(oEnv, oInv, oAllocateStruct, shpNodeElm, tmpNode);
					if ("UnmatchedDemands".equals(tagName))
						getUnmatchedDemandsXML(oEnv, oInv, oAllocateStruct, shpNodeElm, tmpNode);					
				}//template children for loop			
			}
		} //shipNode loop
	}	
	
	private void getSuppliesXML (YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
		YFSAllocateItemShipNode oAllocateStruct, YFCElement shpNodeElm, 
		YFCElement suppliesTemplate) {

		cat.beginTimer("getSuppliesXML");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(oAllocateStruct)
				+ ":" + YFCLogUtil.toString(shpNodeElm));
		try {
		
		YFCElement suppliesElm = shpNodeElm.createChild("Supplies");
		YFCElement supplyTemplate = 
			suppliesTemplate != null ? suppliesTemplate.getChildElement("Supply", true) : null ;
		
		boolean includeAll = false;
		Map amap = supplyTemplate == null ? null : supplyTemplate.getAttributes();
		if (amap == null || amap.size() == 0)
			includeAll = true;		
		
		YFCElement supplyDetailsTemplate = null;
		if (supplyTemplate != null)
			supplyDetailsTemplate = supplyTemplate.getChildElement("SupplyDetails");
		// Supplies at the node are grouped by supply type and inventory item key. The organization
		// is passed as null, so it is not stored on new entries.
		List colQtyBreakup = new ArrayList();							
		for (int i = 0; i < oAllocateStruct.colSupply.size(); i++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oAllocateStruct.colSupply.get(i);
			// dQuantity collects the total quantity and dAvailableQty the allocatable quantity.
			// For example, two ONHAND supplies with the same key, 10 with 6 allocatable and 5 with
			// 5 allocatable, give TotalQuantity 15 and AvailableQty 11.
			addBreakup(oEnv, oSupply.getSupply_Type(), null, oSupply.getQuantity(), 
								oSupply.getAllocatableQty(), oSupply, oSupply.getInventory_Item_Key(), colQtyBreakup);
		}
			
		for (int i = 0; i < colQtyBreakup.size(); i++) {
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup.get(i);
			YFCElement supplyElm = suppliesElm.createChild("Supply");
			if (includeAll || supplyTemplate.hasAttribute("SupplyType")) //template shd have attr
				supplyElm.setAttribute("SupplyType", oQtyBreakup.sType);
			if (includeAll || supplyTemplate.hasAttribute("TotalQuantity")) //template shd have attr
				supplyElm.setAttribute("TotalQuantity", oQtyBreakup.dQuantity);	
			if (includeAll || supplyTemplate.hasAttribute("AvailableQty")) //template shd have attr
				supplyElm.setQtyAttribute("AvailableQty", oQtyBreakup.dAvailableQty);
						
			
			// Every supply grouped into the entry is written in full, with its exact and soft
			// matched demands, using the SupplyDetails template when present.
			for (int j = 0; j < oQtyBreakup.colObjects.size(); j++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oQtyBreakup.colObjects.get(j);
				addSupplyDetailsWithAllocatedDemands(oEnv, oSupply, supplyElm, supplyDetailsTemplate);
			}
			
		}
		
		} finally {
			cat.endTimer("getSuppliesXML");
		}
	}
	
	/**
	 * Writes the node's unmatched demand grouped by demand type and inventory item key. Each group
	 * has a total and an unallocated quantity, followed by the details of each grouped demand.
	 */
	private void getUnmatchedDemandsXML (YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
		YFSAllocateItemShipNode oAllocateStruct, YFCElement shpNodeElm, 
		YFCElement unmatchedDemandTemplate) {
		
		cat.beginTimer("getUnmatchedDemandsXML");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(oAllocateStruct)
				+ ":" + YFCLogUtil.toString(shpNodeElm));
		try {

		YFCElement unmatchedDemandsElm = shpNodeElm.createChild("UnmatchedDemands");
		YFCElement eDemandTemplate = 
			unmatchedDemandTemplate != null ? unmatchedDemandTemplate.getChildElement("Demand", true) : null ;
		
		boolean includeAll = false;
		Map amap = eDemandTemplate == null ? null : eDemandTemplate.getAttributes();
		if (amap == null || amap.size() == 0)
			includeAll = true;
				
		List colQtyBreakup = new ArrayList();
				Iterator demandIterator = oAllocateStruct.colUnmatchedDemand.iterator();
		while (demandIterator.hasNext()) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) demandIterator.next();
			// When bIgnoreCommunicatedDemand is set, communicated demand at a node listed in
			// colExternalSupplyNodeKeys is left out entirely. A null key list disables this
			// filter.
			if (oInv.bIgnoreCommunicatedDemand && oDemand.isCommunicatedDemand(oEnv) &&
				oInv.colExternalSupplyNodeKeys != null && 
				oInv.colExternalSupplyNodeKeys.contains(oDemand.getShipnode_Key()))
				continue;
				
			// The "available" slot carries the unallocated part, quantity minus allocated, which
			// is then written as UnavailableQty. For example, demand of 8 with 3 allocated adds 8
			// to TotalQuantity and 5 to UnavailableQty.
			addBreakup(oEnv, oDemand.getDemand_Type(), null, oDemand.getQuantity(), 
				oDemand.getQuantity() - oDemand.getAllocatedQty(), oDemand, oDemand.getInventory_Item_Key(), colQtyBreakup);
		}

		YFCElement eDemandDtlsTemplate = null;
		if (eDemandTemplate != null)
			eDemandDtlsTemplate = eDemandTemplate.getChildElement("DemandDetails");
		Iterator breakupIterator = colQtyBreakup.iterator();
		while (breakupIterator.hasNext()) {
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) breakupIterator.next();
			YFCElement demandElm = unmatchedDemandsElm.createChild("Demand");
			if (includeAll || eDemandTemplate.hasAttribute("DemandType")) //template shd have dem_type
				demandElm.setAttribute("DemandType", oQtyBreakup.sType);
			if (includeAll || eDemandTemplate.hasAttribute("UnavailableQty")) //template shd have unavailable qty
				demandElm.setQtyAttribute("UnavailableQty", oQtyBreakup.dAvailableQty);
			if (includeAll || eDemandTemplate.hasAttribute("TotalQuantity")) //template shd have total qty
				demandElm.setQtyAttribute("TotalQuantity", oQtyBreakup.dQuantity);
						
			for (Iterator colIterator = oQtyBreakup.colObjects.iterator(); colIterator.hasNext();) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) colIterator.next();
				// Unmatched demand has no matched supply, so its MatchedQuantity is written as 0.
				addDemandDetails(oDemand, 0.0, demandElm, eDemandDtlsTemplate);				
			}
		}
		
		} finally {
			cat.endTimer("getUnmatchedDemandsXML");
		}
	}
	
	/**
	 * @param oEnv Environment
	 * @param oInv Struct which has all the values filled in
	 * @param outDoc Document to be used as output
	 * This constructs the XML for getATPAPI
	 */
	public void createOutGetATPXMLBuf(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc) {
		
		cat.beginTimer("createOutGetATPXMLBuf");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oInv) + ":"
						+ YFCLogUtil.toString(outDoc));
		try {
			// The output has a fixed shape: an InventoryInformation root with one Item. The Item
			// holds InventoryTotals over all periods, CurrentInventory for the first period only,
			// then the ATP periods, the calculator and the language descriptions.
			YFCElement root = outDoc.createElement("InventoryInformation");
			outDoc.appendChild(root);
			YFCElement aItem = root.createChild("Item");

			// The getATP template is consulted only for an Item/ShipNode element. When it exists
			// and the request names a ship node, that node's XML is placed first under Item.
			YFCDocument template = 
				YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getATP", outDoc, null);
			if (template != null) {
				YFCElement templateElement = template.getDocumentElement();
				if (templateElement != null) {
					YFCElement itemTemplate = templateElement.getChildElement("Item");
					if (itemTemplate != null) {
						YFCElement shipNodeTemplate = itemTemplate.getChildElement("ShipNode");
						String shipNodeKey = oInv.sShipNode;
						if (shipNodeTemplate != null && shipNodeKey != null && oEnv != null && outDoc != null) {
							YFCElement shipNodeXML = getShipNodeXML(oEnv, outDoc, shipNodeTemplate, shipNodeKey);
							if (shipNodeXML != null ) 
								aItem.appendChild(shipNodeXML);
						}
					}
				}
			}

			// addItemAttribute reads the first ATP period and the ATP rule. colATP must therefore
			// be non-empty and oAtpRule non-null before this point.
			addItemAttribute(oEnv, aItem, oInv);
			YFCElement aElm = aItem.createChild("InventoryTotals");		
			YFCElement supElm = aElm.createChild("Supplies");
			addSupplyNodes(oEnv, supElm, oInv);
			YFCElement demElm = aElm.createChild("Demands");
			addDemandNodes(oEnv, demElm, oInv);
			// CurrentInventory reuses the element variables, and its supply and demand are
			// filtered to today, unlike the InventoryTotals above.
			aElm = aItem.createChild("CurrentInventory");
			supElm = aElm.createChild("Supplies");
			addCurrentSupplyNodes(oEnv, supElm, oInv);
			demElm = aElm.createChild("Demands");
			addCurrentDemandNodes(oEnv, demElm, oInv);					
			// ATP periods and calculator rows are appended after the inventory sections, so the
			// child order under Item follows these calls.
			addATPInventoryNodes (oEnv, aItem, oInv);
			addCalculatorNodes(oEnv, aItem, oInv);
			// Add language specific description
			if (oInv != null && oInv.oItem != null) 
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, aItem, oInv.oItem);			
				
		} finally {
			cat.endTimer("createOutGetATPXMLBuf");
		}
	}
	
	/**
	 * @param oEnv Environment
	 * @param oInv Struct which has the Inventory information
	 * @param colShipNodeSupplyDemand List of Supply/demand for the ship nodes in the same organization
	 * @param outDoc Document to be used as output
	 */
	public void createOutGetCurrentInventoryXML(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand, YFCDocument outDoc) {
		
		cat.beginTimer("createOutGetCurrentInventoryXML");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
						+ YFCLogUtil.toString(outDoc));
		try {
		// Item attributes are copied from the struct's raw input fields. Short and extended
		// descriptions, and language descriptions, are added only when item details were loaded.
		YFCElement root = outDoc.createElement("Item");
		outDoc.appendChild(root);

		//append item attributes
		root.setAttribute("ItemID", oInv.sItemId);
		root.setAttribute("ProductClass", oInv.sProductClass);
		root.setAttribute("UnitOfMeasure", oInv.sUOM);
		root.setAttribute("Description", oInv.sDescription);
		root.setAttribute("OrganizationCode", oInv.sOrganizationCode);
		if (oInv != null && oInv.oItem != null) {
			root.setAttribute("ShortDescription",
					oInv.oItem.getShort_Description());
			root.setAttribute("ExtendedDescription",
					oInv.oItem.getExtended_Description());
			// Add language specific description 
			YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(
					oEnv, root, oInv.oItem);			
		}
		
		// Each YFSShipNodeSupplyDemand entry becomes one ShipNode with totals, supplies and
		// demands.
		YFCElement shpElm = root.createChild("ShipNodes");
		fillSupplyDemandDetails(oEnv, oInv, colShipNodeSupplyDemand, shpElm);

		} finally {
			cat.endTimer("createOutGetCurrentInventoryXML");
		}
	}
	
	public void fillSupplyDemandDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colShipNodeSupplyDemand, YFCElement shpElm)
	{
		cat.beginTimer("fillSupplyDemandDetails");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oInv) + ":"
					+ YFCLogUtil.toString(colShipNodeSupplyDemand) + ":"
						+ YFCLogUtil.toString(shpElm));
		try {
		double dQuantity = 0.0;

		// For every node entry the totals come from the entry's dSupply and dDemand, while the
		// grouped lists come from its breakup collections.
		for (int i = 0; i < colShipNodeSupplyDemand.size(); i++) {
			YFSShipNodeSupplyDemand oShipNodeSupplyDemand = (YFSShipNodeSupplyDemand) colShipNodeSupplyDemand.get(i);
			YFCElement shpNodeElm = shpElm.createChild("ShipNode");
			addShipNode (oShipNodeSupplyDemand.oShipNode, shpNodeElm);
			shpNodeElm.setQtyAttribute("TotalSupply", oShipNodeSupplyDemand.dSupply);
			shpNodeElm.setQtyAttribute("TotalDemand", oShipNodeSupplyDemand.dDemand);
				
			addSupply(oEnv, oShipNodeSupplyDemand, shpNodeElm);
			addDemand(oShipNodeSupplyDemand, shpNodeElm );
		}
		} finally {
			cat.endTimer("fillSupplyDemandDetails");
		}
	}
	
	
	/**
	 * @param oShipNode
	 * @param aElm
	 */
	public void addShipNode(YFS_Ship_Node oShipNode, YFCElement aElm) {
		aElm.setAttribute("ShipNode", oShipNode.getShipnode_Key());
		aElm.setAttribute("ShipNodeDescription", oShipNode.getDescription());
	}
	

	/**
	 * @param oEnv
	 * @param oShipNodeSupplyDemand
	 * @param parent
	 */
	public void addSupply(YFSContext  oEnv,
		YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent)
	{
		cat.beginTimer("addSupply");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oShipNodeSupplyDemand) + ":"
					+ YFCLogUtil.toString(parent));
		try {
		YFCElement supElm = parent.createChild("Supplies");

		// For each supply breakup, every supply record of the node is scanned and those of the
		// same supply type are written as details. The cost is breakups times supplies, and
		// matching uses the type alone.
		for (int i = 0; i < oShipNodeSupplyDemand.colSupplyBreakup.size(); i++) {
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) oShipNodeSupplyDemand.colSupplyBreakup.get(i);
			YFCElement supplyElm = supElm.createChild("Supply");
			supplyElm.setAttribute("SupplyType", oQtyBreakup.sType);
			supplyElm.setQtyAttribute("TotalQuantity", oQtyBreakup.dQuantity);
			for (int j = 0; j < oShipNodeSupplyDemand.colSupply.size(); j++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oShipNodeSupplyDemand.colSupply.get(j);
				if (YFCUtils.equals(oSupply.getSupply_Type(), oQtyBreakup.sType))
					addSupplyDetails(oEnv, oSupply, supplyElm);
			}	
			
		}	
		} finally {
			cat.endTimer("addSupply");
		}
	}
	

	/**
	 * @param oEnv
	 * @param oSupply
	 * @param parent
	 */
	public void 
	
	addSupplyDetails(YFSContext oEnv, YFS_Inventory_Supply oSupply, YFCElement parent) {
		
		cat.beginTimer("addSupplyDetails");
		if (cat.isVerboseEnabled())
			cat.verbose(
				"Parameters:" + YFCLogUtil.toString(oSupply) + ":"
					+ YFCLogUtil.toString(parent));
		try {
	
		// All of the supply's attributes are copied. A tag, when present, is rendered as a child
		// with audit fields removed.
		YFCElement supDetailsElm = parent.createChild("SupplyDetails");		
		supDetailsElm.setAttributes(oSupply.getAttributeList(oEnv));
			
		// An empty Tag element serves as the template for rendering the tag. It is built on every
		// call, even when the supply has no tag.
		YFCDocument outTemplateDoc = YFCDocument.createDocument();
		YFCElement templateRoot = outTemplateDoc.createElement("Tag");
		outTemplateDoc.appendChild(templateRoot);
		if (oSupply.getTag() != null) {
			YFCElement tagElm = oSupply.getTag().getXML(parent.getOwnerDocument(),templateRoot,"Tag");	
			removeHouseKeepingFields(tagElm);
			supDetailsElm.appendChild(tagElm);
		}
		} finally {
			cat.endTimer("addSupplyDetails");
		}
	}

    /**
     * Writes one supply's SupplyDetails with its matched demand. The demand is split into
     * ExactMatchedDemands and SoftMatchedDemands, each with a TotalQuantity, and every section
     * honours the matching child of supplyDetailsTemplate.
     */
    public void addSupplyDetailsWithAllocatedDemands( YFSContext oEnv, YFS_Inventory_Supply oSupply,
            YFCElement parent, YFCElement supplyDetailsTemplate ) {

        cat.beginTimer("addSupplyDetailsWithAllocatedDemands");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oSupply) + ":" + YFCLogUtil.toString(parent));

        try {
            YFCElement supDetailsElm = getSupplyDetailsAndTagInfoXML( oEnv, oSupply, parent, supplyDetailsTemplate );
            parent.appendChild( supDetailsElm );

            double dTotalExactMatch = 0, dTotalSoftMatch = 0;

            // The sub-templates are looked up only when a details template is given. Null
            // sub-templates fall back to writing every attribute.
            YFCElement exactDemandsTemplate = supplyDetailsTemplate != null ? supplyDetailsTemplate
                    .getChildElement( "ExactMatchedDemands", true ) : null;
            YFCElement softDemandsTemplate = supplyDetailsTemplate != null ? supplyDetailsTemplate
                    .getChildElement( "SoftMatchedDemands", true ) : null;

            YFCElement exactDemandDetailsTemplate = exactDemandsTemplate != null ? exactDemandsTemplate
                    .getChildElement( "DemandDetails", true ) : null;
            YFCElement softDemandDetailsTemplate = softDemandsTemplate != null ? softDemandsTemplate
                    .getChildElement( "DemandDetails", true ) : null;

            // Both groups are always created, so an unmatched supply still shows two empty lists.
            YFCElement exactElm = supDetailsElm.createChild( "ExactMatchedDemands" );
            YFCElement softElm = supDetailsElm.createChild( "SoftMatchedDemands" );

            // Each match is routed by the supply's exactMatch test on the matched demand, and its
            // quantity is added to that group's total. For example, matches of 4 exact and 2 soft
            // give totals of 4 and 2.
            for (int i = 0; i < oSupply.getColMatchedDemand().size(); i++) {
                YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) oSupply.getColMatchedDemand().get( i );

                if (oSupply.exactMatch( oMatch.oMatchedDemand )) {
                    dTotalExactMatch += oMatch.dQuantity;
                    addDemandDetails( oMatch.oMatchedDemand, oMatch.dQuantity, exactElm, exactDemandDetailsTemplate );
                } else {
                    dTotalSoftMatch += oMatch.dQuantity;
                    addDemandDetails( oMatch.oMatchedDemand, oMatch.dQuantity, softElm, softDemandDetailsTemplate );
                }
            }

            // set the attributes only if they are asked for!
            boolean includeAll = false;
            Map amap = exactDemandsTemplate == null ? null : exactDemandsTemplate.getAttributes();
            if (amap == null || amap.size() == 0) {
                includeAll = true;
            }
            // The null check on the template is not needed here, because a null template sets
            // includeAll and the || stops before hasAttribute.
            if (includeAll || exactDemandsTemplate.hasAttribute( "TotalQuantity" ))
                exactElm.setQtyAttribute( "TotalQuantity", dTotalExactMatch );

            includeAll = false;
            amap = softDemandsTemplate == null ? null : softDemandsTemplate.getAttributes();
            if (amap == null || amap.size() == 0) {
                includeAll = true;
            }
            if (includeAll || softDemandsTemplate.hasAttribute( "TotalQuantity" ))
                softElm.setQtyAttribute( "TotalQuantity", dTotalSoftMatch );
        } finally {
            cat.endTimer("addSupplyDetailsWithAllocatedDemands");
        }
    }

    private YFCElement getSupplyDetailsAndTagInfoXML( YFSContext oEnv, YFS_Inventory_Supply oSupply,
            YFCElement parent, YFCElement supplyDetailsTemplate ) {
       
        // The supply's own XML is built from the template first, and the derived Track attribute
        // and tag-based attributes are added on top of it.
        YFCElement supDetailsElm = oSupply.getXML( parent.getOwnerDocument(), supplyDetailsTemplate,
                "SupplyDetails" );
        // a missing or attribute-less template includes every attribute
        boolean includeAll = false;
        Map amap = supplyDetailsTemplate == null ? null : supplyDetailsTemplate.getAttributes();
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }
        // Track is N for INFINITE availability and Y for everything else.
        if (includeAll || supplyDetailsTemplate.hasAttribute( "Track" )) {
            String sTrack = YFCUtils.equals( oSupply.getAvailability_Type(), "INFINITE" ) ? "N" : "Y";
            supDetailsElm.setAttribute( "Track", sTrack );
        }
        // Lot and tag attributes are added only when the supply has a tag, whatever the template
        // asks for.
        YFS_Inventory_Tag oTag = oSupply.getTag();
        if (oTag != null) {
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotNumber" ))
                supDetailsElm.setAttribute( "LotNumber", oTag.getLot_Number() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "TagNumber" ))
                supDetailsElm.setAttribute( "TagNumber", oTag.getTag_Number() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotAttribute1" ))
                supDetailsElm.setAttribute( "LotAttribute1", oTag.getLot_Attribute1() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotAttribute2" ))
                supDetailsElm.setAttribute( "LotAttribute2", oTag.getLot_Attribute2() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotAttribute3" ))
                supDetailsElm.setAttribute( "LotAttribute3", oTag.getLot_Attribute3() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "ManufacturingDate" ))
                supDetailsElm.setAttribute( "ManufacturingDate", oTag.getLot_Manufacture_Date() );
            if (includeAll || supplyDetailsTemplate.hasAttribute( "LotReference" ))
                supDetailsElm.setAttribute( "LotReference", oTag.getLot_Key_Reference() );
        }
        return supDetailsElm;
    }

    /**
     * Like addSupply: for each demand type breakup, the node's demand records of that same type
     * are written as details, with no template and a matched quantity of 0.
     */
    public void addDemand( YFSShipNodeSupplyDemand oShipNodeSupplyDemand, YFCElement parent ) {

        cat.beginTimer("addDemand");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oShipNodeSupplyDemand) + ":" + YFCLogUtil.toString(parent));

        try {
            YFCElement dmndsElem = parent.createChild( "Demands" );

            for (int i = 0; i < oShipNodeSupplyDemand.colDemandBreakup.size(); i++) {
                YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) oShipNodeSupplyDemand.colDemandBreakup
                .get( i );
                YFCElement dmElm = dmndsElem.createChild( "Demand" );
                dmElm.setAttribute( "DemandType", oQtyBreakup.sType );
                dmElm.setQtyAttribute( "TotalQuantity", oQtyBreakup.dQuantity );

                for (int j = 0; j < oShipNodeSupplyDemand.colDemand.size(); j++) {
                    YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oShipNodeSupplyDemand.colDemand.get( j );
                    if (!YFCUtils.equals( oDemand.getDemand_Type(), oQtyBreakup.sType )) {
                        continue;
                    }
                    addDemandDetails( oDemand, 0.0, dmElm, null );
                }
            }
        } finally {
            cat.endTimer("addDemand");
        }
    }

    public void addDemandDetails( YFS_Inventory_Demand oDemand, double dMatchedQty, YFCElement parent,
            YFCElement detailsTemplate ) {

        // The element is appended to parent right after it is built, so callers get it in call
        // order.
        YFCElement dmDtlElm = oDemand.getXML( parent.getOwnerDocument(), detailsTemplate, "DemandDetails" );
        parent.appendChild( dmDtlElm );
        boolean includeAll = false;
        Map amap = detailsTemplate == null ? null : detailsTemplate.getAttributes();
        if (amap == null || amap.size() == 0) {
            includeAll = true;
        }
        // OrganizationCode is taken from the demand's owner key.
        if (includeAll || detailsTemplate.hasAttribute( "OrganizationCode" ))
            dmDtlElm.setAttribute( "OrganizationCode", oDemand.getOwner_Key() );
        if (includeAll || detailsTemplate.hasAttribute( "ShipDate" ))
            dmDtlElm.setAttribute( "ShipDate", oDemand.getDemand_Ship_Date() );
        // UnavailableQty is the quantity minus the allocated quantity. For example, demand of 10
        // with 7 allocated and 3 matched writes UnavailableQty 3 and MatchedQuantity 3.
        if (includeAll || detailsTemplate.hasAttribute( "UnavailableQty" ))
            dmDtlElm.setAttribute( "UnavailableQty", oDemand.getQuantity() - oDemand.getAllocatedQty() );
        if (includeAll || detailsTemplate.hasAttribute( "MatchedQuantity" ))
            dmDtlElm.setAttribute( "MatchedQuantity", dMatchedQty );

        YFS_Inventory_Tag oTag = oDemand.getTag();
        if (oTag != null) {
            if (includeAll || detailsTemplate.hasAttribute( "LotNumber" ))
                dmDtlElm.setAttribute( "LotNumber", oTag.getLot_Number() );
            if (includeAll || detailsTemplate.hasAttribute( "TagNumber" ))
                dmDtlElm.setAttribute( "TagNumber", oTag.getTag_Number() );
        }
    }

    /**
     * Writes one ShipNode element per supply record rather than one per node. A node with three
     * future supplies therefore appears three times, each copy carrying that supply's attributes
     * and tag.
     */
    public void createOutGetFutureAvailXMLBuf( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            List colShipNodeSupplyDemand, YFCDocument outDoc ) {

        cat.beginTimer("createOutGetFutureAvailXMLBuf");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(colShipNodeSupplyDemand)
                    + ":" + YFCLogUtil.toString(outDoc));

        try {
            // create the root element <Item>
            YFCElement root = outDoc.createElement( "Item" );
            outDoc.appendChild( root );

            // set attributes of <Item>
            root.setAttribute( "ItemID", oInv.sItemId );
            root.setAttribute( "ProductClass", oInv.sProductClass );
            root.setAttribute( "UnitOfMeasure", oInv.sUOM );
            root.setAttribute( "Description", oInv.sDescription );

            root.setAttribute( "OrganizationCode", oInv.sOrganizationCode );

            if ((oInv != null) && (oInv.oItem != null)) {
                root.setAttribute( "ShortDescription", oInv.oItem.getShort_Description() );
                root.setAttribute( "ExtendedDescription", oInv.oItem.getExtended_Description() );
                YCMFactory.getInstance().getItemFactory().addLanguageDescNodes( oEnv, root, oInv.oItem );
            }

            // add multiple <ShipNode> inside <ShipNodes>
            YFCElement shpNodeElm = root.createChild( "ShipNodes" );

            // One empty Tag template is built up front and shared by every tag rendering in the
            // loop.
            YFCDocument outTemplateDoc = YFCDocument.createDocument();
            YFCElement templateRoot = outTemplateDoc.createElement( "Tag" );
            outTemplateDoc.appendChild( templateRoot );

            // extract the supply of each ship node
            for (int i = 0; i < colShipNodeSupplyDemand.size(); i++) {
                YFSShipNodeSupplyDemand oShipNodeSupplyDemand = (YFSShipNodeSupplyDemand) colShipNodeSupplyDemand
                .get( i );
                for (int j = 0; j < oShipNodeSupplyDemand.colSupply.size(); j++) {
                    YFS_Inventory_Supply oSupplyExt = (YFS_Inventory_Supply) oShipNodeSupplyDemand.colSupply.get( j );

                    YFCElement shpElm = shpNodeElm.createChild( "ShipNode" );
                    shpElm.setAttribute( "ShipNode", oShipNodeSupplyDemand.oShipNode.getShipnode_Key() );
                    shpElm.setAttribute( "ShipNodeDescription", oShipNodeSupplyDemand.oShipNode.getDescription() );

                    // The supply's attributes are added after ShipNode and ShipNodeDescription, so
                    // a supply attribute with one of those names would replace them.
                    shpElm.setAttributes( oSupplyExt.getAttributeList( oEnv ) );

                    if (oSupplyExt.getTag() != null) {
                        YFCElement tagElm = oSupplyExt.getTag().getXML( outDoc, templateRoot, "Tag" );

                        removeHouseKeepingFields( tagElm );
                        shpElm.appendChild( tagElm );
                    }

                }
            }

        } finally {
            cat.endTimer("createOutGetFutureAvailXMLBuf");
        }
    }

    /**
     * Delegates with a null input element, so ReservationDate is always written.
     */
    public void createOutGetReservationXMLBuf( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc,
            List InvReservationList ) {

        // calling the same method with no input element
        createOutGetReservationXMLBuf( oEnv, oInv, outDoc, InvReservationList, null );
    }

    /**
     * Writes an Item with one ItemReservation per reservation record in the given order. An input
     * of DonotGetReservationDate=Y suppresses the creation timestamp. When the getReservation
     * template contains ItemReservations/ItemReservation/ShipNode, each reservation also gets its
     * ship node's XML shaped by that template.
     */
    public void createOutGetReservationXMLBuf( YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument outDoc,
            List InvReservationList, YFCElement input ) {

        cat.beginTimer("createOutGetReservationXMLBuf");

        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + YFCLogUtil.toString(outDoc) + ":"
                    + YFCLogUtil.toString(InvReservationList));

        try {

            // create the root element <Item>
            YFCElement root = outDoc.createElement( "Item" );
            outDoc.appendChild( root );

            // set attributes of <Item>
            root.setAttribute( "ItemID", oInv.sItemId );
            root.setAttribute( "ProductClass", oInv.sProductClass );
            root.setAttribute( "UnitOfMeasure", oInv.sUOM );

            if ((oInv != null) && (oInv.oItem != null)) {
                root.setAttribute( "Description", oInv.oItem.getDescription() );
                root.setAttribute( "ShortDescription", oInv.oItem.getShort_Description() );
                root.setAttribute( "ExtendedDescription", oInv.oItem.getExtended_Description() );
                YCMFactory.getInstance().getItemFactory().addLanguageDescNodes( oEnv, root, oInv.oItem );
            }

            YFCElement resElm = root.createChild( "ItemReservations" );

            // load the template for extracting out details for ShipNode
            // reservation
            YFCElement shipNodeTemplate = null;

            // The template is read only to find the ShipNode sub-template. The other reservation
            // attributes are written regardless of the template.
            YFCDocument template = YCPTemplateManager.getInstance().getAPITemplate( oEnv, "getReservation", outDoc,
            null );
            if (template != null) {
                YFCElement templateElement = template.getDocumentElement();
                if (templateElement != null) {
                    YFCElement itemReservationsTemplate = templateElement.getChildElement( "ItemReservations" );
                    if (itemReservationsTemplate != null) {
                        YFCElement itemResTemplate = itemReservationsTemplate.getChildElement( "ItemReservation" );
                        if (itemResTemplate != null)
                            shipNodeTemplate = itemResTemplate.getChildElement( "ShipNode" );
                    }
                }
            }

            for (int iCount = 0; iCount < InvReservationList.size(); iCount++) {
                YFS_Inventory_Reservation oTempInv = (YFS_Inventory_Reservation) InvReservationList.get( iCount );

                YFCElement rElm = resElm.createChild( "ItemReservation" );

                rElm.setAttribute( "ReservationID", oTempInv.getReservation_Id() );

                rElm.setAttribute( "Segment", oTempInv.getSegment() );
                rElm.setAttribute( "DemandType", oTempInv.getDemand_Type() );

                rElm.setAttribute( "TagKey", oTempInv.getInventory_Tag_Key() );

                rElm.setQtyAttribute( "ReservationQuantity", oTempInv.getQuantity() );

                // ReservationDate is the record's creation timestamp.
                if( input == null || !YFCCommon.equals( input.getAttribute("DonotGetReservationDate"), "Y" ))
                    rElm.setAttribute( "ReservationDate", oTempInv.getCreatets() );


                rElm.setAttribute( "ShipNode", oTempInv.getShipnode_Key() );
                rElm.setAttribute( "ShipDate", oTempInv.getShip_Date() );
                rElm.setAttribute( "ExpirationDate", oTempInv.getExpiration_Date() );

                // Each reservation with a tag key costs one primary-key database read, through
                // getTagNumber, to fetch the tag number.
                if (!YFCCommon.isVoid( oTempInv.getInventory_Tag_Key() )) {
                    rElm.setAttribute( "TagNumber", getTagNumber(oEnv, oTempInv.getInventory_Tag_Key()) );
                }

                if( oTempInv.getMin_Ship_By_Date() != null )
                    rElm.setAttribute( "MinShipByDate", oTempInv.getMin_Ship_By_Date() );

                // A ship node key with no matching ship node returns null from getShipNodeXML and
                // is silently left out.
                if (shipNodeTemplate != null && oTempInv.getShipnode_Key() != null && oEnv != null && outDoc != null) {
                    YFCElement shipNodeXML = getShipNodeXML(oEnv, outDoc, shipNodeTemplate, oTempInv.getShipnode_Key());

                    if (shipNodeXML != null)
                        rElm.appendChild( shipNodeXML );
                }

            }
        } finally {
            cat.endTimer("createOutGetReservationXMLBuf");
        }
    }


    private String getTagNumber( YFSContext oEnv, String sTagKey ) {

        // Reads the tag by primary key and returns its tag number, or an empty string when no tag
        // exists for the key.
        YFS_Inventory_Tag retVal =
            YFS_Inventory_TagDBHome.getInstance().selectWithPK(
                oEnv,
                sTagKey );
        if( retVal!= null )
            return retVal.getTag_Number();
        else
            return "";

    }


    /**
     * Writes the ReserveItemInventory output from the struct the reservation manager updated,
     * adding the status and partial flag the caller passes.
     */
    public void createOutReserveXMLBuf( YFS_INVENTORY_MAIN_STRUCT oInv, String sReservationStatus,
            String partialFlag, YFCDocument outDoc ) {

        cat.beginTimer("createOutReserveXMLBuf");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(oInv) + ":" + sReservationStatus + ":" + partialFlag + ":"
                    + YFCLogUtil.toString(outDoc));

        try {
            // create the root element <ReserveItemInventory>
            YFCElement root = outDoc.createElement( "ReserveItemInventory" );
            outDoc.appendChild( root );
            root.setAttribute( "ReservationID", oInv.sReservationId );

            root.setAttribute( "ReservationPool", oInv.sSegment );
            root.setAttribute( "ReservationPoolType", oInv.sSegmentType );

            // set item attributes
            root.setAttribute( "ItemID", oInv.sItemId );
            root.setAttribute( "ProductClass", oInv.sProductClass );
            root.setAttribute( "UnitOfMeasure", oInv.sUOM );

            root.setAttribute( "OrganizationCode", oInv.sOrganizationCode );

            root.setAttribute( "ReservationStatus", sReservationStatus );

            root.setAttribute( "ReserveIfPartial", partialFlag );

            // In expiration-date-only synchronization no quantity is reserved, so both quantity
            // attributes are left off.
            if (!oInv.bSynchDemandExpDateOnly) {
                root.setQtyAttribute( "QtyToBeReserved", oInv.dRequiredQty );
                root.setQtyAttribute( "ReservedQty", oInv.dQtyReserved );
            }

            root.setAttribute( "ShipNode", oInv.sShipNode );
            root.setAttribute( "ExpirationDate", oInv.reserveExpirationDate );

            root.setAttribute( "ApplyOnhandSafetyFactor", oInv.bApplyOnhandSafetyFactor );
            root.setAttribute( "ApplyFutureSafetyFactor", oInv.bApplyFutureSafetyFactor );

            // Only the first delivery method the collection's iterator yields is reported, and it
            // is blank when there is none.
            if( !(oInv.colDeliveryMethod).isEmpty() ) {
                String sDeliveryMethod = (String) (oInv.colDeliveryMethod).iterator().next();
                root.setAttribute( "DeliveryMethod", sDeliveryMethod );
            }
            else {
                root.setAttribute( "DeliveryMethod", "" );
            }

            // The Tag child echoes only batch, lot and revision numbers from the tag used for the
            // reservation.
            if (!YFCObject.isVoid( oInv.oTag )) {
            	YFCElement child = root.createChild("Tag");
            	child.setAttribute("BatchNo", oInv.oTag.getBatch_No());
            	child.setAttribute("LotNumber", oInv.oTag.getLot_Number());
            	child.setAttribute("RevisionNo", oInv.oTag.getRevision_No());
            }

        } finally {
            cat.endTimer("createOutReserveXMLBuf");
        }
    }

    public void getATP( YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc ) {

        cat.beginTimer("getATP");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));

        try {
            YFCNode rootNode = null;

            rootNode = inDoc.getDocumentElement();

            processGetATP( oEnv, rootNode, outDoc );
        } finally {
            cat.endTimer("getATP");
        }
    }

    public void getCurrentInventory( YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc ) {
        cat.beginTimer("getCurrentInventory");
        if (cat.isVerboseEnabled())
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));

        try {
            YFCNode rootNode = null;
            rootNode = inDoc.getDocumentElement();
            processGetCurrentInventory( oEnv, inDoc, rootNode, outDoc );
        } finally {
            cat.endTimer("getCurrentInventory");
        }
    }


    public void getFutureAvailability(YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc) {
        cat.beginTimer("getFutureAvailability");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));
        }
        try {
            YFCNode rootNode = null;
            rootNode = inDoc.getDocumentElement();
            getProcessFutureAvail(oEnv, rootNode, outDoc);
        } finally {
            cat.endTimer("getFutureAvailability");
        }
    }

    private void getProcessFutureAvail(YFSContext oEnv, YFCNode rootNode, YFCDocument outDoc) {
        cat.beginTimer("getProcessFutureAvail");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode) + ":" + YFCLogUtil.toString(outDoc));
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
            // Read-only mode and an empty item instance are set before parsing, matching the other
            // query entry points.
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = YFS_Item.newInstance(oEnv);
            // The root must be an element (DOM node type 1) named getFuture, or YFS10013 is raised
            // with the expected and actual names.
            if ((rootNode.getNodeType() != 1) || (YFCUtils.equals(rootNode.getNodeName(), "getFuture") == false)) {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root Node ", "getFuture");
                ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
                ex.setAttribute("YFSXMLAPI", "getProcessFutureAvail");
                throw ex;
            }
            setInvFromElement(oInv, (YFCElement) rootNode);
            // The ETA window is read after setInvFromElement, which does not handle these two
            // attributes.
            oInv.tFromETADate = ((YFCElement) rootNode).getYDateAttribute("FromETADate");
            oInv.tToETADate = ((YFCElement) rootNode).getYDateAttribute("ToETADate");
            // The manager is chosen by the inventory item organization and returns one supply and
            // demand entry per ship node for rendering.
            List colShipNodeSupplyDemand = INVFactory.getInstance().
                    getAvailabilityManager(oEnv, oInv.getInvItemOrg()).
                    getFutureAvailability(oEnv, oInv);
            createOutGetFutureAvailXMLBuf(oEnv, oInv, colShipNodeSupplyDemand, outDoc);
        } finally {
            cat.endTimer("getProcessFutureAvail");
        }
    }

    public void getReservation(YFSContext oEnv, YFCDocument inDoc, YFCDocument outDoc) {
        cat.beginTimer("getReservation");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(outDoc));
        }
        try {
            YFCNode rootNode = null;
            rootNode = inDoc.getDocumentElement();
            processGetReservation(oEnv, rootNode, outDoc);
        } finally {
            cat.endTimer("getReservation");
        }
    }

    private void processCancelReservation(YFSContext oEnv, YFCDocument inDoc, YFCNode rootNode,
                                          YFCDocument outDoc) {
        cat.beginTimer("processCancelReservation");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(rootNode) + ":" +
                    YFCLogUtil.toString(outDoc));
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
            if ((rootNode.getNodeType() != 1) || (YFCUtils.equals(rootNode.getNodeName(), "CancelReservation") == false)) {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root Node ", "CancelReservation");
                ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
                throw ex;
            }

            YFCElement tempInput = (YFCElement) rootNode;
            // IsShipNodeRequired defaults to true when absent, and in that case a ShipNode is
            // mandatory.
            boolean bIsShipNodeRequired = tempInput.getBooleanAttribute("IsShipNodeRequired", true);
            String sShipNode = tempInput.getAttribute("ShipNode");
            if (bIsShipNodeRequired == true && YFCUtils.isVoid(sShipNode)) {
                YFCException ex = new YFCException("YFS10049");
                throw ex;
            }
            // The top item is built with validateItem false, so an unknown item returns the partly
            // filled struct instead of failing. Bundle components are built with validation on.
            oInv = createInvStructForItem(oEnv, tempInput, /*bShouldCheckForExistence*/false);

            YFS_Inventory_Tag oToTag = YFS_Inventory_Tag.newInstance(oEnv);
            // A Tag child takes precedence. Only without one is the InventoryTagKey looked up in
            // the INV transaction cache.
            YFCElement tempTagElem = tempInput.getChildElement("Tag");
            if (!YFCObject.isVoid(tempTagElem)) {
                oToTag.setAttributes(tempTagElem);
            } else {
                if (!YFCCommon.isVoid(tempInput.getAttribute("InventoryTagKey"))) {
                    oToTag = ((INVTransactionCache) oEnv.getTransactionCache("INV")).
                            getInventoryTag(oEnv, tempInput.getAttribute("InventoryTagKey"));
                }
            }
            // The tag becomes both the reservation tag and the filter only when at least one
            // attribute is set, so an empty Tag child changes nothing.
            if (oToTag.areAllAttributesEmpty() == false) {
                oInv.oTag = oToTag;
                oInv.oTagFilterCriteria = oToTag;
            }

            // ReservationPool and ReservationPoolType override the Segment and SegmentType that
            // setInvFromElement already read.
            if (tempInput.hasAttribute("ReservationPool")) {
                oInv.sSegment = tempInput.getAttribute("ReservationPool");
            }
            if (tempInput.hasAttribute("ReservationPoolType")) {
                oInv.sSegmentType = tempInput.getAttribute("ReservationPoolType");
            }
            cancelReservationRecursively(oEnv, oInv);

            // For a bundle with kit lines, the parent's cancelled quantity is derived from its
            // components after they have been cancelled.
            if (!YFCCommon.isVoid(oInv.oItem) && YFCCommon.equals(oInv.oItem.getKit_Code(),
                    "BUNDLE") && oInv.oItem.getKit_ItemList() != null) {
                propagateComponentCancelQtyToBundleParent(oEnv, oInv);
            }

            createOutCancelReservationBuf(outDoc, oInv.sReservationId, oInv.sSegment, oInv.sSegmentType,
                    oInv.sItemId, oInv.sProductClass, oInv.sUOM, oInv.dToCancelQty, oInv.sShipNode,
                    oInv.dCanceledQty);
            // The attributes go on the document root, which is the CancelReservation element only
            // when outDoc was empty beforehand.
            YFCElement root = outDoc.getDocumentElement();
            root.setAttribute("OrganizationCode", oInv.sOrganizationCode);
            root.setAttribute("IsShipNodeRequired", oInv.bIsShipNodeRequired);

            if (!YFCObject.isVoid(oInv.oTag)) {
                YFCElement child = root.createChild("Tag");
                child.setAttribute("BatchNo", oInv.oTag.getBatch_No());
                child.setAttribute("LotNumber", oInv.oTag.getLot_Number());
                child.setAttribute("RevisionNo", oInv.oTag.getRevision_No());
            }
        } finally {
            cat.endTimer("processCancelReservation");
        }
    }

    /**
     * Sets a bundle's dCanceledQty from its components. For each component, the component's
     * cancelled quantity is divided by its kit quantity, rounded up, and the largest result is
     * kept. The kit line is read from the database per component.
     */
    private void propagateComponentCancelQtyToBundleParent(YFSContext oEnv,
                                                           YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("propagateComponentCancelQtyToBundleParent");
        Collection colCompInv = oInv.colInvForComponent;
        double dParentCancelledQty = 0;

        Iterator itr = oInv.colInvForComponent.iterator();
        while (itr.hasNext()) {

            YFS_INVENTORY_MAIN_STRUCT oCompInv = (YFS_INVENTORY_MAIN_STRUCT) itr.next();

            //Call recursively if there is further level of bundling
            if (YFCCommon.equals(oCompInv.sKitCode, "BUNDLE") && oCompInv.colInvForComponent != null) {
                // Nested bundles are resolved first, so their dCanceledQty is already in parent
                // units before the division below.
                propagateComponentCancelQtyToBundleParent(oEnv, oCompInv);
            }

            YFS_Kit_Item oKitItem = null;
            PLTQueryBuilder queryBuilder = new PLTQueryBuilder((YFCEntityDBHome) YFS_Kit_ItemDBHome.
                    getInstance());
            queryBuilder.appendString("ITEM_KEY", "=", oInv.oItem.getItem_Key());
            queryBuilder.appendAND().appendString("COMPONENT_ITEM_KEY", "=", oCompInv.oItem.
                    getItem_Key());
            oKitItem = YFS_Kit_ItemDBHome.getInstance().selectWithWhere(oEnv, queryBuilder);

            // Parent quantity cancelled is the largest number of whole kits covered by any component
            double dLineCancelledQty = Math.ceil(oCompInv.dCanceledQty / oKitItem.getKit_Quantity());

            // For example, components with kit quantities 2 and 3 that cancelled 5 and 6 give
            // ceil(2.5)=3 and ceil(2)=2, so the parent reports 3.
            dParentCancelledQty = YFCDoubleUtils.max(dParentCancelledQty, dLineCancelledQty);
        }

        oInv.dCanceledQty = dParentCancelledQty;
        cat.endTimer("propagateComponentCancelQtyToBundleParent");
    }

    /**
     * Walks the bundle tree. A bundle with a non-empty component list only recurses into its
     * components. Every other struct, including a bundle without components, is cancelled by the
     * reservation manager of its inventory item organization.
     */
    private void cancelReservationRecursively(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("cancelReservationRecursively");

        if ((oInv.colInvForComponent != null && !YFCDoubleUtils.equals(oInv.colInvForComponent.size(), 0.0)) &&
                YFCCommon.equals(oInv.sKitCode, "BUNDLE")) {
            if (YFCDoubleUtils.greaterThan(oInv.colInvForComponent.size(), 0.0)) {
                Iterator itr = oInv.colInvForComponent.iterator();
                while (itr.hasNext()) {
                    YFS_INVENTORY_MAIN_STRUCT oCompInv = (YFS_INVENTORY_MAIN_STRUCT) itr.next();
                    cancelReservationRecursively(oEnv, oCompInv);
                }
            }
        } else {
            INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).cancelReservation(oEnv,
                    oInv);
        }
        cat.debug("End cancelReservationRecursively for " + oInv.sItemId);
        cat.endTimer("cancelReservationRecursively");
    }

    private YFS_INVENTORY_MAIN_STRUCT createInvStructForItem(YFSContext oEnv, YFCElement inputElem,
                                                             boolean validateItem) {
        cat.beginTimer("createInvStructForItem");
        // Builds the cancel struct from the element. For a bundle it also builds one struct per
        // kit component, recursively.
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

        setInvFromElement(oInv, inputElem);
        // An existing reservation record is loaded from the cache only when its key is given.
        if (!YFCCommon.isVoid(inputElem.getAttribute("InventoryReservationKey"))) {
            oInv.oItemReservation = INVFactory.getCache(oEnv).getInventoryReservation(oEnv,
                    inputElem.getAttribute("InventoryReservationKey"));
        }
        String sItemOrgCode = oInv.sItemOrganizationCode;
        // Without an item organization, the catalog organization of OrganizationCode is used, and
        // an unknown organization raises YFS10395.
        if (YFCCommon.isVoid(sItemOrgCode)) {
            YFS_Organization oOrg = null;
            oOrg = YCPFactory.getInstance().getOrganization(oEnv, oInv.sOrganizationCode);
            if (oOrg == null) {
                YFCException ex = new YFCException("YFS10395");
                ex.setAttribute("OrganizationCode", oInv.sOrganizationCode);
                throw ex;
            }
            sItemOrgCode = oOrg.getCatalog_Organization_Code();
        }

        // A negative cancel quantity raises YFS10102. Zero is accepted.
        oInv.dToCancelQty = inputElem.getDoubleAttribute("QtyToBeCancelled");
        if (oInv.dToCancelQty < 0) {
            YFCException ex = new YFCException("YFS10102");
            ex.setAttribute("ReservationID", oInv.sReservationId);
            ex.setAttribute("ItemID", oInv.sItemId);
            ex.setAttribute("QtyToBeCancelled", inputElem.getAttribute("QtyToBeCancelled"));
            ex.
                    setAttribute("QtyToBeCancelled",
                            YFSSystem.getString(oEnv.getYFCLocale(), "Should_be_greater_than_0.0"));
            throw ex;
        }

        String checkCapacityFlag = inputElem.getAttribute("CheckCapacity");
        if ("Y".equalsIgnoreCase(checkCapacityFlag)) {
            oInv.bCheckCapacity = true;
        }

        // Item details are looked up in the resolved item organization, using the element's item
        // ID, product class and UOM.
        oInv.oItem = YCMFactory.getInstance().getItemFactory()
                .getItemDetails(oEnv, sItemOrgCode, oInv.sItemId, oInv.sProductClass, oInv.sUOM);

        if (YFCCommon.isVoid(oInv.oItem)) {
            if (validateItem) {
                YFCException ex = new YFCException("YFS10345");
                ex.setAttribute("ItemID", oInv.sItemId);
                ex.setAttribute("ProductClass", oInv.sProductClass);
                ex.setAttribute("UnitOfMeasure", oInv.sUOM);
                ex.setAttribute("ItemOrganizationCode", sItemOrgCode);

                throw ex;
            } else {
                return oInv;
            }
        }

        // The kit code decides later whether cancelReservationRecursively recurses or cancels
        // directly.
        oInv.sKitCode = oInv.oItem.getKit_Code();

        oInv.bIgnoreCapacityUpdate = inputElem.getBooleanAttribute("IgnoreCapacityUpdate", false);

        // For a bundle, build one inventory structure per component, scaling the quantity by the kit quantity
        if (YFCCommon.equals(oInv.oItem.getKit_Code(), "BUNDLE") && oInv.oItem.getKit_ItemList() != null) {
            oInv.colInvForComponent = new ArrayList<YFS_INVENTORY_MAIN_STRUCT>();

            Iterator itr = oInv.oItem.getKit_ItemList().iterator();
            while (itr.hasNext()) {
                YFS_Kit_Item oKitItem = (YFS_Kit_Item) itr.next();
                YFS_Item oCompItem = YFS_ItemDBHome.getInstance().selectWithPK(oEnv,
                        oKitItem.getComponent_Item_Key());
                // The input element itself is rewritten with each component's identity and scaled
                // quantity before the recursive call. After the loop the caller's element holds
                // the last component's values. For example, cancelling 2 bundles with a kit
                // quantity of 3 asks the component to cancel 6.
                inputElem.setAttribute("ItemID", oCompItem.getItem_Id());
                inputElem.setAttribute("ProductClass", oCompItem.getDefault_Product_Class());
                inputElem.setAttribute("UnitOfMeasure", oCompItem.getUom());
                inputElem.setAttribute("Description", oCompItem.getDescription());
                inputElem.setAttribute("QtyToBeCancelled", (oInv.dToCancelQty * oKitItem.getKit_Quantity()));
                YFS_INVENTORY_MAIN_STRUCT oCompInv = createInvStructForItem(oEnv, inputElem,
                        /*bShouldCheckForExistence*/true);

                oInv.colInvForComponent.add(oCompInv);
            }

        }
        // Blank-ship-node defaults are applied to every struct, parents and components alike.
        updateInvStructForBlankShipNode(oInv);
        cat.endTimer("createInvStructForItem");
        return oInv;
    }

    private void processCheckAvailability(YFSContext oEnv, YFCDocument inDoc, YFCNode rootNode,
                                          YFCDocument outDoc) {

        cat.beginTimer("processCheckAvailability");
        if (cat.isVerboseEnabled()) {
            cat.verbose("Parameters:" + YFCLogUtil.toString(inDoc) + ":" + YFCLogUtil.toString(rootNode) + ":" +
                    YFCLogUtil.toString(outDoc));
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

            // Read-only mode keeps the availability check from changing inventory, and the empty
            // item instance means oItem is never null before the manager runs.
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = YFS_Item.newInstance(oEnv);

            if ((rootNode.getNodeType() != 1) || (YFCUtils.equals(rootNode.getNodeName(),
                    "CheckAvailability") == false)) {
                YFCException ex = new YFCException("YFS10013");
                ex.setAttribute("Expected Root Node ", "CheckAvailability");
                ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
                ex.setAttribute("YFSXMLAPI", "processCheckAvailability");
                throw ex;
            }

            setInvFromElement(oInv, (YFCElement) rootNode);
            oInv.dRequiredQty = ((YFCElement) rootNode).getDoubleAttribute("RequiredQty");
            // Unlike most other queries, the manager here is chosen by sOrganizationCode rather
            // than by the inventory item organization.
            INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.sOrganizationCode).checkAvailability(oEnv,
                    oInv);
            createOutCheckAvailabilityXML(oEnv, oInv, outDoc);
        } finally {
            cat.endTimer("processCheckAvailability");
        }
    }

	/**
	 * The interface to the inventory DBI
	 */
	
	
	
	    private void setInvFromElement( YFS_INVENTORY_MAIN_STRUCT oInv,
                                    YFCElement  aElm) {
        // Copies the common input attributes into the struct. Flags are changed only when their
        // attribute is present, so struct defaults survive absent attributes.
        cat.beginTimer("setInvFromElement");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(oInv)+":"+YFCLogUtil.toString(aElm));        
        }
        try {
        oInv.sItemId              = aElm.getAttribute("ItemID");
        oInv.sProductClass        = aElm.getAttribute("ProductClass");
        oInv.sUOM                 = aElm.getAttribute("UnitOfMeasure");
        oInv.sDescription         = aElm.getAttribute("Description");
        // EnterpriseCode is used only as a fallback for OrganizationCode, further below.
        String sEnterpriseCode        = aElm.getAttribute("EnterpriseCode");
        oInv.sShipNode            = aElm.getAttribute("ShipNode");
        oInv.sOrganizationCode    = aElm.getAttribute("OrganizationCode");
        oInv.sItemOrganizationCode = aElm.getAttribute("ItemOrganizationCode");
        oInv.sReservationId       = aElm.getAttribute("ReservationID");
        // Pass a given delivery method on to the inventory structure
        if(!YFCCommon.isVoid(aElm.getAttribute("DeliveryMethod"))){
            oInv.colDeliveryMethod.add(aElm.getAttribute("DeliveryMethod"));
        }
        // Demand type, tag key and tag number are copied as given, with no check here.
        oInv.sDemandType          = aElm.getAttribute("DemandType");
        oInv.sInventoryTagKey     = aElm.getAttribute("InventoryTagKey");
        oInv.sTagNumber           = aElm.getAttribute("TagNumber");
        
        // DemandUpdateOnlyMode defaults to false when absent.
        oInv.bDemandUpdateOnlyMode = aElm.getBooleanAttribute("DemandUpdateOnlyMode", false);
        
        if(aElm.hasAttribute("IsShipNodeRequired")){
            // A passed ship node always makes the ship node required
            oInv.bIsShipNodeRequired   = (!YFCUtils.isVoid(oInv.sShipNode)) ? true : 
                                     aElm.getBooleanAttribute("IsShipNodeRequired");
        }                                     
        // The next four flags change only when their attribute is present, so each keeps its
        // struct default otherwise.
        if(aElm.hasAttribute("ConsiderInventoryNodeControl")){
            oInv.bConsiderInventoryNodeControl   =  aElm.getBooleanAttribute("ConsiderInventoryNodeControl");
        }
        if(aElm.hasAttribute("AgainstProcurement")){
            oInv.isAgainstProcurement   =  aElm.getBooleanAttribute("AgainstProcurement");
        }
        if ( aElm.hasAttribute("ConsiderAllSegments") )  {
            oInv.bConsiderAllSegments = aElm.getBooleanAttribute("ConsiderAllSegments");
        }
        if ( aElm.hasAttribute("ConsiderAllNodes") )     {
            oInv.bAcrossAllDistributionRule = aElm.getBooleanAttribute("ConsiderAllNodes");
        }
        // Segment and SegmentType are always read. The reserve and cancel paths may replace them
        // with ReservationPool values afterwards.
        oInv.sSegment = aElm.getAttribute("Segment");
        oInv.sSegmentType = aElm.getAttribute("SegmentType"); 
        // The distribution rule is ignored when all nodes are considered. A non-void rule marks
        // the rule as manually passed. ConsiderAllNodes must therefore be read before this point.
        if ( !oInv.bAcrossAllDistributionRule ) {
            oInv.sDistributionRuleId = aElm.getAttribute("DistributionRuleId");
            if ( !YFCCommon.isVoid(oInv.sDistributionRuleId) ) {
                oInv.bManuallyPassedDistributionRuleId = true;
            }
        }
        if ( aElm.hasAttribute("ConsiderUnassignedDemand") ) {
        		if ( oInv.bAcrossAllDistributionRule ) {
        		    // ConsiderUnassignedDemand cannot be combined with ConsiderAllNodes
        		    YFCException ex = new YFCException("YFS10499");
        		    ex.setAttribute("ConsiderAllNodes", aElm.getAttribute("ConsiderAllNodes"));
        		    ex.setAttribute("ConsiderUnassignedDemand", aElm.getAttribute("ConsiderUnassignedDemand"));
        		    
        		    throw ex;
        		}
            oInv.b45VersionATPCalc  = aElm.getBooleanAttribute("ConsiderUnassignedDemand");
        }
        // Only Y, in either case, turns on BumpLowerPriority. Any other value leaves the default.
        String sBumpLowerPriority = aElm.getAttribute("BumpLowerPriority");
        if ("Y".equalsIgnoreCase ( sBumpLowerPriority ) )  {
        		oInv.bBumpLowerPriority = true; 
        }
        // set the Org code to be the same as enterprise if not set
        if ( YFCUtils.isVoid(oInv.sOrganizationCode) ) {
            oInv.sOrganizationCode = sEnterpriseCode;
        }
        // ShipDate keeps its full timestamp, while EndDate below keeps only its date part.
        YTimestamp tTimeStamp = aElm.getYTimestampAttribute("ShipDate");
        if(tTimeStamp != null ) {
          oInv.tRequiredShipDate = aElm.getYTimestampAttribute("ShipDate");
        }
        tTimeStamp = aElm.getYTimestampAttribute("EndDate");
        if(tTimeStamp != null) {
          oInv.tATPDemandEndDate = tTimeStamp.getYDate();
        }
        // MinShipByDate is read only when present.
        if(aElm.hasAttribute("MinShipByDate")) {
          oInv.tMinShipByDate = aElm.getYDateAttribute("MinShipByDate");
        }
        
        if(aElm.hasAttribute("ConsiderFEFOMatching")) {
          oInv.sConsiderFEFOMatching = aElm.getAttribute("ConsiderFEFOMatching");
          
        }
        
        // The ItemFilter child element is kept as is for the manager to read.
        oInv.elemChildModelFilter = aElm.getChildElement("ItemFilter");
        
      }
        finally
        {
        	cat.endTimer("setInvFromElement");
        }
  }
  
  private void processGetDistributionSetup ( YFSContext       oEnv, 
                                             YFCDocument        inDoc,
                                             YFCNode            rootNode,
                                             YFCDocument        outDoc) {
          cat.beginTimer("processGetDistributionSetup");        
          if(cat.isVerboseEnabled()) {
            cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc)+":"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
          }
          try {
            String sTempDate          = null;
            YFS_INVENTORY_MAIN_STRUCT      oInv;
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
            
            // The query runs in read-only mode with an empty item instance, like the other
            // availability queries.
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
            
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getDistributionSetup")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getDistributionSetup" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processGetDistributionSetup");
              throw ex;
            }
            
            setInvFromElement(oInv,(YFCElement)rootNode);
            // Without a ShipDate the current database timestamp is used.
            if ( oInv.tRequiredShipDate == null ) {
            	oInv.tRequiredShipDate = YTimestamp.newTimestamp(oEnv.getDBDate());
            }
            // The manager fills colAllocatableNodes, and the next call then adds item ship nodes
            // missing from it.
            oInv.dRequiredQty = ((YFCElement)rootNode).getDoubleAttribute("RequiredQty");
            // Get supply details is same as the distribution setup except that it will
            // return quantity information of every input className.
            INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.getInvItemOrg()).getSupplyDetails(oEnv, oInv);
            // in all cases when only supply demand is considered, fillCompleteShipNodeDetails
            // is called to ensure the coverage of the item ship nodes
            ensureCompleteShipNodeInclusion(oEnv, oInv);
            
            createOutGetDistributionSetupXML(oEnv, oInv, outDoc);
          }
          finally
          {
            cat.endTimer("processGetDistributionSetup");
          }
    } 
  
  private void ensureCompleteShipNodeInclusion( YFSContext oEnv, 
                                                YFS_INVENTORY_MAIN_STRUCT oInv) {
          cat.beginTimer("ensureCompleteShipNodeInclusion");        
          if(cat.isVerboseEnabled()) {
            cat.verbose("Parameters:"+YFCLogUtil.toString(oInv));        
          }
          try {
            // The sourcing setup for the organization and distribution rule supplies the item ship
            // node list. oInv.colAllocatableNodes must be non-null here, since nodes are added to
            // it in place.
            YFSSourcingStruct oSourcingStruct = INVFactory.getInstance()
                                                .getAvailabilityManager(oEnv, oInv.getInvItemOrg())
                                                .getSourcingStructForOrganization(oEnv, 
                                                                                  oInv, 
                                                                                  oInv.sOrganizationCode, 
                                                                                  oInv.sDistributionRuleId);
            fillCompleteShipNodeDetails(oEnv, 
                                        oInv, 
                                        oInv.colAllocatableNodes,
                                        oSourcingStruct.colItemShipNode);
          }
          finally
          {
            cat.endTimer("ensureCompleteShipNodeInclusion");
          }
  }

  /**
   * Appends to colAllocatableNodes every item ship node whose key is not already there. The new
   * node gets the item ID, node key, priority and a tracked flag, with INFINITE inventory meaning
   * untracked. For example, item nodes A, B and C with allocatable A and C add B. The nested scan
   * costs item nodes times allocatable nodes.
   */
  private void fillCompleteShipNodeDetails( YFSContext oEnv, 
                                            YFS_INVENTORY_MAIN_STRUCT oInv,
                                            List colAllocatableNodes,
                                            List colItemShipNode) {
          cat.beginTimer("fillCompleteShipNodeDetails");        
          if(cat.isVerboseEnabled()) {
            cat.verbose("Parameters:"+YFCLogUtil.toString(oInv)+":"+YFCLogUtil.toString(colAllocatableNodes)+":"+YFCLogUtil.toString(colItemShipNode));        
          }
          try {
          YFSAllocateItemShipNode oAllocateStruct;
          YFS_Item_Ship_Node oItemShipNode;
          boolean bFoundShipNode = false;
          for(int i=0; i<colItemShipNode.size(); i++) {
            oItemShipNode = (YFS_Item_Ship_Node)colItemShipNode.get(i);
            bFoundShipNode = false;
            for(int j=0; j<colAllocatableNodes.size(); j++) {
              oAllocateStruct = (YFSAllocateItemShipNode)colAllocatableNodes.get(j);
              cat.debug("AllocateStruct->ShipNodeKey="+oAllocateStruct.getShipNodeKey());
              cat.debug("ItemShipNode->ShipNodeKey="+oItemShipNode.getShipnode_Key());
              if(YFCUtils.equals(oAllocateStruct.getShipNodeKey(),   oItemShipNode.getShipnode_Key()) ) {
                bFoundShipNode = true;
                break;
              } 
            }
            // item ship node not in allocatable nodes list, add to the allocatable nodes
            if(!bFoundShipNode) {
              // New node entries carry only identity, priority and the tracked flag. Nothing else
              // is set on them here.
              YFSAllocateItemShipNode oAllocateNode = null;
              oAllocateNode = new YFSAllocateItemShipNode();
              oAllocateNode.setItemId(oItemShipNode.getItem_Id());
              oAllocateNode.setShipNodeKey(oEnv, oItemShipNode.getShipnode_Key());
              oAllocateNode.setPriority(oItemShipNode.getPriority());
              if ( YFCUtils.equals("INFINITE", oItemShipNode.getInventorytype()) ) {
                oAllocateNode.setTracked(false);
              } else {
                oAllocateNode.setTracked(true);
              }
              colAllocatableNodes.add(oAllocateNode); 
            }
          }
          }
          finally
          {
            cat.endTimer("fillCompleteShipNodeDetails");
          }
  }
    
    
    /**
     * This is the entry point for supply details. This in turn
     * calls the method that handles supply details
     * @param oEnv The Context object
     * @param inDoc The input Document
     * @return The result of the XAPI
     */
    public YFCDocument getSupplyDetails( YFSContext  oEnv,
                                      YFCDocument  inDoc) {
                                      	
         cat.beginTimer("getSupplyDetails");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc));        
        }
        try {
          YFCNode   rootNode      = null;
          rootNode = inDoc.getDocumentElement();
        
          // Unlike the other entry points, the result is a new document returned to the caller.
          return processGetSupplyDetails(oEnv,inDoc,rootNode);
         }
         finally
         {
        	cat.endTimer("getSupplyDetails");
         }
    }
  
     /**
      * This method handles the sequencing of logic for get supply details
      * This cretes the main structures and calls the RTE functions 
      * it also handles the template related logic after getting inventory
      * @param oEnv ContextObject
      * @param inDoc Input Object
      * @param rootNode Root Node of the Xml
      * @return Returns the Output document as a result of this Xapi.
      */
     private YFCDocument processGetSupplyDetails ( YFSContext       oEnv, 
                                                  YFCDocument        inDoc,
                                                  YFCNode            rootNode) {
        cat.beginTimer("processGetSupplyDetails");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc)+":"+YFCLogUtil.toString(rootNode));        
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT      oInv;
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
            
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
            
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getSupplyDetails")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getSupplyDetails" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processGetSupplyDetails");
              throw ex;
            }
            
            setInvFromElement(oInv,(YFCElement)rootNode);
            
            // set up the tags to be considered
            YFCElement eTagElem = ((YFCElement)rootNode).getChildElement("Tag");
            
            // A Tag child becomes the only tag filter criterion. Without one, colTagFilterCriteria
            // is not set here.
            if (eTagElem!=null) {  
                YFS_Inventory_Tag oTagCriteria = (YFS_Inventory_Tag)YFS_Inventory_Tag.newInstance(oEnv);
                oTagCriteria.readXML(eTagElem);
                oInv.colTagFilterCriteria = new java.util.ArrayList(); 
                oInv.colTagFilterCriteria.add(oTagCriteria);                
            }            
            
            // Without a ShipDate the current database timestamp is used, as in distribution setup.
            if ( oInv.tRequiredShipDate == null ) {
            	oInv.tRequiredShipDate = YTimestamp.newTimestamp(oEnv.getDBDate());
            }
            oInv.dRequiredQty = ((YFCElement)rootNode).getDoubleAttribute("RequiredQty");
            // Get supply details is same as the distribution setup except that it will
            // return quantity information of every input className.
            // Getting template before creating the XML
            oInv.bDontAggregateSupply = true;
	    oInv.bForGetSupplyDetails = true;
            // The getSupplyDetails template is looked up before the manager call, because it
            // decides what the manager must collect.
            YFCDocument  templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getSupplyDetails", 
                                                                   ((YFCElement)rootNode).getOwnerDocument(), null);
            YFCElement templateElem = null;                                                       
            if ( templateDoc != null ){
                templateElem = templateDoc.getDocumentElement();
            } 
            // Has to be always called to fill the boolean bPopulateUnmatchedDemand
            checkUnmatchedDemandTemplate(oEnv, oInv, templateElem);
      
            // The manager is chosen by sOrganizationCode, and it fills the allocatable nodes with
            // their supplies and unmatched demand.
            INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.sOrganizationCode).getSupplyDetails(oEnv, oInv);
           
            // Then this call will filter out the elements that is not in the template
            YFCDocument outDoc = createOutSupplyDetailsXML(oEnv, oInv,templateElem);
            if ( outDoc != null ){
                return outDoc;
            }  
            else {                
              return null;
            }                       
          }
          finally
          {
            cat.endTimer("processGetSupplyDetails");
          }
    } 
    
  
    /**
     * This method is used for to check if the unmatched demands are 
     * passed in the template. IF they are not, the Demand elements are not set
     * @param oEnv
     * @param oInv
     * @param template
     */
    private void checkUnmatchedDemandTemplate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
    	// Sets bPopulateUnmatchedDemand only when the template reaches down to
    	// ShipNodes/ShipNode/UnmatchedDemands/Demand. A template without that path leaves the flag
    	// at its default. It must run before the manager call so the manager knows whether to
    	// collect unmatched demand.
    	if ( template != null ) {
	        YFCElement  eShipNodes = template.getChildElement("ShipNodes");
	        if ( eShipNodes != null ){
	            YFCElement  eShipNode = eShipNodes.getChildElement("ShipNode");
	            if (eShipNode != null ) {
	                YFCElement unmatchedDemandsTemplate = eShipNode.getChildElement("UnmatchedDemands");
	                if ( unmatchedDemandsTemplate != null ) {
	                    YFCElement  eDemandNode = unmatchedDemandsTemplate.getChildElement("Demand");
                        if ( eDemandNode != null ) {
	                        oInv.bPopulateUnmatchedDemand       = true;
	                    }
	                } 
	            }                
	        }
    	}
    	else {
    		// Without a template the unmatched demands are always populated
    		oInv.bPopulateUnmatchedDemand = true;
    	}
    
    }
     
  
  private void processGetATP ( YFSContext       oEnv, 
                               YFCNode             rootNode,
                               YFCDocument         outDoc) {
        cat.beginTimer("processGetATP");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
        }
        try
        {
          YFS_INVENTORY_MAIN_STRUCT      oInv;
          oInv = new YFS_INVENTORY_MAIN_STRUCT();
          
          oInv.bAvailabilityReadOnlyMode = true;
          oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
          
          // 1 is the element node type
          if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"GetATP")) {
            YFCException ex = new YFCException("YFS10013");
            ex.setAttribute("Expected Root Node ","GetATP" );
            ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
            ex.setAttribute("YFSXMLAPI", "processGetATP");
            throw ex;
          }
          
          setInvFromElement(oInv,(YFCElement)rootNode);
          // PeriodicalLength is accepted only from 0 to 2. Anything else, such as 5 or -1, becomes
          // 0.
          oInv.iPeriodicalLength = 0;
          oInv.iPeriodicalLength = ((YFCElement)rootNode).getIntAttribute("PeriodicalLength");        
      	  if ( oInv.iPeriodicalLength < 0 || oInv.iPeriodicalLength >  2 ) {		
	        oInv.iPeriodicalLength = 0;
	      } 
          	
          // RequiredQty drives the calculator section that addCalculatorNodes writes.
          oInv.dRequiredQty = ((YFCElement)rootNode).getDoubleAttribute("RequiredQty");
          oInv.sCalculateProjectedOnhandQty = ((YFCElement)rootNode).getAttribute("CalculateProjectedOnhandQty");
          // CalculateProjectedOnhandQty is reduced to exactly Y or N, so output and manager never
          // see other values.
          if ( oInv.sCalculateProjectedOnhandQty == null ||
                    !YFCCommon.equals(oInv.sCalculateProjectedOnhandQty ,"Y") ) {
              oInv.sCalculateProjectedOnhandQty = "N";
              }
          
	      
          cat.beginTimer("AvailabilityManager.getATP");
          // When yfs.getatp.usejvmcache is true, bForGetATP is set for the manager. The property
          // is off by default.
          boolean bgetATPUseJVMCache = YFCConfigurator.getInstance().getBooleanProperty("yfs.getatp.usejvmcache", false);
          if(bgetATPUseJVMCache) {
			cat.verbose("Using JVM level cache for getATP API:  yfs.getatp.usejvmcache : " + bgetATPUseJVMCache);			
            //GetAtp use JVM level caching feature. 
			oInv.bForGetATP = true;
		  }
          if(cat.isVerboseEnabled()) {
	         cat.verbose("Parameters :" + oInv.sItemId + ":" +
	                     oInv.sProductClass + ":" +
	                     oInv.sUOM + ":" +
	                     String.valueOf(oInv.iPeriodicalLength) + ":" +
	                     oInv.tRequiredShipDate);
	      } 
          // The manager is chosen by sOrganizationCode. It must fill colATP and the ATP rule,
          // which the output builder reads.
          INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.sOrganizationCode).getATP(oEnv,oInv);
          cat.endTimer("AvailabilityManager.getATP");
          createOutGetATPXMLBuf(oEnv, oInv, outDoc);
        }
        finally
        {
          cat.endTimer("processGetATP");
        }
    }
    
    /**
     * Returns current inventory for various segments
     * @param oEnv
     * @param inDoc
     * @param rootNode
     * @param outDoc
     */
  private void processGetCurrentInventory ( YFSContext  oEnv, 
                                             YFCDocument   inDoc,
                                             YFCNode       rootNode,
                                             YFCDocument    outDoc) {
        cat.beginTimer("processGetCurrentInventory");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc)+":"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
        }
        try{
            YFS_INVENTORY_MAIN_STRUCT  oInv;
            List  colShipNodeSupplyDemand;
            
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
            
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getCurrentInventory")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getCurrentInventory" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processgetCurrentInventory");
              throw ex;
            }
            
            
            setInvFromElement(oInv,(YFCElement)rootNode);
            // The manager returns one supply and demand entry per ship node. The builder then
            // renders that list under ShipNodes.
            colShipNodeSupplyDemand = INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.getInvItemOrg()).getCurrentInventory(oEnv,oInv);
            
            createOutGetCurrentInventoryXML(oEnv, oInv, colShipNodeSupplyDemand, outDoc);
         } finally {
            cat.endTimer("processGetCurrentInventory");
         }
  }
    
  public void processGetReservation ( YFSContext  oEnv, 
                           YFCNode       rootNode,
                           YFCDocument    outDoc) {
        
        cat.beginTimer("processGetReservation");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
        }
        try{
            List InvReservationList = new ArrayList();
            YFS_INVENTORY_MAIN_STRUCT      oInv;
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
    
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
    
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getReservation")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getReservation" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processGetReservation");
              throw ex;
            }
    
            setInvFromElement(oInv,(YFCElement)rootNode);
            // The manager fills InvReservationList in place. The root element is passed on so the
            // output can honour DonotGetReservationDate.
            INVFactory.getInstance().getReservationManager(oEnv,oInv.getInvItemOrg()).getReservation(oEnv,oInv,InvReservationList);
            createOutGetReservationXMLBuf(oEnv, oInv, outDoc, InvReservationList,(YFCElement)rootNode);
        }
        finally
        {
            cat.endTimer("processGetReservation");
        }
  }

	/**
	 * Runs one reservation. It validates the ship date and quantity, reads the flags, and applies
	 * blank-ship-node defaults. It then calls the reservation manager and writes the result,
	 * including CheckInventory and IsShipNodeRequired, to outDoc.
	 */
	public void processReserveItemInventory(
		YFSContext oEnv,
		YFCDocument inDoc,
		YFCNode rootNode,
		YFCDocument outDoc) {
		cat.beginTimer("processReserveItemInventory");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(inDoc)
				+ ":"
				+ YFCLogUtil.toString(rootNode)
				+ ":"
				+ YFCLogUtil.toString(outDoc));
		}
		try {
			String partialFlag = new String();
			YFS_INVENTORY_MAIN_STRUCT oInv =
				new YFS_INVENTORY_MAIN_STRUCT();
				
			if (rootNode.getNodeType() != Node.ELEMENT_NODE
				|| !YFCUtils.equals(
					rootNode.getNodeName(),
					"ReserveItemInventory")) {
				YFCException ex =
					new YFCException("YFS10013");
				ex.setAttribute(
					"Expected Root Node ",
					"ReserveItemInventory");
				ex.setAttribute(
					" Actually received Node ",
					rootNode.getNodeName());
				ex.setAttribute(
					"YFSXMLAPI",
					"processReserveItemInventory");
				throw ex;
			}
			setInvFromElement(oInv, (YFCElement) rootNode);
			// ReservationPool and ReservationPoolType replace the Segment and SegmentType that
			// setInvFromElement read.
			if (((YFCElement) rootNode).hasAttribute("ReservationPool")) {
				oInv.sSegment =
					((YFCElement) rootNode).getAttribute("ReservationPool");
			}
			if (((YFCElement) rootNode).hasAttribute("ReservationPoolType")) {
				oInv.sSegmentType =
					((YFCElement) rootNode).getAttribute("ReservationPoolType");
			}
			// "Today" is the start of the database day, so any ship date earlier today still
			// passes the check below.
			YTimestamp tToday =
				YTimestamp.newTimestamp(
					oEnv.getDBDate());
			tToday.setBeginOfDay();

			// PRMS integration calls (TotalDemand or DemandUpdateOnlyMode) skip the past ship date check
			boolean bPRMSIntegrationCall =
				YFCCommon.equals(((YFCElement) rootNode).getAttribute("TotalDemand"), "Y")
					|| YFCCommon.equals(((YFCElement) rootNode).getAttribute("DemandUpdateOnlyMode"), "Y");
			// A ship date before today raises YFSI10013 unless the call is a PRMS integration
			// call. A missing ship date becomes the start of today. For example, yesterday's date
			// fails on a normal call.
			if (oInv.tRequiredShipDate != null) {
				if (!oInv.tRequiredShipDate.gte(tToday)
					&& !bPRMSIntegrationCall) {
					YFCException ex =
						new YFCException("YFSI10013");
					ex.setAttribute(
						"ShipDate",
						oInv
							.tRequiredShipDate
							.getString());
					ex.setAttribute(
						"YFSXMLAPI",
						"processReserveItemInventory");
					throw ex;
				}
			} else {
				oInv.tRequiredShipDate = tToday;
			}

			// Only integration calls carry a reservation timestamp into the struct.
			if (bPRMSIntegrationCall) {
				oInv.oReservationTS =
					((YFCElement) rootNode).getYTimestampAttribute(
						"ReservationTS");
			}
			oInv.dRequiredQty =
				((YFCElement) rootNode).getDoubleAttribute("QtyToBeReserved");
			// The raw ReserveIfPartial string is kept, because it is echoed unchanged in the
			// output.
			partialFlag = ((YFCElement) rootNode).getAttribute("ReserveIfPartial");
			String checkInventoryFlag = ((YFCElement) rootNode).getAttribute("CheckInventory");
			String checkCapacityFlag = ((YFCElement) rootNode).getAttribute("CheckCapacity");
			String synchExpDateFlag = ((YFCElement) rootNode).getAttribute("SynchDemandExpirationDateOnly");
			oInv.reserveExpirationDate = ((YFCElement) rootNode).getYTimestampAttribute("ExpirationDate");
			// Both safety factors start on, and only an explicit N turns either one off.
			oInv.bApplyOnhandSafetyFactor = true;
			oInv.bApplyFutureSafetyFactor = true;

			if (YFCCommon.equals(synchExpDateFlag, "Y")) {
				oInv.bSynchDemandExpDateOnly = true;
			}

			// A negative quantity always raises YFS10402. Zero raises it too, unless only the
			// demand expiration date is being synchronized. For example, QtyToBeReserved 0 with
			// SynchDemandExpirationDateOnly=Y passes.
			if (YFCDoubleUtils.lessThan(oInv.dRequiredQty, 0.0)
				|| (YFCDoubleUtils.equals(oInv.dRequiredQty, 0.0) && !oInv
					.bSynchDemandExpDateOnly)) {
				throw new YFCException("YFS10402");
			}

			if ("Y"
				.equalsIgnoreCase(partialFlag)) {
				oInv.bReserveIfPartial = true;
			}
	
			// Only an explicit N turns off inventory checking. CheckCapacity, by contrast, turns
			// on only with Y.
			if ("N"
				.equalsIgnoreCase(checkInventoryFlag)) {
				oInv.bCheckInventory = false;
			}

			if ("Y".equalsIgnoreCase(checkCapacityFlag)) {
				oInv.bCheckCapacity = true;
			}

			if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ApplyOnhandSafetyFactor"))) {
				oInv.bApplyOnhandSafetyFactor = false;
			}

			if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ApplyFutureSafetyFactor"))) {
				oInv.bApplyFutureSafetyFactor = false;
			}

			// ThrowException=N asks the manager not to throw on a failed reservation.
			if (YFCCommon.equals("N", ((YFCElement) rootNode).getAttribute("ThrowException"))) {
				oInv.bNotThrowExceptionOnFailure = true;
			}

			// Applied after all flags are read, so an unrequired ship node overrides inventory
			// checking and both safety factors regardless of the input.
			updateInvStructForBlankShipNode(oInv);

			YFS_Inventory_Tag oToTag =
				YFS_Inventory_Tag.newInstance(oEnv);
			// Only a Tag child sets the tag here. Unlike the cancel path, InventoryTagKey is not
			// consulted.
			YFCElement tempTagElem = ((YFCElement) rootNode).getChildElement("Tag");
			if (!YFCObject.isVoid(tempTagElem)) {
				oToTag.setAttributes(tempTagElem);
			}
			if (!oToTag.areAllAttributesEmpty()) {
				oInv.oTag = oToTag;
				oInv.oTagFilterCriteria = oToTag;
			}

			// True when ConsiderInventoryNodeControl is passed in the input XML as N or Y
			boolean bConsiderInvNodeCtrlPassedInInxml = YFCCommon.equals("N",
				((YFCElement) rootNode).getAttribute("ConsiderInventoryNodeControl")) || YFCCommon.equals("Y",
					((YFCElement) rootNode).getAttribute("ConsiderInventoryNodeControl"));
			// The manager is chosen by the inventory item organization. It is told whether the
			// input gave an explicit Y or N for node control, so it can tell an explicit value
			// from a default.
			INVFactory.getInstance().getReservationManager(oEnv,
				oInv.getInvItemOrg()).reserveItemInventory(oEnv, oInv,
					null, bConsiderInvNodeCtrlPassedInInxml);
			// The status passed to the output is always the literal "1000".
			createOutReserveXMLBuf(oInv, "1000", partialFlag, outDoc);
			YFCElement outRoot = outDoc.getDocumentElement();
			outRoot.setAttribute("CheckInventory", oInv.bCheckInventory);
			outRoot.setAttribute("IsShipNodeRequired", oInv.bIsShipNodeRequired);
		} finally {
			cat.endTimer("processReserveItemInventory");
		}		
	}

	/**
	 * This function updates the oInv attributes such that they
	 * behave as if check inventory is set to N.
	 * @param oInv
	 */
	private void updateInvStructForBlankShipNode(YFS_INVENTORY_MAIN_STRUCT oInv) {
		// When the ship node is not required, everything node-specific is switched off or cleared.
		// Inventory checks, distribution rules, safety factors and node control are disabled. Node
		// collections become null or empty, and the safety factor maps are replaced with empty
		// ones.
		if (!oInv.bIsShipNodeRequired) {
			oInv.bCheckInventory = false;
			oInv.bAcrossAllDistributionRule = false;
			oInv.bApplyFutureInvPercentage = false;
			oInv.bUseFutureSupplyOfInvControlNode = false;
			oInv.bApplyFutureSafetyFactor = false;
			oInv.bApplyOnhandSafetyFactor = false;
			oInv.bBeyondATPHorizon = false;
			oInv.bConsiderInventoryNodeControl = false;
			oInv.bUpdateDemandForIBA = false;
			oInv.colAllocatableNodes = null;
			oInv.colIBARequiredNodesForItem = null;
			oInv.colInvNodeControlNodes = new ArrayList();
			oInv.colItemShipNode = null;
			oInv.colShipNode = new ArrayList();
			oInv.colShipNodeKeys = null;
			oInv.oNodeLevelInvMonitorRule = null;
			oInv.mOnhandSupplyTypeSafetyFactorPct = new HashMap();
			oInv.mFutureSupplyTypeSafetyFactorPct = new HashMap();
		}
	}
	/**
	 * Runs one ReserveItemInventory request in a fixed order: validate, update node control,
	 * reserve, cancel, then optionally persist. bPersitConsumptions lets the list API defer
	 * persistence to a single write after all its children have run.
	 */
	public void reserveItemInventory(
		YFSContext oEnv,
		YFCDocument inDoc,
		YFCDocument outDoc,
		YFCDocument errDoc,
		boolean bPersitConsumptions) {
		cat.beginTimer("reserveItemInventory");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(inDoc)
				+ ":"
				+ YFCLogUtil.toString(outDoc)
				+ ":"
				+ YFCLogUtil.toString(errDoc));
		}
		YFCNode rootNode = null;

		rootNode = inDoc.getDocumentElement();
//Input Validation checks

		validationForReserveItemInventory(oEnv,rootNode);

//Input Validation checks ends

	manageInventoryNodeControl(oEnv, rootNode);

	// The reserve step runs only for a positive QtyToBeReserved or for expiration-date
	// synchronization. A pure cancel request skips straight to the cancel step.
	if (inDoc
		.getDocumentElement()
		.getDoubleAttribute(
			"QtyToBeReserved")
		> 0
		|| YFCCommon.equals(inDoc
			.getDocumentElement()
			.getAttribute(
				"SynchDemandExpirationDateOnly"), "Y")) {
		processReserveItemInventory(
			oEnv,
			inDoc,
			rootNode,
			outDoc);
	}

	// Every non-synchronizing call reaches handleCancellations, which exits early when
	// QtyToBeCancelled is not positive.
	if (!YFCCommon.equals(inDoc
		.getDocumentElement()
		.getAttribute("SynchDemandExpirationDateOnly"), "Y")) {
	// Cancel any quantity passed in QtyToBeCancelled
	handleCancellations(
		oEnv,
		inDoc,
		inDoc.getDocumentElement(),
		outDoc);
	}

	// The list API passes false here, so its children never persist individually.
	if (bPersitConsumptions && !YFCConfigurator.getInstance()
		.getBooleanProperty("yfs.persitCapacityAdjustments", false)) {
		INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
	}
	cat.endTimer("reserveItemInventory");
	return;
}

/*
 * If Inventory Node Control is set, update or create it with 
 * InvPictureIncorrectTillDate, NodeControlType & StartDate.
 */
private void manageInventoryNodeControl(YFSContext oEnv,
	YFCNode rootNode) {
	cat.beginTimer("manageInventoryNodeControl");
	try {
		YFCElement rootElem = (YFCElement) rootNode;
		YTimestamp tStartDate = rootElem.getYTimestampAttribute("StartDate");
		YTimestamp tInvPictureIncorrectTillDate = rootElem
			.getYTimestampAttribute("InvPictureIncorrectTillDate");
		// Node control changes only when StartDate, InvPictureIncorrectTillDate and
		// NodeControlType are all present. Otherwise the call does nothing.
		if (YFCCommon.isVoid(tStartDate) || YFCCommon.isVoid(tInvPictureIncorrectTillDate)
			|| YFCCommon.isVoid(rootElem.getAttribute("NodeControlType"))) {
			return;
		}
		// The node control record belongs to the inventory organization of the input
		// OrganizationCode.
		YFS_Organization org =
			YCPFactory.getInstance().getOrganization(oEnv,
				rootElem.getAttribute("OrganizationCode"));
		INVInventoryNodeControlManager oInvNodeCtrlMrg =
			INVFactory.getInstance().getInventoryNodeControlManager();
		YFS_Inventory_Node_Control oInvNodeCtrl =
			oInvNodeCtrlMrg.getInventoryNodeControl(oEnv,
				org.getInventory_Organization_Code(), rootElem.getAttribute("ShipNode"),
				rootElem.getAttribute("ItemID"), rootElem.getAttribute("UnitOfMeasure"),
				rootElem.getAttribute("ProductClass"));

		// The picture is marked incorrect on the loaded object before deciding whether to save it.
		oInvNodeCtrl.setInventoryPictureCorrect(false);
		// A new record, or a changed till date, is saved with the input's start date and control
		// type. An unchanged existing record is left as it was.
		if ((oInvNodeCtrl.isNewRecord())
			|| !(oInvNodeCtrl.getInv_Picture_Incorrect_Till_Date().equals(tInvPictureIncorrectTillDate))) {
			oInvNodeCtrl.setStart_Date(tStartDate);
			oInvNodeCtrl.setNode_Control_Type(rootElem.getAttribute("NodeControlType"));
			oInvNodeCtrl.setInv_Picture_Incorrect_Till_Date(tInvPictureIncorrectTillDate);
			oInvNodeCtrlMrg.manageInventoryNodeControl(oEnv, oInvNodeCtrl);
		} else {
			return;
		}
	} finally {
		cat.endTimer("manageInventoryNodeControl");
	}		
}

	private void validationForReserveItemInventory(
		YFSContext oEnv,
		YFCNode rootNode) {
		cat.beginTimer("validationForReserveItemInventory");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode));
		}
		try {
			// root node chek
			if (rootNode.getNodeType() != Node.ELEMENT_NODE
				|| !YFCUtils.equals(
					rootNode.getNodeName(),
					"ReserveItemInventory")) {
				YFCException ex =
					new YFCException("YFS10013");
				ex.setAttribute(
					"Expected Root Node ",
					"ReserveItemInventory");
				ex.setAttribute(
					" Actually received Node ",
					rootNode.getNodeName());
				throw ex;
			}

			YFCElement root = (YFCElement)rootNode;
			// Qty to be reserved or qty to be cancelled is mandatory unless the
			// synch exp date flag is set.
			boolean bSyncDemandExpirationDateOnly = root.hasAttribute("SynchDemandExpirationDateOnly")
				? root.getBooleanAttribute("SynchDemandExpirationDateOnly") : false;
			// Without expiration-date synchronization, at least one of QtyToBeReserved and
			// QtyToBeCancelled must be present, or YFS10416 is raised.
			if (!bSyncDemandExpirationDateOnly && YFCUtils.isVoid(root.getAttribute("QtyToBeReserved"))
				&& YFCUtils.isVoid(root.getAttribute("QtyToBeCancelled"))) {
				YFCException ex =
					new YFCException("YFS10416");
				throw ex;
			}

			// ShipNode is mandatory. Must be a valid ShipNode
			// if
			// IsShipNodeRequired
			// attribute is not defined or set to YES.
			// If set to NO, then ShipNode (if passed) must be
			// valid,
			// else ShipNode validation is skipped. 
			boolean bIsShipNodeRequired = root.hasAttribute("IsShipNodeRequired")
				? root.getBooleanAttribute("IsShipNodeRequired")
				: true;
			// Any non-void ShipNode is checked against the database even when not required, and an
			// unknown node raises YFS10048.
			String sShipNode = root.getAttribute("ShipNode");
			if (bIsShipNodeRequired) {
				if (YFCUtils.isVoid(sShipNode)) {
					YFCException ex =
						new YFCException("YFS10049");
					throw ex;
				}
				YFS_Ship_Node oShipNode =
					YFS_Ship_NodeDBHome.getInstance().selectWithPK(
						oEnv,
						sShipNode);
				if (oShipNode == null) {
					throw new YFCException("YFS10048", sShipNode);
				}
			} else {
				if (!YFCUtils.isVoid(sShipNode)) {
					YFS_Ship_Node oShipNode =
						YFS_Ship_NodeDBHome.getInstance().selectWithPK(
							oEnv,
							sShipNode);
					if (oShipNode == null) {
						throw new YFCException("YFS10048", sShipNode);
					}
				}
			}

		} finally {
			cat.endTimer("validationForReserveItemInventory");
		}
		return;
	}

	private void handleCancellations(
		YFSContext oEnv,
		YFCDocument inDoc,
		YFCElement root,
		YFCDocument outDoc) {
		cat.beginTimer("handleCancellations");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(inDoc)
				+ ":"
				+ YFCLogUtil.toString(root)
				+ ":"
				+ YFCLogUtil.toString(outDoc));
		}
		try {
			YFCElement outputRoot = outDoc.getDocumentElement();
			// When the reserve step wrote nothing, an empty ReserveItemInventory root with blank
			// status and zero quantities is created, so the cancel results have a place to go.
			if (outputRoot == null) {
				outputRoot =
					outDoc.createElement("ReserveItemInventory");
				outputRoot.setAttribute(
					"ReservationStatus",
					"");
				outputRoot.setAttribute(
					"ReserveIfPartial",
					"");
				outputRoot.setQtyAttribute("QtyToBeReserved", 0.0);
				outputRoot.setQtyAttribute("ReservedQty", 0.0);
				outDoc.appendChild(outputRoot);
			}

			double qtyCancelled = root.getDoubleAttribute("QtyToBeCancelled");
			// A zero or negative cancel quantity records zero for both cancel attributes and skips
			// cancelling.
			if (qtyCancelled <= 0) {
				// Cancel Qty is 0. We dont need to call the cancel part
				outputRoot.setQtyAttribute("CancelledQty", 0.0);
				outputRoot.setQtyAttribute("QtyToBeCancelled", 0.0);
				return;
			}

			// The cancel request is a new CancelReservation document that copies every root
			// attribute, including QtyToBeCancelled, ShipNode and IsShipNodeRequired, and keeps
			// the caller's locale.
			YFCDocument tempInDoc =
				YFCDocument.createDocument("CancelReservation");
			tempInDoc.setLocale(inDoc.getLocale());
			YFCElement tempRoot = tempInDoc.getDocumentElement();

			// add qty to be canceled and item, etc
			tempRoot.setAttributes(root.getAttributes());
			// The Tag child is copied as well, so the cancel uses the same tag as the reservation.
			YFCElement tempTagElem = inDoc.getDocumentElement().getChildElement(
				"Tag");
			if (!YFCObject.isVoid(tempTagElem)) {
				tempRoot.createChild(
					"Tag").setAttributes(tempTagElem.getAttributes());
			}

			YFCDocument tempOutDoc = YFCDocument.createDocument();
			tempOutDoc.setLocale(oEnv.getYFCLocale());

			// The cancel reuses processCancelReservation, so bundle handling and ship node checks
			// apply as in the standalone cancel API.
			processCancelReservation(
				oEnv,
				tempInDoc,
				tempRoot,
				tempOutDoc);
			YFCElement tempoutRoot = tempOutDoc.getDocumentElement();

			// All cancel output attributes are copied over the reservation output, so shared names
			// such as ShipNode, OrganizationCode and ReservationPool take the cancel's values. The
			// two cancel quantities are then set again explicitly as quantities.
			outputRoot.setAttributes(tempoutRoot.getAttributes());
			outputRoot.setQtyAttribute(
				"CancelledQty",
				tempoutRoot.getDoubleAttribute("CancelledQty"));
			outputRoot.setQtyAttribute(
				"QtyToBeCancelled",
				tempoutRoot.getDoubleAttribute("QtyToBeCancelled"));

		} finally {
			cat.endTimer("handleCancellations");
		}
		return;
	}

	/**
	 * This method does:- flushes out everything in the
	 * out inventory structure as item attribute in the
	 * output XML.
	 * 
	 * @param aElm
	 * @param outInvStruct
	 */	
	private void addItemAttribute(
		YFSContext oEnv,
		YFCElement aElm,
		YFS_INVENTORY_MAIN_STRUCT outInvStruct) {
		// Writes the item-level ATP attributes on the Item element from the struct after the
		// manager has run.
		cat.beginTimer("addItemAttribute");
		if (cat.isVerboseEnabled()) {
			cat.verbose("Parameters:"
				+ YFCLogUtil.toString(aElm)
				+ ":"
				+ YFCLogUtil.toString(outInvStruct));
		}
		try {
			appendStandardItemAttrFromInv(
				aElm,
				outInvStruct,
				null);
			// AvailableQty from the standard attributes does not belong on ATP output and is
			// removed again.
			aElm.removeAttribute("AvailableQty");
			// Loaded item details take precedence for descriptions. Otherwise the raw input
			// description and the struct's short description are used.
			if (outInvStruct.oItem != null) {
				aElm.setAttribute(
					"Description",
					outInvStruct.oItem.getDescription());
				aElm.setAttribute(
					"ShortDescription",
					outInvStruct.oItem.getShort_Description());
			} else {
				aElm.setAttribute(
					"Description",
					outInvStruct.sDescription);
				aElm.setAttribute(
					"ShortDescription",
					outInvStruct.sShortDescription);
			}

			aElm.setAttribute(
				"LeadTime",
				outInvStruct.iLeadTime);
			// The ATP rule's processing and advance notification times are written as whole
			// numbers, truncated by the int cast.
			aElm.setIntAttribute(
				"ProcessingTime",
				(int) outInvStruct.oAtpRule.getProcessing_Time());
			aElm.setIntAttribute(
				"AdvanceNotificationTime",
				(int) outInvStruct.oAtpRule.getAdvance_Notification_Time());
			aElm.setAttribute(
				"PeriodicalLength",
				outInvStruct.iPeriodicalLength);
			aElm.setAttribute(
				"EndDate",
				outInvStruct.tDemandEndDate);
			// AvailableToSell is the first period's available quantity.
			aElm.setQtyAttribute(
				"AvailableToSell",
				((YFS_ATP) outInvStruct.colATP.get(0)).dAvailable);
			aElm.setQtyAttribute(
				"TotalExpiredSupply",
				outInvStruct.dTotalExpiredSupply);
			//	Update ShipNode & OrganizationCode as per ATP output 
			aElm.setAttribute(
				"ShipNode",
				outInvStruct.sShipNode);
			aElm.setAttribute(
				"OrganizationCode",
				outInvStruct.sOrganizationCode);
			// The inventory organization comes from the inventory item if present, otherwise from
			// the organization's inventory org, and otherwise it falls back to the
			// OrganizationCode just written.
			String sInvOrg = "";
			//	InventoryOrganization
			if (!YFCCommon.isVoid(outInvStruct.oInventoryItem)) {
				sInvOrg = outInvStruct.oInventoryItem.getOrganization_Code();
			} else if (!YFCCommon.isVoid(outInvStruct.oOrganization)) {
				sInvOrg = outInvStruct.oOrganization.getInventory_Organization_Code();
			} else {
				sInvOrg = aElm.getAttribute("OrganizationCode");
			}
			aElm.setAttribute("InventoryOrganization", sInvOrg);
			aElm.setAttribute(
				"CalculateProjectedOnhandQty",
				outInvStruct.sCalculateProjectedOnhandQty);
			// TrackedEverywhere is N only when the first period has infinite supply.
			YFS_ATP oATP = (YFS_ATP) outInvStruct.colATP.get(0);
			String tracked = "Y";
			if (oATP.bInfiniteSupply) {
				tracked = "N";
			}
			aElm.setAttribute("TrackedEverywhere", tracked);
			// Without item details, TagControl and TimeSensitive default to N.
			if (outInvStruct.oItem != null) {
				aElm.setAttribute("TagControl", outInvStruct.oItem.getTag_Control_Flag());
				aElm.setAttribute("TimeSensitive",outInvStruct.oItem.getTime_Sensitive());
			} else {
				aElm.setAttribute("TagControl","N");
				aElm.setAttribute("TimeSensitive","N");
			}
			// With all segments considered, Segment and SegmentType are blanked, as in the
			// check-availability output.
			aElm.setAttribute("ConsiderAllSegments", outInvStruct.bConsiderAllSegments);
			if (outInvStruct.bConsiderAllSegments) {
				aElm.setAttribute("Segment", "");
				aElm.setAttribute("SegmentType", "");
			} else {
				aElm.setAttribute("Segment", outInvStruct.sSegment);
				aElm.setAttribute("SegmentType", outInvStruct.sSegmentType);
			}
		} finally {
			cat.endTimer("addItemAttribute");
		}

	}

	private YFCDataBuf orderBuf = new YFCDataBuf();
	private YFCDataBuf order_PIShipTo = new YFCDataBuf();
	private YFCDataBuf order_PIBillTo = new YFCDataBuf();
	private YFCDataBuf order_PIMarkFor = new YFCDataBuf();
	private YFCDataBuf order_PIContact = new YFCDataBuf();
	private YFCDataBuf creditCardBuf = new YFCDataBuf();

  private YFCDataBuf primaryPaymentBuf      = new YFCDataBuf();
  private YFCDataBuf primaryPaymentColBuf   = new YFCDataBuf();
  private List       colOutStruct           = new ArrayList();
  private List       colSecondaryPaymentBuf = new ArrayList();
  private List       colSecondaryPaymentColBuf = new ArrayList();
  private List       aOrderLine             = new ArrayList();
  private List       aOrderInstruct         = new ArrayList();
  private List       aOrderLineInstruct     = new ArrayList();
  private List       aOrderReference        = new ArrayList();
  private List       aOrderLineReference    = new ArrayList();
  private List       aOrderLine_PIShipTo    = new ArrayList();
  private List       aOrderLine_PIMarkFor   = new ArrayList();
  private List       aKitLinesBuf           = new ArrayList();

  private List       aOrderCharges          = new ArrayList();
  private List       aOrderTaxes            = new ArrayList();
  private List       aOrderLineCharges      = new ArrayList();
  private List       aOrderLineTaxes        = new ArrayList();

  private boolean    xmlParserInitialized;

  public YFSXMLAPI(YFSXMLAPI oCopy) {
    cat.debug("YFSXMLAPI");
  }

  /**
   * Strips the creation, modification and lock audit attributes from rendered tag XML, so only
   * business fields remain.
   */
  @SuppressWarnings("unused")
  private void removeHouseKeepingFields(YFCElement oElem) {

    oElem.removeAttribute("Createprogid");
    oElem.removeAttribute("Createts");
    oElem.removeAttribute("Createuserid");
    oElem.removeAttribute("Lockid");
    oElem.removeAttribute("Modifyprogid");
    oElem.removeAttribute("Modifyts");
    oElem.removeAttribute("Modifyuserid");

  }

  
  /**
   * Looks up the ship node and renders it with the given template. It returns null for an unknown
   * key, and callers then leave the element out.
   */
  private YFCElement getShipNodeXML(YFSContext oEnv, YFCDocument doc, YFCElement shipNodeTemplate, String shipNodeKey) {
	  YFS_Ship_Node oShipNode= YSCFactory.getInstance().getShipNode(oEnv,
              shipNodeKey);
          if (oShipNode != null) {

            return oShipNode.getXML(doc, shipNodeTemplate);

          }else{
              return null;
          }
  }
  
  
  public void reserveItemInventoryList(YFSContext oEnv, YFCDocument inDoc,
      YFCDocument outDoc, YFCDocument errDoc) {

    cat.beginTimer("reserveItemInventoryList");
    if (cat.isVerboseEnabled())
      cat.verbose("Parameters: " + YFCLogUtil.toString(inDoc) + " : "
          + YFCLogUtil.toString(outDoc) + " : " + YFCLogUtil.toString(errDoc));
    try {

      YFCNode rootNode = null;
      rootNode = (YFCNode) inDoc.getDocumentElement();

      // The list root is created before validation, so a TotalDemand input that is skipped still
      // leaves an empty list root in outDoc.
      YFCElement outElem = outDoc.createElement("ReserveItemInventoryList");
      outDoc.appendChild(outElem);

      Set colReservationID = new HashSet();
      boolean bIgnoreCapacityUpdate = false;
      // Validation also collects the ReservationID of each child, for the existing-reservation
      // lookup.
      validationForReserveItemInventoryList(oEnv, rootNode, colReservationID);
      YFCElement rootElem = (YFCElement) rootNode;

      // For a TotalDemand request, existing reservations with the same IDs are added to the input.
      // When appendExistingInventoryReservations returns false the whole request is skipped, since
      // the stored data is already as new as the published input.
      if (rootElem.hasAttribute("TotalDemand") && YFCCommon.equals(rootElem.getAttribute("TotalDemand"), "Y")) {
        if(!appendExistingInventoryReservations(oEnv, inDoc, rootElem, colReservationID)) {
          return;
        }

        // Check if we can avoid persisting Capacity Adjustments
        bIgnoreCapacityUpdate = rootElem.getBooleanAttribute("IgnoreCapacityUpdate",false);
      }

      // Children sharing every key attribute are merged into one with a net quantity. The map
      // drops input order, and the sort below restores a fixed processing order.
      Map<String,YFCElement> items = consolidateItems(rootElem);

      List<YFCElement> values = new ArrayList<YFCElement>(items.values());
      Collections.sort(values, new INVReserveInventoryItemComparator());

      for( YFCElement childItem : values ) {
        YFCDocument childInDoc = YFCDocument.createDocument();
        YFCElement childInElem = (YFCElement) childInDoc
            .createElement("ReserveItemInventory");
        childInDoc.appendChild(childInElem);

        // Root attributes are applied second, so when both carry the same attribute the root's
        // value is what the child request sees.
        childInElem.setAttributes(childItem.getAttributes());
        childInElem.setAttributes(rootElem.getAttributes());

        // The tag is copied by its attributes only, so any nested content under Tag is dropped.
        YFCElement tagElem = (YFCElement) childItem.getChildElement("Tag");
        if (!YFCObject.isVoid(tagElem)) {
          childInElem.createChild("Tag");
          childInElem.getChildElement("Tag").setAttributes(
              tagElem.getAttributes());
        }

        // For total demand, children without a DemandType are skipped, and every remaining child
        // is tagged with TotalDemand=Y.
        if (rootElem.hasAttribute("TotalDemand") && YFCCommon.equals(rootElem.getAttribute("TotalDemand"), "Y")) {
          if (YFCCommon.isVoid(childInElem.getAttribute("DemandType")))
            continue;

          // For total demand, if both the cancel and reserve
          // quantities < 0, then synchronize demand expiration date only.
          if (YFCDoubleUtils.lessThan(childInElem.getDoubleAttribute("QtyToBeCancelled"), 0.0) && YFCDoubleUtils.lessThan(childInElem.getDoubleAttribute("QtyToBeReserved"), 0.0))
            childInElem.setAttribute("SynchDemandExpirationDateOnly", "Y");

          // The list's PublishedTime becomes each child's ReservationTS.
          // processReserveItemInventory reads it for integration calls.
          childInElem.setAttribute("TotalDemand", "Y");
          childInElem.setAttribute(
                  "ReservationTS", rootElem.getAttribute("PublishedTime"));
        }

        if (cat.isDebugEnabled())
          cat.debug(childInElem.toString());

        YFCDocument childOutDoc = YFCDocument.createDocument();
        childOutDoc.setLocale(oEnv.getYFCLocale());
        // Persistence is turned off per child, so capacity consumption is written once after the
        // loop.
        reserveItemInventory(oEnv, childInDoc, childOutDoc, errDoc, false);
        YFCElement childOutElem = (YFCElement) childOutDoc
            .getDocumentElement();
        populateOutputForReserveInventoryItems(outElem, childOutElem);
      }

      // Capacity consumption is persisted once for the whole list, unless the input asked to skip
      // it or yfs.persitCapacityAdjustments is true.
      if (!bIgnoreCapacityUpdate && !YFCConfigurator.getInstance().getBooleanProperty("yfs.persitCapacityAdjustments",false)) {
        INVFactory.getCache(oEnv).persistCachedResPoolConsmptnDtls(oEnv);
      }
    } finally {
      cat.endTimer("reserveItemInventoryList");

    }

  }

  /**
   * Loads the stored reservations for the collected IDs, caches them, and adds them to inDoc as
   * input XML. Returns false when the first stored reservation is at or after the input's
   * PublishedTime, which tells the caller to stop.
   */
  private boolean appendExistingInventoryReservations(YFSContext ctx,
      YFCDocument inDoc, YFCElement rootElem, Set colReservationID) {

    cat.beginTimer("appendExistingInventoryReservations");
    try {

      PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)
              YFS_Inventory_ReservationDBHome
              .getInstance());

      List<YFS_Inventory_Reservation> colReservation = new ArrayList<YFS_Inventory_Reservation>();

      // Every collected ReservationID goes into one IN condition, including a blank one if some
      // child had none.
      qBldr.appendStringForIN(
              "RESERVATION_ID",
              (String[]) colReservationID.toArray(new String[colReservationID
                  .size()]));

      // When inventory item locking is off, the rows are first selected in a fixed key order and
      // each listed record is then marked locked. The fixed order means concurrent runs take the
      // rows in the same sequence.
      if (!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
        qBldr.appendOrderBy("INVENTORY_ITEM_KEY, SHIPNODE_KEY, SHIP_DATE, DEMAND_TYPE, SEGMENT, SEGMENT_TYPE");
        YFS_Inventory_ReservationDBHome.getInstance().selectWithWhere(ctx,qBldr, true, true);
      }
      colReservation = YFS_Inventory_ReservationDBHome
          .getInstance().listWithWhere(ctx, qBldr, Integer.MAX_VALUE);
      // Only the first record's timestamp is compared with PublishedTime, so that record is the
      // one that decides for all of them.
      if (colReservation != null && colReservation.size() > 0) {

        YFS_Inventory_Reservation oReservation = colReservation.get(0);

        // Existing reservations at or after the published time: skip this input
        if (YFCDateUtils.GTE(oReservation.getReservation_Time_Stamp(),
            rootElem.getYTimestampAttribute("PublishedTime"), true))
          return false;

        Iterator reservationIterator = colReservation.iterator();
        while (reservationIterator.hasNext()) {
          YFS_Inventory_Reservation oTempReservation = (YFS_Inventory_Reservation) reservationIterator
              .next();
          if (!YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
            oTempReservation.setLocked(true);
          }
          // Each reservation is cached and asked to generate input XML into inDoc. That is the
          // document whose root the caller consolidates next.
          INVFactory.getCache(ctx).addReservationToCache(oTempReservation);
          oTempReservation.generateInputXML(ctx, inDoc);
        }
      }
    } finally {
      cat.endTimer("appendExistingInventoryReservations");

    }

    return true;
  }

  /**
   * Adds one ReserveItemInventory summary per child output, copying only the attributes the child
   * actually has. List-level flags such as safety factors, CheckInventory and ReserveIfPartial are
   * taken from the first child that carries them.
   */
  private void populateOutputForReserveInventoryItems(YFCElement outElement,
      YFCElement childOutElem) {

    cat.beginTimer("populateOutputForReserveInventoryItems");
    YFCElement tempElement = (YFCElement) outElement
        .createChild("ReserveItemInventory");

    if (childOutElem.hasAttribute("DemandType"))
      tempElement.setAttribute("DemandType", childOutElem
          .getAttribute("DemandType"));

    if (childOutElem.hasAttribute("ExpirationDate"))
      tempElement.setAttribute("ExpirationDate", childOutElem
          .getAttribute("ExpirationDate"));

    if (childOutElem.hasAttribute("ItemID"))
      tempElement.setAttribute("ItemID", childOutElem.getAttribute("ItemID"));

    if (childOutElem.hasAttribute("MinShipByDate"))
      tempElement.setAttribute("MinShipByDate", childOutElem
          .getAttribute("MinShipByDate"));

    if (childOutElem.hasAttribute("ProductClass"))
      tempElement.setAttribute("ProductClass", childOutElem
          .getAttribute("ProductClass"));

    if (childOutElem.hasAttribute("QtyToBeCancelled"))
      tempElement.setAttribute("QtyToBeCancelled", childOutElem
          .getAttribute("QtyToBeCancelled"));

    if (childOutElem.hasAttribute("CancelledQty"))
      tempElement.setAttribute("CancelledQty", childOutElem
          .getAttribute("CancelledQty"));

    if (childOutElem.hasAttribute("QtyToBeReserved"))
      tempElement.setAttribute("QtyToBeReserved", childOutElem
          .getAttribute("QtyToBeReserved"));

    if (childOutElem.hasAttribute("ReservedQty"))
      tempElement.setAttribute("ReservedQty", childOutElem
          .getAttribute("ReservedQty"));

    if (childOutElem.hasAttribute("ReservationID"))
      tempElement.setAttribute("ReservationID", childOutElem
          .getAttribute("ReservationID"));

    if (childOutElem.hasAttribute("ReservationPool"))
      tempElement.setAttribute("ReservationPool", childOutElem
          .getAttribute("ReservationPool"));

    if (childOutElem.hasAttribute("ReservationPoolType"))
      tempElement.setAttribute("ReservationPoolType", childOutElem
          .getAttribute("ReservationPoolType"));

    if (childOutElem.hasAttribute("ShipDate"))
      tempElement.setAttribute("ShipDate", childOutElem
          .getAttribute("ShipDate"));

    if (childOutElem.hasAttribute("ShipNode"))
      tempElement.setAttribute("ShipNode", childOutElem
          .getAttribute("ShipNode"));

    if (childOutElem.hasAttribute("IsShipNodeRequired"))
      tempElement.setAttribute("IsShipNodeRequired", childOutElem
          .getAttribute("IsShipNodeRequired"));

    if (childOutElem.hasAttribute("UnitOfMeasure"))
      tempElement.setAttribute("UnitOfMeasure", childOutElem
          .getAttribute("UnitOfMeasure"));

    if (childOutElem.hasAttribute("SynchDemandExprirationDateOnly"))
      tempElement.setAttribute("SynchDemandExprirationDateOnly", childOutElem
          .getAttribute("SynchDemandExprirationDateOnly"));

    if (childOutElem.hasAttribute("ReservationStatus"))
      tempElement.setAttribute("ReservationStatus", childOutElem
          .getAttribute("ReservationStatus"));

    // Only batch, lot and revision numbers are copied from the child's Tag.
    YFCElement childTagElem = (YFCElement) childOutElem
        .getChildElement("Tag");
    if (!YFCObject.isVoid(childTagElem)) {
      YFCElement tempTag = (YFCElement) tempElement
          .createChild("Tag");
      if (childTagElem.hasAttribute("BatchNo"))
        tempTag.setAttribute("BatchNo", childTagElem
            .getAttribute("BatchNo"));

      if (childTagElem.hasAttribute("LotNumber"))
        tempTag.setAttribute("LotNumber", childTagElem
            .getAttribute("LotNumber"));

      if (childTagElem.hasAttribute("RevisionNo"))
        tempTag.setAttribute("RevisionNo", childTagElem
            .getAttribute("RevisionNo"));
    }

    // Root-level flags are taken from the first child output that has them
    if (!outElement.hasAttribute("ApplyFutureSafetyFactor")
        && childOutElem.hasAttribute("ApplyFutureSafetyFactor"))
      outElement.setAttribute("ApplyFutureSafetyFactor", childOutElem
          .getAttribute("ApplyFutureSafetyFactor"));

    if (!outElement.hasAttribute("ApplyOnhandSafetyFactor")
        && childOutElem.hasAttribute("ApplyOnhandSafetyFactor"))
      outElement.setAttribute("ApplyOnhandSafetyFactor", childOutElem
          .getAttribute("ApplyOnhandSafetyFactor"));

    if (!outElement.hasAttribute("CheckInventory")
        && childOutElem.hasAttribute("CheckInventory"))
      outElement.setAttribute("CheckInventory", childOutElem
          .getAttribute("CheckInventory"));

    // Item and organization codes are copied per child, not onto the list root.
    if (childOutElem.hasAttribute("ItemOrganizationCode"))
      tempElement.setAttribute("ItemOrganizationCode", childOutElem
          .getAttribute("ItemOrganizationCode"));

    if (childOutElem.hasAttribute("OrganizationCode"))
      tempElement.setAttribute("OrganizationCode", childOutElem
          .getAttribute("OrganizationCode"));

    if (!outElement.hasAttribute("ReserveIfPartial")
        && childOutElem.hasAttribute("ReserveIfPartial"))
      outElement.setAttribute("ReserveIfPartial", childOutElem
          .getAttribute("ReserveIfPartial"));

    cat.endTimer("populateOutputForReserveInventoryItems");
  }

  /**
   * Merges children whose generateKey values are equal into the first element with that key, which
   * is changed in place. Reserve and cancel quantities are netted into one. For example, reserve
   * 10 plus cancel 4 becomes reserve 6, while reserve 2 plus cancel 5 becomes cancel 3.
   */
  private Map<String, YFCElement> consolidateItems(YFCElement rootElem) {

    Map<String, YFCElement> map = new HashMap<String, YFCElement>();

    for (YFCElement child : rootElem.getChildren()) {

      String sKey = generateKey(child);
      // Netting happens only when a duplicate arrives. A single child keeps both its reserve and
      // cancel quantities unchanged.
      if (map.containsKey(sKey)) {
        YFCElement elem = map.get(sKey);

        double qtyToBeCancelled = elem.getDoubleAttribute("QtyToBeCancelled") + child.getDoubleAttribute("QtyToBeCancelled");
        double qtyToBeReserved = elem.getDoubleAttribute("QtyToBeReserved") + child.getDoubleAttribute("QtyToBeReserved");
        double qty = qtyToBeReserved - qtyToBeCancelled;

        // A net of exactly zero is kept as QtyToBeReserved 0, with QtyToBeCancelled removed.
        if( YFCDoubleUtils.greaterThanEqualTo(qty,0.0) ) {
          elem.removeAttribute("QtyToBeCancelled");
          elem.setAttribute("QtyToBeReserved", qty);
        } else {
          elem.setAttribute("QtyToBeCancelled", Math.abs(qty));
          elem.removeAttribute("QtyToBeReserved");
        }
      } else {
        map.put(sKey, child);
      }
    }

    return map;
  }

  /**
   * Builds the consolidation key from the identity, date, pool and node control attributes, each
   * followed by '|', with missing attributes as empty strings.
   */
  private String generateKey( YFCElement child ) {

    StringBuilder sKey = new StringBuilder();

    sKey.append(child.getAttribute("OrganizationCode","")).append('|')
      .append(child.getAttribute("ItemID","")).append('|')
      .append(child.getAttribute("UnitOfMeasure","")).append('|')
      .append(child.getAttribute("ProductClass","")).append('|')
      .append(child.getAttribute("ReservationID","")).append('|')
      .append(child.getAttribute("ShipNode","")).append('|')
      .append(child.getAttribute("ShipDate","")).append('|')
      .append(child.getAttribute("DemandType","")).append('|')
      .append(child.getAttribute("ExpirationDate","")).append('|')
      .append(child.getAttribute("MinShipByDate","")).append('|')
      .append(child.getAttribute("ReservationPool","")).append('|')
      .append(child.getAttribute("ReservationPoolType","")).append('|')
      .append(child.getAttribute("StartDate","")).append('|')
      .append(child.getAttribute("NodeControlType", "")).append('|')
      .append(child.getAttribute("InvPictureIncorrectTillDate", "")).append('|');

    // Tag values are trimmed and appended only when a Tag child exists. A child with an empty Tag
    // therefore has a longer key, and a different key, from one with no Tag.
    YFCElement tempTag = (YFCElement) child.getChildElement("Tag");

    if (!YFCObject.isVoid(tempTag)) {
      sKey.append(tempTag.getAttribute("BatchNo","").trim()).append('|')
        .append(tempTag.getAttribute("LotNumber","").trim()).append('|')
        .append(tempTag.getAttribute("RevisionNo","").trim()).append('|');
    }

    return sKey.toString();

  }

  /**
   * Checks that the root is ReserveItemInventoryList and that every child is a
   * ReserveItemInventory element. Each child must have non-negative quantities and, unless
   * IsShipNodeRequired is false, a ShipNode. Each child's ReservationID goes into
   * colReservationID, and the set drops duplicates.
   */
  private void validationForReserveItemInventoryList(YFSContext oEnv,
      YFCNode rootNode, Set colReservationID) {

    YFCElement childElem;

    cat.beginTimer("validationForReserveItemInventoryList");
    if (cat.isVerboseEnabled())
      cat.verbose("Parameters:" + YFCLogUtil.toString(rootNode));
    try {
      if (rootNode.getNodeType() != 1
          || !YFCUtils
              .equals(rootNode.getNodeName(), "ReserveItemInventoryList")) {
        YFCException ex = new YFCException("YFS10013");
        ex.setAttribute("Expected Root Node ", "ReserveItemInventoryList");
        ex.setAttribute(" Actually received Node ", rootNode.getNodeName());

        throw ex;
      }

      for (YFCElement childNode : ((YFCElement) rootNode)
          .getChildren()) {
        if (childNode.getNodeType() == 1
            && YFCUtils.equals((childElem = (YFCElement) childNode)
                .getNodeName(), "ReserveItemInventory")) {
          // A negative cancel quantity raises YFS10102 and a negative reserve quantity raises
          // YFSI100271. Zero passes both checks.
          if (YFCDoubleUtils.lessThan(childElem.getDoubleAttribute("QtyToBeCancelled"), 0.0)) {
            YFCException ex = new YFCException("YFS10102");
            ex.setAttribute("ReservationID", childElem
                .getAttribute("ReservationID"));
            ex
                .setAttribute("ItemID", childElem
                    .getAttribute("ItemID"));
            ex.setAttribute("QtyToBeCancelled", childElem
                .getAttribute("QtyToBeCancelled"));
            ex.setAttribute("QtyToBeCancelled", YFSSystem.getString(oEnv
                .getYFCLocale(), "Should_be_greater_than_0.0"));

            throw ex;
          }

          if (YFCDoubleUtils.lessThan(childElem.getDoubleAttribute("QtyToBeReserved"), 0.0)) {
            YFCException ex = new YFCException("YFSI100271");
            ex.setAttribute("ReservationID", childElem
                .getAttribute("ReservationID"));
            ex
                .setAttribute("ItemID", childElem
                    .getAttribute("ItemID"));
            ex.setAttribute("QtyToBeReserved", childElem
                .getAttribute("QtyToBeReserved"));
            ex.setAttribute("QtyToBeReserved", YFSSystem.getString(oEnv
                .getYFCLocale(), "Should_be_greater_than_0.0"));

            throw ex;
          }

          // IsShipNodeRequired defaults to true when absent. A missing ShipNode then raises
          // YFS10013 with the child's identifying attributes.
          boolean bIsShipNodeRequired = (childElem.hasAttribute( "IsShipNodeRequired")) ?
                  childElem.getBooleanAttribute("IsShipNodeRequired") : true;

          if (bIsShipNodeRequired && YFCUtils.isVoid(childElem.getAttribute("ShipNode"))) {
            YFCException ex = new YFCException("YFS10013");
            ex.setAttribute("ReservationID", childElem
                .getAttribute("ReservationID"));
            ex
                .setAttribute("ItemID", childElem
                    .getAttribute("ItemID"));
            ex.setAttribute("ShipNode", childElem
                .getAttribute("ShipNode"));
            ex.setAttribute("IsShipNodeRequired", childElem
                .getAttribute("IsShipNodeRequired"));
            throw ex;
          }

          // The ID is collected only after all checks on the child have passed, so a failing list
          // collects nothing further.
          colReservationID.add(childElem.getAttribute("ReservationID"));
        } else {
          YFCException ex = new YFCException("YFS10013");
          ex.setAttribute("Expected Root Node ", "ReserveItemInventory");
          ex.setAttribute(" Actually received Node ", childNode.getNodeName());
          throw ex;
        }
      }

    } finally {
      cat.endTimer("validationForReserveItemInventoryList");
    }
  }
}
