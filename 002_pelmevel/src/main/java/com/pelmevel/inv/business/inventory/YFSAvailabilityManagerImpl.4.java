package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	@Override
	public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv,
			List colInv, boolean bReadOnlyMode,
			boolean bLoadAcrossMultipleVendors,
			YFS_INVENTORY_MAIN_STRUCT oModelInv) {
		cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems");
		try {
			// at least one valid item should be present
			if (colInv == null || colInv.size() == 0)
				return;

			List colNoInv = new ArrayList();
			List colExcluded = new ArrayList();
			List colExternalSupply = new ArrayList();

			Set uniqueShipNodes = new HashSet();
			Set externalShipNodes = new HashSet();
			Set allShipNodes = new HashSet();

			cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
			try {
				Iterator i = colInv.iterator();
				while (i.hasNext()) {
					YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) i
							.next();
					oInv.bAvailabilityReadOnlyMode = bReadOnlyMode;
					if (oInv.colSupply == null)
						oInv.colSupply = new ArrayList();
					if (oInv.colDemand == null)
						oInv.colDemand = new ArrayList();

					if (!bLoadAcrossMultipleVendors) {
						setItemDetails(oEnv, oInv);

						// VMI manager has specified its struct to read across
						// multiple items of across multiple VMI vendors.
						if (!(oInv.consumableInventoryStructList.isEmpty() && oInv.colAdditionalInvItems
								.isEmpty())) {
							cat.debug("Not loading across multiple items");
							cat.debug("VMI Struct list empty "
									+ oInv.consumableInventoryStructList
											.isEmpty());
							cat.debug("Additional inventory items empty "
									+ oInv.colAdditionalInvItems.isEmpty());
							// This returns from the whole method, not just the loop. Items already
							// visited have been locked and updated, and no item gets
							// bIsSupplyDemandPreProcessed set.
							return;
						}
					}

					// if reqd cancel date > demandend date & demandend date
					// needs to be ignored, do the following.
					if (!YFCCommon.isVoid(oInv.tRequiredCancelDate)
							&& oInv.tRequiredCancelDate
									.after(oInv.tMinDemandEndDate)
							&& oInv.bIgnoreDemandEndDate)
						shiftHorizonDateToReqDateConditionally(oInv,
								oInv.tRequiredCancelDate, true);

					if (!bReadOnlyMode) {
						try {
							// The lock call throws on timeout only when one of the two timeout
							// strategies below is on.
							oInv.bThrowExceptionOnTimeoutLockFailure = YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout
									|| YFSAvailHotSkuManager.bAssumeUnavailableInventoryOnLockTimeout;
							lockInventoryItemForAvailabilityCheck(oEnv, oInv);
						} catch (YFCDBException e) {
							oInv.bThrowExceptionOnTimeoutLockFailure = false;
							// Other database errors are rethrown; only a failure raised while
							// locking and registering is handled here.
							if (!oInv.bFailedDuringlockInvItemAndRegisterTime)
								throw e;
							oInv.bFailedDuringlockInvItemAndRegisterTime = false;
							// Debugging info
							YFSAvailHotSkuManager.logExtraMessage(null, null,
									"Timeout occurs while reading availability for item : ",
									oInv.oInventoryItem
											.getInventory_Item_Key());
							if (YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout) {
								if (!YFSAvailHotSkuManager
										.getInstance()
										.isAvailabilityRegistered(
												oInv.oInventoryItem
														.getOrganization_Code(),
												oInv.oInventoryItem.getItem_Id(),
												oInv.oInventoryItem.getUom(),
												oInv.oInventoryItem
														.getProduct_Class(),
												oInv.colShipNodeKeys,
												oInv.sShipNode,
												oInv.tRequiredShipDate
														.getYDate(),
												oInv.sDemandType)) {
									YFSAvailHotSkuManager
											.logExtraMessage(
													null,
													null,
													"Availability not yet registered, registering for item : "
															+ oInv.oInventoryItem
																	.getInventory_Item_Key());
									// Reading availability registers it for the item, so later
									// readers skip the lock. The item is then locked again before
									// its supply and demand are read.
									readAvailabilityForPromisableSupply(oEnv,
											oInv, new ArrayList(),
											bReadOnlyMode);
								}
								// Lock the inventory item again after the
								// registration.
								lockInventoryItemForAvailabilityCheck(oEnv, oInv);
							} else if (YFSAvailHotSkuManager.bAssumeUnavailableInventoryOnLockTimeout) {
								cat.debug(
										"Assuming unavailable inventory for item %s:%s:%s:%s",
										oInv.oInventoryItem
												.getOrganization_Code(),
										oInv.oInventoryItem.getItem_Id(),
										oInv.oInventoryItem.getUom(),
										oInv.oInventoryItem.getProduct_Class());
								// With this flag set the item gets no ship nodes and is parked
								// with empty supply and demand below.
								oInv.bAssumeUnavailableInventory = true;
							}
						}
					}

					// organize the ship nodes into internal and external buckets
					Collection colNodesToProcess = null;
					if (!oInv.bAssumeUnavailableInventory) {
						colNodesToProcess = getReqShipNodeSet(oEnv, oInv, false);
					}
					if (colNodesToProcess != null) {
						boolean hasAnyExternal = false;
						Iterator j = colNodesToProcess.iterator();
						while (j.hasNext()) {
							String sShipNode = (String) j.next();
							// Each node is classified once for the whole batch, so
							// doesNodeHaveExternalSupply runs at most once per distinct node even
							// if many items share it.
							if (!uniqueShipNodes.contains(sShipNode)
									&& !externalShipNodes.contains(sShipNode)) {
								// Classify the node by whether its supply is
								// kept externally.
								boolean bExternal = doesNodeHaveExternalSupply(
										oEnv, sShipNode);
								if (bExternal) {
									externalShipNodes.add(sShipNode);
								} else {
									uniqueShipNodes.add(sShipNode);
								}
							}

							if (externalShipNodes.contains(sShipNode)) {
								hasAnyExternal = true;
							}
						}
						if (hasAnyExternal) {
							colExternalSupply.add(oInv);
							setNodeWithSupplyKeptExternally(oEnv, oInv);
						}
					}

					// An item with no inventory item record, an assumed-unavailable item, or one
					// with no ship node and no nodes to query (unless 4.5 ATP or
					// across-all-distribution applies) gets empty supply, demand and where clause.
					// It is then parked in colNoInv so the bulk reads skip it.
					if (oInv.oInventoryItem == null
							|| oInv.bAssumeUnavailableInventory
							|| (YFCCommon.isVoid(oInv.sShipNode)
									&& (colNodesToProcess == null
									|| colNodesToProcess.size() == 0)
									&& !(oInv.b45VersionATPCalc) && !(oInv.bAcrossAllDistributionRule))) {
						cat.debug("Item (%s:%s:%s:%s) doesn't have inventory item record or does not have any ship nodes to query.",
										oInv.sOrganizationCode, oInv.sItemId,
										oInv.sUOM, oInv.sProductClass);
						oInv.colSupply = new ArrayList();
						oInv.colDemand = new ArrayList();
						oInv.sWhereClause = new PLTQueryBuilder(false);

						// Remove the item from the set of hits so that the
						// supply/demand read will not happen for this item.
						colNoInv.add(oInv);
						// Removal must go through the iterator, because removing from colInv
						// directly inside this loop would fail on the next call to next().
						i.remove();
						continue;
					}

					if (!bLoadAcrossMultipleVendors
							&& (oInv.bConsiderInventoryNodeControl)
							&& (oInv.colInvNodeControlNodes.size() > 0)) {
						colExcluded.add(oInv);
						// getPromisableSupplyList calls setItemDetails again for structs with this
						// flag false. These items are not added back to colInv in this method.
						oInv.bIsSupplyDemandPreProcessed = false;
						i.remove();
						continue;
					}

					// The first item that stays in colInv becomes the model unless the caller
					// passed one. So oModelInv is non-null whenever colInv is non-empty at the
					// reads below.
					if (oModelInv == null)
						oModelInv = oInv;
				}
			} finally {
				cat.endTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
			}
			allShipNodes.addAll(uniqueShipNodes);
			if (colExternalSupply.size() > 0) {
				// External nodes count toward the demand read only when some item actually queried
				// one.
				allShipNodes.addAll(externalShipNodes);
			}

			if (cat.isDebugEnabled()) {
				cat.debug("inventory items (" + colInv.size() + "): " + colInv);
				cat.debug("internal nodes: " + uniqueShipNodes);
				cat.debug("external nodes: " + externalShipNodes);
				cat.debug("All nodes: " + allShipNodes);
			}
			if (colInv.size() > 0) {
				String inventoryOrganizationCode = oModelInv.oOrganization
						.getInventory_Organization_Code();
				YFS_Inventory_Org_Relationship inventoryOrgRelationship = YFS_Inventory_Org_Relationship
						.newInstance();

				List orgRelationshipList = inventoryOrgRelationship
						.getInventoryOrganizationRelationships(oEnv,
								inventoryOrganizationCode);
				boolean bVMIEnabled = false;
				if (orgRelationshipList != null
						&& orgRelationshipList.size() > 0)
					bVMIEnabled = true;
				if (!uniqueShipNodes.isEmpty() || bVMIEnabled
						|| !oModelInv.colAdditionalInvItems.isEmpty()) {
					cat.debug("When internal nodes found or VMI enabled, call readSupply");

					// Supply is read for internal nodes only. External node supply comes from
					// readExternalSupply, while demand below covers internal and external nodes.
					readSupply(oEnv, oModelInv, colInv, uniqueShipNodes);
				} else {
					cat.debug("Not reading supply as no internal nodes being queried.");
				}
				readDemand(oEnv, oModelInv, colInv, allShipNodes);
			} else {
				cat.debug("No inventory items to read supply or demand for.");
			}

			// assign back the items with items for which supply/demand could
			// not be read.
			colInv.addAll(colNoInv);

			if (colExternalSupply.size() > 0) {
				// The first item with an external node serves as model for the external read over
				// every item, including the parked ones.
				readExternalSupply(oEnv, (YFS_INVENTORY_MAIN_STRUCT) colExternalSupply.get(0), colInv);
			}
			/*
			 * Now that all data has arrived, set the inventory item on each
			 * supply and demand of every item.
			 */

			Iterator i = colInv.iterator();
			YFS_INVENTORY_MAIN_STRUCT itemInvStruct = null;
			while (i.hasNext()) {
				itemInvStruct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
				itemInvStruct.bIsSupplyDemandPreProcessed = true;

				if (itemInvStruct.colSupply == null)
					itemInvStruct.colSupply = new ArrayList();

				if (itemInvStruct.colDemand == null)
					itemInvStruct.colDemand = new ArrayList();

				// When loading across vendors, supply and demand are read here per item, after the
				// bulk reads.
				if (bLoadAcrossMultipleVendors) {
					readSupplyAndDemand(oEnv, itemInvStruct);
				}
				int sizeOfSupplyList = itemInvStruct.colSupply.size();
				int sizeOfDemandList = itemInvStruct.colDemand.size();

				YFS_Inventory_Supply oSupply = null;
				YFS_Inventory_Demand oDemand = null;

				// Associate the inventory item with each supply
				for (int index1 = 0; index1 < sizeOfSupplyList; index1++) {
					oSupply = (YFS_Inventory_Supply) itemInvStruct.colSupply
							.get(index1);
					oSupply.setInvItem(itemInvStruct.oInventoryItem);
				}

				// Associate the inventory item with each demand
				for (int index2 = 0; index2 < sizeOfDemandList; index2++) {
					oDemand = (YFS_Inventory_Demand) itemInvStruct.colDemand
							.get(index2);
					oDemand.setInvItem(itemInvStruct.oInventoryItem);
				}
			}

			i = colNoInv.iterator();
			while (i.hasNext()) {
				YFS_INVENTORY_MAIN_STRUCT itemInvStruct1 = (YFS_INVENTORY_MAIN_STRUCT) i
						.next();
				itemInvStruct1.bIsSupplyDemandPreProcessed = true;
			}
		} finally {
			cat.endTimer("loadSupplyAndDemandAcrossMultipleItems");
		}

	}

	@Override
	public void readSupplyForIdleAssets(YFSContext oEnv, List colInvItems,
			String sShipNode) {
		if ((colInvItems == null) || (colInvItems.size() <= 0))
			return;
		List colShipNodes = new ArrayList(1);
		colShipNodes.add(sShipNode);

		// The first item is the model for the read, and every item is read against this single
		// node.
		readSupply(oEnv, (YFS_INVENTORY_MAIN_STRUCT) colInvItems.get(0),
				colInvItems, colShipNodes);
	}

	@Override
	public List getPromisableSupplyList(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bReadOnlyMode) {
		cat.beginTimer("getPromisableSupplyList");
		List colReturnedSupply = null;
		// Here a lock timeout throws only when dirty-availability registration is on, so the catch
		// below can register and retry.
		oInv.bThrowExceptionOnTimeoutLockFailure = YFSAvailHotSkuManager.bRegisterDirtyAvailabilityOnLockTimeout;
		if (cat.isVerboseEnabled()) {
			cat.verbose(" : " + oInv);
		}
		try {

			cat.beginTimer("readingItemDetails");
			if (!oInv.bIsSupplyDemandPreProcessed) {
				setItemDetails(oEnv, oInv);
			}
			cat.endTimer("readingItemDetails");
			if ( oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate) && oInv.bIgnoreDemandEndDate)
				shiftHorizonDateToReqDateConditionally(oInv,
						oInv.tRequiredCancelDate, true);
			// Add Infinite supply for all items on/after required delivery date
			if (oInv.tRequiredShipDate.after(oInv.tMinDemandEndDate)) {
				cat.debug(" Creating Infinite Supply for Inventory Item ["
						+ oInv.sInventoryItemKey + "]");
				colReturnedSupply = createInfiniteSupplyForDate(oEnv, oInv,
						YDate.newDate(oInv.tRequiredShipDate.getYDate(), 1));
			} else {
				try {
					if (bReadOnlyMode) {
						oInv.oInventoryItem = getInventoryItem(oEnv, oInv);
						/*
						 * If the Inventory Item record does not exist then
						 * there should be unlimited supply created for reqd
						 * cancel date.
						 */
						if ((oInv.oInventoryItem == null)
								&& (oInv.tRequiredCancelDate
										.after(oInv.tMinDemandEndDate))) {
							colReturnedSupply = createInfiniteSupplyForDate(
									oEnv, oInv, YDate.newDate(
											oInv.tRequiredCancelDate, 1));
						}
					} else
						lockInventoryItemForAvailabilityCheck(oEnv, oInv);
					// This overwrites the caller's required quantity, so every promisable supply
					// is returned, not just enough for one line.
					oInv.dRequiredQty = 0; // We're promising all possible not
											// just required

					colReturnedSupply = readAvailabilityForPromisableSupply(
							oEnv, oInv, colReturnedSupply, bReadOnlyMode);
				} catch (YFCDBException e) {
					if (!oInv.bFailedDuringlockInvItemAndRegisterTime)
						throw e;
					// Debugging Info
					YFSAvailHotSkuManager.logExtraMessage(null, null,
							"Timeout occurs while reading availability for item : "
									+ oInv.oInventoryItem.getInventory_Item_Key());
					// Register the Dirty Inventory
					readAvailabilityForPromisableSupply(oEnv, oInv,
							colReturnedSupply, bReadOnlyMode);
					oInv.bFailedDuringlockInvItemAndRegisterTime = false;
					// Read again.
					colReturnedSupply = getPromisableSupplyList(oEnv, oInv,
							bReadOnlyMode);
				}
			}

			if (colReturnedSupply != null) {
				if (cat.isDebugEnabled()) {
					cat.debug("\n** Collection of Available Supplies **");
					printSupplies(colReturnedSupply);
					cat.debug("*****************************\n");
				}
			}
		} finally {
			cat.endTimer("getPromisableSupplyList");
		}
		return colReturnedSupply;
	}

	protected List readAvailabilityForPromisableSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colReturnedSupply,
			boolean bReadOnlyMode) {
		// Existing demands are applied before filtering so each supply's available quantity
		// already has them deducted.
		processExistingDemands(oEnv, oInv, false);
		cat.beginTimer("afterProcessing");
		try {
			colReturnedSupply = prepareSupplyListForPromising(oEnv, oInv);

			// Add infinite supply after the demand end date
			if (oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate)) {
				List colReturnedSupply2 = createInfiniteSupplyForDate(oEnv,
						oInv, YDate.newDate(oInv.tRequiredCancelDate, 1));
				colReturnedSupply.addAll(colReturnedSupply2);
			}

			// Registration is skipped when the hot SKU feature is off, when there is no inventory
			// item record, or for read-only calls under optimistic lock avoidance.
			if (!YFSAvailHotSkuManager.bUseHotSKUFeature
					|| oInv.oInventoryItem == null
					|| (YFSAvailHotSkuManager.bUseOptimisticLockAvoidance && bReadOnlyMode))
				return colReturnedSupply;

			if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y"))
				Collections.sort(colReturnedSupply);
			List colInquiredNodes = getInquiredNodesList(oEnv, oInv);
			// Registration happens for a multiplier of zero or more; only a negative multiplier
			// skips it.
			if (!YFCDoubleUtils.lessThan(YFSAvailHotSkuManager.qtyMultiplier,
					0)) {
				YFSAvailHotSkuManager
						.logExtraMessage(null, null,
								"Registering Availability - readAvailabilityForPromisableSupply");

				YFSAvailHotSkuManager.getInstance().registerAvailability(oInv,
						colReturnedSupply, oInv.sDemandType, colInquiredNodes, oEnv.getDBDate().getYDate());
			}
			return colReturnedSupply;
		} finally {

			cat.endTimer("afterProcessing");

		}
	}

	private List getInquiredNodesList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		boolean bExcludeNodeWithSupplyKeptExternally = false;

		List nodeKeys = new ArrayList();
		// A single requested ship node wins over explicit node keys, and those win over the
		// organization's sourcing nodes. The sourcing nodes are not used for 4.5 ATP or
		// across-all-distribution requests.
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			if (!(bExcludeNodeWithSupplyKeptExternally)
					|| (oInv.colExternalSupplyNodeKeys == null)
					|| (!oInv.colExternalSupplyNodeKeys
							.contains(oInv.sShipNode))) {
				if (oInv.bConsiderInventoryNodeControl
						&& (!oInv.bUseFutureSupplyOfInvControlNode)) {
					if (!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
						nodeKeys.add(oInv.sShipNode);
					}
				} else {
					nodeKeys.add(oInv.sShipNode);
				}
			}
		} else if ((oInv.colShipNodeKeys != null)
				&& (oInv.colShipNodeKeys.size() > 0)) {
			nodeKeys.addAll(oInv.colShipNodeKeys);
		} else if (!(oInv.b45VersionATPCalc) && !(oInv.bAcrossAllDistributionRule)) {
			YFSSourcingStruct oSourcingStruct = getInstance()
					.getSourcingStructForOrganization(oEnv, oInv,
							oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null)
				nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
		}

		if (nodeKeys != null && nodeKeys.size() > 0) {
			// Remove the nodes whose supply is kept externally.
			if (bExcludeNodeWithSupplyKeptExternally
					&& oInv.colExternalSupplyNodeKeys != null
					&& !oInv.colExternalSupplyNodeKeys.isEmpty()) {
				nodeKeys.removeAll(oInv.colExternalSupplyNodeKeys);
			}
			// Node-control nodes are excluded unless their future supply may be used. removeAll
			// drops every occurrence of each such node.
			if (oInv.bConsiderInventoryNodeControl
					&& !oInv.bUseFutureSupplyOfInvControlNode
					&& !oInv.colInvNodeControlNodes.isEmpty()) {
				nodeKeys.removeAll(oInv.colInvNodeControlNodes);
			}
		}
		return nodeKeys;
	}

	protected List prepareSupplyListForPromising(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		List colReturnedSupply = new ArrayList();
		if (YFCUtils.isVoid(oInv.sDemandType))
			oInv.sDemandType = "RSRV_ORDER";

		YFS_Inventory_Demand oDemand = constructDemandFromInput(oEnv, oInv,
				oInv.sDemandType);
		// Flattening objects.
		setInvItemDtlsForDemand(oInv, oDemand);
		if (cat.isDebugEnabled()) {
			cat.debug("oInv.sDemandType = " + oInv.sDemandType);
			cat.debug("oDemand = " + oDemand.toString());
		}

		reallocateForAddnlItemsVMI(oEnv, oInv, oDemand);

		Iterator iterSupply = oInv.colSupply.iterator();
		while (iterSupply.hasNext()) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) iterSupply
					.next();
			if (cat.isDebugEnabled()) {
				cat.debug("oSupply: " + oSupply.toString());
			}
			if (validSupplyType(oEnv, oInv, oSupply, oDemand)) {
				cat.debug("Above Supply is Valid");
				// This is set before the attribute check, so unsegmented supply is matched only
				// under enhanced segment-based allocation.
				oInv.bMatchUnsegmentedSupply = oInv.bUseEnhancedSegmentBasedAllocation;
				if (validAttributeMatch(oEnv, oInv, oSupply, oDemand)) {
					if (cat.isDebugEnabled()) {
						cat.debug("Valid attribute match: ");
						cat.debug("oSupply.getFirstShipDate(): "
								+ oSupply.getFirstShipDate());
						cat.debug("oInv.tRequiredCancelDate: "
								+ oInv.tRequiredCancelDate);
						cat.debug("oInv.tRequiredShipDate: "
								+ oInv.tRequiredShipDate);
						cat.debug("oInv.tMinShipByDate " + oInv.tMinShipByDate);
					}
					// A supply is kept when it starts by the cancel date and lasts through the
					// ship date. For example, with ship date day 5 and cancel day 9, a supply
					// first shippable day 7 with ship-by day 12 is kept, while one first shippable
					// day 10 is dropped. Zero quantity is kept only when a specific ship node was
					// asked for, and negative quantity never is.
					if (!oSupply.getFirstShipDate().after(
							oInv.tRequiredCancelDate)
							&& !oSupply.getLastAccumulateDate().before(
									oInv.tRequiredShipDate)
							&& !oSupply.getShip_By_Date().before(
									oInv.tRequiredShipDate)
							&& !YFCDoubleUtils.lessThan(
									oSupply.getAvailableQty(), 0.0)
							&& (!(YFCDoubleUtils.equals(
									oSupply.getAvailableQty(), 0)) || !YFCUtils
									.isVoid(oInv.sShipNode))
							&& (oInv.tMinShipByDate == null || !oSupply
									.getShip_By_Date().before(
											oInv.tMinShipByDate))) {
						if (cat.isDebugEnabled()) {
							cat.debug("SafetyFactor in promise layer is   "
									+ oSupply.getSafetyQty());
						}
						colReturnedSupply.add(oSupply);
					}
				}
			}
		}
		return colReturnedSupply;
	}

}
