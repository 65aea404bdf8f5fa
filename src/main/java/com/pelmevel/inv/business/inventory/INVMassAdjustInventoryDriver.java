package com.pelmevel.inv.business.inventory;

import com.ibm.afc.collections.YFSEntityHolder;
import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.inv.endpoints.entity.INVEntityEndpointUtil;
import com.pelmevel.inv.endpoints.entity.SupplyWriteEndpoint;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Pending_AdjDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Item_Node_Cost;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Inventory_Pending_Adj;
import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.INVTransactionSingleton;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMTransactionCache;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.ysc.util.AbstractWhereClause;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class used to mass load of supply, tag and activity objects used for
 * processing an inventory adjustment. Using this driver, the logic can either
 * create the supply, tag and/or activity objects to be inserted or updated in
 * bulk updated for all objects.
 * <p>
 * To use the driver, use the getInstance() method of the same which is stored
 * in the transaction cache of the environment context. Inserts, updates and
 * deletes are added to batches and are flushed by
 * {@link #postProcessAdjustInventory(YFSContext)}.
 * 
 */
public class INVMassAdjustInventoryDriver implements INVTransactionSingleton {

	/**
	 * log source for this class
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVMassAdjustInventoryDriver.class);
	
	private static int INV_MAX_ITEMS_BEFORE_CACHING=1;

	/**
	 * Retrieves the instance created in INVTransactionCache for this class name. If
	 * one does not exist, creates and registers a new one.
	 * 
	 * @param ctx
	 *            environment ctx
	 * @return instance of the driver. Instance is retrieved from the transaction
	 *         cache.
	 */
	
	public static INVMassAdjustInventoryDriver getInstance(YFSContext ctx) {
        INVTransactionCache cache = (INVTransactionCache) INVFactory.getCache(ctx);
        INVMassAdjustInventoryDriver instance = (INVMassAdjustInventoryDriver) cache
                .getTransactionSingleton(INVMassAdjustInventoryDriver.class);
        if (instance == null) {
            // The subclass chosen depends on the hot-SKU lock setting, but it is always registered
            // under this base class, so every later getInstance call in the same transaction
            // returns that object whichever type it is.
            if (YFSAvailHotSkuManager.bLockInventoryItemDuringInventoryAdjustments) {
                instance = new INVMassAdjustInventoryDriver();
            } else {
                instance = new INVUpdateInventoryWithoutLockDriver();
            }
            cache.registerTransactionSingleton(INVMassAdjustInventoryDriver.class, instance);
        }
        return instance;
	}

	/**
	 * Instances are meant to be obtained through getInstance so that the transaction shares one
	 * driver.
	 */
	@Deprecated
	protected INVMassAdjustInventoryDriver() {
	}

	/**
	 * Enables the driver.
	 * 
	 * @return enabled instance of the driver.
	 */

	public INVMassAdjustInventoryDriver enable() {
		// Only the flag is set. Nothing else in the driver depends on it.
		isEnabled = true;
		return this;
	}

	/**
	 * Removes the driver instance from the transaction cache.
	 * 
	 * @param ctx
	 *            environment ctx
	 */
	public void reset(YFSContext ctx) {
		INVTransactionCache cache = (INVTransactionCache) INVFactory.getCache(ctx);
		// After removal, the next getInstance call creates a fresh driver with empty caches and
		// delete lists. Batches already queued on the database homes are not cleared here.
		cache.removeTransactionSingleton(INVMassAdjustInventoryDriver.class);
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Method invoked to prepare YFS_Inventory_Item & YFS_Item cache
	 * 
	 * @param ctx            environment context
	 * @param invUpdateStructList
	 *                       structured list of inventory used for performing update
	 */
	public void preProcessAdjustInventory(YFSContext ctx, java.util.List<YFS_INVENTORY_UPDATE_STRUCT> invUpdateStructList) {
		cat.beginTimer("preAdjustInventory");
		try {
			// For a null or empty list the method returns early, so no query runs and nothing is
			// cached or locked.
			if (invUpdateStructList == null || invUpdateStructList.isEmpty()) {
				return;
			}
			PLTQueryBuilder inventoryItemQuery = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance()); 
			PLTQueryBuilder catalogItemQuery = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance()); 
			Iterator<YFS_INVENTORY_UPDATE_STRUCT> iterator = invUpdateStructList.iterator();
			while(iterator.hasNext()) {
				YFS_INVENTORY_UPDATE_STRUCT stUpd = iterator.next(); 
				// Fetch organization definition 
				YFS_Organization org= INVInventoryConfigHolder.getInstance(ctx).getOrganizationDefinition(ctx, stUpd.oInv.oInventoryOrgItemXref.sOrganizationCode);
				// Inventory items are read under the organization's inventory organization code
				// and catalog items under its catalog organization code. The same item ID may
				// therefore be queried against two different organizations.
				appendInventoryItemQuery(inventoryItemQuery, stUpd.oInv, org.getInventory_Organization_Code());
				appendCatalogItemQuery(catalogItemQuery, stUpd.oInv, org.getCatalog_Organization_Code());
				// OR is appended only between entries, so the finished clause has the form (a) OR
				// (b) OR (c) with no trailing operator.
				if (iterator.hasNext()) {
					inventoryItemQuery.appendOR();
					catalogItemQuery.appendOR();				
				}
			}
			// Catalog items are read and cached before inventory items are locked.
			readAndCacheCatalogItems(ctx, catalogItemQuery);
			tryLockingAndCacheInventoryItems(ctx, inventoryItemQuery, invUpdateStructList);
		} finally {
			cat.endTimer("preAdjustInventory");
		}
	}

	/**
	 * Caches update to the supply table
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oSupply
	 *            YFS_Inventory_Supply record to be updated
	 */
	public void updateInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply) {
		// The record is queued in the update batch and then replaces any matching cached supply,
		// so later lookups see the new values before the batch is flushed.
		YFS_Inventory_SupplyDBHome.getInstance().addToBatch(ctx, oSupply);
		addOrReplaceCachedInventorySupplyRecord(oSupply);
	}

	/**
	 * Caches insert of a YFS_Inventory_Supply record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oSupply
	 *            YFS_Inventory_Supply record to be inserted
	 */
	public void insertInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply) {
		// The insert is queued and then cached. insertInventorySupplyToDB queues the insert
		// without caching it.
		insertInventorySupplyToDB(ctx, oSupply);
		addOrReplaceCachedInventorySupplyRecord(oSupply);
	}

	/**
	 * Adds the insert of a YFS_Inventory_Supply record to the DB batch without
	 * caching the record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oSupply
	 *            YFS_Inventory_Supply record to be inserted
	 */
	public void insertInventorySupplyToDB(YFSContext ctx, YFS_Inventory_Supply oSupply) {
		YFS_Inventory_SupplyDBHome.getInstance().addToBatchForInsert(ctx, oSupply);
	}

	/**
	 * Caches the insert of a YFS_Inventory_Supply_Addnl record into batch and to
	 * the transaction cache.
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oSupplyAddnl
	 *            YFS_Inventory_Supply_Addnl record to be saved
	 */

	public void insertInventorySupplyAdditional(YFSContext ctx, YFS_Inventory_Supply_Addnl oSupplyAddnl) {
		YFS_Inventory_Supply_AddnlDBHome.getInstance().addToBatchForInsert(ctx, oSupplyAddnl);
		INVFactory.getCache(ctx).addInventorySupplyAdditionalRecord(ctx, oSupplyAddnl);
	}

	/**
	 * Deletes the YFS_Inventory_Supply_Addnl object from the database in batch mode
	 *
	 * @param ctx
	 *            environment ctx
	 *
	 * @param oSupplyAddnl
	 *            YFS_Inventory_Supply_Addnl record object to be deleted from a
	 *            table where the the argument value matches.
	 *
	 */
	public void deleteInventorySupplyAddnl(YFSContext ctx, YFS_Inventory_Supply_Addnl oSupplyAddnl) {
		// The delete clause is built lazily. A null builder means there is nothing to delete, and
		// each later key is joined with OR in its own parentheses.
		if (deleteInventorySupplyAddnlQuery == null) {
			deleteInventorySupplyAddnlQuery = new PLTQueryBuilder(YFS_Inventory_Supply_AddnlDBHome.getInstance());
		} else
			deleteInventorySupplyAddnlQuery.appendOR();

		deleteInventorySupplyAddnlQuery.appendOpenParenthesis();
		// Appending only the key column to query
		deleteInventorySupplyAddnlQuery.appendString("INVENTORY_SUPPLY_ADDNL_KEY", "=",
				oSupplyAddnl.getInventory_Supply_Addnl_Key());
		deleteInventorySupplyAddnlQuery.appendCloseParenthesis();
	}

	/**
	 * Caches delete of YFS_Inventory_Supply record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oSupply
	 *            YFS_Inventory_Supply record set to be deleted
	 */

	public void deleteInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply) {
		// The delete list is created lazily, so null means no supply delete is pending. The cached
		// supplies for the item are dropped at the same time.
		if (suppliesToDelete == null) {
			suppliesToDelete = new ArrayList<>();
		}
		suppliesToDelete.add(oSupply);
		removeInventorySupplyRecord(oSupply);
	}

	/**
	 * Caches update to the tag table
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvTag
	 *            YFS_Inventory_Tag record to be updated
	 */
	public void updateInventoryTag(YFSContext ctx, YFS_Inventory_Tag oInvTag) {
		YFS_Inventory_TagDBHome.getInstance().addToBatch(ctx, oInvTag);
		INVFactory.getCache(ctx).addInventoryTagRecord(ctx, oInvTag);
	}

	/**
	 * Caches insert of YFS_Inventory_Tag record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvTag
	 *            YFS_Inventory_Tag record to be inserted
	 */
	public void insertInventoryTag(YFSContext ctx, YFS_Inventory_Tag oInvTag) {
		YFS_Inventory_TagDBHome.getInstance().addToBatchForInsert(ctx, oInvTag);
		INVFactory.getCache(ctx).addInventoryTagRecord(ctx, oInvTag);
	}

	/**
	 * Caches deletion of YFS_Inventory_Node_Control requests with the where clause to be
	 * performed on post processing
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param whereClause
	 *            YFS_Inventory_Node_Control where clause object
	 */
	public void deleteInventoryNodeControl(YFSContext ctx, AbstractWhereClause<YFS_Inventory_Node_Control> whereClause) {
		// Node control deletes are only collected here. They run in postProcessAdjustInventory.
		deleteNodeInventoryQueries.add(whereClause);
	}

	/**
	 * Caches insert of a YFS_Inventory_Activity record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvAct
	 *            YFS_Inventory_Activity record to be inserted
	 */
	public void insertInventoryActivity(YFSContext ctx, YFS_Inventory_Activity oInvAct) {
		YFS_Inventory_ActivityDBHome.getInstance().addToBatchForInsert(ctx, oInvAct);
		INVFactory.getCache(ctx).addInventoryActivityRecord(ctx, oInvAct);
	}

	/**
	 * Caches update to the YFS_Inventory_Item_Node_Cost table
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oItemNodeCost
	 *            YFS_Inventory_Item_Node_Cost record to be updated
	 */
	public void updateInventoryItemNodeCost(YFSContext ctx, YFS_Inventory_Item_Node_Cost oItemNodeCost) {
		YFS_Inventory_Item_Node_CostDBHome.getInstance().addToBatch(ctx, oItemNodeCost);
		INVFactory.getCache(ctx).addInventoryItemNodeCostRecord(ctx, oItemNodeCost);
	}

	/**
	 * Caches insert of YFS_Inventory_Item_Node_Cost record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oItemNodeCost
	 *            YFS_Inventory_Item_Node_Cost record to be inserted
	 */
	public void insertInventoryItemNodeCost(YFSContext ctx, YFS_Inventory_Item_Node_Cost oItemNodeCost) {
		YFS_Inventory_Item_Node_CostDBHome.getInstance().addToBatchForInsert(ctx, oItemNodeCost);
		INVFactory.getCache(ctx).addInventoryItemNodeCostRecord(ctx, oItemNodeCost);
	}

	/**
	 * Caches insert of a YFS_Inventory_Receipt table record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvReceipt
	 *            YFS_Inventory_Receipt record to be inserted
	 */
	public void insertInventoryReceipt(YFSContext ctx, YFS_Inventory_Receipt oInvReceipt) {
		YFS_Inventory_ReceiptDBHome.getInstance().addToBatchForInsert(ctx, oInvReceipt);
		INVFactory.getCache(ctx).addInventoryReceiptRecord(ctx, oInvReceipt);
	}

	/**
	 * Add a YFS_Inventory_Audit record to the DB batch mode
	 * 
	 * @param ctx
	 *             a valid environment
	 * @param oInventoryAudit
	 *             YFS_Inventory_Audit record to be inserted
	 */
	public void insertInventoryAudit(YFSContext ctx, YFS_Inventory_Audit oInventoryAudit) {
		YFS_Inventory_AuditDBHome.getInstance().addToBatchForInsert(ctx, oInventoryAudit);
		INVFactory.getCache(ctx).addInventoryAuditRecord(ctx, oInventoryAudit);
	}

	/**
	 * Caches insert of a YFS_Inventory_Shipment table record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvShipment
	 *            YFS_Inventory_Shipment record to be inserted
	 */
	public void insertInventoryShipment(YFSContext ctx, YFS_Inventory_Shipment oInvShipment) {
		YFS_Inventory_ShipmentDBHome.getInstance().addToBatchForInsert(ctx, oInvShipment);
		INVFactory.getCache(ctx).addInventoryShipmentRecord(ctx, oInvShipment);
	}

	/**
	 * Caches update of a YFS_Inventory_Shipment table record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvShipment
	 *            YFS_Inventory_Shipment record to be updated
	 */
	public void updateInventoryShipment(YFSContext ctx, YFS_Inventory_Shipment oInvShipment) {
		YFS_Inventory_ShipmentDBHome.getInstance().addToBatch(ctx, oInvShipment);
		INVFactory.getCache(ctx).addInventoryShipmentRecord(ctx, oInvShipment);
	}

	/**
	 * Stores the pending adjustment object to be inserted into a table
	 */
	public void insertInventoryPendingAdj(YFSContext ctx, YFS_Inventory_Pending_Adj oInvPendingAdj) {
		YFS_Inventory_Pending_AdjDBHome.getInstance().addToBatchForInsert(ctx, oInvPendingAdj);
		INVFactory.getCache(ctx).addInventoryPendingAdjRecord(ctx, oInvPendingAdj);
	}

	/**
	 * Caches update of a YFS_Inventory_Pending_Adj table record
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param oInvPendingAdj
	 *            YFS_Inventory_Pending_Adj record to be updated
	 */
	public void updateInventoryPendingAdj(YFSContext ctx, YFS_Inventory_Pending_Adj oInvPendingAdj) {
		YFS_Inventory_Pending_AdjDBHome.getInstance().addToBatch(ctx, oInvPendingAdj);
		INVFactory.getCache(ctx).addInventoryPendingAdjRecord(ctx, oInvPendingAdj);
	}

	/**
	 * Method invoked to flush all cached deletes and the batched inserts and
	 * updates to the database
	 * 
	 * @param ctx
	 *                              environment context
	 */
	public void postProcessAdjustInventory(YFSContext ctx) {
		cat.beginTimer("postAdjustInventory");
		try {
			if (!deleteNodeInventoryQueries.isEmpty()) {
				// All cached deletes run before any batched insert or update is executed.
				NodeControlEndpoints.deleteInventoryNodeControlsWithWhere(ctx, deleteNodeInventoryQueries);
			}
			if (suppliesToDelete != null) {
				// Deleted supplies are passed to every registered supply write endpoint, not just
				// to the supply table.
				for (SupplyWriteEndpoint endpoint : INVEntityEndpointUtil.INSTANCE.supplyWriteEndpoints()) {
					endpoint.deleteSupplies(ctx, suppliesToDelete);
				}
			}

			if (deleteInventorySupplyAddnlQuery != null) {
				YFS_Inventory_Supply_AddnlDBHome.getInstance().deleteWithWhere(ctx, deleteInventorySupplyAddnlQuery);
			}

			// The batches are flushed in a fixed table order, starting with supply and ending with
			// audit.
			YFS_Inventory_SupplyDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_Supply_AddnlDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_TagDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_ActivityDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_ReceiptDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_ShipmentDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_Item_Node_CostDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_Pending_AdjDBHome.getInstance().executeBatch(ctx);
			YFS_Inventory_AuditDBHome.getInstance().executeBatch(ctx);
		} finally {
			cat.endTimer("postAdjustInventory");
		}
	}

	private void readAndCacheCatalogItems(YFSContext ctx, PLTQueryBuilder  catalogItemQuery) {
		cat.beginTimer("readAndCacheCatalogItems");
		try {
			// Get the list of all Catalog Items that are part of this collection
			List<YFS_Item> catalogItems = YFS_ItemDBHome.getInstance().listWithWhere(ctx, catalogItemQuery, Integer.MAX_VALUE);
			// Push items into cache
			YCMTransactionCache cache = YCMFactory.getInstance().getCache(ctx);
			for (YFS_Item catalogItem : catalogItems) {
				// Items with no inherit flag are marked Y and given an empty MapQueryKey map
				// before their classification data is loaded. Items that already have the flag set
				// are cached as read.
				if (YFCCommon.isVoid(catalogItem.getInherit_Attrs_From_Classification())) {
					// Initialise Mapkey
					catalogItem.setInherit_Attrs_From_Classification("Y");
					HashMap queryMap = new HashMap();
					catalogItem.setAttribute("MapQueryKey", queryMap);
					catalogItem.loadDataFromClassification();
				}
				cache.addItemToMaps(catalogItem);
			}
		}finally {
			cat.endTimer("readAndCacheCatalogItems");
		}
	}

	/**
	 * This method preloads all the YFS_Inventory_Item records that the driver is
	 * currently managing with a single select, tries to lock them and places them
	 * into INVTransactionCache.
	 *
	 * @param ctx
	 *            environment ctx
	 * @param query
	 *            query selecting the inventory items of the update list
	 * @param invUpdateStructList
	 *            structured list of inventory used for performing update
	 */
	private void tryLockingAndCacheInventoryItems(YFSContext ctx, PLTQueryBuilder query, java.util.List<YFS_INVENTORY_UPDATE_STRUCT> invUpdateStructList) {
		cat.beginTimer("tryLockingAndCacheInventoryItems");
		try {
			// Get the list of all unique items that are part of this collection
			List<YFS_Inventory_Item> unlockedInventoryItems = YFS_Inventory_ItemDBHome.getInstance().listWithWhere(ctx, query, Integer.MAX_VALUE);
			// Populate YFSEntityHolder for further processing
			YFSEntityHolder<YFS_Inventory_Item> inventoryItemHolder = new YFSEntityHolder<YFS_Inventory_Item>();
			for (YFS_Inventory_Item unlockedInventoryItem : unlockedInventoryItems) {
				// Each item is indexed both by its key, used for caching, and by its item ID, used
				// for matching against the update structs.
				inventoryItemHolder.put(unlockedInventoryItem, "InventoryItemKey", unlockedInventoryItem.getInventory_Item_Key());
				inventoryItemHolder.put(unlockedInventoryItem, "ItemID", unlockedInventoryItem.getItem_Id());
			}
			HashSet<String> inventoryItemKeys = new HashSet();
			HashSet<String> nodeKeys = new HashSet();
			HashSet<String> supplyTypes = new HashSet();
			Iterator<YFS_INVENTORY_UPDATE_STRUCT> iterator = invUpdateStructList.iterator();
			while(iterator.hasNext()) {
				YFS_INVENTORY_UPDATE_STRUCT stUpd = iterator.next(); 
				// An item ID can exist under several UOMs, product classes or organizations. The
				// match also requires all three to equal the values in the update struct, and an
				// update with no match is left out of locking and preload.
				YFS_Inventory_Item matchingInventoryItem  = getMatchingInventoryItem(stUpd.oInv,inventoryItemHolder);
				if (matchingInventoryItem != null) {
					inventoryItemKeys.add(matchingInventoryItem.getInventory_Item_Key());
					// Ship nodes and supply types are gathered across all matched updates. The
					// preload query therefore covers every combination of item, node and type,
					// which can include supplies that no single update touches.
					nodeKeys.add(stUpd.sShipNode);
					// Supply types come only from the passed to and passed from supplies. An
					// update with neither adds a node and an item but no type.
					if (stUpd.oPassedToSupply != null ) { 
						supplyTypes.add(stUpd.oPassedToSupply.getSupply_Type());
					}
					if (stUpd.oPassedFromSupply != null) {
						supplyTypes.add(stUpd.oPassedFromSupply.getSupply_Type());
					}
				}
			}
			
			// Only attempt to lock and cache records when more items than INV_MAX_ITEMS_BEFORE_CACHING are involved
			if (inventoryItemKeys.size() > INV_MAX_ITEMS_BEFORE_CACHING) {
				// Step 1 - Lock inventory items for subsequent updates
				boolean[] bResults = lockInventoryItemsForSupplyUpdates(ctx, inventoryItemKeys);
				// Add items to Cache 
				INVTransactionCache cache=INVFactory.getCache(ctx);
				for (String invItemKey : inventoryItemKeys) {
					List<YFS_Inventory_Item> inventoryItems = inventoryItemHolder.selectWithKey("InventoryItemKey",invItemKey);
					for (YFS_Inventory_Item inventoryItem : inventoryItems) {
						// bResults[0] records whether the item was locked by the mass select. The
						// same item can appear more than once in the holder, and each copy is
						// cached with the same flag.
						cache.addInventoryItem(ctx, inventoryItem, bResults[0]);
					}
				}
				
				// Existing supplies are preloaded only when the mass lock succeeded. When it
				// failed, supplies are read later, one at a time, through
				// checkExistingInventorySupply.
				if (bResults[1]) {
					// Preload the existing supplies of these items into the cache as well
					loadExistingInventorySupplyRecords(ctx, inventoryItemKeys, nodeKeys, supplyTypes);
				}
				
			}
		} finally {
			cat.endTimer("tryLockingAndCacheInventoryItems");
		}
	}

	/**
	 * This method attempts an aggressive locking of the inventory item records that
	 * will be fetched.
	 *
	 * @param ctx
	 *            environment ctx
	 * @param inventoryItemKeys
	 *            keys of all the inventory items over which the driver will
	 *            act. The set should not be null. No checks are performed to
	 *            verify if the set is null
	 * @return two flags, both true if the locks were obtained
	 */
	protected boolean[] lockInventoryItemsForSupplyUpdates(YFSContext ctx, HashSet<String> inventoryItemKeys) {
        boolean[] arrResults = new boolean[2];
		// Construct query for N keys to lock records
		PLTQueryBuilder lockQuery = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
		// All matched keys go into one IN clause, so a single statement takes every lock.
		lockQuery.appendStringForIN("INVENTORY_ITEM_KEY", inventoryItemKeys.toArray(new String[inventoryItemKeys.size()]));
		boolean lockObtained = true;
		try {
      		// The select asks for a lock on every listed key at once. A YFCDBException, such as a
      		// lock that cannot be granted, is caught and logged only at debug level, and both
      		// flags are returned false instead of rethrowing.
      		YFS_Inventory_ItemDBHome.getInstance().selectWithWhere(ctx, lockQuery, true, false);			
		} catch(YFCDBException ex) {
			// Could not lock all records together; they will be locked individually
			lockObtained = false;
			cat.debug("Inventory Items in Mass Mode Could Not Be Locked. No Problem!! records will be locked individually.");
			cat.debug(ex);
		}
		// Return array true,true if locks were obtained 
		arrResults[0]=lockObtained;
		arrResults[1]=lockObtained;
		return arrResults;
	}

	private YFS_Inventory_Item getMatchingInventoryItem(YFS_INVENTORY_MAIN_STRUCT oInv, YFSEntityHolder<YFS_Inventory_Item> inventoryItemHolder) {
		List<YFS_Inventory_Item> matchingInventoryItems = inventoryItemHolder.selectWithKey("ItemID", oInv.oInventoryOrgItemXref.sItemId);
		for (YFS_Inventory_Item matchingInventoryItem : matchingInventoryItems) {
			if (YFCCommon.equals(matchingInventoryItem.getUom(), oInv.oInventoryOrgItemXref.sUOM)
			&& YFCCommon.equals(matchingInventoryItem.getProduct_Class(), oInv.oInventoryOrgItemXref.sProductClass)
			&& YFCCommon.equals(matchingInventoryItem.getOrganization_Code(), oInv.oInventoryOrgItemXref.sOrganizationCode)) {
				return matchingInventoryItem;
			}
		}
		return null;
	}


	private void appendInventoryItemQuery(PLTQueryBuilder inventoryItemQuery, YFS_INVENTORY_MAIN_STRUCT oInv,
			String inventoryOrg) {
		inventoryItemQuery.appendOpenParenthesis();
		inventoryItemQuery.appendString("ITEM_ID", "=", oInv.oInventoryOrgItemXref.sItemId);
		inventoryItemQuery.appendAND();
		inventoryItemQuery.appendString("ORGANIZATION_CODE", "=", inventoryOrg);
		inventoryItemQuery.appendCloseParenthesis();
	}

	private void appendCatalogItemQuery(PLTQueryBuilder catalogItemQuery, YFS_INVENTORY_MAIN_STRUCT oInv, String catalogOrg) { 
		catalogItemQuery.appendOpenParenthesis();
		catalogItemQuery.appendString("ITEM_ID", "=", oInv.oInventoryOrgItemXref.sItemId);
		catalogItemQuery.appendAND();
		catalogItemQuery.appendString("ORGANIZATION_CODE", "=", catalogOrg);
		catalogItemQuery.appendCloseParenthesis();
	}


	/**
	 * This method pre loads all the YFS_Inventory_Supply records that are currently being updated
	 * 
	 * @param ctx
	 *            environment ctx
	 * @param inventoryItemKeys
	 *            inventory item keys of the supplies to be loaded
	 * @param nodeKeys
	 *            ship node keys of the supplies to be loaded
	 * @param supplyTypes
	 *            supply types of the supplies to be loaded
	 */
	private void loadExistingInventorySupplyRecords(YFSContext ctx, Set<String> inventoryItemKeys, Set<String> nodeKeys, Set<String> supplyTypes) {
		
		cat.beginTimer("loadExistingInventorySupplyRecords");
		YFS_Inventory_SupplyDBHome dbHome = YFS_Inventory_SupplyDBHome.getInstance();
		PLTQueryBuilder query = new PLTQueryBuilder(dbHome);

		// The three IN filters are combined with AND, which loads every supply whose item, type
		// and node each appear in their respective sets.
		query.appendStringForIN("INVENTORY_ITEM_KEY", inventoryItemKeys.toArray(new String[inventoryItemKeys.size()]));
		query.appendAND();
		query.appendStringForIN("SUPPLY_TYPE", supplyTypes.toArray(new String[supplyTypes.size()]));
		query.appendAND();
		query.appendStringForIN("SHIPNODE_KEY", nodeKeys.toArray(new String[nodeKeys.size()]));
		List<YFS_Inventory_Supply> inventorySupplyRecords = (List<YFS_Inventory_Supply>) dbHome.listWithWhere(ctx, query, Integer.MAX_VALUE);
		for (YFS_Inventory_Supply inventorySupplyRecord : inventorySupplyRecords) {
			// Rows read here are cached as loaded from the database, so their totals are
			// accumulated.
			addOrReplaceCachedInventorySupplyRecord(inventorySupplyRecord, true);
		}
		cat.endTimer("loadExistingInventorySupplyRecords");
	}



	/**
	 * Attempts to fetch records from cached YFS_Inventory_Supply table records and return a record in case
	 * a matching record exists
	 *
	 *
	 * @param ctx
	 *            environment context
	 * @param oSupply
	 *            supply record used to fetch and compare for a match
	 *
	 * @param whereClause
	 *            where clause used to fetch records if none are cached.
	 *
	 *
	 * @return YFS_Inventory_Supply record containing a matching YFS_Inventory_Supply record if one is
	 *         found, otherwise a null record is returned
	 *
	 */
	public YFS_Inventory_Supply checkExistingInventorySupply(YFSContext ctx, YFS_Inventory_Supply oSupply, PLTQueryBuilder whereClause) {
		cat.beginTimer("checkExistingInventorySupply");
		try {
			List<YFS_Inventory_Supply> existingInventorySupplies = findExistingInventorySupplyList(oSupply);
			YFS_Inventory_Supply retval = checkInventorySupplyExists(oSupply, existingInventorySupplies);
			// The database is queried only when no cached supply matches and a where clause is
			// given. A null clause with no cached match returns null.
			if (retval == null && whereClause != null) { 
				List lInvSupply = YFS_Inventory_SupplyDBHome.getInstance().listWithWhere(ctx, whereClause, Integer.MAX_VALUE);
				double dTotalQty = 0.0;
				for (Iterator<YFS_Inventory_Supply> i = lInvSupply.iterator(); i.hasNext();) {
					YFS_Inventory_Supply oInvSupply = i.next();
					// Add supply to list to prevent an additional db call
					existingInventorySupplies.add(oInvSupply);
					// When several rows match the where clause, the last row read is returned, and
					// its total is the sum of all their quantities. For example, rows of 4 and 6
					// return the second row with a total of 10. When no rows match, null is
					// returned.
					retval = oInvSupply;
					dTotalQty += oInvSupply.getQuantity();
				}
				if (!YFCCommon.isVoid(retval)) {
					retval.setTotalQty(dTotalQty);
				}
			}
			return retval;
		}finally {
			cat.endTimer("checkExistingInventorySupply");
		}
	}

	/**
	 * Return matching supply 
	 * @param oSupply
	 * @param existingInventorySupplies
	 * @return
	 */
	private YFS_Inventory_Supply checkInventorySupplyExists(YFS_Inventory_Supply oSupply,
			List<YFS_Inventory_Supply> existingInventorySupplies) {
		for (YFS_Inventory_Supply existingInventorySupply : existingInventorySupplies) {
			if (!YFCCommon.equals(oSupply.getShipnode_Key(), existingInventorySupply.getShipnode_Key())
					|| !YFCCommon.equals(oSupply.getSupply_Type(), existingInventorySupply.getSupply_Type())
					|| !YFCCommon.equals(oSupply.getInventory_Tag_Key(),
							existingInventorySupply.getInventory_Tag_Key())
					|| !YFCCommon.equals(oSupply.getSegment_Type(), existingInventorySupply.getSegment_Type())
					|| !YFCCommon.equals(oSupply.getSegment(), existingInventorySupply.getSegment())
					|| !oSupply.getEta().equals(existingInventorySupply.getEta())
					|| !oSupply.getShip_By_Date().equals(existingInventorySupply.getShip_By_Date())
					|| !YFCCommon.equals(oSupply.getSupply_Reference_Type(),
							existingInventorySupply.getSupply_Reference_Type())
					|| !YFCCommon.equals(oSupply.getSupply_Reference(),
							existingInventorySupply.getSupply_Reference())
					|| !YFCCommon.equals(oSupply.getSupply_Line_Reference(),
							existingInventorySupply.getSupply_Line_Reference())) {
				continue;
			}
			return existingInventorySupply;
		}
		return null;
	}

	/**
	 * Return matching supplies matching item key
	 * @param oSupply
	 * @return
	 */
	private List<YFS_Inventory_Supply> findExistingInventorySupplyList(YFS_Inventory_Supply oSupply) {
		cat.beginTimer("checkExistingInventorySupply");
		try {
			List<YFS_Inventory_Supply> existingInventorySupplyList = mapExistingInventorySupply
					.get(oSupply.getInventory_Item_Key());
			// A missing list and an empty list are treated the same way. Either one yields a new,
			// unmapped list.
			if (YFCCommon.isVoid(existingInventorySupplyList)) {
				existingInventorySupplyList = new ArrayList<YFS_Inventory_Supply>();
			}
			return existingInventorySupplyList;
		} finally {
			cat.endTimer("checkExistingInventorySupply");
		}

	}

	/**
	 * Store for reference 
	 */
	protected void addOrReplaceCachedInventorySupplyRecord(YFS_Inventory_Supply inventorySupplyRecord, boolean isLoadFromDB) {
		List<YFS_Inventory_Supply> existingSupplyList = findExistingInventorySupplyList(inventorySupplyRecord);
		YFS_Inventory_Supply existingInvSupply = checkInventorySupplyExists(inventorySupplyRecord, existingSupplyList);
		double dTotalQty = 0.0;
		if (existingInvSupply != null) {
			dTotalQty = existingInvSupply.getTotalQty();
			// The matching entry is removed before the new record is added, so the list holds at
			// most one supply per match key and the latest record replaces the older one.
			existingSupplyList.remove(existingInvSupply);
		}
		if (isLoadFromDB) { 
			// The running total is built only for rows loaded from the database. A cached match
			// contributes its total and the new row adds its own quantity. For example, a cached
			// total of 5 plus a loaded row of quantity 3 gives a total of 8. Records cached
			// through insert or update keep whatever total they already carry.
			inventorySupplyRecord.setTotalQty(inventorySupplyRecord.getQuantity()+dTotalQty);
		}
		existingSupplyList.add(inventorySupplyRecord);
		// Putting the list back stores a newly created list the first time an inventory item key
		// is seen.
		mapExistingInventorySupply.put(inventorySupplyRecord.getInventory_Item_Key(), existingSupplyList);
	}

	private void removeInventorySupplyRecord(YFS_Inventory_Supply inventorySupplyRecord) {
		// This drops the whole list for the inventory item key, not just the deleted supply. Later
		// lookups for any supply of that item miss the cache until a record for the item is cached
		// again.
		mapExistingInventorySupply.remove(inventorySupplyRecord.getInventory_Item_Key());
	}
	
	protected void addOrReplaceCachedInventorySupplyRecord(YFS_Inventory_Supply inventorySupplyRecord) {
		addOrReplaceCachedInventorySupplyRecord(inventorySupplyRecord, false);
	}

	private boolean isEnabled = false;

	private List<AbstractWhereClause<YFS_Inventory_Node_Control>> deleteNodeInventoryQueries = new ArrayList();

	private List<YFS_Inventory_Supply> suppliesToDelete = null;

	private PLTQueryBuilder deleteInventorySupplyAddnlQuery = null;

	private HashMap<String, List<YFS_Inventory_Supply>> mapExistingInventorySupply = new HashMap<String, List<YFS_Inventory_Supply>>();
	
	private HashMap<String, List<YFS_Inventory_Demand>> mapCachedExistingInventoryDemand = new HashMap<String, List<YFS_Inventory_Demand>>();

	protected YFS_Inventory_Demand getExistingInventoryDemandFromCache(YFSContext oEnv, YFS_Inventory_Demand oDemand,
			PLTQueryBuilder qryInventoryDemand) {
		cat.beginTimer("getExistingInventoryDemandFromCache");
		YFS_Inventory_Demand oRtnDemand = null;
		// A demand is reused only when every attribute in compareInventoryDemandObject matches.
		// Dates are compared through YFCDateUtils.EQ.
		List<YFS_Inventory_Demand> oInvDemandList = mapCachedExistingInventoryDemand.get(oDemand.getInventory_Item_Key());
		if(oInvDemandList != null){
			for (YFS_Inventory_Demand oInvDemand : oInvDemandList) {
				if (compareInventoryDemandObject(oDemand, oInvDemand)) {
					oRtnDemand = oInvDemand;
					break;
				}
			}
		}
		// If inventory demand record is not present in cache then try to fetch it from database
		if (oRtnDemand == null) {
			// The database fallback selects a single record. The record is cached under the
			// requested demand's item key so that later calls for the same demand avoid the query.
			YFS_Inventory_Demand oInvDemand = YFS_Inventory_DemandDBHome.getInstance().selectWithWhere(oEnv,
					qryInventoryDemand);
			if(oInvDemand != null) {
				if(oInvDemandList == null)
					oInvDemandList = new ArrayList<YFS_Inventory_Demand>();
				oInvDemandList.add(oInvDemand);
				mapCachedExistingInventoryDemand.put(oDemand.getInventory_Item_Key(), oInvDemandList);
				oRtnDemand = oInvDemand;
			}
		}
		cat.endTimer("getExistingInventoryDemandFromCache");
		return oRtnDemand;
	}
	
	private boolean compareInventoryDemandObject(YFS_Inventory_Demand oSourceInvDemand,
			YFS_Inventory_Demand oTargetInvDemand) {
		// Demands match when all of the following attributes are equal
		if (YFCCommon.equals(oSourceInvDemand.getInventory_Item_Key(), oTargetInvDemand.getInventory_Item_Key())
				&& YFCCommon.equals(oSourceInvDemand.getDemand_Type(), oTargetInvDemand.getDemand_Type())
				&& YFCCommon.equals(oSourceInvDemand.getInventory_Tag_Key(), oTargetInvDemand.getInventory_Tag_Key())
				&& YFCCommon.equals(oSourceInvDemand.getShipnode_Key(), oTargetInvDemand.getShipnode_Key())
				&& YFCCommon.equals(oSourceInvDemand.getOwner_Key(), oTargetInvDemand.getOwner_Key())
				&& YFCCommon.equals(oSourceInvDemand.getSegment(), oTargetInvDemand.getSegment())
				&& YFCCommon.equals(oSourceInvDemand.getSegment_Type(), oTargetInvDemand.getSegment_Type())
				&& YFCDateUtils.EQ(oSourceInvDemand.getDemand_Ship_Date(), oTargetInvDemand.getDemand_Ship_Date(),
						false)
				&& YFCDateUtils.EQ(oSourceInvDemand.getDemand_Cancel_Date(), oTargetInvDemand.getDemand_Cancel_Date(),
						false)
				&& YFCDateUtils.EQ(oSourceInvDemand.getMin_Ship_By_Date(), oTargetInvDemand.getMin_Ship_By_Date(),
						false)
				&& YFCCommon.equals(oSourceInvDemand.getDemand_Reference_Type(),
						oTargetInvDemand.getDemand_Reference_Type())
				&& YFCCommon.equals(oSourceInvDemand.getDemand_Reference(), oTargetInvDemand.getDemand_Reference()))
			return true;
		return false;
	}
	
	protected void updateInventoryDemand(YFSContext oEnv, YFS_Inventory_Demand oUpdateDemand) {
		// An updated demand replaces its cached match, or is added when no match exists.
		YFS_Inventory_DemandDBHome.getInstance().addToBatch(oEnv, oUpdateDemand);
		manageExistingInventoryDemandCacheMapWith(oUpdateDemand);
	}
	
	protected void insertInventoryDemand(YFSContext oEnv, YFS_Inventory_Demand oInsertInvDemand) {
        // The insert is queued first, and the demand cache is then updated so that later lookups
        // in this transaction find the new demand.
        insertInventoryDemandToDB(oEnv, oInsertInvDemand);
        manageExistingInventoryDemandCacheMapWith(oInsertInvDemand);
    }

    public void insertInventoryDemandToDB(YFSContext oEnv, YFS_Inventory_Demand oInsertInvDemand) {
        YFS_Inventory_DemandDBHome.getInstance().addToBatchForInsert(oEnv, oInsertInvDemand);
    }
	
	protected void manageExistingInventoryDemandCacheMapWith(YFS_Inventory_Demand oDemandToUpdate) {
		cat.beginTimer("updateExistingInventoryDemandCacheMap");
		// More than one demand can exist for the same inventory item key. Demands are matched with
		// compareInventoryDemandObject, and a demand that matches none of them is appended.
		if (mapCachedExistingInventoryDemand.containsKey(oDemandToUpdate.getInventory_Item_Key())) {
			// There is possibility of having multiple demands for same item
			List<YFS_Inventory_Demand> lstInvDemand = mapCachedExistingInventoryDemand
					.get(oDemandToUpdate.getInventory_Item_Key());
			// Check in list if our required demand exist
			boolean bUpdated = false;
			for (Iterator<YFS_Inventory_Demand> i = lstInvDemand.iterator(); i.hasNext();) {
				YFS_Inventory_Demand oInvDemand = i.next();
				// The demand is swapped in place and the loop breaks right after adding. This
				// matters because adding to the list while still iterating over it would make the
				// next call to the iterator fail.
				if (compareInventoryDemandObject(oInvDemand, oDemandToUpdate)) {
					i.remove();
					lstInvDemand.add(oDemandToUpdate);
					bUpdated = true;
					break;
				}
			}
			if (!bUpdated) {
				// Add object in list
				lstInvDemand.add(oDemandToUpdate);
				bUpdated = true;
			}
		} else {
			List<YFS_Inventory_Demand> lstInvDemand = new ArrayList<YFS_Inventory_Demand>();
			lstInvDemand.add(oDemandToUpdate);
			mapCachedExistingInventoryDemand.put(oDemandToUpdate.getInventory_Item_Key(), lstInvDemand);
		}
		cat.endTimer("updateExistingInventoryDemandCacheMap");
	}
}
