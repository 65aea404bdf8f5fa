/*
 * Loads inventory supply and demand into item structs, either for a batch of structs at once or
 * for a single struct, and builds the supply list that can be promised. The batch method sorts the
 * structs into three groups: those it reads together, those with no inventory item or no nodes to
 * query, and those excluded by inventory node control. It sorts each ship node as internal or
 * external. It reads supply for internal nodes and demand for all nodes through one model struct,
 * then puts the set-aside structs back into the caller's list. getPromisableSupplyList works on
 * one struct: it either builds infinite supply beyond the demand window or processes existing
 * demands and prepares the supply list. All results are written back into fields of the structs
 * passed in.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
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

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {

	/**
	 * Shared logger; its named timers bracket the main phases, and each timer is ended in a
	 * finally block so an exception does not leave it running.
	 */
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * Returns false as soon as one INFINITE-availability supply row for the item (and for the ship
	 * node, if one is given) has a supply type that some inventory consideration allows for
	 * sDemandType. It returns true when no rows are found or none of them match.
	 */
	private static boolean inventoryIsTracked(YFSContext oEnv, String sItem,
			String sInvItemKey, String sOrganization, String sShipNode,
			String sDemandType, YFS_INVENTORY_MAIN_STRUCT oInv) {

		boolean isInvTracked = true;
		List lstInvSupplyTmp;
		YFS_Inventory_Supply oSupply;
		int i3;

		PLTQueryBuilder sWhere = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(), true);

		sWhere.appendString("INVENTORY_ITEM_KEY", "=", sInvItemKey);
		// A blank ship node leaves the node out of the query, so infinite supply at any node
		// counts.
		if (!YFCUtils.isVoid(sShipNode))
			sWhere.appendAND().appendString("SHIPNODE_KEY", "=", sShipNode);

		// Appended as raw SQL, so the condition applies to both clauses built from sWhere below.
		sWhere.append(" AND AVAILABILITY_TYPE = 'INFINITE'");		
		
		lstInvSupplyTmp = new ArrayList();
		PLTQueryBuilder sSupplyWhereClause = sWhere;
		// The second clause adds a grouping over these columns, so rows that agree on every listed
		// column fall into one group for the additional supply read.
		PLTQueryBuilder sSupplyAddnlWhereClause = 
			new PLTQueryBuilder(sWhere).appendGroupBy(
				"INVENTORY_ITEM_KEY, "
				+ "INVENTORY_TAG_KEY, "
				+ "TAG_NUMBER, "
				+ "OWNER_KEY, "
				+ "SHIPNODE_KEY, "
				+ "SUPPLY_TYPE, "
				+ "SEGMENT, "
				+ "SEGMENT_TYPE, "
				+ "ETA, "
				+ "SHIP_BY_DATE, "
				+ "SUPPLY_REFERENCE_TYPE, "
				+ "SUPPLY_REFERENCE, "
				+ "SUPPLY_LINE_REFERENCE, "
				+ "AVAILABILITY_TYPE");
		
		lstInvSupplyTmp = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv, sSupplyWhereClause, sSupplyAddnlWhereClause, null, null);
		

		// Example: rows with supply types ONHAND then PO, and one consideration (PO, the given
		// demand type): the first row fails, the second matches, and the loop stops with false.
		if (lstInvSupplyTmp.size() > 0) {
			for (i3 = 0; i3 < lstInvSupplyTmp.size(); i3++) {
				oSupply = (YFS_Inventory_Supply) lstInvSupplyTmp.get(i3);
				if (validMatch(oEnv, oInv, oSupply, sDemandType)) {
					isInvTracked = false;
					break; // from for
				}
			}
		}
		return isInvTracked;
	}

	/**
	 * Returns true if the supply type matches an inventory consideration for the demand type.
	 */
	private static boolean validMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, String sDemandType) {

		// Linear scan; both the supply type and the demand type must be equal, so an empty
		// considerations list gives false.
		boolean bValidSupply = false;

		for (int i = 0; i < oInv.colInventoryConsiderations.size(); i++) {
			YFS_Inventory_Considerations oInvtConsdr = (YFS_Inventory_Considerations) oInv.colInventoryConsiderations.get(i);
			
			if (YFCUtils.equals(oInvtConsdr.getSupply_Type(), oSupply.getSupply_Type())
					&& YFCUtils.equals(oInvtConsdr.getDemand_Type(), sDemandType)) {
				bValidSupply = true;
				break;
			}
		}
		return bValidSupply;
	}

	/**
	 * Load supply, demand information in set of structures.
	 */
	public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, YFS_INVENTORY_MAIN_STRUCT oModelInv) {
		// Defaults to read-only mode with loading across multiple vendors, which skips
		// setItemDetails and the node-control exclusion below.
		loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, true, true, oModelInv);
	}

	/**
	 * Load supply, demand information in set of structures.
	 */
	public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode) {
		// Passes a null model, so the first struct that survives filtering becomes the model.
		loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, bReadOnlyMode, false, null);
	}

	/**
	 * Same as above, but the caller chooses whether to load across multiple vendors.
	 */
	public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode, boolean bLoadAcrossMultipleVendors) {		
		loadSupplyAndDemandAcrossMultipleItems(oEnv, colInv, bReadOnlyMode, bLoadAcrossMultipleVendors, null);
	}

	/**
	 * Load supply, demand information in set of structures.
	 */
	public void loadSupplyAndDemandAcrossMultipleItems(YFSContext oEnv, List colInv, boolean bReadOnlyMode, boolean bLoadAcrossMultipleVendors,
			YFS_INVENTORY_MAIN_STRUCT oModelInv) {

		cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems");
		try {
			// A null or empty list returns at once, and no struct is touched or flagged.
			if (colInv == null || colInv.size() == 0) {
				return;
			}

			List colNoInv = new ArrayList(); // List of items without Inv Items
			List colExcluded = new ArrayList(); // List of excluded items
			List colExternalSupply = new ArrayList(); // items which have external supply nodes

			/**
			 * Build a list of ShipNodes to be considered
			 */
			Set uniqueShipNodes = new HashSet(); // For internal supply nodes. Used to query supply/demand
			Set externalShipNodes = new HashSet(); // external Supply nodes. Used to query Demand
			Set allShipNodes = new HashSet(); //union of internal and external nodes. Used to query demand

			cat.beginTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
			try {
				for (Iterator i = colInv.iterator(); i.hasNext();) {
					YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) i.next();
					// Empty lists are created here so the size and add calls later never see null.
					if (oInv.colSupply == null) {
						oInv.colSupply = new ArrayList();
					}
					if (oInv.colDemand == null) {
						oInv.colDemand = new ArrayList();
					}
					
					// setItemDetails must run before the check below. If any struct has consumable
					// inventory structs or additional inventory items, the whole batch stops. The
					// structs set aside so far go back to the end of colInv. The rest are neither
					// read nor marked pre-processed.
					if (!bLoadAcrossMultipleVendors) {
						setItemDetails(oEnv, oInv);
						if(!oInv.consumableInventoryStructList.isEmpty() || 
								!oInv.colAdditionalInvItems.isEmpty()){
							cat.debug("Not loading across multiple items");
							cat.debug("VMI Struct list empty " + oInv.consumableInventoryStructList.isEmpty());
							cat.debug("Additional inventory items empty " + oInv.colAdditionalInvItems.isEmpty());
							cat.endTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
							cat.endTimer("loadSupplyAndDemandAcrossMultipleItems");

							/* 
							 * For VMI, we return as soon as we find items that don't support
							 * load across multiple orgs. setItemDetails is mandatory as it sets up
							 * the InventoryItem.
							 */
							colInv.addAll(colNoInv);
							colInv.addAll(colExcluded);
							return;
						}
					}

					// The demand horizon moves only when a cancel date is set, it falls after the
					// current minimum demand end date, and the struct asks to ignore that end
					// date.
					if(!YFCCommon.isVoid(oInv.tRequiredCancelDate)) {
						if(oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate) && oInv.bIgnoreDemandEndDate)
							shiftHorizonDateToReqDateConditionally(oInv, oInv.tRequiredCancelDate, true);
					}

					// Locking is skipped in read-only mode, so reads do not block writers.
					if (!bReadOnlyMode) {
						lockInventoryItem(oEnv, oInv);
					}
					
					// Handle case when ship node is external
					boolean hasAnyExternal = false;
					// Each distinct node is checked for external supply at most once per call,
					// because the two sets act as a cache. Example: struct A has nodes {N1, N2}
					// and struct B has {N2}; N2 is checked only while handling A.
					Collection colNodesToProcess = getReqShipNodeSet(oEnv, oInv, false);
					if (colNodesToProcess != null) {
						for (Iterator j = colNodesToProcess.iterator(); j.hasNext();) {
							String sShipNode = (String) j.next();
							
							if (!(uniqueShipNodes.contains(sShipNode) || externalShipNodes.contains(sShipNode))) {
								boolean bExternal = doesNodeHaveExternalSupply(oEnv, sShipNode);
								if (bExternal) {
									externalShipNodes.add(sShipNode);
								} else {
									uniqueShipNodes.add(sShipNode);
								}
							}
							// Checked outside the cache test, so a node found external while
							// handling an earlier struct still marks this struct.
							if (externalShipNodes.contains(sShipNode)) {
								hasAnyExternal = true;
							}
						}
						
						
						// A struct with at least one external node is kept for the single
						// readExternalSupply call made after the loop.
						if (hasAnyExternal) {
							
							colExternalSupply.add(oInv);
							setNodeWithSupplyKeptExternally(oEnv, oInv);
						}
					}
					Collection colShipNodes = colNodesToProcess;

					// A struct is read in the batch if it has an inventory item and either its own
					// ship node or a non-empty node set, or if b45VersionATPCalc or
					// bAcrossAllDistributionRule is set. Any other struct moves to colNoInv.
					if ((oInv.oInventoryItem != null &&	(!YFCCommon.isVoid(oInv.sShipNode) || (colShipNodes != null && colShipNodes.size() != 0)))
							|| oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule) {
						if (!bLoadAcrossMultipleVendors) {
							/*
							 * Items with inventory node control are excluded only when not
							 * loading across multiple vendors.
							 */
							if (oInv.bConsiderInventoryNodeControl
									&& oInv.colInvNodeControlNodes.size() > 0) {
								colExcluded.add(oInv);
								// Left unflagged, so getPromisableSupplyList will call
								// setItemDetails for this struct itself later.
								oInv.bIsSupplyDemandPreProcessed = false;
								// Removed through the iterator, because removing from colInv
								// directly while iterating would fail.
								i.remove();
								continue;
							}
						}
						// A model the caller passed is kept. Otherwise the first struct kept
						// becomes the model, so oModelInv is non-null wherever colInv is still
						// non-empty below.
						if(oModelInv==null){
							oModelInv=oInv;
						}
					} else {
						cat.debug("Item " + oInv.sItemId + oInv.sUOM
								+ oInv.sProductClass
								+ " doesn't have inventory item record or does not have any ship nodes to query.");
						// Empty lists and an empty where clause mark the struct as having nothing
						// to read.
						oInv.colSupply = new ArrayList(); // Update each struct.
						oInv.colDemand = new ArrayList();
						oInv.sWhereClause = new PLTQueryBuilder(false);
						colNoInv.add(oInv);
						i.remove();
					}
				}
			} finally {
				cat.endTimer("loadSupplyAndDemandAcrossMultipleItems : setItemDetails loop");
			}
			// Demand is queried over internal nodes plus the external ones, while supply is
			// queried over internal nodes only.
			allShipNodes.addAll(uniqueShipNodes);
			
			// For demand, we have to consider external supply nodes. Add them, if required
			if (colExternalSupply.size() > 0) {
				
				allShipNodes.addAll(externalShipNodes);
			}
			
			if (cat.isDebugEnabled()) {
				cat.debug("inventory items (" + colInv.size() + "): " + colInv);
				cat.debug("internal nodes: " + uniqueShipNodes);
				cat.debug("external nodes: " + externalShipNodes);
				cat.debug("All nodes: " + allShipNodes);
			}

			/**
			 * Read supply and demand for all remaining items together.
			 */
			if (colInv.size() > 0) {
				// The model's inventory organization decides VMI for the whole batch, on the
				// assumption that every struct shares it.
				String inventoryOrganizationCode = 
					oModelInv.oOrganization.getInventory_Organization_Code();
				YFS_Inventory_Org_Relationship inventoryOrgRelationship = 
					YFS_Inventory_Org_Relationship.newInstance();
				List orgRelationshipList = 
					inventoryOrgRelationship.getInventoryOrganizationRelationships(
						oEnv, inventoryOrganizationCode);
				
				// VMI counts as enabled when that organization has at least one inventory
				// organization relationship.
				boolean bVMIEnabled = false;
				if(orgRelationshipList != null && orgRelationshipList.size() > 0)
					bVMIEnabled = true;
				
				/**
				 * Read supply only if internal nodes are queried, VMI is enabled
				 * or additional inventory items exist.
				 */
				if (uniqueShipNodes.isEmpty() && !bVMIEnabled
						&& oModelInv.colAdditionalInvItems.isEmpty()) {
					cat.debug("Not reading supply as no internal nodes being queried.");
				} else {
					cat.debug("When internal nodes found or VMI enabled, call readSupply");
					// Supply is read for the whole remaining batch in one call with only the
					// internal nodes. The demand read that follows also runs when supply was
					// skipped.
					readSupply(oEnv, oModelInv, colInv, uniqueShipNodes);
				}
				readDemand(oEnv, oModelInv, colInv, allShipNodes);
			} else {
				cat.debug("No inventory items to read supply or demand for.");
			}

			/*
			 * Add the items without inventory records back to the master list.
			 */
			colInv.addAll(colNoInv);

			/*
			 * Call read external supply only for 1st external supply oInv in the list colExternalSupply
			 */
			if (colExternalSupply.size() > 0) {
				// Called once, with the first external struct as model and the whole list, which
				// by now includes the no-inventory structs but not the excluded ones.
				readExternalSupply(oEnv, (YFS_INVENTORY_MAIN_STRUCT) colExternalSupply.get(0), colInv);
			}
			// Final pass over the kept and no-inventory structs: each is marked pre-processed,
			// gets a per-item read when loading across multiple vendors, and has its inventory
			// item set on every supply and demand record.
			for (Iterator i = colInv.iterator(); i.hasNext();) {
				YFS_INVENTORY_MAIN_STRUCT itemInvStruct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
				itemInvStruct.bIsSupplyDemandPreProcessed = true;
				if (itemInvStruct.colSupply == null) {
					itemInvStruct.colSupply = new ArrayList();
				}
				if (itemInvStruct.colDemand == null) {
					itemInvStruct.colDemand = new ArrayList();
				}
				if (bLoadAcrossMultipleVendors) {
					readSupplyAndDemand(oEnv, itemInvStruct);
				}
				// The sizes are taken once after any per-item read, so the loops cover the records
				// loaded by then.
				int sizeOfSupplyList = itemInvStruct.colSupply.size();
				int sizeOfDemandList = itemInvStruct.colDemand.size();
				for (int index1 = 0; index1 < sizeOfSupplyList; index1++) {
					YFS_Inventory_Supply oSupply = 
						(YFS_Inventory_Supply) itemInvStruct.colSupply.get(index1);
					oSupply.setInvItem(itemInvStruct.oInventoryItem);
				}
				for (int index2 = 0; index2 < sizeOfDemandList; index2++) {
					YFS_Inventory_Demand oDemand = 
						(YFS_Inventory_Demand) itemInvStruct.colDemand.get(index2);
					oDemand.setInvItem(itemInvStruct.oInventoryItem);
				}
			}
			// Excluded structs are added last and stay unflagged.
			colInv.addAll(colExcluded);
			for (Iterator i = colNoInv.iterator(); i.hasNext();) {
				((YFS_INVENTORY_MAIN_STRUCT) i.next()).bIsSupplyDemandPreProcessed = true;
			}
		} finally {
			cat.endTimer("loadSupplyAndDemandAcrossMultipleItems");
		}
	}

	/**
	 * A null or empty list does nothing. Otherwise supply is read for one node, with the first
	 * struct as model for all of them.
	 */
	public void readSupplyForIdleAssets(YFSContext oEnv, List colInvItems, String sShipNode) {
		if (colInvItems != null && colInvItems.size() > 0) {
			List colShipNodes = new ArrayList(1);
			colShipNodes.add(sShipNode);
			readSupply(oEnv, (YFS_INVENTORY_MAIN_STRUCT) colInvItems.get(0), colInvItems, colShipNodes);
		}
	}

	/**
	 * Builds the list of promisable supplies for the item from its
	 * supplies and demands.
	 */
	public List getPromisableSupplyList(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, boolean bReadOnlyMode) {

		cat.beginTimer("getPromisableSupplyList");
		List colReturnedSupply = null;
		// The flag stays set on the struct after the call and is visible to the helpers it calls.
		oInv.bForGetPromisableSupplyList = true;
		if (YFCLogManager.verboseEnabled) {
			cat.verbose(" : " + oInv);
		}
		try {

			cat.beginTimer("readingItemDetails");
			// Skipped when the batch loader already ran setItemDetails for this struct.
			if (!oInv.bIsSupplyDemandPreProcessed) {
				setItemDetails(oEnv, oInv);
			}
			cat.endTimer("readingItemDetails");

			if (oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate)
					&& oInv.bIgnoreDemandEndDate) {
				shiftHorizonDateToReqDateConditionally(
						oInv, oInv.tRequiredCancelDate, true);
			}
			/*
			 * If Requested Ship Date is after normal demand window
			 * create infinite supply in a new window to be created
			 * for the requested ship date plus 1. This is done
			 * no matter whether the item exists or not.
			 */
			if (oInv.tRequiredShipDate.after(oInv.tMinDemandEndDate)) {
				cat.debug(" Creating Infinite Supply for Inventory Item [" + oInv.sInventoryItemKey + "]");
				colReturnedSupply = createInfiniteSupplyForDate(
					oEnv, oInv, YDate.newDate(oInv.tRequiredShipDate, 1));
			} else {
				try {
					// Read-only mode fetches the inventory item without locking. When none exists
					// and the cancel date lies beyond the demand window, infinite supply is built
					// first.
					if (bReadOnlyMode) {
						oInv.oInventoryItem = getInventoryItem(oEnv, oInv);
						if (oInv.oInventoryItem == null
								&& oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate)) {
							colReturnedSupply = createInfiniteSupplyForDate(
								oEnv, oInv, YDate.newDate(oInv.tRequiredCancelDate, 1));
						}
					} else {
						lockInventoryItem(oEnv, oInv);
					}
					// Required quantity is reset to zero before reading, so none of the supply is
					// held back for this request.
					oInv.dRequiredQty = 0;
					colReturnedSupply = 
						readAvailabilityForPromisableSupply(oEnv, oInv, colReturnedSupply);
				} catch (YFCDBException e) {
					// Only a failure flagged during the lock-and-register step is retried. The
					// flag is cleared before the recursive call, so a second failure is rethrown
					// unless the flag is set again.
					if (!oInv.bFailedDuringlockInvItemAndRegisterTime) {
						throw e;
					}
					logHotSkuExtraMessage(
						"Timeout occurs while reading availability for item : " +
						oInv.oInventoryItem.getInventory_Item_Key());
					readAvailabilityForPromisableSupply(oEnv, oInv, colReturnedSupply);
					oInv.bFailedDuringlockInvItemAndRegisterTime = false;
					colReturnedSupply = getPromisableSupplyList(
						oEnv, oInv, bReadOnlyMode);
				}
			}
			if (colReturnedSupply != null && cat.isDebugEnabled()) {
				cat.debug("\n** Collection of Available Supplies **");
				printSupplies(colReturnedSupply);
				cat.debug("*****************************\n");
			}
		} finally {
			cat.endTimer("getPromisableSupplyList");
		}
		return colReturnedSupply;
	}

	/**
	 * Existing demands are processed before the supply list is prepared. The list passed in is
	 * replaced by the prepared list, and infinite supply for the cancel date plus one day is
	 * appended when that date lies past the demand window.
	 */
	private static List readAvailabilityForPromisableSupply(
			YFSContext oEnv, 
			YFS_INVENTORY_MAIN_STRUCT oInv, 
			List colReturnedSupply) {

		processExistingDemands(oEnv, oInv);
		cat.beginTimer("afterProcessing");
		try {
			colReturnedSupply = prepareSupplyListForPromising(oEnv, oInv);

			if (oInv.tRequiredCancelDate.after(oInv.tMinDemandEndDate)) {
				List colReturnedSupply2 = createInfiniteSupplyForDate(
					oEnv, oInv, YDate.newDate(oInv.tRequiredCancelDate, 1));
				colReturnedSupply.addAll(colReturnedSupply2);
			}

			/**
			 * Update HotSKU
			 */
			if (YFSAvailHotSkuManager.bUseHotSKUFeature && 
				oInv.oInventoryItem != null) {
				// Sorting uses the supplies' natural order and happens only under FEFO matching,
				// before the list is registered with the hot SKU cache.
				if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
					Collections.sort(colReturnedSupply);
				}
				// Passing false keeps nodes whose supply is held externally in the registered node
				// list.
				List colInquiredNodes = getInquiredNodesList(oEnv, oInv, false);

				YFSAvailHotSkuManager.getInstance().registerAvailability(
					oInv.oInventoryItem.getOrganization_Code(), 
					oInv.oInventoryItem.getItem_Id(), 
					oInv.oInventoryItem.getUom(), 
					oInv.oInventoryItem.getProduct_Class(), 
					colReturnedSupply, 
					oInv.sDemandType, 
					colInquiredNodes, 
					oEnv.getDBDate().getYDate());
			}
		} finally {
			cat.endTimer("afterProcessing");
		}
		return colReturnedSupply;
	}

	/**
	 * Node source in order of priority: the struct's single ship node, then its ship node key
	 * list, then the internal nodes of the organization's sourcing setup. The sourcing setup is
	 * used only when neither b45VersionATPCalc nor bAcrossAllDistributionRule is set. Example:
	 * blank ship node, keys [N1, N2, N3], node control on without future supply, control nodes
	 * [N2] gives [N1, N3].
	 */
	private static List getInquiredNodesList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bExcludeNodeWithSupplyKeptExternally) {
		List nodeKeys = new ArrayList();

		// colInvNodeControlNodes is used to remove inventory node control nodes.

		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			// An empty branch: a ship node that keeps its supply externally is left out when
			// asked, and the result is an empty list.
			if (bExcludeNodeWithSupplyKeptExternally && oInv.colExternalSupplyNodeKeys != null && oInv.colExternalSupplyNodeKeys.contains(oInv.sShipNode)) {
				// Node keeps its supply externally; not added
			} else if (oInv.bConsiderInventoryNodeControl
					&& !oInv.bUseFutureSupplyOfInvControlNode) {
				if (!oInv.colInvNodeControlNodes.contains(oInv.sShipNode)) {
					nodeKeys.add(oInv.sShipNode);
				}
			} else {
				nodeKeys.add(oInv.sShipNode);
			}
		} else if (oInv.colShipNodeKeys != null && oInv.colShipNodeKeys.size() > 0) {
			nodeKeys.addAll(oInv.colShipNodeKeys);
		} else if (!(oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule)) {
			YFSSourcingStruct oSourcingStruct = getInstance()
					.getSourcingStructForOrganization(oEnv, oInv,
							oInv.sOrganizationCode, oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				nodeKeys.addAll(oSourcingStruct.mapShipNodeInternal.keySet());
			}
		}

		if (nodeKeys != null && nodeKeys.size() > 0) {
			// Removals apply to the whole collected list, so they also filter the key list and the
			// sourcing nodes, not just the single ship node.
			if (bExcludeNodeWithSupplyKeptExternally && oInv.colExternalSupplyNodeKeys != null && 
					!oInv.colExternalSupplyNodeKeys.isEmpty()) {
				nodeKeys.removeAll(oInv.colExternalSupplyNodeKeys);
			}
			if (oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && 
					!oInv.colInvNodeControlNodes.isEmpty()) {
				nodeKeys.removeAll(oInv.colInvNodeControlNodes);
			}
		}
		return nodeKeys;
	}
	
}
