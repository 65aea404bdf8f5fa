/*
 * Accumulates net inventory quantity changes during a transaction and turns them into inventory
 * activity records once it commits. put merges each change into a map of item key, then ship node,
 * then date, summing quantities that fall on the same date. The constructor attaches a listener
 * that eventually calls persistAndClear, either after a successful commit on a background executor
 * with its own context or, in test mode, through the caller's context. persistAndClear bulk-loads
 * matching activity and alert rows once, then calls the inventory update API for each item, node
 * and date with a non-zero net quantity, removing each item as it finishes.
 */
package com.pelmevel.inv.business.inventory.activity;

import com.ibm.sterling.afc.cassandra.PLTCassandraUtil;
import com.ibm.sterling.afc.concurrent.PLTExecutors;
import com.pelmevel.inv.core.INVItemNodeVelocityCacheImpl;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBContextListener;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCPostCommitListener;
import com.pelmevel.yfc.log.LogStateWrapper;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCThreadLocalRegistry;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ysc.config.YSCCacheExecutionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys are inventory item keys; each value maps ship node to a date-to-quantity map and carries
 * the item key and the organization code given by the first put for that item.
 */
public class INVNetActivityChangeMap
		extends ConcurrentHashMap<String, INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>>> {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVNetActivityChangeMap.class);

	private static final long serialVersionUID = 2L;
	/**
	 * Passed to indexedListWithWhere so the preloaded activity and alert lists are indexed by
	 * InventoryItemKey.
	 */
	private static final Set<String> setActivityColumnsToIndex = new HashSet<>();
	private static final Set<String> setAlertColumnsToIndex = new HashSet<>();

	static {
		setActivityColumnsToIndex.add("InventoryItemKey");
		setAlertColumnsToIndex.add("InventoryItemKey");
	}

	/**
	 * Every organization code passed to put; isVelocityUsedForAnyOrg scans it to decide whether
	 * alerts are loaded, and nothing here removes entries.
	 */
	private Set<String> setUniqueOrganizationsWithActivityUpdates = new HashSet<>();

	public INVNetActivityChangeMap(YFSContext ctx) {
		// In test mode the listener is a plain context listener whose beforeCommit persists
		// through the caller's context; otherwise it is a post-commit listener and persistence
		// runs asynchronously from afterCommit.
		if (YSCCacheExecutionManager.isTestMode()) {
			ctx.addListener(new INVNetActivityCommitListener(this));
		} else {
			ctx.addPostCommitListener(new INVNetActivityCommitListener(this));
		}

	}

	public void put(String sOrgCode, String invItemKey, String shipNodeKey, Double qty, YDate demandOrSupplyChgDate) {
		cat.beginTimer("put");

		setUniqueOrganizationsWithActivityUpdates.add(sOrgCode);

		// Blank ship nodes are stored as a single space, so null and "" both land under the key "
		// ".
		if (YFCCommon.isStringVoid(shipNodeKey)) {
			shipNodeKey = " ";
		}
		cat.debug("put OrgCode=" + sOrgCode + ", InvItemKey=" + invItemKey + ", ShipNode=" + shipNodeKey + ", Quantity="
				+ qty + ", DemandOrSupplyChgDate=" + demandOrSupplyChgDate);

		ConcurrentHashMap<YDate, Double> updateMap = null;
		INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>> updateNodeDtQtyMap = null;
		ConcurrentHashMap<String, INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>>> updateInvKeyNodeDtQtyMap = null;
		updateMap = new ConcurrentHashMap<YDate, Double>();
		updateNodeDtQtyMap = new INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>>(invItemKey,
				sOrgCode);
		updateInvKeyNodeDtQtyMap = new ConcurrentHashMap<String, INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>>>();

		// Example: put(ORG,I1,N1,5,D1) creates I1 -> N1 -> {D1=5}; a later put(ORG,I1,N1,-2,D1)
		// finds D1 and stores 3, while put(ORG,I1,N2,4,D1) adds a second node map beside N1.
		if (containsKey(invItemKey)) {

			cat.debug("InventoryItemKey is not null in put()");
			updateNodeDtQtyMap = get(invItemKey);

			if (updateNodeDtQtyMap != null) {
				cat.debug("Node-Date-Quantity Map is not null");
				updateMap = updateNodeDtQtyMap.get(shipNodeKey);
				if (updateMap != null) {
					cat.debug("Node-Quantity Map is not null");

					Double dExisQty = updateMap.get(demandOrSupplyChgDate);

					// Adds onto the quantity already recorded for this date; otherwise the
					// incoming qty starts the entry.
					if (!YFCCommon.isVoid(dExisQty)) {
						updateMap.put(demandOrSupplyChgDate, dExisQty + qty);
					} else {
						updateMap.put(demandOrSupplyChgDate, qty);
					}

				} else {
					cat.debug("Node-Quantity Map is null");
					updateMap = new ConcurrentHashMap<>();
					updateMap.put(demandOrSupplyChgDate, qty);
				}

				updateNodeDtQtyMap.put(shipNodeKey, updateMap);
				cat.debug("Value of Node-Date-Quantity Map in existing InventoryItemKey.." + updateNodeDtQtyMap);
			}
		} else {
			cat.debug("InventoryItemKey is null in put()");

			updateMap = new ConcurrentHashMap<>();
			updateNodeDtQtyMap = new INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>>(
					invItemKey, sOrgCode);

			updateMap.put(demandOrSupplyChgDate, qty);
			updateNodeDtQtyMap.put(shipNodeKey, updateMap);

			cat.debug("Value of Node-Date-Quantity Map in new InventoryItemKey.." + updateNodeDtQtyMap);
		}

		updateInvKeyNodeDtQtyMap.put(invItemKey, updateNodeDtQtyMap);
		cat.debug("Value of InvItemKey-Node-Date-Quantity Map.." + updateInvKeyNodeDtQtyMap);

		if (updateMap != null) {
			cat.debug("super() is invoked.." + invItemKey + updateNodeDtQtyMap);
			super.put(invItemKey, updateNodeDtQtyMap);
		}
		cat.endTimer("put");
	}

	private class INVNetActivityCommitListener implements YFCPostCommitListener, Callable, YFCDBContextListener {

		private INVNetActivityChangeMap mapChangeMap = null;

		protected INVNetActivityCommitListener(INVNetActivityChangeMap map) {
			this.mapChangeMap = map;
		}

		protected String getProgramID() {
			return "INVNetActivityThread";
		}

		/**
		 * Builds a fresh context under the user id from YFCThreadLocalRegistry with data security
		 * extensions disabled; on failure it logs and returns null, and call then skips
		 * persistence.
		 */
		protected YFSContext createContext() {
			YFSContext oCtx = null;
			try {
				// create a new context for executing the output methods
				oCtx = new YCPContext(YFCThreadLocalRegistry.getInstance().getUserId(), getProgramID());
				oCtx.setDataSecurityExtensionDisabled(true);

			} catch (Exception e) {
				// If the context cannot be created, the error is logged and swallowed.
				cat.debug("Swallowing error");
				cat.error(e);
			}
			return oCtx;
		}

		public void afterCommit(YFCDBContext ctx, boolean success) {

			// Only a successful commit triggers persistence; the work goes to the default executor
			// wrapped with the submitting thread's log state, so the commit path does not wait for
			// it.
			if (success) {
				PLTExecutors.getDefaultExecutor().submit(new LogStateWrapper(LogStateWrapper.getLogState(), this));
			}
		}

		@Override
		public Object call() throws Exception {
			YFSContext ctx = createContext();
			if (null != ctx) {
				// Persists and commits in the new context, which is closed in finally even if
				// either step throws.
				try {
					mapChangeMap.persistAndClear(ctx);
					ctx.commit();
				} finally {
					ctx.close();
				}

			}
			return null;
		}

		/**
		 * Persists with the committing context itself, so the activity rows are written within
		 * that transaction.
		 */
		public void beforeCommit(YFCDBContext ctx) throws SQLException {
			mapChangeMap.persistAndClear((YFSContext) ctx);
		}
	} // INVNetActivityCommitListener

	void persistAndClear(YFSContext oCtx) {
		cat.beginTimer("persistAndClear");
		// Distinct item and node keys are gathered so each table is read with one IN query rather
		// than one query per item/node pair.
		Set<String> setItems = new HashSet<>();
		Set<String> setNodes = new HashSet<>();

		// Iterate to prepare two sets, one for Items and other for Nodes
		// These sets will be later used to fetch activity, alerts records
		// relevant to us.
		for (Map.Entry<String, INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>>> itemEntry : this
				.entrySet()) {
			setItems.add(itemEntry.getKey());
			setNodes.addAll(itemEntry.getValue().keySet());
		}

		if (setItems.size() > 0 && setNodes.size() > 0) {
			// Convert the two sets into array.
			String[] arrItems = setItems.toArray(new String[0]);
			String[] arrNodes = setNodes.toArray(new String[0]);

			// Get all Activity records that match any of the Items and any of the Nodes.
			PLTQueryBuilder queryActivities = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_ActivityDBHome.getInstance(), true);
			// The two IN lists form a cross product, so rows for item/node pairs never put here
			// can also be returned; only activity rows with PROCESSED_FLAG = N are read.
			queryActivities.appendStringForIN("INVENTORY_ITEM_KEY", arrItems).appendAND() // Inventory Item
					.appendString("PROCESSED_FLAG", "=" ,"N").appendAND() // Processed Flag
					.appendStringForIN("NODE_KEY", arrNodes); // Node Key Condition

			PLTQueryBuilder queryAlerts = null;
			// Alerts are loaded only when Cassandra is disabled and some organization seen by put
			// tracks item velocity; otherwise cacheAlerts is passed on as null.
			if (!PLTCassandraUtil.isEnabled() && isVelocityUsedForAnyOrg(oCtx)) {
				// Get all the Alerts records that match any of the Items and any of the Nodes.
				queryAlerts = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_AlertsDBHome.getInstance(), true);
				queryAlerts.appendStringForIN("INVENTORY_ITEM_KEY", arrItems).appendAND() // Item Key
						.appendStringForIN("SHIP_NODE", arrNodes); // Node Key
			}

			SCIndexedEntityList<YFS_Inventory_Activity> cacheActivities = null;
			SCIndexedEntityList<YFS_Inventory_Alerts> cacheAlerts = null;
			Object oIsolationState = oCtx.getIsolationLevelState();
			try {
				// Both reads run at READ_UNCOMMITTED, and the previous isolation state is restored
				// in finally whether or not a query throws.
				oCtx.setIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED, new int[] { -1 });
				cacheActivities = YFS_Inventory_ActivityDBHome.getInstance().indexedListWithWhere(oCtx, queryActivities,
						Integer.MAX_VALUE, null, setActivityColumnsToIndex);
				if (queryAlerts != null) {
					cacheAlerts = YFS_Inventory_AlertsDBHome.getInstance().indexedListWithWhere(oCtx, queryAlerts,
							Integer.MAX_VALUE, null, setAlertColumnsToIndex);
				}
			} finally {
				oCtx.resetIsolationLevelState(oIsolationState);
			}
			// Now iterate over the locally tracked map entries calling Activity API
			// for each entry in the map.

			Iterator<String> itemKeyItr = keySet().iterator();
			ConcurrentHashMap<YDate, Double> updateMap = new ConcurrentHashMap<YDate, Double>();
			String itemKey = null;

			while (itemKeyItr.hasNext()) {
				itemKey = itemKeyItr.next();

				cat.debug("Value of InventoryItemKey in persistAndClear(): " + itemKey);

				INVNetActivityNodeDateQtyMapStruct<String, ConcurrentHashMap<YDate, Double>> nodeDtQtyMap = get(itemKey);

				cat.debug("Value of Node-Date-Quantity Map..." + nodeDtQtyMap);
				Iterator<String> nodeKeyItr = nodeDtQtyMap.keySet().iterator();

				while (nodeKeyItr.hasNext()) {
					String shipNodeKey = nodeKeyItr.next();

					cat.debug("Value of Node in persistAndClear(): " + shipNodeKey);
					updateMap = nodeDtQtyMap.get(shipNodeKey);

					cat.debug("Value of Date-Qty Map is.." + updateMap);

					Double dQty = 0.0;
					if (updateMap != null) {
						Iterator<YDate> dateKeyItr = updateMap.keySet().iterator();
						if (!YFCCommon.isVoid(dateKeyItr)) {
							while (dateKeyItr.hasNext()) {

								dQty = updateMap.get(dateKeyItr.next());
								cat.debug("dQty for rtam.." + dQty);
								// A date whose changes net to zero, such as +5 and -5, triggers no
								// call; the quantity is not passed, only item, node and the
								// preloaded lists.
								if (!YFCDoubleUtils.equals(dQty, 0.0d)) {

									cat.debug("Create activity for.. %s itemKey: %s %s shipNodeKey: %s", itemKey,
											shipNodeKey);
									// The update implementation is chosen by the organization code
									// stored with the item.
									YFSInventoryUpdate inventory = INVFactory.getInstance()
											.getInventoryUpdate(oCtx, nodeDtQtyMap.getOrgCode());


                                     inventory.insertInventoryActivity(oCtx, itemKey, shipNodeKey, cacheActivities,
											cacheAlerts);
								}
							}
						}
					}
				}
				// Each item is removed once all its nodes are handled, so a later run only sees
				// changes put afterwards.
				itemKeyItr.remove();
				cat.endTimer("commitAndClear");
			} // while
		}
	}

	private boolean isVelocityUsedForAnyOrg(YFSContext oCtx) {
		boolean bResult = false;
		// Stops at the first organization whose item velocity is tracked.
		for (Iterator<String> i = setUniqueOrganizationsWithActivityUpdates.iterator(); !bResult && i.hasNext();) {
			String s = i.next();
			bResult = INVItemNodeVelocityCacheImpl.getInstance().isItemVelocityTracked(oCtx, s);
		}
		return bResult;
	}
}
