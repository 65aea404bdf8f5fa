/*
 * A per-transaction cache built on the inherited keyed object cache. It holds inventory lookups
 * (sourcing structures, inventory items, node-control node lists, global serial numbers) and keeps
 * in-memory lists of resource pools, service resources and capacity consumption details. Most
 * lookups check memory first, fall back to a query built by a package-level where-clause helper,
 * then store what they load so later calls in the same transaction reuse it. Consumption details
 * are loaded, created and adjusted in memory and reach the database only when
 * persistCachedResPoolConsmptnDtls runs. clear resets the inherited cache together with every list
 * and map held here.
 */
package com.pelmevel.inv.core;

import com.pelmevel.inv.business.YFSItemShipNodeManager;
import com.pelmevel.inv.business.inventory.INVConsumptionDetailsComparator;
import com.pelmevel.inv.business.resourcepool.INVManageCapacityReservation;
import com.pelmevel.inv.business.resourcepool.INVResourceUtils;
import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.common.YCPConfigurationManager;
import com.pelmevel.ycp.common.YCPOrgConfiguration;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCTimeZone;
import com.pelmevel.yfc.util.YFCTransactionCacheImpl;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class INVTransactionCacheImpl extends YFCTransactionCacheImpl implements INVTransactionCache {

	/**
	 * Keys are the trimmed inventory org, item, UOM and product class joined by colons; the value
	 * is always "Y", so only the presence of a key carries meaning. Created lazily by either
	 * unlock-cache method.
	 */
	private HashMap mapUnlockItem = null;
	/**
	 * Resource pools loaded by primary key, searched linearly by key; created on first successful
	 * load.
	 */
	private List colResourcePoolList = null;
	/**
	 * Service resources from both lookup forms (by key, or by pool key plus resource ID), searched
	 * linearly; created on first successful load.
	 */
	private List colServiceResourceList = null;
	/**
	 * Consumption details loaded from the database or created in memory; their pending adjust
	 * capacities are written out by persistCachedResPoolConsmptnDtls, which also removes entries
	 * whose rows were dropped or deleted.
	 */
	private List colConsumptionDetailList = null;
	/**
	 * Placeholder details that record only the identity of a lookup that found no row (reservation
	 * ID, order line key, or work order key with appt seq); a match here makes the same lookup
	 * return null without querying again.
	 */
	private List colNotFoundConsumptionDetailList = null;
	private YFCLogCategory cat;

	public INVTransactionCacheImpl() {
		cat = YFCLogCategory.instance(INVTransactionCacheImpl.class);
	}

	/**
	 * The inherited entries are dropped first, then each collection that was ever created is
	 * emptied in place; collections never created stay null. Details still holding unpersisted
	 * adjustments are discarded with the rest.
	 */
	public void clear() {
		super.clear();
		if (mapUnlockItem != null)
			mapUnlockItem.clear();
		if (colResourcePoolList != null)
			colResourcePoolList.clear();
		if (colServiceResourceList != null)
			colServiceResourceList.clear();
		if (colConsumptionDetailList != null)
			colConsumptionDetailList.clear();
		if (colNotFoundConsumptionDetailList != null)
			colNotFoundConsumptionDetailList.clear();
	}

	/**
	 * Builds the same colon-joined key as setItemInUnlockItemCache, trimming each part, so "ORG1
	 * ", "ITEM", "EACH", "" gives "ORG1:ITEM:EACH:". A null argument fails in trim because no part
	 * is null-checked.
	 */
	public boolean isItemInUnlockItemCache(String sInventoryOrg, String sItemId, String sUOM, String sProductClass) {
		if (mapUnlockItem == null)
			mapUnlockItem = new HashMap();
		String sKey = sInventoryOrg.trim() + ":" + sItemId.trim() + ":" + sUOM.trim() + ":" + sProductClass.trim();
		return mapUnlockItem.containsKey(sKey);
	}

	/**
	 * Adds the key only when it is absent, so repeated calls for the same item leave a single
	 * entry; the key format must stay identical to isItemInUnlockItemCache or lookups will miss.
	 */
	public void setItemInUnlockItemCache(String sInventoryOrg, String sItemId, String sUOM, String sProductClass) {
		if (mapUnlockItem == null)
			mapUnlockItem = new HashMap();
		String sKey = sInventoryOrg.trim() + ":" + sItemId.trim() + ":" + sUOM.trim() + ":" + sProductClass.trim();
		if (!mapUnlockItem.containsKey(sKey))
			mapUnlockItem.put(sKey, "Y");
	}

	/**
	 * When no distribution rule is passed, the organization's default rule is resolved first, so
	 * the cache key holds the rule actually used rather than a blank.
	 */
	public YFSSourcingStruct getSourcingStructForOrganization(YFSContext oEnv, String sOrganization,
			String sDistributionRuleId, String sItemId, String sUOM, String sProductClass, String sItemOrganization) {
		if (YFCCommon.isVoid(sDistributionRuleId)) {
			YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,
					sOrganization);
			sDistributionRuleId = oOrganization.getDefault_Distribution_Rule_Id();
		}
		YFSSourcingStruct oSourcingStruct = null;
		// The key concatenates the trimmed non-null parts with no separator, and null parts are
		// skipped.
		String sKey = "";
		if (sOrganization != null)
			sKey = sKey + sOrganization.trim();
		if (sDistributionRuleId != null)
			sKey = sKey + sDistributionRuleId.trim();
		if (sItemId != null)
			sKey = sKey + sItemId.trim();
		if (sUOM != null)
			sKey = sKey + sUOM.trim();
		if (sProductClass != null)
			sKey = sKey + sProductClass.trim();
		if (sItemOrganization != null)
			sKey = sKey + sItemOrganization.trim();
		// This region and key format are the same ones the monitoring variant uses, so an entry
		// stored by either method is returned by the other for the same resolved arguments.
		Object dbObj = getObjectFromCache("SourcingStruct", sKey);
		if (dbObj != null)
			oSourcingStruct = (YFSSourcingStruct) dbObj;
		// A null from the cache is treated as a miss, so if the manager returns null the lookup
		// runs again on the next call.
		if (oSourcingStruct == null) {
			oSourcingStruct = YFSItemShipNodeManager.getSourcingStructForOrganization(oEnv, sOrganization,
					sDistributionRuleId, sItemId, sUOM, sProductClass, sItemOrganization);
			addObjectToCache("SourcingStruct", sKey, oSourcingStruct);
		}
		return oSourcingStruct;
	}

	/**
	 * Same caching as getSourcingStructForOrganization, with a second fallback when the
	 * organization itself has no default rule, and it loads through
	 * getSourcingStructForDistributionRule.
	 */
	public YFSSourcingStruct getSourcingStructForDistributionRuleForMonitoring(YFSContext oEnv, String sOrganization,
			String sDistributionRuleId, String sItemId, String sUOM, String sProductClass, String sItemOrganization) {
		if (YFCCommon.isVoid(sDistributionRuleId)) {
			YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,
					sOrganization);
			sDistributionRuleId = oOrganization.getDefault_Distribution_Rule_Id();
			if (YFCCommon.isVoid(sDistributionRuleId)) {
				// Asks the configuration manager for the organization list tied to the
				// "YFS_DISTRIBUTION_RULE" entity for this organization code.
				YCPOrgConfiguration orgConfig = YCPConfigurationManager.getInstance()
						.getOrganizationListWithEntity(oEnv, oOrganization.getOrganization_Code(), "", "", "",
								"YFS_DISTRIBUTION_RULE", "", "");
				// Only the first organization in that list is used; with a null or empty list the
				// rule stays void and the key is built without it.
				if (orgConfig != null && orgConfig.getOrgList() != null && orgConfig.getOrgList().size() > 0) {
					YFS_Organization configOrg = (YFS_Organization) orgConfig.getOrgList().get(0);
					sDistributionRuleId = configOrg.getDefault_Distribution_Rule_Id();
				}
			}
		}
		YFSSourcingStruct oSourcingStruct = null;
		String sKey = "";
		if (sOrganization != null)
			sKey = sKey + sOrganization.trim();
		if (sDistributionRuleId != null)
			sKey = sKey + sDistributionRuleId.trim();
		if (sItemId != null)
			sKey = sKey + sItemId.trim();
		if (sUOM != null)
			sKey = sKey + sUOM.trim();
		if (sProductClass != null)
			sKey = sKey + sProductClass.trim();
		if (sItemOrganization != null)
			sKey = sKey + sItemOrganization.trim();
		Object dbObj = getObjectFromCache("SourcingStruct", sKey);
		if (dbObj != null)
			oSourcingStruct = (YFSSourcingStruct) dbObj;
		if (oSourcingStruct == null) {
			oSourcingStruct = YFSItemShipNodeManager.getSourcingStructForDistributionRule(oEnv, sOrganization,
					sDistributionRuleId, sItemId, sUOM, sProductClass, sItemOrganization);
			addObjectToCache("SourcingStruct", sKey, oSourcingStruct);
		}
		return oSourcingStruct;
	}

	/**
	 * Plain read: uses the unlocked cache region and a plain primary-key select.
	 */
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv, String sInventoryItemKey) {
		return getInventoryItem(oEnv, sInventoryItemKey, false, false);
	}

	/**
	 * Locked read: bWait picks the waiting or non-waiting select-for-update.
	 */
	public YFS_Inventory_Item getInventoryItemWithLock(YFSContext oEnv, String sInventoryItemKey, boolean bWait) {
		return getInventoryItem(oEnv, sInventoryItemKey, true, bWait);
	}

	/**
	 * Locked and plain reads use separate regions (the table code with and without the "LOCK"
	 * suffix). A row cached by a plain read therefore never satisfies a locked read, so the
	 * database lock is still taken. A row loaded with a lock is stored in both regions, so later
	 * plain reads reuse it.
	 */
	private YFS_Inventory_Item getInventoryItem(YFSContext oEnv, String sInventoryItemKey, boolean bLock, boolean bWait) {
		YFS_Inventory_Item obj = null;
		if (bLock)
			obj = (YFS_Inventory_Item) getObjectFromCache(YFS_Inventory_Item.getTableCode() + "LOCK", sInventoryItemKey);
		else
			obj = (YFS_Inventory_Item) getObjectFromCache(YFS_Inventory_Item.getTableCode(), sInventoryItemKey);
		if (!YFCObject.isNull(obj))
			return obj;
		if (bLock) {
			if (bWait)
				obj = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpdWait(oEnv, sInventoryItemKey);
			else
				obj = YFS_Inventory_ItemDBHome.getInstance().selectWithPKForUpd(oEnv, sInventoryItemKey);
		} else {
			obj = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, sInventoryItemKey);
		}
		if (obj != null) {
			// The row is cached under the natural key from prepKey and under its inventory item
			// key, so both the primary-key and the item/UOM/class/org lookups can find it.
			String key = prepKey(obj.getItem_Id(), obj.getUom(), obj.getProduct_Class(), obj.getOrganization_Code());
			addObjectToCache(YFS_Inventory_Item.getTableCode(), key, obj);
			addObjectToCache(YFS_Inventory_Item.getTableCode(), obj.getInventory_Item_Key(), obj);
			if (bLock) {
				addObjectToCache(YFS_Inventory_Item.getTableCode() + "LOCK", key, obj);
				addObjectToCache(YFS_Inventory_Item.getTableCode() + "LOCK", obj.getInventory_Item_Key(), obj);
			}
		}
		return obj;
	}

	/**
	 * Natural-key lookup using the same prepKey format as the primary-key path, so an item already
	 * loaded by key is found here without a query.
	 */
	public YFS_Inventory_Item getInventoryItem(YFSContext oEnv, String sItemId, String sUOM, String sProductClass, String sOrganizationCode) {
		String key = prepKey(sItemId, sUOM, sProductClass, sOrganizationCode);
		YFS_Inventory_Item obj = (YFS_Inventory_Item) getObjectFromCache(YFS_Inventory_Item.getTableCode(), key);
		if (!YFCObject.isNull(obj))
			return obj;
		PLTQueryBuilder bldr = getInventoryItemWC(sItemId, sUOM, sProductClass, sOrganizationCode);
		obj = YFS_Inventory_ItemDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (obj != null) {
			// A loaded row is stored under the natural key and, in the region with the "PK"
			// suffix, under its inventory item key.
			addObjectToCache(YFS_Inventory_Item.getTableCode(), key, obj);
			addObjectToCache(YFS_Inventory_Item.getTableCode() + "PK", obj.getInventory_Item_Key(), obj);
		}
		return obj;
	}

	/**
	 * Every value goes through fixDBString before it is appended, and all four columns are always
	 * compared, void values included.
	 */
	PLTQueryBuilder getInventoryItemWC(String sItemId, String sUOM, String sProductClass, String sOrganizationCode) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
		bldr.appendString("ITEM_ID", "=", YFS_Inventory_ItemDBHome.fixDBString(sItemId));
		bldr.appendAND().appendString("UOM", "=", YFS_Inventory_ItemDBHome.fixDBString(sUOM));
		bldr.appendAND().appendString("PRODUCT_CLASS", "=", YFS_Inventory_ItemDBHome.fixDBString(sProductClass));
		bldr.appendAND().appendString("ORGANIZATION_CODE", "=", YFS_Inventory_ItemDBHome.fixDBString(sOrganizationCode));
		return bldr;
	}

	/**
	 * Joins four values with "|" and writes void values as empty text, so the result always has
	 * three separators: ("I1", null, "", "ORG") gives "I1|||ORG".
	 */
	private String prepKey(Object o1, Object o2, Object o3, Object o4) {
		StringBuffer key = new StringBuffer();
		if (!YFCObject.isVoid(o1))
			key.append(o1);
		key.append("|");
		if (!YFCObject.isVoid(o2))
			key.append(o2);
		key.append("|");
		if (!YFCObject.isVoid(o3))
			key.append(o3);
		key.append("|");
		if (!YFCObject.isVoid(o4))
			key.append(o4);

		return key.toString();
	}

	/**
	 * Same lookup as the on-hold variant, with the "IDLE_ASSET" control type.
	 */
	public List getInventoryNodeControlNodesForIdleAsset(YFSContext oEnv, String sOrganizationCode, String sItemID, String sUOM, String sProductClass) {
		return getInventoryNodeControlNodesForItem(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass, "IDLE_ASSET");
	}

	/**
	 * Uses the "ON_HOLD" control type.
	 */
	public List getInventoryNodeControlNodesForItem(YFSContext oEnv, String sOrganizationCode, String sItemID,
			String sUOM, String sProductClass) {
		return getInventoryNodeControlNodesForItem(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass, "ON_HOLD");
	}

	private List getInventoryNodeControlNodesForItem(YFSContext oEnv, String sOrganizationCode, String sItemID,
			String sUOM, String sProductClass, String sNodeControlType) {
		// The key concatenates the trimmed non-null org, control type, item, UOM and product class
		// with no separator.
		String sKey = "";
		if (sOrganizationCode != null)
			sKey = sKey + sOrganizationCode.trim();
		if (sNodeControlType != null)
			sKey = sKey + sNodeControlType.trim();
		if (sItemID != null)
			sKey = sKey + sItemID.trim();
		if (sUOM != null)
			sKey = sKey + sUOM.trim();
		if (sProductClass != null)
			sKey = sKey + sProductClass.trim();
		Object dbObj = getObjectFromCache("InventoryNodeControlNodes", sKey);
		List colNodes = null;
		if (dbObj != null)
			colNodes = (List) dbObj;
		// The loader always returns a list, so an empty result is cached too and later calls for
		// the same item skip the query.
		if (colNodes == null) {
			colNodes = getInventoryNodeControlNodes(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass,
					sNodeControlType);
			addObjectToCache("InventoryNodeControlNodes", sKey, colNodes);
		}
		return colNodes;
	}

	/**
	 * The where clause narrows rows only by date, so rows ending today or starting today are then
	 * checked against the current database time of day. Each qualifying row contributes its node
	 * key.
	 */
	private List getInventoryNodeControlNodes(YFSContext oEnv, String sOrganizationCode, String sItemID, String sUOM,
			String sProductClass, String sNodeControlType) {
		PLTQueryBuilder sbWhereClause = getInventoryNodeControlListWC(oEnv, sOrganizationCode, sItemID, sUOM, sProductClass,
				sNodeControlType);

		// Integer.MAX_VALUE as the row limit loads every matching row.
		List colInvNodeControl = YFS_Inventory_Node_ControlDBHome.getInstance().listWithWhere(oEnv, sbWhereClause,
				Integer.MAX_VALUE);

		List colNodes = new ArrayList();
		if (colInvNodeControl != null && colInvNodeControl.size() > 0) {
			Iterator i = colInvNodeControl.iterator();
			while (i.hasNext()) {
				YFS_Inventory_Node_Control oTemp = (YFS_Inventory_Node_Control) i.next();
				boolean beforeEndDate = false;
				boolean afterStartDate = false;
				// A till date equal to today counts only if its time is at or after the current
				// time. Any other till date must be later than today, because the query keeps only
				// till dates from today on, so such rows count.
				if (oTemp.getInv_Picture_Incorrect_Till_Date().getYDate().equals(oEnv.getDBDate().getYDate())) {
					if (oTemp.getInv_Picture_Incorrect_Till_Date().getYTime().gte(oEnv.getDBDate().getYTimestamp().getYTime())) {
						beforeEndDate = true;
					}
				} else {
					beforeEndDate = true;
				}
				// A start date equal to today counts only if its time is at or before now. Because
				// the query keeps start dates before tomorrow, any other start date is an earlier
				// day and counts.
				if (oTemp.getStart_Date().getYDate().equals(oEnv.getDBDate().getYDate())) {
					if (oTemp.getStart_Date().getYTime().lte(oEnv.getDBDate().getYTimestamp().getYTime())) {
						afterStartDate = true;
					}
				} else {
					afterStartDate = true;
				}
				// Only the node key is kept; if several active rows share a node, that node
				// appears once per row.
				if (beforeEndDate && afterStartDate)
					colNodes.add(oTemp.getNode_Key());
			}

		}
		return colNodes;
	}

	PLTQueryBuilder getInventoryNodeControlListWC(YFSContext oEnv, String sOrganizationCode, String sItemID,
			String sUOM, String sProductClass, String sNodeControlType) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Node_ControlDBHome.getInstance());
		qBldr.appendString("ORGANIZATION_CODE", "=", sOrganizationCode);
		qBldr.appendAND().appendString("NODE_CONTROL_TYPE", "=", sNodeControlType);
		qBldr.appendAND().appendString("ITEM_ID", "=", sItemID);
		// A void UOM is matched against the single-space value rather than being left out, so only
		// rows holding a blank UOM match; product class at the next step works the same way.
		if (YFCCommon.isVoid(sUOM))
			qBldr.append(" AND UOM = ' '");
		else
			qBldr.appendAND().appendString("UOM", "=", sUOM);
		if (YFCCommon.isVoid(sProductClass))
			qBldr.append(" AND PRODUCT_CLASS = ' '");
		else
			qBldr.appendAND().appendString("PRODUCT_CLASS", "=", sProductClass);
		// Till date from today on, and start date before the date of the database time plus 86400
		// seconds, which is the next day: at day D, any time, START_DATE must be before D+1.
		qBldr.appendAND().appendYDate("INV_PIC_INCORRECT_TILL_DATE", ">=", oEnv.getDBDate().getYDate());
		qBldr.appendAND().appendYDate("START_DATE", "<", YTimestamp.newTimestamp(oEnv.getDBDate(), 86400).getYDate());
		return qBldr;
	}

	/**
	 * Looks in three places in turn: the loaded list, which returns the match; the not-found list,
	 * which returns null without a query; then the database. A database miss is recorded so a
	 * repeat call for the same reservation ID returns null at once.
	 */
	public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsForReservationID(YFSContext oEnv, String sReservationID) {
		Iterator i;
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls;
		if (colConsumptionDetailList != null) {
			i = colConsumptionDetailList.iterator();
			while (i.hasNext()) {
				oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getReservation_ID(), sReservationID))
					return oConsmptnDtls;
			}
		}
		if (colNotFoundConsumptionDetailList != null) {
			i = colNotFoundConsumptionDetailList.iterator();
			while (i.hasNext()) {
				oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getReservation_ID(), sReservationID))
					return null;
			}
		}
		PLTQueryBuilder bldr = getResPoolConsmptnDtlsForReservationIDWC(sReservationID);
		oConsmptnDtls = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
		// Found rows go through addConsmptnDtlsToList so their pool and resource are attached
		// before they are cached; misses record a placeholder holding only the reservation ID and
		// appt seq 0.
		if (oConsmptnDtls != null)
			addConsmptnDtlsToList(oEnv, oConsmptnDtls);
		else
			createAndAddConsmptnDtlsToNotFoundList(oEnv, sReservationID, null, null, 0L);
		return oConsmptnDtls;
	}

	PLTQueryBuilder getResPoolConsmptnDtlsForReservationIDWC(String sReservationID) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		bldr.appendString("RESERVATION_ID", "=", sReservationID);
		return bldr;
	}

	/**
	 * Before caching, it attaches the resource pool and service resource to the detail's capacity
	 * consumption so later steps can read pool settings from the detail. getResourcePool throws
	 * when the pool key has no row, while a missing service resource simply stays unattached.
	 * Details are appended without a duplicate check.
	 */
	private void addConsmptnDtlsToList(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		if (oConsmptnDtls.getResPoolCapctyConsmptn() != null) {
			String sResPoolKey = oConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key();
			String sServResID = oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID();
			if (!YFCCommon.isVoid(sResPoolKey)) {
				YFS_Res_Pool oResPool = getResourcePool(oEnv, sResPoolKey);
				oConsmptnDtls.getResPoolCapctyConsmptn().setResourcePool(oResPool);
			}
			if (!YFCCommon.isVoid(sServResID)) {
				YFS_Service_Resource oServRes = getServiceResource(oEnv, sResPoolKey, sServResID);
				if (oServRes != null)
					oConsmptnDtls.getResPoolCapctyConsmptn().setServiceResource(oServRes);
			}
		}
		if (colConsumptionDetailList == null)
			colConsumptionDetailList = new ArrayList();
		colConsumptionDetailList.add(oConsmptnDtls);
	}

	/**
	 * Linear search of the cached pools, then a primary-key select; a missing row throws a
	 * YFCException with code "INV10014" carrying the key, so this never returns null.
	 */
	public YFS_Res_Pool getResourcePool(YFSContext oEnv, String sResourcePoolKey) {
		if (colResourcePoolList != null) {
			Iterator i = colResourcePoolList.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool oResPool = (YFS_Res_Pool) i.next();
				if (YFCCommon.equals(oResPool.getResource_Pool_Key(), sResourcePoolKey))
					return oResPool;
			}

		}
		YFS_Res_Pool oResPool = YFS_Res_PoolDBHome.getInstance().selectWithPK(oEnv, sResourcePoolKey);
		if (oResPool != null) {
			if (colResourcePoolList == null)
				colResourcePoolList = new ArrayList();
			colResourcePoolList.add(oResPool);
			return oResPool;
		} else {
			YFCException oEx = new YFCException("INV10014");
			oEx.setAttribute("ResourcePoolKey", sResourcePoolKey);
			throw oEx;
		}
	}

	/**
	 * Same pattern for service resources by key; a missing row throws "INV71_6" with the key
	 * attribute instead of returning null.
	 */
	public YFS_Service_Resource getServiceResource(YFSContext oEnv, String sServiceResourceKey) {
		if (colServiceResourceList != null) {
			Iterator i = colServiceResourceList.iterator();
			while (i.hasNext()) {
				YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
				if (YFCCommon.equals(oServRes.getService_Resource_Key(), sServiceResourceKey))
					return oServRes;
			}
		}
		YFS_Service_Resource oServRes = YFS_Service_ResourceDBHome.getInstance().selectWithPK(oEnv, sServiceResourceKey);
		if (oServRes != null) {
			if (colServiceResourceList == null)
				colServiceResourceList = new ArrayList();
			colServiceResourceList.add(oServRes);
			return oServRes;
		} else {
			YFCException oEx = new YFCException("INV71_6");
			oEx.setAttribute("ServiceResourceKey", sServiceResourceKey);
			throw oEx;
		}
	}

	/**
	 * Unlike the key-based overload, a miss here returns null and is not remembered, so the same
	 * pool and ID query again on the next call.
	 */
	public YFS_Service_Resource getServiceResource(YFSContext oEnv, String sResourcePoolKey, String sServiceResourceID) {
		if (colServiceResourceList != null) {
			Iterator i = colServiceResourceList.iterator();
			while (i.hasNext()) {
				YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
				if (YFCCommon.equals(oServRes.getResource_Pool_Key(), sResourcePoolKey)
						&& YFCCommon.equals(oServRes.getService_Resource_ID(), sServiceResourceID))
					return oServRes;
			}
		}
		PLTQueryBuilder bldr = getServiceResourceWC(sResourcePoolKey, sServiceResourceID);
		YFS_Service_Resource oServRes = YFS_Service_ResourceDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (oServRes != null) {
			if (colServiceResourceList == null)
				colServiceResourceList = new ArrayList();
			colServiceResourceList.add(oServRes);
		}
		return oServRes;
	}

	PLTQueryBuilder getServiceResourceWC(String sResourcePoolKey, String sServiceResourceID) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Service_ResourceDBHome.getInstance());
		bldr.appendString("RESOURCE_POOL_KEY", "=", sResourcePoolKey);
		bldr.appendAND().appendString("SERVICE_RESOURCE_ID", "=", sServiceResourceID);
		return bldr;
	}

	/**
	 * Same three-stage lookup as the reservation form, keyed by order line; a miss records a
	 * placeholder with only the order line key.
	 */
	public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsForOrderLine(YFSContext oEnv, String sOrderLineKey) {
		if (colConsumptionDetailList != null) {
			Iterator i = colConsumptionDetailList.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getOrder_Line_Key(), sOrderLineKey))
					return oConsmptnDtls;
			}
		}
		if (colNotFoundConsumptionDetailList != null) {
			Iterator i = colNotFoundConsumptionDetailList.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getOrder_Line_Key(), sOrderLineKey))
					return null;
			}
		}
		PLTQueryBuilder bldr = getResPoolConsmptnDtlsForOrderLineWC(sOrderLineKey);
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (oConsmptnDtls != null)
			addConsmptnDtlsToList(oEnv, oConsmptnDtls);
		else
			createAndAddConsmptnDtlsToNotFoundList(oEnv, null, sOrderLineKey, null, 0L);
		return oConsmptnDtls;
	}

	PLTQueryBuilder getResPoolConsmptnDtlsForOrderLineWC(String sOrderLineKey) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		bldr.appendString("ORDER_LINE_KEY", "=", sOrderLineKey);
		return bldr;
	}

	/**
	 * Matches need both the work order key and the exact appt seq; a miss records a placeholder
	 * with both values.
	 */
	public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsForWorkOrderAppt(YFSContext oEnv, String sWorkOrderKey,
			long lApptSeq) {
		if (colConsumptionDetailList != null) {
			Iterator i = colConsumptionDetailList.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getWork_Order_Key(), sWorkOrderKey)
						&& oConsmptnDtls.getAppt_Seq() == lApptSeq)
					return oConsmptnDtls;
			}
		}
		if (colNotFoundConsumptionDetailList != null) {
			Iterator i = colNotFoundConsumptionDetailList.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getWork_Order_Key(), sWorkOrderKey)
						&& oConsmptnDtls.getAppt_Seq() == lApptSeq)
					return null;
			}
		}
		PLTQueryBuilder bldr = getResPoolConsmptnDtlsForWorkOrderApptWC(sWorkOrderKey, lApptSeq);
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (oConsmptnDtls != null)
			addConsmptnDtlsToList(oEnv, oConsmptnDtls);
		else
			createAndAddConsmptnDtlsToNotFoundList(oEnv, null, null, sWorkOrderKey, lApptSeq);
		return oConsmptnDtls;
	}

	PLTQueryBuilder getResPoolConsmptnDtlsForWorkOrderApptWC(String sWorkOrderKey, long lApptSeq) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		bldr.appendString("WORK_ORDER_KEY", "=", sWorkOrderKey);
		bldr.appendAND().appendLong("APPT_SEQ", "=", lApptSeq);
		return bldr;
	}

	/**
	 * When at least one cached detail has this consumption date, those cached matches alone are
	 * returned and the database is not queried. Only when none match are rows loaded, added one by
	 * one to the cached list, and returned.
	 */
	public List getResPoolConsmptnDtlsForConsumptionDate(YFSContext oEnv, YDate yConsumptionDate) {
		List consmptnDtlsList = new ArrayList();
		if (colConsumptionDetailList != null) {
			cat.verbose((new StringBuilder("No of Cached ConsumptionDetails : ")).append(colConsumptionDetailList.size())
					.toString());
			Iterator i = colConsumptionDetailList.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if (YFCCommon.equals(oConsmptnDtls.getResPoolCapctyConsmptn().getConsumption_Date(), yConsumptionDate))
					consmptnDtlsList.add(oConsmptnDtls);
			}

			if (consmptnDtlsList.size() > 0)
				return consmptnDtlsList;
		}
		PLTQueryBuilder bldr = getResPoolConsmptnDtlListWC(yConsumptionDate);
		// listWithWhere fills consmptnDtlsList directly; the list is empty at this point because
		// no cached detail matched.
		YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().listWithWhere(oEnv, bldr, consmptnDtlsList, Integer.MAX_VALUE);
		for (int i = 0; i < consmptnDtlsList.size(); i++) {
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) consmptnDtlsList.get(i);
			if (oConsmptnDtls != null)
				addConsmptnDtlsToList(oEnv, oConsmptnDtls);
		}

		return consmptnDtlsList;
	}

	/**
	 * Selects details whose capacity consumption parent has the given consumption date, using a
	 * subquery on the parent table.
	 */
	PLTQueryBuilder getResPoolConsmptnDtlListWC(YDate yConsumptionDate) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		qBldr.append(" WHERE RES_POOL_CAPCTY_CONSMPTN_KEY IN (");
		qBldr.append(" SELECT RES_POOL_CAPCTY_CONSMPTN_KEY FROM YFS_RES_POOL_CAPCTY_CONSMPTN WHERE ");
		qBldr.appendYDate("CONSUMPTION_DATE", "=", yConsumptionDate);
		qBldr.append(" )");
		return qBldr;
	}

	/**
	 * Turns a date plus start and end times into timestamps before delegating. An end earlier than
	 * the start means the span crosses midnight, so the end moves to the next day: date D, 22:00
	 * to 02:00, becomes D 22:00 to D+1 02:00. If the date or either time is void, both timestamps
	 * stay null and the search ignores time.
	 */
	public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsFromCachedList(YFSContext oEnv, String sResPoolKey, String sResourceID,
			String sResourceKey, YDate consumptionDate, YTime startTime, YTime endTime, String sReservationID,
			String sOrderHeaderKey, String sOrderLineKey, String sWorkOrderKey, long lApptSeq,
			String sWorkOrderApptKey, boolean isSlotBased, boolean isOverriddenCapacity) {
		YTimestamp startTimeStamp = null;
		YTimestamp endTimeStamp = null;
		if (!YFCCommon.isVoid(consumptionDate) && !YFCCommon.isVoid(startTime) && !YFCCommon.isVoid(endTime)) {
			startTimeStamp = YTimestamp.newTimestamp(consumptionDate, startTime);
			if (endTime.lt(startTime)) {
				YDate nextDay = YDate.newDate(consumptionDate, 1);
				endTimeStamp = YTimestamp.newTimestamp(nextDay, endTime);
			} else {
				endTimeStamp = YTimestamp.newTimestamp(consumptionDate, endTime);
			}
			// With a pool key, the times are taken as pool local time and converted to install
			// time; the overload below converts them back, so both entry points compare in the
			// same zone.
			if (!YFCCommon.isVoid(sResPoolKey)) {
				YFS_Res_Pool oResPool = getResourcePool(oEnv, sResPoolKey);
				startTimeStamp = YFCTimeZone.getInstallTimestamp(startTimeStamp, oResPool.getTimezone());
				endTimeStamp = YFCTimeZone.getInstallTimestamp(endTimeStamp, oResPool.getTimezone());
			}
		}
		return getResPoolConsmptnDtlsFromCachedList(oEnv, sResPoolKey, sResourceID, sResourceKey, startTimeStamp, endTimeStamp,
				sReservationID, sOrderHeaderKey, sOrderLineKey, sWorkOrderKey, lApptSeq, sWorkOrderApptKey, isSlotBased,
				isOverriddenCapacity);
	}

	/**
	 * Converts install-time timestamps into the pool's time zone, or uses them as given when there
	 * is no pool key. It returns the first cached detail matching the search, or creates a new
	 * unsaved detail and adds it to the cached list. Either way the returned detail is the cached
	 * instance.
	 */
	public YFS_Res_Pool_Consmptn_Dtls getResPoolConsmptnDtlsFromCachedList(YFSContext oEnv, String sResPoolKey, String sResourceID,
			String sResourceKey, YTimestamp startTS, YTimestamp endTS, String sReservationID, String sOrderHeaderKey,
			String sOrderLineKey, String sWorkOrderKey, long lApptSeq, String sWorkOrderApptKey, boolean isSlotBased,
			boolean isOverriddenCapacity) {
		YTimestamp startTimestampInRPTZ = null;
		YTimestamp endTimestampInRPTZ = null;
		if (!YFCCommon.isVoid(startTS) && !YFCCommon.isVoid(endTS))
			if (!YFCCommon.isVoid(sResPoolKey)) {
				YFS_Res_Pool oResPool = getResourcePool(oEnv, sResPoolKey);
				startTimestampInRPTZ = YFCTimeZone.getTimeZoneTimestamp(startTS, oResPool.getTimezone());
				endTimestampInRPTZ = YFCTimeZone.getTimeZoneTimestamp(endTS, oResPool.getTimezone());
			} else {
				startTimestampInRPTZ = startTS;
				endTimestampInRPTZ = endTS;
			}
		String sIsSlotBased = isSlotBased ? "Y" : "N";
		// Void criteria act as wildcards in the search, so a call with fewer identifiers can
		// return a detail created for a more specific one.
		YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = searchInConsmptnDtlsList(oEnv, sResPoolKey, sResourceID, sResourceKey,
				startTimestampInRPTZ, endTimestampInRPTZ, sReservationID, sOrderLineKey, sWorkOrderKey, lApptSeq);
		if (oExistingConsmptnDtls != null)
			return oExistingConsmptnDtls;
		// Creating a detail requires a pool key that resolves to a row, because
		// createNewResPoolConsmptnDtls looks up the pool and its service slot.
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = createNewResPoolConsmptnDtls(oEnv, sResPoolKey, sResourceID, sResourceKey,
				startTimestampInRPTZ, endTimestampInRPTZ, sReservationID, sOrderHeaderKey, sOrderLineKey, sWorkOrderKey, lApptSeq,
				sWorkOrderApptKey, isSlotBased, isOverriddenCapacity);
		addConsmptnDtlsToList(oEnv, oConsmptnDtls);
		return oConsmptnDtls;
	}

	/**
	 * Returns the first cached detail that satisfies every criterion. A void string or timestamp
	 * argument matches anything. The appt seq rule runs the other way: a cached detail with seq 0
	 * or less matches any requested seq, so cached 0 matches a request of 3, while cached 2 does
	 * not match 3.
	 */
	private YFS_Res_Pool_Consmptn_Dtls searchInConsmptnDtlsList(YFSContext oEnv, String sResPoolKey, String sResourceID,
			String sResourceKey, YTimestamp startTimestampInRPTZ, YTimestamp endTimestampInRPTZ, String sReservationID,
			String sOrderLineKey, String sWorkOrderKey, long lApptSeq) {
		if (colConsumptionDetailList != null) {
			Iterator i = colConsumptionDetailList.iterator();
			do {
				if (!i.hasNext())
					break;
				YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				if ((YFCCommon.isVoid(sResPoolKey) || YFCCommon.equals(oConsmptnDtls.getResPoolCapctyConsmptn().getResource_Pool_Key(),
						sResPoolKey))
						&& (YFCCommon.isVoid(sResourceKey) || YFCCommon.equals(oConsmptnDtls.getResPoolCapctyConsmptn()
								.getService_Resource_Key(), sResourceKey))
						&& (YFCCommon.isVoid(sResourceID) || YFCCommon.equals(oConsmptnDtls.getResPoolCapctyConsmptn()
								.getService_Resource_ID(), sResourceID))
						&& (YFCCommon.isVoid(sReservationID) || YFCCommon.equals(oConsmptnDtls.getReservation_ID(), sReservationID))
						&& (YFCCommon.isVoid(sOrderLineKey) || YFCCommon.equals(oConsmptnDtls.getOrder_Line_Key(), sOrderLineKey))
						&& (YFCCommon.isVoid(sWorkOrderKey) || YFCCommon.equals(oConsmptnDtls.getWork_Order_Key(), sWorkOrderKey))
						&& (oConsmptnDtls.getAppt_Seq() <= 0L || oConsmptnDtls.getAppt_Seq() == lApptSeq)
						&& (YFCCommon.isVoid(startTimestampInRPTZ) || startTimestampInRPTZ.equals(oConsmptnDtls
								.getStartTimestampInRPTimeZone()))
						&& (YFCCommon.isVoid(endTimestampInRPTZ) || endTimestampInRPTZ.equals(oConsmptnDtls
								.getEndTimestampInRPTimeZone())))
					return oConsmptnDtls;
			} while (true);
		}
		return null;
	}

	/**
	 * Builds a detail and a new capacity consumption parent linked to each other in both
	 * directions; nothing is written to the database here.
	 */
	private YFS_Res_Pool_Consmptn_Dtls createNewResPoolConsmptnDtls(YFSContext oEnv, String sResPoolKey, String sResourceID,
			String sResourceKey, YTimestamp startTimestampInRPTZ, YTimestamp endTimestampInRPTZ, String sReservationID,
			String sOrderHeaderKey, String sOrderLineKey, String sWorkOrderKey, long lApptSeq, String sWorkOrderApptKey,
			boolean isSlotBased, boolean isOverriddenCapacity) {
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = YFS_Res_Pool_Consmptn_Dtls.newInstance(oEnv);
		oConsmptnDtls.setReservation_ID(sReservationID);
		oConsmptnDtls.setOrder_Header_Key(sOrderHeaderKey);
		oConsmptnDtls.setOrder_Line_Key(sOrderLineKey);
		oConsmptnDtls.setWork_Order_Key(sWorkOrderKey);
		oConsmptnDtls.setAppt_Seq(lApptSeq);
		oConsmptnDtls.setWork_Order_Appt_Key(sWorkOrderApptKey);
		if (isSlotBased)
			oConsmptnDtls.setIs_Slot_Based("Y");
		else
			oConsmptnDtls.setIs_Slot_Based("N");
		if (isOverriddenCapacity)
			oConsmptnDtls.setCapacity_Overridden("Y");
		else
			oConsmptnDtls.setCapacity_Overridden("N");
		YFS_Res_Pool oResPool = getResourcePool(oEnv, sResPoolKey);
		// The pool's service slot for the start and end times of day decides whether a slot-based
		// request is allowed.
		YFS_Service_Slot oServiceSlot = oResPool.getServiceSlot(oEnv, startTimestampInRPTZ.getYTime(), endTimestampInRPTZ
				.getYTime());
		// A slot-based request is refused when that slot has Can_Use_For_Appt "N"; the exception
		// carries the pool and order or work order identifiers for the message.
		if (YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(), "Y") && YFCCommon.equals(oServiceSlot.getCan_Use_For_Appt(), "N")) {
			YFCException ex = new YFCException("INV80_002");
			ex.setAttribute("IsSlotBased", oConsmptnDtls.getIs_Slot_Based());
			ex.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
			ex.setAttribute("ResourcePoolKey", sResPoolKey);
			ex.setAttribute("ReservationId", oConsmptnDtls.getReservation_ID());
			ex.setAttribute("OrderHeaderKey", oConsmptnDtls.getOrder_Header_Key());
			ex.setAttribute("OrderLineKey", oConsmptnDtls.getOrder_Line_Key());
			ex.setAttribute("WorkOrderKey", oConsmptnDtls.getWork_Order_Key());
			ex.setAttribute("WorkOrderApptKey", oConsmptnDtls.getWork_Order_Appt_Key());
			throw ex;
		}
		YFS_Res_Pool_Capcty_Consmptn oCapConsmtpn = YFS_Res_Pool_Capcty_Consmptn.newInstance(oEnv);
		// The consumption date and start time come from the start timestamp and the end time from
		// the end timestamp; the end's own date is not stored, only its time.
		if (!YFCCommon.isVoid(startTimestampInRPTZ) && !YFCCommon.isVoid(endTimestampInRPTZ)) {
			oCapConsmtpn.setConsumption_Date(startTimestampInRPTZ.getYDate());
			oCapConsmtpn.setStart_Time(startTimestampInRPTZ.getYTime());
			oCapConsmtpn.setEnd_Time(endTimestampInRPTZ.getYTime());
		} else {
			// Without times, the parent takes the date and times of the null timestamp.
			oCapConsmtpn.setConsumption_Date(YTimestamp.getNullTimestamp().getYDate());
			oCapConsmtpn.setStart_Time(YTimestamp.getNullTimestamp().getYTime());
			oCapConsmtpn.setEnd_Time(YTimestamp.getNullTimestamp().getYTime());
		}
		oCapConsmtpn.setResource_Pool_Key(sResPoolKey);
		oCapConsmtpn.setService_Resource_Key(sResourceKey);
		oCapConsmtpn.setService_Resource_ID(sResourceID);
		oCapConsmtpn.addConsumptionDetail(oConsmptnDtls);
		oConsmptnDtls.setResPoolCapctyConsmptn(oCapConsmtpn);
		return oConsmptnDtls;
	}

	/**
	 * Factor 1 adds the map values as they stand.
	 */
	public YFS_Res_Pool_Consmptn_Dtls adjustCachedResPoolConsmptnDtls(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oAdjustingConsmptnDtls, Map mAdjustCapMap) {
		return adjustCachedResPoolConsmptnDtls(oEnv, oAdjustingConsmptnDtls, mAdjustCapMap, 1);
	}

	/**
	 * The adjusting detail's pool, resource, times, reservation, order line, work order and appt
	 * seq are used to find the cached detail; if none is cached it throws "INV71_7". The detail
	 * must therefore first come from getResPoolConsmptnDtlsFromCachedList or one of the loaders.
	 * It returns the result of clone on the cached detail, whose adjust values now include the
	 * change.
	 */
	public YFS_Res_Pool_Consmptn_Dtls adjustCachedResPoolConsmptnDtls(YFSContext oEnv,
			YFS_Res_Pool_Consmptn_Dtls oAdjustingConsmptnDtls, Map mAdjustCapMap, int adjustmentFactor) {
		YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = searchInConsmptnDtlsList(oEnv, oAdjustingConsmptnDtls
				.getResPoolCapctyConsmptn().getResource_Pool_Key(), oAdjustingConsmptnDtls.getResPoolCapctyConsmptn()
				.getService_Resource_ID(), oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key(),
				oAdjustingConsmptnDtls.getStartTimestampInRPTimeZone(), oAdjustingConsmptnDtls.getEndTimestampInRPTimeZone(),
				oAdjustingConsmptnDtls.getReservation_ID(), oAdjustingConsmptnDtls.getOrder_Line_Key(), oAdjustingConsmptnDtls
						.getWork_Order_Key(), oAdjustingConsmptnDtls.getAppt_Seq());
		if (oExistingConsmptnDtls == null) {
			YFCException oEx = new YFCException("INV71_7");
			throw oEx;
		}
		double dAdjustCap = 0.0;
		String sUom;
		// The body computes dAdjustCap for the UOM and the loop's update clause then adds it to
		// the stored adjust capacity. With 5 already held for a UOM, a map value of 2.0 and factor
		// -1 give 5 + (-2) = 3.
		for (Iterator iter = mAdjustCapMap.keySet().iterator(); iter.hasNext(); oExistingConsmptnDtls.setAdjustCapacity(
				oExistingConsmptnDtls.getAdjustCapacity(sUom) + dAdjustCap, sUom)) {
			sUom = (String) iter.next();
			dAdjustCap = 0.0;
			// Map values must be Double; a void value adds 0.
			if (!YFCObject.isVoid(mAdjustCapMap.get(sUom)))
				dAdjustCap = ((Double) mAdjustCapMap.get(sUom)).doubleValue() * adjustmentFactor;
			if (YFCLogUtil.isVerboseEnabled()) {
				cat.verbose((new StringBuilder("#####UOM||AdjustCapFromMap are: ")).append(sUom).append("||")
						.append(dAdjustCap).toString());
				cat.verbose((new StringBuilder("#####oExistingConsmptnDtls.getAdjustCapacity(sUom): ")).append(
						oExistingConsmptnDtls.getAdjustCapacity(sUom)).toString());
				cat.verbose((new StringBuilder("#####Setting adjustCap as:")).append(
						oExistingConsmptnDtls.getAdjustCapacity(sUom) + dAdjustCap).toString());
			}
		}

        return (YFS_Res_Pool_Consmptn_Dtls) oExistingConsmptnDtls.clone();
	}

	/**
	 * Writes every pending adjustment in comparator order. Details with no non-zero adjustment are
	 * skipped. New details with any negative adjustment are dropped. For the rest, the capacity
	 * consumption row is adjusted, then the detail row is inserted or merged into the stored row.
	 * Details whose row gets deleted or cannot be re-read are removed from the cached list. Pools
	 * of provider organizations that keep capacity externally are gathered for one event at the
	 * end.
	 */
	public void persistCachedResPoolConsmptnDtls(YFSContext oEnv) {
		if (colConsumptionDetailList == null)
			return;
		YFSEventManager oEventManager = new YFSEventManager();
		// Whether the external capacity event is wanted is checked once, not per detail.
		boolean bRaiseExCapChangeEvent = oEventManager.isRaiseEventReqd(oEnv, "CAPACITY_CHANGE", "EXTERNAL_CAPACITY_CHANGE");
		Map mProviderOrgResPoolCapMap = new HashMap();
		INVConsumptionDetailsComparator oComparator = new INVConsumptionDetailsComparator();
		// Sorting reorders the cached list in place, which also fixes the order of database writes
		// and row locks.
		Collections.sort(colConsumptionDetailList, oComparator);
		for (Iterator i = colConsumptionDetailList.iterator(); i.hasNext();) {
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
			YFS_Res_Pool_Capcty_Consmptn oCapConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();
			YFS_Res_Pool oResPool = INVFactory.getCache(oEnv).getResourcePool(oEnv,
					oCapConsmptn.getResource_Pool_Key());
			// The stored row is looked up before the skip checks, because a detail with no stored
			// row is handled differently when its adjustments are negative.
			YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = getExistingConsmptnDtls(oEnv, oConsmptnDtls);
			if (!hasCapacitiesToAdjust(oConsmptnDtls))
				continue;
			// With no stored row, a negative adjustment has nothing to reduce, so the detail is
			// removed from the cached list through the iterator.
			if (oExistingConsmptnDtls == null && isAnyCapacityNegative(oConsmptnDtls)) {
				i.remove();
				continue;
			}
			// Clones go into the event map before the row is written, so the event data holds the
			// adjustments as they were before the map reset below.
			YFS_Organization oProviderOrg = YCPFactory.getCache(oEnv).getOrganization(oEnv, oCapConsmptn.getResourcePool().getProvider_Organization_Code());
			if (YFCCommon.equals(oProviderOrg.getCapacity_Kept_Externally(), "Y") && bRaiseExCapChangeEvent)
				addConsmptnDtlsToExternalCapMap(mProviderOrgResPoolCapMap, oCapConsmptn.getResourcePool(), oConsmptnDtls);
			// The capacity consumption row gets the same adjustments, keyed by its own XML names;
			// a returned row replaces the detail's parent.
			YFS_Res_Pool_Capcty_Consmptn oUpdatedCapConsmptn = INVManageCapacityReservation.adjustResPoolCapConsumption(oEnv, oCapConsmptn, getCapacityMapForCapConsumption(oConsmptnDtls));
			if (oUpdatedCapConsmptn != null) {
				// The replacement row gets the already resolved pool and service resource, so
				// later steps need no new lookup.
				oUpdatedCapConsmptn.setResourcePool(oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool());
				oUpdatedCapConsmptn.setServiceResource(oConsmptnDtls.getResPoolCapctyConsmptn().getServiceResource());
				oConsmptnDtls.setResPoolCapctyConsmptn(oUpdatedCapConsmptn);
				oConsmptnDtls.setRes_Pool_Capcty_Consmptn_Key(oUpdatedCapConsmptn.getRes_Pool_Capcty_Consmptn_Key());
				// If the stored detail belongs to a different capacity consumption row than the
				// one just adjusted, it is treated as absent and a new detail row is inserted for
				// the new parent.
				if (oExistingConsmptnDtls != null && !YFCCommon.equals(oExistingConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key(), oUpdatedCapConsmptn.getRes_Pool_Capcty_Consmptn_Key()))
					oExistingConsmptnDtls = null;
			}
			// For a new detail, the adjust values are copied into its capacity attributes before
			// the insert.
			if (oExistingConsmptnDtls == null)
				try {
					setAdjustedCapacityOnConsmptnDtls(oResPool, oConsmptnDtls);
					oConsmptnDtls.insert();
				} catch (YFCDBException e) {
					oExistingConsmptnDtls = getExistingConsmptnDtls(oEnv, oConsmptnDtls);
					if (oExistingConsmptnDtls == null)
						throw e;
					YFS_Res_Pool_Consmptn_Dtls oUpdateConsmptnDtls = updateConsumptionDtls(oEnv, oResPool,
							oExistingConsmptnDtls, oConsmptnDtls);
					if (oUpdateConsmptnDtls == null) {
						i.remove();
						continue;
					}
				}
			else
			{
				YFS_Res_Pool_Consmptn_Dtls oUpdateConsmptnDtls = updateConsumptionDtls(oEnv, oResPool,
						oExistingConsmptnDtls, oConsmptnDtls);
				if (oUpdateConsmptnDtls == null) {
					i.remove();
					continue;
				}
			}
			// The adjust map is replaced with an empty one, so a later persist in the same
			// transaction does not apply the same change twice.
			oConsmptnDtls.setAdjustCapacityMap(new HashMap());
		}
		// Raised once with every collected provider organization and pool.
		if (mProviderOrgResPoolCapMap.size() > 0)
			INVResourceUtils.raiseExternalCapacityEvent(oEnv, mProviderOrgResPoolCapMap);
	}

	/**
	 * True as soon as any capacity UOM of the pool has an adjustment that YFCDoubleUtils does not
	 * treat as 0; a pool with no capacity UOMs gives false, and the detail is skipped.
	 */
	private boolean hasCapacitiesToAdjust(YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
		YFS_Res_Pool oResPool = oConsDtls.getResPoolCapctyConsmptn().getResourcePool();
		for (Iterator iter = oResPool.getCapacityUOMList().iterator(); iter.hasNext();) {
			double dCurrentCap = oConsDtls.getAdjustCapacity((String) iter.next());

			if (!YFCDoubleUtils.equals(dCurrentCap, 0.0D))
				return true;
		}

		return false;
	}

	/**
	 * True if any capacity UOM's adjustment is below 0 according to YFCDoubleUtils.
	 */
	private boolean isAnyCapacityNegative(YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
		YFS_Res_Pool oResPool = oConsDtls.getResPoolCapctyConsmptn().getResourcePool();
		for (Iterator iter = oResPool.getCapacityUOMList().iterator(); iter.hasNext();) {
			double dCurrentCap = oConsDtls.getAdjustCapacity((String) iter.next());

			if (YFCDoubleUtils.lessThan(dCurrentCap, 0.0D))
				return true;
		}

		return false;
	}

	/**
	 * Each capacity attribute of a detail maps to a UOM through the pool, and the UOM's adjustment
	 * becomes the attribute value; used only for rows about to be inserted.
	 */
	private void setAdjustedCapacityOnConsmptnDtls(YFS_Res_Pool oResPool, YFS_Res_Pool_Consmptn_Dtls oConsDtls) {
		for (Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator(); iter.hasNext();) {
			String sConsDtlXMLName = (String) iter.next();
			oConsDtls.setAttrForXMLName(sConsDtlXMLName,
				new Double(oConsDtls.getAdjustCapacity(oResPool.getUOMForConsmptnDtlXMLName(sConsDtlXMLName))));
		}

	}

	/**
	 * Builds the adjustment map keyed by the capacity consumption XML name of each pool UOM, which
	 * is the form adjustResPoolCapConsumption receives.
	 */
	private Map getCapacityMapForCapConsumption(YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		Map mConsmptnMap = new HashMap();
		YFS_Res_Pool oResPool = oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool();
		for (Iterator iter = oResPool.getCapacityUOMList().iterator(); iter.hasNext();) {
			String sUOM = (String) iter.next();
			String sCapConsXMLName = oResPool.getCapConsmptnXMLNameForUOM(sUOM);
			mConsmptnMap.put(sCapConsXMLName, new Double(oConsmptnDtls.getAdjustCapacity(sUOM)));
		}

		return mConsmptnMap;
	}

	private YFS_Res_Pool_Consmptn_Dtls getExistingConsmptnDtls(YFSContext oEnv, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		PLTQueryBuilder bldr = getExistingConsmptnDtlWC(oConsmptnDtls);
		return YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().selectWithWhere(oEnv, bldr);
	}

	/**
	 * Void reservation, order line and work order values are matched against the single-space
	 * value so the query finds the row with the same blank identity. The reservation test opens
	 * the clause, so its blank branch has no leading AND. The capacity consumption key is added
	 * only when the detail already has one.
	 */
	PLTQueryBuilder getExistingConsmptnDtlWC(YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance());
		if (!YFCCommon.isVoid(oConsmptnDtls.getReservation_ID()))
			bldr.appendString("RESERVATION_ID", "=", oConsmptnDtls.getReservation_ID());
		else
			bldr.append(" RESERVATION_ID = ' '");
		if (!YFCCommon.isVoid(oConsmptnDtls.getOrder_Line_Key()))
			bldr.appendAND().appendString("ORDER_LINE_KEY", "=", oConsmptnDtls.getOrder_Line_Key());
		else
			bldr.append(" AND ORDER_LINE_KEY = ' '");
		if (!YFCCommon.isVoid(oConsmptnDtls.getWork_Order_Key()))
			bldr.appendAND().appendString("WORK_ORDER_KEY", "=", oConsmptnDtls.getWork_Order_Key());
		else
			bldr.append(" AND WORK_ORDER_KEY = ' '");
		if (!YFCCommon.isVoid((new StringBuilder(String.valueOf(oConsmptnDtls.getAppt_Seq()))).toString()))
			bldr.appendAND().appendLong("APPT_SEQ", "=", oConsmptnDtls.getAppt_Seq());
		else
			bldr.append(" AND APPT_SEQ = 0");
		if (!YFCCommon.isVoid(oConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key()))
			bldr.appendAND().appendString("RES_POOL_CAPCTY_CONSMPTN_KEY", "=", oConsmptnDtls.getRes_Pool_Capcty_Consmptn_Key());
		return bldr;
	}

	/**
	 * Groups cloned details first by provider organization code and then by resource pool,
	 * creating the inner map and list on first use.
	 */
	private static void addConsmptnDtlsToExternalCapMap(Map mProviderOrgResPoolCapMap, YFS_Res_Pool oResourcePool,
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		List colConsmptnDtlsList = null;
		YFS_Res_Pool_Consmptn_Dtls oCopyConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) oConsmptnDtls.clone();
		if (mProviderOrgResPoolCapMap.containsKey(oResourcePool.getProvider_Organization_Code())) {
			Map mExRPCapMap = (Map) mProviderOrgResPoolCapMap.get(oResourcePool.getProvider_Organization_Code());
			// An inner map may exist without a list for this pool yet, in which case a new list is
			// put back under the pool.
			colConsmptnDtlsList = (List) mExRPCapMap.get(oResourcePool);
			if (colConsmptnDtlsList == null)
				colConsmptnDtlsList = new ArrayList();
			colConsmptnDtlsList.add(oCopyConsmptnDtls);
			mExRPCapMap.put(oResourcePool, colConsmptnDtlsList);
		} else {
			Map mExRPCapMap = new HashMap();
			colConsmptnDtlsList = new ArrayList();
			colConsmptnDtlsList.add(oCopyConsmptnDtls);
			mExRPCapMap.put(oResourcePool, colConsmptnDtlsList);
			mProviderOrgResPoolCapMap.put(oResourcePool.getProvider_Organization_Code(), mExRPCapMap);
		}
	}

	/**
	 * Locks the stored row, waiting if needed, and adds this detail's adjustment to each stored
	 * capacity attribute. A void stored value counts as 0, and any total of 0 or less is set to 0:
	 * stored 4 with adjustment 3 gives 7, while stored 4 with -6 gives 0. If every attribute ends
	 * at 0, the row is deleted and null is returned.
	 */
	private static YFS_Res_Pool_Consmptn_Dtls updateConsumptionDtls(YFSContext oEnv, YFS_Res_Pool oResPool,
			YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls) {
		YFS_Res_Pool_Consmptn_Dtls oUpdateConsmptnDtls = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().
				selectWithPKForUpdWait(oEnv, oExistingConsmptnDtls.getRes_Pool_Consmptn_Dtls_Key());
		// The stored row vanished after it was first found; null makes the caller drop the detail.
		if (oUpdateConsmptnDtls == null)
			return null;
		boolean bAreAllCapacitiesZeroed = true;
		for (Iterator iter = oResPool.getConsmptnDtlCapacityXMLNames().iterator(); iter.hasNext();) {
            String sConsDtlXMLName = (String) iter.next();
			double dUpdateCapacity = oConsmptnDtls.getAdjustCapacity(oResPool.getUOMForConsmptnDtlXMLName(sConsDtlXMLName));
            if (!YFCObject.isVoid(oUpdateConsmptnDtls.getAttrForXMLName(sConsDtlXMLName)))
				dUpdateCapacity += ((Double) oUpdateConsmptnDtls.getAttrForXMLName(sConsDtlXMLName)).doubleValue();
			if (YFCDoubleUtils.greaterThan(dUpdateCapacity, 0.0D))
				bAreAllCapacitiesZeroed = false;
			else
				dUpdateCapacity = 0.0D;
			oUpdateConsmptnDtls.setAttrForXMLName(sConsDtlXMLName, new Double(dUpdateCapacity));
		}

		if (bAreAllCapacitiesZeroed) {
			oUpdateConsmptnDtls.delete();
			return null;
		}
		// The slot and overridden flags always come from the cached detail, overwriting the stored
		// ones.
		oUpdateConsmptnDtls.setCapacity_Overridden(oConsmptnDtls.getCapacity_Overridden());
		oUpdateConsmptnDtls.setIs_Slot_Based(oConsmptnDtls.getIs_Slot_Based());
		oUpdateConsmptnDtls.update();
		// copyFrom brings the stored values into the cached detail, so later reads in the
		// transaction see the merged totals.
		oConsmptnDtls.copyFrom(oUpdateConsmptnDtls);
		return oUpdateConsmptnDtls;
	}

	/**
	 * Copies only the slot-based and capacity-overridden flags onto the matching cached detail,
	 * without touching capacities; throws "INV71_7" when no cached detail matches, and returns
	 * clone of the updated detail.
	 */
	public YFS_Res_Pool_Consmptn_Dtls updateCachedResPoolConsmptnDtls(YFSContext oEnv,
			YFS_Res_Pool_Consmptn_Dtls oAdjustingConsmptnDtls) {
		YFS_Res_Pool_Consmptn_Dtls oExistingConsmptnDtls = searchInConsmptnDtlsList(oEnv, oAdjustingConsmptnDtls
				.getResPoolCapctyConsmptn().getResource_Pool_Key(), oAdjustingConsmptnDtls.getResPoolCapctyConsmptn()
				.getService_Resource_ID(), oAdjustingConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_Key(),
				oAdjustingConsmptnDtls.getStartTimestampInRPTimeZone(), oAdjustingConsmptnDtls.getEndTimestampInRPTimeZone(),
				oAdjustingConsmptnDtls.getReservation_ID(), oAdjustingConsmptnDtls.getOrder_Line_Key(), oAdjustingConsmptnDtls
						.getWork_Order_Key(), oAdjustingConsmptnDtls.getAppt_Seq());
		if (oExistingConsmptnDtls == null) {
			YFCException oEx = new YFCException("INV71_7");
			throw oEx;
		}
		oExistingConsmptnDtls.setIs_Slot_Based(oAdjustingConsmptnDtls.getIs_Slot_Based());
		oExistingConsmptnDtls.setCapacity_Overridden(oAdjustingConsmptnDtls.getCapacity_Overridden());
		return (YFS_Res_Pool_Consmptn_Dtls) oExistingConsmptnDtls.clone();
	}

	/**
	 * Looks in the cache, then queries by global serial key or by inventory item key and serial
	 * number; a loaded row is stored under two entries in the serial-number region. A miss is not
	 * remembered, so the query repeats.
	 */
	public YFS_Global_Serial_Num getGlobalSerialNum(YFSContext oEnv, String sGlobalSerialKey, String sInventoryItemKey,
			String sSerialNo) {
		YFS_Global_Serial_Num obj = getGlobalSerialNumFromCache(oEnv, sGlobalSerialKey, sInventoryItemKey, sSerialNo);
		if (obj != null)
			return obj;
		PLTQueryBuilder bldr = getGlobalSerialNumWC(sGlobalSerialKey, sInventoryItemKey, sSerialNo);
		obj = YFS_Global_Serial_NumDBHome.getInstance().selectWithWhere(oEnv, bldr);
		if (obj != null) {
			String key = prepKey(obj.getInventory_Item(), obj.getSerial_No(), "", "");
			addObjectToCache(YFS_Global_Serial_Num.getTableCode(), key, obj);
			addObjectToCache(YFS_Global_Serial_Num.getTableCode(), obj.getGlobal_Serial_Key(), obj);
		}
		return obj;
	}

	/**
	 * The global serial key takes precedence; the item key and serial number are used only when it
	 * is void.
	 */
	PLTQueryBuilder getGlobalSerialNumWC(String sGlobalSerialKey, String sInventoryItemKey, String sSerialNo) {
		PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Global_Serial_NumDBHome.getInstance());
		if (!YFCObject.isVoid(sGlobalSerialKey))
			bldr.appendString("GLOBAL_SERIAL_KEY", "=", sGlobalSerialKey);
		else {
			bldr.appendString("INVENTORY_ITEM_KEY", "=", sInventoryItemKey);
			bldr.appendAND().appendString("SERIAL_NO", "=", sSerialNo);
		}
		return bldr;
	}

	/**
	 * Returns null without touching the cache unless a global serial key or a complete item key
	 * and serial pair is given. It tries the key form "G1|||" first, then the pair form "I1|S9||".
	 */
	public YFS_Global_Serial_Num getGlobalSerialNumFromCache(YFSContext oEnv, String sGlobalSerialKey, String sInventoryItemKey,
			String sSerialNo) {
		YFS_Global_Serial_Num obj = null;
		if ((!YFCObject.isVoid(sInventoryItemKey) && !YFCObject.isVoid(sSerialNo))
				|| !YFCObject.isVoid(sGlobalSerialKey)) {
			String key = "";
			if (!YFCObject.isVoid(sGlobalSerialKey)) {
				key = prepKey(sGlobalSerialKey, "", "", "");
				obj = (YFS_Global_Serial_Num) getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), key);
				if (!YFCObject.isNull(obj))
					return obj;
			}
			if (!YFCObject.isVoid(sInventoryItemKey) && !YFCObject.isVoid(sSerialNo)) {
				key = prepKey(sInventoryItemKey, sSerialNo, "", "");
				obj = (YFS_Global_Serial_Num) getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), key);
				if (!YFCObject.isNull(obj))
					return obj;
			}
		}
		return obj;
	}

	/**
	 * Stores the record under its key form and its pair form, each only when that entry is absent,
	 * so an existing entry is never replaced: key "G1", item "I1", serial "S9" give "G1|||" and
	 * "I1|S9||".
	 */
	public void addGlobalSerialNumToCache(YFSContext oEnv, YFS_Global_Serial_Num oSerial) {
		String sPK = prepKey(oSerial.getGlobal_Serial_Key(), "", "", "");
		String sUK = prepKey(oSerial.getInventory_Item_Key(), oSerial.getSerial_No(), "", "");
		if (getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), sPK) == null)
			addObjectToCache(YFS_Global_Serial_Num.getTableCode(), sPK, oSerial);
		if (getObjectFromCache(YFS_Global_Serial_Num.getTableCode(), sUK) == null)
			addObjectToCache(YFS_Global_Serial_Num.getTableCode(), sUK, oSerial);
	}

	/**
	 * The placeholder holds only the lookup identity; other fields are left as newInstance sets
	 * them. It is read only by the not-found checks in the three single-detail lookups and is
	 * never persisted.
	 */
	private void createAndAddConsmptnDtlsToNotFoundList(YFSContext oEnv, String sReservationID, String sOrderLineKey,
			String sWorkOrderKey, long lApptSeq) {
		if (cat.isDebugEnabled())
			cat.debug((new StringBuilder("Did not find consumption dtls in DB. Adding to the not found list: "))
					.append(YFCEntityDBHome.fixDBString(sReservationID)).append("::").append(
							YFCEntityDBHome.fixDBString(sOrderLineKey)).append("::").append(
									YFCEntityDBHome.fixDBString(sWorkOrderKey)).append("::").append(String.valueOf(lApptSeq))
							.toString());
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = YFS_Res_Pool_Consmptn_Dtls.newInstance(oEnv);
		oConsmptnDtls.setReservation_ID(sReservationID);
		oConsmptnDtls.setOrder_Line_Key(sOrderLineKey);
		oConsmptnDtls.setWork_Order_Key(sWorkOrderKey);
		oConsmptnDtls.setAppt_Seq(lApptSeq);
		if (colNotFoundConsumptionDetailList == null)
			colNotFoundConsumptionDetailList = new ArrayList();
		colNotFoundConsumptionDetailList.add(oConsmptnDtls);
	}
}
