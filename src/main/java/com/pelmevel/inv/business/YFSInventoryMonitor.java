/*
 * Evaluates one item status rule: it sums the available quantity of the rule's item across the
 * owner organization's inventory items at the rule's ship node, then compares the total with three
 * minimum and three maximum thresholds. At most one minimum level and one maximum level are acted
 * on per call. For a chosen level, YFSDBStatusAudit_ado decides whether the alert is due;
 * makeDataBuf then fills the shared event buffer, YFSEventManager.doAction runs the configured
 * action, and insertStatusAudit records the level's age number. Minimum levels use age numbers 3,
 * 2, 1, and maximum levels use 13, 12, 11.
 */
package com.pelmevel.inv.business;

import com.pelmevel.inv.business.inventory.YFSAvailabilityManagerImpl;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item_Status_Rules;
import com.pelmevel.shared.dbi.YFS_Status_Audit;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.List;

public class YFSInventoryMonitor
	implements
		YFSRulesDefn,
		YFSAPILiterals,
		YFSErrors,
		YFSTransactionEvents {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryMonitor.class);

	public static final int _INVENTORYMONITOR_HPP = 0;
	/**
	 * Transaction type that insertStatusAudit writes and that takeInventoryActions passes to the
	 * audit check, so alert history is found only while both use the same value.
	 */
	public static final String STATUS_AUDIT_INVENTORY_TRAN_TYPE = "INV_MONITR";

	public YFSInventoryMonitor() {}

	/**
	 * bConsUnassDemand is handed to the availability calculation. A failing configured action
	 * surfaces as a YFCException with code YFS10116 naming the level's action.
	 */
	public void takeInventoryActions(YFSContext oEnv, YFS_Item_Status_Rules oItemStatusRules, boolean bConsUnassDemand) {
		cat.beginTimer("takeInventoryActions");

		try {
			int iErrorCounter = 0;

			YFSEventManager oEventMgr = new YFSEventManager();
			// One buffer serves every level; makeDataBuf clears it before each use, so a maximum
			// alert never carries minimum-level data.
			YFCDataBuf sData = new YFCDataBuf();

			YFSDBStatusAudit_ado oStatusAudit_ado = new YFSDBStatusAudit_ado();

			double TotalQty = 0.0;

			String sItemId = oItemStatusRules.getItem_Id();
			List colItem = new ArrayList();

			// Selects inventory items by item ID and owner organization, so every product class
			// and unit of measure of the item is summed together.
			PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
				qBldr.appendString("ITEM_ID", "=", sItemId);
				qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", oItemStatusRules.getOwner_Key());
			colItem = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(oEnv, qBldr, 500);

			// One date taken from the database clock is used as the availability date for every
			// item, so all items are measured at the same moment.
			YDate tToday = YDate.newDate(oEnv.getDBDate().getTime());
			YFSAvailabilityManagerImpl oAvailMgr = YFSAvailabilityManagerImpl.getInstance();

			if (colItem != null) {

				for (int i = 0;i < colItem.size();i++) {

					YFS_Inventory_Item oInvItem = (YFS_Inventory_Item) colItem.get(i);

					YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
					oInv = oAvailMgr.getInvMainStruct(
									oEnv,
									oInvItem.getItem_Id(),
									oInvItem.getUom(),
									oInvItem.getProduct_Class(),
									"",
									"",
									oItemStatusRules.getShipnode_Key(),
									tToday,
									oInvItem.getOrganization_Code(),
									null,
									oInvItem.getOrganization_Code(),
									null);

					// Each item's availability structure is evaluated at the rule's ship node,
					// with all segments considered.
					oInv.b45VersionATPCalc = bConsUnassDemand;
					oInv.bConsiderAllSegments = true;
					// Ask for an effectively unlimited quantity so that all available supply is counted
					oInv.dRequiredQty = 2147483647;
			
					// Starts each item with an empty supply list before checkAvailability fills in
					// supply details.
					oInv.colSupply = new ArrayList();
					oAvailMgr. checkAvailability(oEnv, oInv);
					// Only positive availability is added, so a shortage on one item does not
					// reduce the total. Example: items at 40, -5 and 25 give TotalQty 65.
					if (YFCDoubleUtils.greaterThan(oInv.dAvailableForDateQty,0.0))
					{
						TotalQty += oInv.dAvailableForDateQty;
					}
				}

				boolean bAnAlertRaised = false;

				// Level 3 is tried first, and else-if ensures only one minimum level is tried
				// further. The minimum tests use a plain less-than while the maximum tests use
				// YFCDoubleUtils.greaterThan.
				if ((TotalQty < oItemStatusRules.getMinimum_Qty_3()) && (!YFCUtils.isVoid(oItemStatusRules.getMin_Action_3()))) {
					// The audit check is nested here. A level-3 breach whose alert is not yet due
					// therefore stops levels 2 and 1 from being tried in this call. The check
					// returns true when this level never fired, when any other level fired later,
					// or when the last firing is older than the INVT_MONITOR_RELOG hours looked up
					// for the owner organization.
					if (oStatusAudit_ado.ShouldNewInvMonitorStatusEventBeRaised(
							oEnv,
							STATUS_AUDIT_INVENTORY_TRAN_TYPE,
							oItemStatusRules.getRule_Key(),
							"",
							String.valueOf(3),
							"MONITOR",
							"SYSTEM",
							"INVT_MONITOR_RELOG",
							oItemStatusRules.getOwner_Key())) {

						makeDataBuf(oEnv, oItemStatusRules, TotalQty, "MinimumQty3", sData);

						try {

							// The ship node for the action is read back from the buffer that
							// makeDataBuf just filled from the rule.
							oEventMgr.doAction(oEnv, sData, sData, "INVENTORY_MONITOR", oItemStatusRules.getMin_Action_3(), sData.getValue("ShipNodeKey"), false);

							// The audit row is written only after the action succeeds, so a failed
							// action leaves no record and is retried on the next evaluation.
							insertStatusAudit(oEnv, oItemStatusRules, 3.0);
							bAnAlertRaised = true;
						} catch (YFCException ex) {
							// Wraps the failure with the level's action name; the audit insert
							// sits inside this try, so its YFCException is wrapped the same way.
							YFCException yex = new YFCException(ex, "YFS10116");
							yex.setAttribute("YFSInventoryMonitor", "takeInventoryActions");
							yex.setAttribute("ACTION_FOR_MIN_QTY_3", oItemStatusRules.getMin_Action_3());
							throw yex;
						}
					}
				}

				else if ((TotalQty < oItemStatusRules.getMinimum_Qty_2()) && (!YFCUtils.isVoid(oItemStatusRules.getMin_Action_2()))) {
					if (oStatusAudit_ado.ShouldNewInvMonitorStatusEventBeRaised(
							oEnv,
							STATUS_AUDIT_INVENTORY_TRAN_TYPE,
							oItemStatusRules.getRule_Key(),
							"",
							String.valueOf(2),
							"MONITOR",
							"SYSTEM",
							"INVT_MONITOR_RELOG",
							oItemStatusRules.getOwner_Key())) {

						makeDataBuf(oEnv, oItemStatusRules, TotalQty, "MinimumQty2", sData);

						try {

							oEventMgr.doAction(oEnv, sData, sData, "INVENTORY_MONITOR", oItemStatusRules.getMin_Action_2(), sData.getValue("ShipNodeKey"), false);
							insertStatusAudit(oEnv, oItemStatusRules, 2.0);
							bAnAlertRaised = true;
						} catch (YFCException ex) {
							YFCException yex = new YFCException(ex, "YFS10116");
							yex.setAttribute("YFSInventoryMonitor", "takeInventoryActions");
							yex.setAttribute("ACTION_FOR_MIN_QTY_2", oItemStatusRules.getMin_Action_2());
							throw yex;
						}
					}
				}

				else if ((TotalQty < oItemStatusRules.getMinimum_Qty_1())
						&& (!YFCUtils.isVoid(oItemStatusRules.getMin_Action_1()))
						&& oStatusAudit_ado.ShouldNewInvMonitorStatusEventBeRaised(
								oEnv,
								STATUS_AUDIT_INVENTORY_TRAN_TYPE,
								oItemStatusRules.getRule_Key(),
								"",
								String.valueOf(1),
								"MONITOR",
								"SYSTEM",
								"INVT_MONITOR_RELOG",
								oItemStatusRules.getOwner_Key())) {

					// For level 1 the audit check is part of the else-if condition itself, with
					// the same outcome: when not due, nothing runs.
					makeDataBuf(oEnv, oItemStatusRules, TotalQty, "MinimumQty1", sData);

					try {

						oEventMgr.doAction(oEnv, sData, sData, "INVENTORY_MONITOR", oItemStatusRules.getMin_Action_1(), sData.getValue("ShipNodeKey"), false);
						insertStatusAudit(oEnv, oItemStatusRules, 1.0);
						bAnAlertRaised = true;
					} catch (YFCException ex) {
						YFCException yex = new YFCException(ex, "YFS10116");
						yex.setAttribute("YFSInventoryMonitor", "takeInventoryActions");
						yex.setAttribute("ACTION_FOR_MIN_QTY_1", oItemStatusRules.getMin_Action_1());
						throw yex;
					}
				}

				// The maximum chain runs after the minimum chain whatever that chain did, so one
				// call can raise both a minimum and a maximum alert.
				if (YFCDoubleUtils.greaterThan(TotalQty, oItemStatusRules.getMaximum_Qty_3())
						&& (!YFCUtils.isVoid(oItemStatusRules.getMax_Action_3()))) {
					// Age number 13 keeps the level-3 maximum history apart from the level-3
					// minimum history, which uses 3.
					if (oStatusAudit_ado.ShouldNewInvMonitorStatusEventBeRaised(
								oEnv,
								STATUS_AUDIT_INVENTORY_TRAN_TYPE,
								oItemStatusRules.getRule_Key(),
								"",
								String.valueOf(13),
								"MONITOR",
								"SYSTEM",
								"INVT_MONITOR_RELOG",
								oItemStatusRules.getOwner_Key())) {

						makeDataBuf(oEnv, oItemStatusRules, TotalQty, "MaximumQty3", sData);

						try {
							oEventMgr.doAction(oEnv, sData, sData, "INVENTORY_MONITOR", oItemStatusRules.getMax_Action_3(), sData.getValue("ShipNodeKey"), false);
							insertStatusAudit(oEnv, oItemStatusRules, 13.0);
							bAnAlertRaised = true;
						} catch (YFCException ex) {
							YFCException yex = new YFCException(ex, "YFS10116");
							yex.setAttribute("YFSInventoryMonitor", "takeInventoryActions");
							yex.setAttribute("ACTION_FOR_MAX_QTY_3", oItemStatusRules.getMax_Action_3());
							throw yex;
						}
					}
				}

				else if (YFCDoubleUtils.greaterThan(TotalQty, oItemStatusRules.getMaximum_Qty_2())
						&& (!YFCUtils.isVoid(oItemStatusRules.getMax_Action_2()))) {
					// Level 2 maximum uses age number 12 and is tried only when the level-3
					// maximum condition is false.
					if (oStatusAudit_ado.ShouldNewInvMonitorStatusEventBeRaised(
								oEnv,
								STATUS_AUDIT_INVENTORY_TRAN_TYPE,
								oItemStatusRules.getRule_Key(),
								"",
								String.valueOf(12),
								"MONITOR",
								"SYSTEM",
								"INVT_MONITOR_RELOG",
								oItemStatusRules.getOwner_Key())) {

						makeDataBuf(oEnv, oItemStatusRules, TotalQty, "MaximumQty2", sData);

						try {
							oEventMgr.doAction(oEnv, sData, sData, "INVENTORY_MONITOR", oItemStatusRules.getMax_Action_2(), sData.getValue("ShipNodeKey"), false);
							insertStatusAudit(oEnv, oItemStatusRules, 12.0);
							bAnAlertRaised = true;
						} catch (YFCException ex) {
							YFCException yex = new YFCException(ex, "YFS10116");
							yex.setAttribute("YFSInventoryMonitor", "takeInventoryActions");
							yex.setAttribute("ACTION_FOR_MAX_QTY_2", oItemStatusRules.getMax_Action_2());
							throw yex;
						}
					}
				}

				else if (YFCDoubleUtils.greaterThan(TotalQty, oItemStatusRules.getMaximum_Qty_1())
						&& (!YFCUtils.isVoid(oItemStatusRules.getMax_Action_1()))
						&& oStatusAudit_ado.ShouldNewInvMonitorStatusEventBeRaised(
								oEnv,
								STATUS_AUDIT_INVENTORY_TRAN_TYPE,
								oItemStatusRules.getRule_Key(),
								"",
								String.valueOf(11),
								"MONITOR",
								"SYSTEM",
								"INVT_MONITOR_RELOG",
								oItemStatusRules.getOwner_Key())) {

					// Level 1 maximum, age number 11, reached only when neither higher maximum
					// level applies.
					makeDataBuf(oEnv, oItemStatusRules, TotalQty, "MaximumQty1", sData);

					try {

						oEventMgr.doAction(oEnv, sData, sData, "INVENTORY_MONITOR", oItemStatusRules.getMax_Action_1(), sData.getValue("ShipNodeKey"), false);
						insertStatusAudit(oEnv, oItemStatusRules, 11.0);
						bAnAlertRaised = true;
					} catch (YFCException ex) {
						YFCException yex = new YFCException(ex, "YFS10116");
						yex.setAttribute("YFSInventoryMonitor", "takeInventoryActions");
						yex.setAttribute("ACTION_FOR_MAX_QTY_1", oItemStatusRules.getMax_Action_1());
						throw yex;
					}
				}
			}
		} finally {
			cat.endTimer("takeInventoryActions");
		}
	}


	/**
	 * Builds the event payload: the triggered level, the item, all six thresholds, the summed
	 * quantity, and the ship node and owner organization.
	 */
	private void makeDataBuf(YFSContext oEnv, YFS_Item_Status_Rules oItemStatusRules, double OnHandShippableQty, String sLevel, YFCDataBuf sData) {
		// Clears values left from an earlier level in the same call.
		sData.clear();

		sData.append("RaisedFor",sLevel);
		sData.append("ItemID",oItemStatusRules.getItem_Id());
		sData.append("MinimumQty1" ,String.valueOf(oItemStatusRules.getMinimum_Qty_1()));
		sData.append("MinimumQty2" ,String.valueOf(oItemStatusRules.getMinimum_Qty_2()));
		sData.append("MinimumQty3" ,String.valueOf(oItemStatusRules.getMinimum_Qty_3()));

		sData.append("MaximumQty1" ,String.valueOf(oItemStatusRules.getMaximum_Qty_1()));
		sData.append("MaximumQty2" ,String.valueOf(oItemStatusRules.getMaximum_Qty_2()));
		sData.append("MaximumQty3" ,String.valueOf(oItemStatusRules.getMaximum_Qty_3()));

		// Carries the summed available quantity computed in takeInventoryActions.
		sData.append("TotalOnHandShippableQty",String.valueOf(OnHandShippableQty));
		// The ship node key goes in under two names; takeInventoryActions reads ShipNodeKey back
		// for doAction.
		sData.append("ShipNodeKey" ,oItemStatusRules.getShipnode_Key());
		sData.append("ShipNode" ,oItemStatusRules.getShipnode_Key());
		// The owner key is exposed both as organization and as enterprise code.
		sData.append("OrganizationCode" ,oItemStatusRules.getOwner_Key());
		sData.append("EnterpriseCode" ,oItemStatusRules.getOwner_Key());
	}

	/**
	**		Copy constructor; copies no state.
	 **/
	public YFSInventoryMonitor(YFSInventoryMonitor objCopyYFSInvMonitor) {}

	// --------------------------------------------------------------------------
	// Insert Status Audit

	public void insertStatusAudit(YFSContext oEnv, YFS_Item_Status_Rules oItemStatusRules, double sAgeNo) {
		// Writes one audit row keyed by transaction type and rule key with the level's age number.
		// Example: a level-3 maximum alert stores 13.0, which the audit check later finds by that
		// age number.
		YFS_Status_Audit oStatusAudit = YFS_Status_Audit.newInstance(oEnv);
		oStatusAudit.setTran_Type(STATUS_AUDIT_INVENTORY_TRAN_TYPE);
		oStatusAudit.setTran_Key(oItemStatusRules.getRule_Key());
		oStatusAudit.setAge_No(sAgeNo);
		oStatusAudit.insert();
	}
}
