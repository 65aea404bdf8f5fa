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

public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts, YFSConsts, YFSStatusDefns, YFSTransactionEvents, YFSFieldSizes, Comparator {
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
			// Both arguments must be YFS_Order_Line. Any other type throws ClassCastException.
			String item1 = ((YFS_Order_Line) o1).getItem_Id();
			// A null item, product class or unit of measure is treated as an empty value, so lines
			// without it sort ahead of lines that have it and never throw here.
			if (item1 == null)
				item1 = "";
			// Each field is padded to a fixed width (40 for item, 10 for product class, 40 for
			// unit of measure), so a short value cannot shift the next field's characters into a
			// position that decides the order.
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

			// Both keys have the same fixed length, so comparing the concatenated strings orders
			// by item first, then product class, then unit of measure. For example, item "A" with
			// class "B" and item "AB" with no class no longer produce the same key.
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
		// This override reports the comparator as unequal to every object, including itself.
		return false;
	}

	public void addATPInventoryNodes(YFSContext oEnv, YFCElement parent,
			YFS_INVENTORY_MAIN_STRUCT oInv) {

		cat.beginTimer("addATPInventoryNodes");
		try {
			List colATP = oInv.colATP;

			YFS_Inventory_Item oInvItemInstance = null;
			// The phase is compared as a double, so any phase of 2 or higher turns on the
			// item-from-struct path. The check is made once and reused for every ATP bucket below.
			boolean bIVIntegrationEnabled = YFCDoubleUtils.greaterThanEqualTo(INVFactory.getInstance().getInventoryVisibilityIntegrationPhase(oEnv, oInv.getInvItemOrg()), 2);
			if(bIVIntegrationEnabled) {
				// With inventory visibility integration the item is built from the struct values
				oInvItemInstance = oInv.getInvItemInstanceFromStructValues(oEnv);
			}
			for (int iCount = 0; iCount < colATP.size(); iCount++) {

				YFCElement atpElm = parent
						.createChild("AvailableToPromiseInventory");
				YFS_ATP oTempATP = (YFS_ATP) colATP.get(iCount);

				YDate tToday = YDate.newDate(oEnv.getDBDate().getTime());
				YDate oLowDate = YDate.getLowDate();
				// A start date at or before the low date marks a bucket that is open from the
				// beginning, so today's database date is shown as its start date instead.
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
				// Future supply is subtracted from the projected on-hand quantity before it is
				// written.
				atpElm.setQtyAttribute("ProjectedOnhandQty", oTempATP.getProjectedOnhandQty()-oTempATP.dFutureSupplyQty);

				atpElm.setQtyAttribute("AccumulatedShortage", oTempATP.getAccumulatedShortage());

				YFCElement supElm = atpElm.createChild("Supplies");

				for (int iCount1 = 0; iCount1 < oTempATP.colSupplyBreakup
						.size(); iCount1++) {

					YFCElement sElm = supElm
							.createChild("Supply");
					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) ((YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colSupplyBreakup
							.get(iCount1));

					sElm
							.setAttribute("SupplyType",
									oTempQuantityBreakUP.sType);
					sElm.setAttribute("OrganizationCode",
							oTempQuantityBreakUP.sOrganizationCode);
					sElm.setQtyAttribute("Quantity", oTempQuantityBreakUP.dQuantity);
					
					// When integration is on, every supply and availability entry carries the same
					// item, the one built from the struct, whatever key the breakup holds. Demand
					// and shortage entries still look up their own keys.
					if(bIVIntegrationEnabled) {
						sElm.appendChild(oInvItemInstance.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					} else if (!YFCCommon.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oTempQuantityBreakUP.sInventoryItemKey);
						sElm.appendChild(oInvItem.getXML(supElm.getOwnerDocument(), INVConstants.INVENTORY_ITEM_TEMPLATE_FOR_NONTEMPLATE_CONTROLLED_INV_APIS));
					}
				}

				YFCElement demElm = atpElm.createChild("Demands");

				for (int iCount2 = 0; iCount2 < oTempATP.colDemandBreakup
						.size(); iCount2++) {

					YFS_QUANTITY_BREAKUP_STRUCT oTempQuantityBreakUP = (YFS_QUANTITY_BREAKUP_STRUCT) ((YFS_QUANTITY_BREAKUP_STRUCT) oTempATP.colDemandBreakup
							.get(iCount2));

					YFCElement dElm = demElm
							.createChild("Demand");
					dElm.setAttribute("DemandType",
							oTempQuantityBreakUP.sType);
					dElm.setAttribute("OrganizationCode",
							oTempQuantityBreakUP.sOrganizationCode);
					dElm.setQtyAttribute("Quantity", oTempQuantityBreakUP.dQuantity);

					if (!YFCCommon
							.isVoid(oTempQuantityBreakUP.sInventoryItemKey)) {
						
						YFS_Inventory_Item oInvItem = INVFactory.getCache(oEnv).getInventoryItem(oEnv, oTempQuantityBreakUP.sInventoryItemKey);
						// The item XML is built with the supplies element's owner document. All
						// children here share one document, so this still works for the demand and
						// shortage elements.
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
	 * Merges a quantity into the breakup list. An entry counts as the same when type, organization
	 * code and inventory item key all match; its quantity and available quantity are then added
	 * to. Otherwise a new entry is appended. The function returns the entry that was changed or
	 * created.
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
					oQtyBreakup.dQuantity += dQuantity;
					// A void org code never overwrites the stored one. Since matching already
					// required equal codes, this assignment changes nothing when a match is found.
					if (!YFCUtils.isVoid(sOrgCode))
						oQtyBreakup.sOrganizationCode = sOrgCode;
					oQtyBreakup.dAvailableQty += dAvailableQty;
					// obj is recorded so callers can reach the source rows behind a merged entry.
					// A null obj is skipped and does not add an empty slot.
					if (obj != null)
						oQtyBreakup.colObjects.add(obj);
					break;
				}
				i++;
			}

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
	 * Writes the calculator rows only when a calculator list exists. A null list emits no
	 * InventoryCalculator element at all.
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
					// Only the first 8 characters of sDate are used as the date, so sDate must
					// hold at least 8 characters or substring throws.
					YDate tmpDate = YDate.newDate(oTempCalc.sDate.substring(0,
							8));
					YDate tToday = YDate.newDate(oEnv.getDBDate()
							.getTime());
					// Today is cut to the start of the day, so a low-date row shows a date with no
					// time part, matching the other rows.
					tToday.setBeginOfDay();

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

	private void addCurrentSupplyNodes(YFSContext oEnv, YFCElement supElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {

		cat.beginTimer("addCurrentSupplyNodes");
		try {
			List colFilteredSupply = new ArrayList();
			// Assumes colATP is not empty. Only the first bucket's supply is read, and only rows
			// whose ETA equals the low date are kept, meaning supply that is already on hand.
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

				// Supply marked INFINITE adds nothing to the totals and produces no breakup entry.
				if (!YFCUtils.equals(oSupply.getAvailability_Type(),
						"INFINITE")) {

					double dRawAvailability = 0.00;
					String sOrg = "";
					// With integration at phase 2 or higher, the quantity and org are tied to the
					// item's org. Otherwise the org comes from the supply's own item, and falls
					// back to the inventory item's org when that is void.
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

					// TotalSupply is the sum of the raw quantities before they are grouped. It
					// equals the sum of the Supply element quantities, because addBreakup only
					// adds.
					dTotal += dRawAvailability;
				}
			}

			supElm.setQtyAttribute("TotalSupply", dTotal);
			boolean bIVIntegrationEnabled = YFCDoubleUtils.greaterThanEqualTo(INVFactory.getInstance().getInventoryVisibilityIntegrationPhase(oEnv, oInv.getInvItemOrg()), 2);
			for (int iCount = 0; iCount < colQtyBreakup.size(); iCount++) {
				YFCElement aElm = supElm.createChild("Supply");
				YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT) colQtyBreakup
						.get(iCount);
				aElm.setAttribute("SupplyType", oQtyBreakup.sType);
				aElm.setAttribute("OrganizationCode", oQtyBreakup.sOrganizationCode);
				aElm.setQtyAttribute("Quantity", oQtyBreakup.dQuantity);
								
				if(bIVIntegrationEnabled) {
					// Under integration, the item XML is taken from the first supply merged into
					// the entry. An entry with no source rows, or whose first row has no item,
					// gets no item child.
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

	private void addDemandNodes(YFSContext oEnv, YFCElement demElm,
			YFS_INVENTORY_MAIN_STRUCT outINVStruct) {

		cat.beginTimer("addDemandNodes");
		try {
			List colFilteredDemand = new ArrayList();
			for (int i = 0; i < outINVStruct.colATP.size(); i++) {
				YFS_ATP oATP = (YFS_ATP) outINVStruct.colATP.get(i);
				colFilteredDemand.addAll(oATP.colDemand);
			}
			// Demand is reported against the inventory item's org, or against the inventory
			// organization when there is no item.
			String sInvOrg = YFCCommon.isVoid(outINVStruct.oInventoryItem) ?
				outINVStruct.oInventoryOrganization.getOrganization_Code() :
				outINVStruct.oInventoryItem.getOrganization_Code();

			addFilteredDemandToXML(oEnv, demElm, colFilteredDemand, sInvOrg);
		} finally {
			cat.endTimer("addDemandNodes");
		}
	}
	
}
