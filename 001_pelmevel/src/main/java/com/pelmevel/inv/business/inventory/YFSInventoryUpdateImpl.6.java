package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVInventoryEventDataManager;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

public class YFSInventoryUpdateImpl implements YFSInventoryUpdate, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
		YFSErrors, YFSTransactionEvents, YFSRulesDefn {
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSInventoryUpdateImpl.class);

	/**
	 * Checks whether both the item (when given) and the ship node allow IBA.
	 */
	private boolean isIBAAllowed(YFSContext env, YFS_Item oItem, String sNodeKey) {
		// A null item skips the item check, and only the node flag is tested. Both flags must be
		// exactly "Y".
		if (oItem != null && !YFCCommon.equals(oItem.getIs_IBA_Allowed(), "Y")) {
			cat.debug("Item is not allowed for IBA. ItemID:" + oItem.getItem_Id()
					+ " UOM:" + oItem.getUom());
			return false;
		}
		YFS_Ship_Node oNode = YCPFactory.getInstance().getShipNode(env, sNodeKey);
		if (!YFCCommon.equals(oNode.getIs_IBA_Allowed(), "Y")) {
			cat.debug("Node " + sNodeKey + " is not allowed for IBA.");
			return false;
		}
		return true;
	}

	/**
	 * This method inserts an inventory item record into the database. If the
	 * insert fails, the existing record is read and locked instead.
	 */
	@Override
	public YFS_Inventory_Item insertInventoryItem(YFSContext env,
			String sOrganizationCode, String sItemId, String sUOM,
			String sProductClass) {
		YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item.newInstance(env);
		oInventoryItem.setOrganization_Code(sOrganizationCode);
		oInventoryItem.setItem_Id(sItemId);
		oInventoryItem.setProduct_Class(sProductClass);
		oInventoryItem.setUom(sUOM);

		try {
			oInventoryItem.insert();
		} catch (YFCDBException e) {
			// A failed insert is treated as the row already existing. The row is re-read and
			// locked so the caller still gets a locked item. If no row is found, the failure had
			// another cause and the original exception is rethrown.
			oInventoryItem = INVFactory
					.getInstance()
					.getAvailabilityManager()
					.readInventoryItem(env, sOrganizationCode, sItemId, sUOM,
							sProductClass);

			if (oInventoryItem != null) {
				oInventoryItem = YFS_Inventory_ItemDBHome.getInstance()
						.selectWithPKForUpdWait(env,
								oInventoryItem.getInventory_Item_Key());
			}

			if (oInventoryItem == null) {
				throw e;
			}
		}
		return oInventoryItem;
	}

	/**
	 * This method resets the unlimited inventory calender: it removes the INFO
	 * supplies up to the first available date (or creates the inventory item
	 * if it does not exist) and records a new INFINITE supply.
	 */
	public void resetInventoryCalender(YFSContext env, String sItemId,
			String sUOM, String sProductClass, String sShipNodeKey,
			YDate tFirstAvailableDate, double dQuantityAvailable,
			String sAvailableReference) {
		cat.beginTimer("resetInventoryCalender");
		try {
			if (YFCLogManager.verboseEnabled) {
				cat.verbose(sItemId + " : " + sProductClass + " : " + sUOM
						+ " : " + sShipNodeKey + " : " + tFirstAvailableDate);
			}

			// To get the inventory item key for the reset
			YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
			oInv.sItemId = sItemId;
			oInv.sProductClass = sProductClass;
			oInv.sUOM = sUOM;
			oInv.sShipNode = sShipNodeKey;
			oInv.sItemOrganizationCode = "";

			YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance()
					.getShipNode(env, oInv, sShipNodeKey);
			// The inventory organization is the owner of the ship node.
			oInv.sOrganizationCode = oShipNode.getOwner_Key();

			oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance()
					.getInventoryItem(env, oInv);

			if (oInv.oInventoryItem != null) {
				// Delete the INFO records up to the reset date from the
				// supply table
				PLTQueryBuilder sSQLStmt = resetInventoryCalenderWhereClause(
						YFS_Inventory_SupplyDBHome.getInstance().getTableCode(),
						sShipNodeKey, tFirstAvailableDate, oInv);

				// Delete the INFO records up to the reset date from the
				// supply additional table
				PLTQueryBuilder sSQLStmt2 = resetInventoryCalenderWhereClause(
						YFS_Inventory_Supply_AddnlDBHome.getInstance()
						.getTableCode(), sShipNodeKey,
						tFirstAvailableDate, oInv);

				Statement stmt = null;
				try {
					// Both statements run on the connection of the supply entity, including the
					// delete on the additional supply table.
					stmt = YSCExecuteSqlUtil
							.getConnectionForEntity(env,
									YFS_Inventory_SupplyDBHome.getInstance())
									.createStatement();

					stmt.executeUpdate(sSQLStmt.getReadableWhereClause(true));

					stmt.executeUpdate(sSQLStmt2.getReadableWhereClause(true));
				} catch (SQLException ex) {
					// Wraps the checked SQL exception so callers deal only with YFCException. The
					// statement is always closed in finally.
					throw new YFCException(ex);
				} finally {
					YFSDBHome.closeStatement(stmt);
				}
			}
			else {

				oInv.oInventoryItem = insertInventoryItem(env,
						oInv.oInventoryOrgItemXref.sOrganizationCode,
						oInv.oInventoryOrgItemXref.sItemId,
						oInv.oInventoryOrgItemXref.sUOM,
						oInv.oInventoryOrgItemXref.sProductClass);
			}

			YFS_Inventory_Supply oSupply = YFS_Inventory_Supply
					.newInstance(env);
			oSupply.setInventory_Item_Key(oInv.oInventoryItem
					.getInventory_Item_Key());
			oSupply.setShipnode_Key(sShipNodeKey);
			oSupply.setEta(tFirstAvailableDate);
			// The reset supply is open-ended: it has no ship-by limit before the high date.
			oSupply.setShip_By_Date(YDate.getHighDate());
			oSupply.setSupply_Type("INFO");
			oSupply.setSupply_Reference(sAvailableReference);

			oInv.oItem = YCMFactory
					.getInstance()
					.getItemFactory()
					.getItemDetails(env,
							oInv.oInventoryOrgItemXref.sOrganizationCode,
							oInv.oInventoryOrgItemXref.sItemId,
							oInv.oInventoryOrgItemXref.sProductClass,
							oInv.oInventoryOrgItemXref.sUOM);

			readMonitorRulesBasedOnRules(env, oInv);

			// The supply is written with the INFINITE type, honouring the lock setting of the
			// structure.
			updateSupply(env, oSupply, dQuantityAvailable, "INFINITE",
					oInv.bLock , oInv,true);
		} finally {
			cat.endTimer("resetInventoryCalender");
		}
	}

	/**
	 * This method builds the statement deleting the INFO supplies of the item
	 * at the node with an ETA up to the given date.
	 */
	private PLTQueryBuilder resetInventoryCalenderWhereClause(
			String sTableCode, String sShipNodeKey,
			YDate tFirstAvailableDate, YFS_INVENTORY_MAIN_STRUCT oInv) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

		qBldr.append(" DELETE FROM ").append(sTableCode).appendWHERE();
		qBldr.appendString("INVENTORY_ITEM_KEY", "=",
				oInv.oInventoryItem.getInventory_Item_Key());

		qBldr.appendAND().appendString("SUPPLY_TYPE", "=",
				"INFO");
		qBldr.appendAND().appendString("SHIPNODE_KEY", "=",
				sShipNodeKey);
		qBldr.appendAND().appendYDate("ETA", "<=",
				tFirstAvailableDate);

		return qBldr;
	}

	/**
	 * This method builds a demand of the given type from the input structure
	 * and adjusts it by the given quantity.
	 */
	public void adjustDemand(YFSContext env, YFS_INVENTORY_MAIN_STRUCT oInv,
			String sDemandType, double dChangeQty) {
		// The constructed demand is kept on the structure as the new demand.
		oInv.oNewDemand = YFSAvailabilityManagerImpl.getInstance()
				.constructDemandFromInput(env, oInv, sDemandType);
		adjustDemand(env, oInv, oInv.oNewDemand, dChangeQty);
	}

	/**
	 * This method adjusts the inventory demand. It makes sure the inventory
	 * item exists (locking it when needed), resolves the inventory tag, raises
	 * the demand change event and then updates the demand.
	 */
	@Override
	public void adjustDemand(YFSContext env, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Demand oAdjustDemand,double dChangeQty) {

		oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance()
				.getInventoryItem(env, oInv);

		oInv.oItem = YCMFactory
				.getInstance()
				.getItemFactory()
				.getItemDetails(env,
						oInv.oInventoryOrgItemXref.sOrganizationCode,
						oInv.oInventoryOrgItemXref.sItemId,
						oInv.oInventoryOrgItemXref.sProductClass,
						oInv.oInventoryOrgItemXref.sUOM);

		// A missing inventory item is inserted, and insertInventoryItem locks an existing row if
		// one appears concurrently. An existing item is locked unless this is an IBA demand
		// update.
		if (oInv.oInventoryItem == null) {
			oInv.oInventoryItem = insertInventoryItem(env,
					oInv.oInventoryOrgItemXref.sOrganizationCode,
					oInv.oInventoryOrgItemXref.sItemId,
					oInv.oInventoryOrgItemXref.sUOM,
					oInv.oInventoryOrgItemXref.sProductClass);
		}
		else if (!oInv.bUpdateDemandForIBA) {
			YFSAvailabilityManagerImpl.getInstance()
			.lockInventoryItemForSupplyDemandUpdate(env, oInv, null);
		}

		// The item key must be on the demand before the tag lookup, the event and the update,
		// since all of them use it.
		oAdjustDemand.setInventory_Item_Key(oInv.oInventoryItem
				.getInventory_Item_Key());

		readMonitorRulesBasedOnRules(env, oInv);

		// Find the Tag record - By now, we have the inventory_item_key populated
		if (!YFCUtils.isVoid(oInv.sTagNumber)) {
			YFS_Inventory_Tag oTempTag = getTagRecordFromTagNo(env,
					oInv.sTagNumber, oInv.oInventoryItem.getInventory_Item_Key());
			if (oTempTag != null) {
				// Set the Inventory_tag_Key to the existing Inventory tag
				oInv.oTag = oTempTag;
				oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
			} else {
				// need to insert a new tag record
				oInv.oTag.setInventory_Item_Key(oInv.oInventoryItem
						.getInventory_Item_Key());
				oInv.oTag.insert();
				oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
			}
		}

		oAdjustDemand.setInventory_Tag_Key(oInv.sInventoryTagKey);
		oAdjustDemand.setTag(oInv.oTag);

		// The event is raised before updateDemand changes the demand rows.
		raiseDemandChangeEventIfRequired(env, oInv, oAdjustDemand,dChangeQty);
		updateDemand(env, oInv, oAdjustDemand, dChangeQty);
	}

	private void raiseDemandChangeEventIfRequired(YFSContext env, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, double dChangeQty) {
		// Raise the demand change event only if it is subscribed to
		YFSEventManager oEventManager = new YFSEventManager();
		// Returns early when nothing subscribes, so no event data is built.
		if (!oEventManager.isRaiseEventReqd(env, "INVENTORY_CHANGE" , "DEMAND_CHANGE")) {
			return;
		}
		INVInventoryEventDataManager oInvEventDataMrg = INVFactory.getInstance().getINVEventDataManager();
		Map mapKeyData = oInvEventDataMrg.getDemandChangeKeyData(env,
				oInv, oDemand, dChangeQty);

		YFCElement ePublishData = oInvEventDataMrg.getDemandChangePublishedData(env,
				oInv, oDemand, dChangeQty, "INVENTORY_CHANGE" ,"DEMAND_CHANGE");
		oEventManager.raiseEvent(env, mapKeyData, YCPUtils
				.getNewDocumentFor(ePublishData),
				"INVENTORY_CHANGE" ,
				"DEMAND_CHANGE",
				oDemand.getShipnode_Key());
	}

	/**
	 * This method updates the inventory demand. With locking it updates the
	 * existing demand record or inserts a new one; without locking it inserts
	 * an additional demand record. Demand details are updated afterwards.
	 */
	@Override
	public void updateDemand(YFSContext env, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFS_Inventory_Demand oAdjustDemand,double dChangeQty) {
		YFS_Inventory_Demand oExistingDemand = null;
		String sKey = "";
		String sBackUPAddnlDemandKey = "";
		YFS_Inventory_Demand oUpdateDemand = null;

		boolean oInvUpdated = false;

		// Lock an existing record if lock is turned on
		if (oInv.bLock) {
			// if the demand key is not populated, get it by calling
			// checkExistingDemand, else use the key from oAdjustDemand for
			// locking
			if (YFCUtils.isVoid(oAdjustDemand.getInventory_Demand_Key())) {
				oExistingDemand = checkExistingDemand(env, oAdjustDemand);

				if (oExistingDemand != null) {
					sKey = oExistingDemand.getInventory_Demand_Key();
				}
			} else {
				sKey = oAdjustDemand.getInventory_Demand_Key();
			}

			if (!YFCUtils.isVoid(sKey)) {
				oUpdateDemand = YFS_Inventory_DemandDBHome.getInstance()
						.selectWithPKForUpdWait(env, sKey);
			}
		}

		// The quantity is read under the row lock and the change is added to it, e.g. 10 + (-3) =
		// 7. Concurrent adjustments therefore cannot overwrite each other.
		if (oUpdateDemand != null) {
			oUpdateDemand
			.setQuantity(oUpdateDemand.getQuantity() + dChangeQty);
			oUpdateDemand
			.setInventory_Tag_Key(oAdjustDemand.getInventory_Tag_Key());

			oUpdateDemand.update();
			oInvUpdated = true;
		} else if (oInv.bLock) {
			// Create a demand record
			YFS_Inventory_Demand oInsertDemand = YFS_Inventory_Demand
			.newInstance(env);
			oInsertDemand.copyFrom(oAdjustDemand);
			oInsertDemand.setNewRecord(true);
			oInsertDemand.setQuantity(dChangeQty);

			// A demand without a cancel date is stored with the high date, so the row always
			// carries one.
			if (oInsertDemand.getDemand_Cancel_Date() == null) {
				YFCDate tTempDate = YDate.getHighDate();
				oInsertDemand.setDemand_Cancel_Date(tTempDate);
			}

			oInsertDemand.insert();
			oInvUpdated = true;
			sKey = oInsertDemand.getInventory_Demand_Key();
		} else {
			// Without locking, the shared demand row is never touched. The change is written as
			// its own additional demand row holding only the delta, e.g. -3, which avoids
			// contention on the shared row.
			YFS_Inventory_Demand_Addnl oInsertDemandAddnl = YFS_Inventory_Demand_Addnl
			.newInstance(env);
			oInsertDemandAddnl.copyFrom(YFSAdditionalSupplyDemandManager
					.createDemandAddnl(oAdjustDemand));
			oInsertDemandAddnl.setNewRecord(true);

			oInsertDemandAddnl.setQuantity(dChangeQty);

			// Same cancel date default as for the main demand row.
			if (oInsertDemandAddnl.getDemand_Cancel_Date() == null) {
				YFCDate tTempDate = YDate.getHighDate();
				oInsertDemandAddnl.setDemand_Cancel_Date(tTempDate);
			}

			oInsertDemandAddnl.insert();
			oInvUpdated = true;
			sBackUPAddnlDemandKey = oInsertDemandAddnl
			.getInventory_Demand_Addnl_Key();

			// Look up the existing demand only when demand details are to be
			// inserted; on MS SQL only if time-out locking is not used
			if (env.getDBType() == 3) {
				if (!YFSAvailHotSkuManager.bUseTimeOutLocking) {
					if (oInv.bInsertDemandDetails)

					{
						oExistingDemand = checkExistingDemand(env,
								oAdjustDemand);
					}
				}
			} else {
				// Non MSSQL DB Types
				if (oInv.bInsertDemandDetails) {
					oExistingDemand = checkExistingDemand(env, oAdjustDemand);
				}
			}

			// Demand details go to the existing demand if found, else to the
			// additional demand
			if (oExistingDemand != null) {
				sKey = oExistingDemand.getInventory_Demand_Key();
			} else {
				// When no existing demand was found, or the lookup was skipped, the details hang
				// off the additional demand row instead.
				sKey = oInsertDemandAddnl.getInventory_Demand_Addnl_Key();
			}

		}

		// An inventory activity is recorded only when an item-level or node-level monitor rule
		// exists and is not disabled.
		if (oInvUpdated
				&& (((oInv.oInvMonitorRule != null) && !YFCCommon.equals(
						oInv.oInvMonitorRule.getDisable_Flag(), "Y"))
						|| ((oInv.oNodeLevelInvMonitorRule != null) && !YFCCommon
								.equals(oInv.oNodeLevelInvMonitorRule
										.getDisable_Flag(), "Y")))

		) {
			insertInventoryActivity(env, oAdjustDemand
					.getInventory_Item_Key(), oAdjustDemand.getShipnode_Key());
		}

		// Keep the tag total demand in sync with the demand when the rule says so
		if (!YFCUtils.isVoid(oAdjustDemand.getInventory_Tag_Key())) {
			// The tag total is maintained only on the locking path. The rule is read lazily, only
			// when not yet set. The tag is updated even when the rule is not "Y".
			if (oInv.bLock) {
				YFS_Inventory_Tag oTag = oAdjustDemand.getTag();
				if (YFCCommon.isVoid(oInv.sUseTotalFieldsForTag)) {
					YFSAvailabilityManagerImpl.getInstance()
					.readUseTotalFieldsForTagRule(env, oInv);

				}
				if (YFCCommon.equals(oInv.sUseTotalFieldsForTag,"Y")) {
					oTag.setTotal_Demand(oTag.getTotal_Demand()
							+ dChangeQty);
				}
				oTag.update();
			} else {
				cat.debug("Skip updating total demand field for inventory tag.");
			}
		}
		// Update demand details here.
		try {
			updateDemandDetails(env, oInv, sKey, dChangeQty, oAdjustDemand
					.getDemandDtlsOrderLineKeySet());

		} catch (YFCDBException e) {
			// Only the non-locking path sets a backup key. There, a failing details update is
			// retried once against the additional demand row just inserted. In every other case
			// the database error is rethrown.
			if (YFCUtils.isVoid(sBackUPAddnlDemandKey)) {
				throw e;
			} else {
				updateDemandDetails(env, oInv, sBackUPAddnlDemandKey,
						dChangeQty, oAdjustDemand.getDemandDtlsOrderLineKeySet());
			}
		}
	}

	private static void updateDemandDetails(YFSContext env,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandKey, double dQty,
			Set colDemandDtlsOrderLineKeySet) {

		// Details are kept only when the caller asks for them, so the key passed in may be unused.
		if (!oInv.bInsertDemandDetails) {
			return;
		}

		// For an IBA update with order line keys, the details of those lines are deleted outright
		// instead of adjusted by quantity.
		if (oInv.bUpdateDemandForIBA && (colDemandDtlsOrderLineKeySet != null)
				&& !colDemandDtlsOrderLineKeySet.isEmpty()) {
			deleteDemandDetailsForIBAUpdate(env, sDemandKey,
					colDemandDtlsOrderLineKeySet);
			return;
		}

		PLTQueryBuilder bldr = getInventoryDemandDtlWC(oInv, sDemandKey);
		YFS_Inventory_Demand_Dtls oNewDemandDetails = YFS_Inventory_Demand_DtlsDBHome
		.getInstance().selectWithWhere(env, bldr);

		if (oNewDemandDetails != null) {

			oNewDemandDetails.setQuantity(oNewDemandDetails.getQuantity()
					+ dQty);
			// Details that net to zero are deleted rather than kept, e.g. 5 + (-5) = 0 removes the
			// row.
			if (YFCDoubleUtils.equals(oNewDemandDetails.getQuantity(), 0.0)) {
				oNewDemandDetails.delete();
			} else {
				oNewDemandDetails.update();
			}
		} else {
			// Add Demand details here
			if (YFCDoubleUtils.greaterThan(dQty, 0.0)) {
				oNewDemandDetails = YFS_Inventory_Demand_Dtls.newInstance(env);
				oNewDemandDetails.setInventory_Demand_Key(sDemandKey);
				oNewDemandDetails.setOrder_Line_Key(oInv.oOrderLine
						.getOrder_Line_Key());
				oNewDemandDetails.setQuantity(dQty);
				oNewDemandDetails.insert();
			}
		}
	}

	static PLTQueryBuilder getInventoryDemandDtlWC(
			YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(
				YFS_Inventory_Demand_DtlsDBHome.getInstance());
		// Matches the one detail row per demand key and order line. The structure must carry an
		// order line.
		bldr.appendString("INVENTORY_DEMAND_KEY", "=", sDemandKey);
		bldr.appendAND().appendString("ORDER_LINE_KEY", "=",
				oInv.oOrderLine.getOrder_Line_Key());
		return bldr;
	}

	private static void deleteDemandDetailsForIBAUpdate(YFSContext env,
			String sDemandKey, Set colDemandDtlsOrderLineKeySet) {
		PLTQueryBuilder sbClause = getWhereClauseDeleteDemandDetails(
				sDemandKey, colDemandDtlsOrderLineKeySet);
		Statement stmt = null;
		try {
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(env,
					YFS_Inventory_Demand_DtlsDBHome.getInstance())
					.createStatement();
			// Logs the statement before executing it. A SQL failure is wrapped in YFCException and
			// the statement is always closed.
			cat.sqldebug("Executing sql [ " + sbClause.getReadableWhereClause());
			stmt.executeUpdate(sbClause.getReadableWhereClause(true));
		} catch (SQLException ex) {
			throw new YFCException(ex);
		} finally {
			YFSDBHome.closeStatement(stmt);
		}
	}

}
