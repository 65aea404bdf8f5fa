package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;
import com.pelmevel.shared.dbi.INV_Inventory_Item_Lock;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVOptimisticHotSkuManager extends YFSAvailHotSkuManager {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVOptimisticHotSkuManager.class);

	@Override
	public boolean doesItemNeedToBeLocked(YFS_INVENTORY_MAIN_STRUCT oInv,
			Collection<String> colNodes, String sDemandType) {

		YFSAvailHotSKUItem hotItem = getAndCreateHotItem(oInv);
		if (useGranularLockingForItem) {
			
			// record the request against the hot item
			if (hotItem != null) {
				hotItem.incrementRequests(oInv.dRequiredQty);
			}

			// Step 1: is locking even marked as required for this inventory item?
			Collection<String> nodesWithLock = new HashSet<String>();
			// The node lock list is cached on oInv after the first load. A later call with
			// different nodes or a different demand type reuses the first result.
			if (oInv.inventoryItemNodeLock == null) {
				loadInventoryItemLockList(oInv, sDemandType, colNodes);
			}
			SCIndexedEntityList<INV_Inventory_Item_Lock> listIndexed = oInv.inventoryItemNodeLock;
			if (listIndexed.size() == 0) {
				cat.debug("Locking Not required for Item-Node Lock for Node/global level Availability");
				return false;
			}
			// Only purpose-"20" records that carry a ship node count as node locks here. Other
			// records in the list keep the size check above from returning false, but they never
			// cause a lock.
			for(INV_Inventory_Item_Lock oLock : listIndexed){
				if (YFCCommon.equals(oLock.getPurpose(), "20") && 
					oLock.getShip_Node() != null) {
					// this may or may not match the colNodes that were passed
					nodesWithLock.add(oLock.getShip_Node());
				}
			}
			if (!useAvailabilityAcrossNodes) {
				cat.debug("Determining Locking for Item-Node Lock is required for Node level Availability.");
				if (nodesWithLock.size() > 0) {
					// any item-node lock means the item has to be locked
					logExtraMessage(hotItem, null, "Locking Inventory Item Node Lock exists for the demand=", 
						sDemandType, " and purpose=", "20", " and nodes ", nodesWithLock.toArray());
					return true;
				}
			} else {
				cat.debug("Determining Locking for Item-Node Lock is required for Global Availability.");
				// lock only when there are as many item-node locks as inquired nodes
				if (nodesWithLock.size() > 0 &&
					nodesWithLock.size() == colNodes.size()) {
					logExtraMessage(hotItem, null, "Locking Inventory Item Node Lock exists for the demand=", 
						sDemandType, " and purpose=", "20", " and nodes ", nodesWithLock.toArray());
					return true;
				}
			}
			cat.debug("Locking Not Required for Item-Node Lock is required for Global Availability.");
			return false;
		} else {
			
			//Step 1 : is locking even marked as required for this item?
			SCIndexedEntityList<INV_Inventory_Item_Lock> listIndexed = (SCIndexedEntityList<INV_Inventory_Item_Lock>)
				oInv.oInventoryItem.getInventoryItemLockList();
			// Only the first lock record for the demand type is looked at. Purpose "10" forces a
			// lock, and any other purpose defers the decision to the in-memory hot item. A null
			// hot item means lock.
			Iterator it = listIndexed.getList("DemandType", sDemandType).iterator();
			if (it.hasNext()) {
				INV_Inventory_Item_Lock oLock = (INV_Inventory_Item_Lock)it.next();
				if (YFCCommon.equals(oLock.getPurpose(), "10")) {
					if (hotItem != null) {
						hotItem.incrementRequests(oInv.dRequiredQty);
					}
					logExtraMessage(hotItem, null, "Lock required. Inventory Item Lock exists for the demand=", 
							sDemandType, " and purpose=", "10");
					return true;
				} else {
					// Transient Hot SKU Optimistic Lock already exists, 
					// so check the transient hot sku if locking required now.
					return (hotItem == null) || 
						hotItem.doesItemNeedToBeLocked(
						colNodes, // all the ship nodes that were specified in the inquiry
						null, 
						!YFCCommon.isVoid(oInv.tRequiredShipDate) ?  
								oInv.tRequiredShipDate.getYDate() : null,
						oInv.dRequiredQty, sDemandType, oInv.tMinShipByDate);
				}
			} else {
				if (hotItem != null) {
					hotItem.incrementRequests(oInv.dRequiredQty);
				}
				logExtraMessage(hotItem, null, "Lock not required. Inventory Item Lock doesn't exist for the demand=", sDemandType);
				return false;
			}		
		}
	}

	@Override
	public void registerAvailability(
		YFS_INVENTORY_MAIN_STRUCT oInv,
		Collection<YFSPromiseSupply> colAvailableSupplies,
		String sDemandType, Collection<String> colInquiredNodes, YDate dateNow) {

		cat.beginTimer("registerAvailability");

		// only with item-level locking
		if (!useGranularLockingForItem && 
			isItemLockingForPurpose(oInv, sDemandType, "11")) {
			// register the availability in memory only for items with an optimistic lock
			super.registerAvailability(oInv, colAvailableSupplies, sDemandType, colInquiredNodes, dateNow);
		}

		// Step 1: We update the lock records if and only if
		//   (i)	ASSUME_UNAVAILABLE_INVENTORY isn't specified.
		//   (ii)	A demand type is given.
		//   (iii)	We haven't been asked to be in Read-Only mode.
		if (!oInv.bAssumeUnavailableInventory && 
				!YFCCommon.isVoid(sDemandType) &&
				!oInv.bAvailabilityReadOnlyMode) {

			// Step 2: get the hot item, or create a new one
			YFSAvailHotSKUItem oHotItem = getAndCreateHotItem(oInv);
						
			if (oHotItem != null) {
				// Step 3: Find out the minimum quantity for which we would prefer to avoid locking right now.
				Double dMinQty = oHotItem.getMinimumRequiredForLockAvoidance(oInv.dRequiredQty);

				if (useGranularLockingForItem) {
					cat.debug("Using Item Node availability");
					manageInventoryItemNodeLock(oInv, sDemandType, colInquiredNodes, 
							colAvailableSupplies, dateNow, dMinQty);
				} else {
				
					// Step 4: record in the Inventory_Item_Lock table whether locking is required.
					if (useAvailabilityAcrossNodes) {
						cat.debug("Using global availability");
						registerLockingRequired(oInv, sDemandType, getGlobalAvailabilityPurpose(
							colAvailableSupplies, dateNow, dMinQty));
					} else {
						cat.debug("Using node-level availability");
						// This unboxes dMinQty, so a null from the hot item would throw here. The
						// other branches pass it through auto-unboxing, which also throws on null.
						registerLockingRequired(oInv, sDemandType, getNodeAvailabilityPurpose(
							colInquiredNodes, colAvailableSupplies, dateNow, dMinQty.doubleValue()));
					}
				}
			}
		} else {
			cat.debug("Item (%s:%s:%s:%s) assumed unavailable, so not registering availability.", oInv.oInventoryItem.getOrganization_Code(), 
				oInv.oInventoryItem.getItem_Id(), oInv.oInventoryItem.getUom(), oInv.oInventoryItem.getProduct_Class());
		}
		cat.endTimer("registerAvailability");
	}
	
	private boolean isItemLockingForPurpose(YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType, String sPurpose) {
		SCIndexedEntityList<INV_Inventory_Item_Lock> listIndexed = (SCIndexedEntityList<INV_Inventory_Item_Lock>)
			oInv.oInventoryItem.getInventoryItemLockList();
		for (INV_Inventory_Item_Lock oLock : listIndexed.getList("DemandType", sDemandType)) {
			if (YFCCommon.equals(oLock.getPurpose(), sPurpose)) {
				return true;
			}
		}
		return false;
	}
	
	private void registerLockingRequired(
		YFS_INVENTORY_MAIN_STRUCT oInv,
		String sDemandType, String sPurpose) {
	
		YFSContext ctx = (YFSContext)oInv.oInventoryItem.getDBContext();
		
		List<INV_Inventory_Item_Lock> listMatchedLocks = ((SCIndexedEntityList<INV_Inventory_Item_Lock>)
			oInv.oInventoryItem.getInventoryItemLockList()).getList("DemandType", sDemandType);
		INV_Inventory_Item_Lock oLock = null;
		if (listMatchedLocks.isEmpty()) {
			// no lock record exists yet for this demand type
			if (!YFCCommon.equals(sPurpose, "00")) { // lock type is not 'none'
				// create the lock record
				oLock = INV_Inventory_Item_Lock.newInstance(ctx);
				oLock.setDemand_Type(sDemandType);
				oLock.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());

				logExtraMessage(null, null, "Locking now required for item ", 
					oInv.oInventoryItem.getOrganization_Code(), ":", 
					oInv.oInventoryItem.getItem_Id(), ":", oInv.oInventoryItem.getUom(),
					":", oInv.oInventoryItem.getProduct_Class());
				
				oLock.setPurpose(sPurpose);
				
				oInv.oInventoryItem.addInventoryItemLock(oLock);
				
				try {
					oLock.insert(); 
				} catch (YFCException ex) {
					// These duplicate-insert codes are read as a concurrent insert of the same
					// lock and are swallowed. The in-memory list already holds oLock, so later
					// checks in this call see it as present.
					if (YFCCommon.equals("YFC0011", ex.getLastErrorCode()) ||
						YFCCommon.equals("YFC0001", ex.getLastErrorCode())
						) {
						// Problem Definition : possibly somebody else beat me to it
						// Solution : ignore the exception, and proceed.
						cat.debug("Insert failed. Some other thread must have inserted into the table.");
						cat.debug(ex);
					} else {
						throw ex;
					}
				}
			}
		} else {
			// Only the first record for the demand type is acted on. Any other records with the
			// same demand type are left untouched.
			oLock = listMatchedLocks.get(0);
			
			// The record is dropped from the in-memory list before the delete. If the delete then
			// fails with YFC0010, the list no longer matches the table for the rest of this call.
			if (YFCCommon.equals(sPurpose, "00") &&
				YFCCommon.equals(oLock.getPurpose(), "10")) {
				// locking is no longer required, so remove the item lock
				oInv.oInventoryItem.getInventoryItemLockList().remove(oLock);
				try {
					oLock.delete();
				} catch (YFCException ex) {
					if (YFCCommon.equals("YFC0010", ex.getLastErrorCode())) {
						cat.debug("Delete failed for some reason.");
						cat.debug(ex);
					} else {
						throw ex;
					}
				}
			} else if (oInv.bRemoveOldHotSkuLock && 
					YFCCommon.equals(sPurpose, "00") &&
					YFCCommon.equals(oLock.getPurpose(), "11")) {
				// reload the lock record with the same PK before updating it
				oLock = INV_Inventory_Item_LockDBHome.getInstance().selectWithPK(ctx, oLock.getInventory_Item_Lock_Key());
				if (oLock != null) {
					// turn the optimistic lock into an item lock
					oLock.setPurpose("10");
					try {
						oLock.update();
					} catch(YFCException ex) {
						if (YFCCommon.equals(ex.getLastErrorCode(), "YFC0009")) {
							cat.debug("Update failed. Some other thread must have updated the table.");
							cat.debug(ex);
						} else {
							throw ex;
						}
					}
				} else {
					cat.debug("Actual lock record has not yet been committed by the other thread. Cannot update " +
							"the lock record.");
				}
			} else {
				// A stored purpose of "11" is never overwritten on this path, so only "10" or
				// other purposes get replaced by sPurpose.
				if (!YFCCommon.equals(oLock.getPurpose(), "11")) {
					logExtraMessage(null, null, "Optimistic locking now disabled for item ", 
							oInv.oInventoryItem.getOrganization_Code(), ":", 
							oInv.oInventoryItem.getItem_Id(), ":", oInv.oInventoryItem.getUom(),
							":", oInv.oInventoryItem.getProduct_Class());
					oLock = INV_Inventory_Item_LockDBHome.getInstance().selectWithPK(ctx, oLock.getInventory_Item_Lock_Key());
					if (oLock != null) {
						oLock.setPurpose(sPurpose);
						try {
							oLock.update();
						} catch(YFCException ex) {
							if (YFCCommon.equals(ex.getLastErrorCode(), "YFC0009")) {
								cat.debug("Update failed. Some other thread must have updated the table.");
								cat.debug(ex);
							} else {
								throw ex;
							}
						}
					} else {
						cat.debug("Actual lock record has not yet been committed by the other thread. Cannot update " +
								"the lock record.");
					}
				}
			}
		}
	}
	
	private String getNodeAvailabilityPurpose(
		Collection<String> colInquiredNodes,
		Collection<YFSPromiseSupply> colAvailSupplies, 
		YDate dateNow, double dMinQty) { 

		Map<String, Double> mapNodeToAvailQty = new HashMap<String, Double>(colAvailSupplies.size());
		for (YFSPromiseSupply oSupply : colAvailSupplies) {
			// A supply counts only if dateNow falls within its first and last ship dates, both
			// bounds inclusive. Supplies are summed per ship node key.
			if (YFCDateUtils.LTE(oSupply.getFirstShipDate(), dateNow, false)
					&& YFCDateUtils.LTE(dateNow, oSupply.getLastShipDate(), false)) {
				double dAvailable = oSupply.getAvailableQty();
				double dUpdated = dAvailable + 
					(mapNodeToAvailQty.containsKey(oSupply.getShipnode_Key()) ?
					mapNodeToAvailQty.get(oSupply.getShipnode_Key()).doubleValue() : 0d);
				// Multiple supplies may be present for the same node and item
				// aggregate their availability.
				mapNodeToAvailQty.put(oSupply.getShipnode_Key(), new Double(dUpdated));
			}
		}

		// Nothing ever assigns sPurpose before the final checks, so the result is always "11" or
		// "00" past this point.
		String sPurpose = null;
		int iNodesWithZero = 0; 
		for (String sShipNode : colInquiredNodes) {
			Double dValue = mapNodeToAvailQty.get(sShipNode);
			if (dValue != null && 
				!YFCDoubleUtils.equals(dValue.doubleValue(), 0d)) { // qty available in a delivery node 
			
				// A single inquired node with some stock at or below dMinQty ends the scan at once
				// with "10", even if other nodes are well stocked. Example: dMinQty 5 and nodes
				// holding {3, 100} gives "10".
				if (YFCDoubleUtils.lessThanEqualTo(dValue, dMinQty)) { 
					return "10";
				}
			} else { // this delivery node is actually in dark or has no availability
				// increase the count of nodes with zero availability
				iNodesWithZero++;
			}
		}
		// "11" is returned only when every inquired node is missing from the map or sums to zero.
		// An empty colInquiredNodes also lands here, since 0 == 0, and yields "11".
		if (iNodesWithZero == colInquiredNodes.size()) {
			// no inquired node has availability
			sPurpose = "11";
		} else if (sPurpose == null) {
			sPurpose = "00";
		}
		return sPurpose;
	}

	private String getGlobalAvailabilityPurpose(
		Collection<YFSPromiseSupply> colAvailSupplies, 
		YDate dateNow, double dMinQty) {

		double dGlobal = 0d;
		for (YFSPromiseSupply oSupply : colAvailSupplies) {
			if (YFCDateUtils.LTE(oSupply.getFirstShipDate(), dateNow, false) 
					&& YFCDateUtils.LTE(dateNow, oSupply.getLastShipDate(), false)) {
				
				dGlobal += oSupply.getAvailableQty();
				// This returns "00" as soon as the running in-window total exceeds dMinQty, so
				// later supplies are never read. Example: dMinQty 10 and supplies 4, 7 returns
				// after the second, at total 11.
				if (YFCDoubleUtils.greaterThan(dGlobal, dMinQty)) {
					return "00";
				}
			}
		}
		// With no supply in the window the total stays 0 and the result is "11". A positive total
		// that never passed dMinQty gives "10".
		if (YFCDoubleUtils.equals(dGlobal, 0d)) {
			return "11";
		} else {
			return "10";
		}
	}
	
	// Loads the lock records of the item for the demand type, restricted to the
	// given nodes if there are any, indexed by demand type and ship node.
	@SuppressWarnings("unchecked")
	public static void loadInventoryItemLockList(YFS_INVENTORY_MAIN_STRUCT oInv,
			String demandType, Collection<String> colNodes) {

		Set<String> setInventoryItemLockColumnsToIndex = new HashSet<String>();
		setInventoryItemLockColumnsToIndex.add("DemandType");

		List<INV_Inventory_Item_Lock> itemNodeLockRecords = new ArrayList<INV_Inventory_Item_Lock>();
		PLTQueryBuilder qry = new PLTQueryBuilder(
				(YFCEntityDBHome) INV_Inventory_Item_LockDBHome.getInstance(), true);
		qry.appendString("INVENTORY_ITEM_KEY", "=",
				oInv.oInventoryItem.getInventory_Item_Key());
		qry.append(" AND  ");
		qry.appendString("DEMAND_TYPE", "=", demandType);

		// An empty node collection queries every node for the demand type, and the result is then
		// not indexed by "ShipNode". Callers that look up by "ShipNode" depend on colNodes being
		// non-empty.
		if (colNodes.size() > 0) {
			qry.append(" AND  ");
			qry.appendStringForIN("SHIP_NODE",
					colNodes.toArray(new String[colNodes.size()]));
			setInventoryItemLockColumnsToIndex.add("ShipNode");
		}

		Object oIsolationState = oInv.oInventoryItem.getDBContext()
				.getIsolationLevelState();

		// The isolation level is changed only for this read. The finally block restores the saved
		// state even if the query throws.
		try {
			oInv.oInventoryItem.getDBContext().setIsolationLevel(
					1, new int[] { -1 });

			itemNodeLockRecords = INV_Inventory_Item_LockDBHome.getInstance()
					.indexedListWithWhere(oInv.oInventoryItem.getDBContext(), qry,
							Integer.MAX_VALUE, null,
							setInventoryItemLockColumnsToIndex);

			// This cast assumes indexedListWithWhere returns an SCIndexedEntityList.
			oInv.inventoryItemNodeLock = (SCIndexedEntityList<INV_Inventory_Item_Lock>) itemNodeLockRecords;
		} finally {
			oInv.oInventoryItem.getDBContext().resetIsolationLevelState(oIsolationState);
		}
	}
	
	
	public void manageInventoryItemNodeLock(
			YFS_INVENTORY_MAIN_STRUCT oInv,
			String demandType, Collection<String> colInquiredNodes,
			Collection<YFSPromiseSupply> colAvailableSupplies,
			YDate dateNow, double minQty) {

		cat.beginTimer("manageInventoryItemNodeLock");
		YFSContext ctx = (YFSContext)oInv.oInventoryItem.getDBContext();

		// sum up per node the supplies that can ship now
		Map<String, Double> mapNodeToAvailQty = new HashMap<String, Double>(colAvailableSupplies.size());
		for(YFSPromiseSupply oSupply : colAvailableSupplies) {
			if (YFCDateUtils.LTE(oSupply.getFirstShipDate(), dateNow, false)
					&& YFCDateUtils.LTE(dateNow, oSupply.getLastShipDate(), false)) {
				double dAvailable = oSupply.getAvailableQty();				
				double dUpdated = dAvailable + 
					(mapNodeToAvailQty.containsKey(oSupply.getShipnode_Key()) ?
					mapNodeToAvailQty.get(oSupply.getShipnode_Key()).doubleValue() : 0d);
				// Multiple supplies may be present for the same node and item
				// aggregate their availability.
				mapNodeToAvailQty.put(oSupply.getShipnode_Key(), new Double(dUpdated));
			}
		}
		
		if (oInv.inventoryItemNodeLock == null) {
			loadInventoryItemLockList(oInv, demandType, colInquiredNodes);
		}

		SCIndexedEntityList<INV_Inventory_Item_Lock> listIndexed =
			oInv.inventoryItemNodeLock;
		int lockInserts = 0;
		for (String sNode : colInquiredNodes) {
			INV_Inventory_Item_Lock sNodeLock = null;
			// Nodes with no record become inserts, and a node with a record can only be deleted.
			// The purpose of an existing record is never changed on this path.
			if (listIndexed.getList("ShipNode", sNode).size() > 0) {
				sNodeLock = listIndexed.getList("ShipNode", sNode).get(0);
			}

			String sPurpose = getNodeAvailabilityPurpose(
					sNode, mapNodeToAvailQty,
					dateNow, minQty);

			if (sNodeLock == null) { // there is a possibility that we might insert
				if (!YFCCommon.equals(sPurpose, "00")) { // lock type is not 'none'
					sNodeLock = INV_Inventory_Item_Lock.newInstance(ctx);
					sNodeLock.setDemand_Type(demandType);
					sNodeLock.setShip_Node(sNode);
					sNodeLock.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());

					logExtraMessage(null, null, "Locking now required for item-Node ",
							oInv.oInventoryItem.getOrganization_Code(), ":",
							oInv.oInventoryItem.getItem_Id(), ":",
							oInv.oInventoryItem.getUom(), ":",
							oInv.oInventoryItem.getProduct_Class(),
							":", sNodeLock);

					sNodeLock.setPurpose(sPurpose);

					try {
						insertInventoryItemNodeLock(ctx, sNodeLock);
						// Inserts are only queued in a batch here. A duplicate-key failure usually
						// surfaces at executeBatch below rather than at this line.
						lockInserts++;
					} catch (YFCException ex) {
						if (YFCCommon.equals("YFC0011", ex.getLastErrorCode())) { 
							// another thread may have inserted the record already
							cat.debug("Insert failed. ");
							cat.debug(ex);
						} else if (YFCCommon.equals("YFC0001", ex.getLastErrorCode())) { 
							// another thread may have inserted the record already
							cat.debug("Insert failed. Some other thread must have inserted into the table");
							cat.debug(ex);
						} else {
							throw ex;
						}
					}
				}

			} else { // there is a possibility that we might delete
				// Only "20" node locks are removed. The entity is deleted, but it is not taken out
				// of the cached listIndexed.
				if (YFCCommon.equals(sPurpose, "00") &&
					YFCCommon.equals(sNodeLock.getPurpose(), "20")) {

					try {
						sNodeLock.delete();
					} catch (YFCException ex) {
						
						if (YFCCommon.equals("YFC0010", ex.getLastErrorCode())) {
							cat.debug("Delete failed for some reason.");
							cat.debug(ex);
						} else {
							throw ex;
						}
					}
				}
			}
		}
		// flush the batch
		if (lockInserts > 0) {
			try {
				cat.debug(" Inserting batch for Node Item Lock...");
				// The batch is flushed only if at least one insert was queued. Duplicate-key
				// errors from the flush are ignored in the same way as single inserts.
				INV_Inventory_Item_LockDBHome.getInstance().executeBatch(ctx,
						(YFCEntity)INV_Inventory_Item_Lock.newInstance(ctx));
			} catch (YFCException ex) {
				if (YFCCommon.equals("YFC0011", ex.getLastErrorCode())) { 
					// another thread may have inserted the record already
					cat.debug("Insert failed. ");
					cat.debug(ex);
				} else if (YFCCommon.equals("YFC0001", ex.getLastErrorCode())) { 
					// another thread may have inserted the record already
					cat.debug("Insert failed. Some other thread must have inserted into the table");
					cat.debug(ex);
				} else {
					throw ex;
				}
			}
		}
		cat.endTimer("manageInventoryItemNodeLock");
	}
	private String getNodeAvailabilityPurpose(
			String InquiredNodes,
			Map<String, Double> mapNodeToAvailQty,
			YDate dateNow, double dMinQty) {

		String sPurpose = null;

			Double dValue = mapNodeToAvailQty.get(InquiredNodes);
			if (dValue == null || // we have no specific information of this node's availability
					YFCDoubleUtils.lessThanEqualTo(dValue, dMinQty)) { // availability less than minimum quantity specified

				// Returns "20" when the node has no in-window supply at all or its summed quantity
				// is at or below dMinQty. Example: dMinQty 5 and 3 units available gives "20",
				// while 6 units gives "00". Unlike the collection overload, a missing node is
				// treated as needing a lock, not as dark.
				return "20";
			}
		// enough availability, so no lock is needed
		if (sPurpose == null) {
			sPurpose = "00";
		}
		return sPurpose;
	}

	
	public void insertInventoryItemNodeLock(YFSContext ctx,
			INV_Inventory_Item_Lock oLock) {
		
		// This queues the record for a batched insert and does not write it yet. Nothing reaches
		// the table until executeBatch is called.
		INV_Inventory_Item_LockDBHome.getInstance().addToBatchForInsert(ctx,
				(YFCEntity)oLock);
	}
}
