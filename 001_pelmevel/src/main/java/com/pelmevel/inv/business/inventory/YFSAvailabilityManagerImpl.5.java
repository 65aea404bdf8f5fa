/*
 * Works out which inventory supplies can serve a demand, and which ship nodes can be allocated
 * from, by reading and changing one shared YFS_INVENTORY_MAIN_STRUCT. The supply filter builds a
 * demand from the struct and may first relocate weaker matched demands off soft-assigned supplies.
 * It then keeps only supplies that pass the type, attribute, date and quantity checks. The public
 * entry points rebuild colSupply and colAllocatableNodes from a requested ship node, a
 * distribution rule or a kit's child items, and set dAvailableForDateQty. Struct fields such as
 * bFreeingUpReqTagSupplies, colDemand and the matched-demand allocations change as these methods
 * run.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCInventoryOrgRelationshipStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager
	, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn  {

	/**
	 * One logger shared by every instance; it drives the begin/end timers and the verbose and
	 * debug output.
	 */
	private static YFCLogCategory cat =
		YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	/**
	 * Returns, in their original order, the entries of oInv.colSupply that pass every check. When
	 * oInv.sDemandType is void it is set to RSRV_ORDER, and that value stays on the struct after
	 * the call.
	 */
	private static List prepareSupplyListForPromising(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv) {
		List colReturnedSupply = new ArrayList();
		if (YFCUtils.isVoid(oInv.sDemandType)) {
			oInv.sDemandType = "RSRV_ORDER";
		}
		YFS_Inventory_Demand oDemand =
			getInstance().constructDemandFromInput(oEnv, oInv, oInv.sDemandType);

		// Because && binds tighter than ||, relocation runs when any one of these holds: a tag key
		// is given; the first tag filter has some attribute set; oInv is in its own consumable
		// list; or additional inventory items exist.
		if (!YFCCommon.isVoid(oInv.sInventoryTagKey)
			|| oInv.colTagFilterCriteria != null
				&& oInv.colTagFilterCriteria.size() > 0
				&& !((YFS_Inventory_Tag) oInv
					.colTagFilterCriteria
					.get(0))
					.areAllAttributesEmpty()
			|| oInv.consumableInventoryStructList.size() > 0 && oInv.consumableInventoryStructList.contains(oInv)
			|| !oInv.colAdditionalInvItems.isEmpty()) {
			// A demand with no inventory item takes oInv's item before relocation starts.
			if (YFCCommon.isVoid(oDemand.getInvItem())) {
				oDemand.setInvItem(oInv.oInventoryItem);
			}
			freeUpSupplyForDemandByRelocation(oEnv, oInv, oDemand);
		}
		for (int i = 0; i < oInv.colSupply.size(); i++) {
			YFS_Inventory_Supply oSupply =
				(YFS_Inventory_Supply) oInv.colSupply.get(i);
			boolean bReturn = true;
			if (!validSupplyType(oEnv, oInv, oSupply, oDemand))
				bReturn = false;

			if (bReturn
				&& !validAttributeMatch(oEnv, oInv, oSupply, oDemand))
				bReturn = false;

			// The checks run in order and the first failure rejects the supply. For example, a
			// supply with positive available quantity is still dropped if its first ship date is
			// after the required cancel date. A supply with exactly zero available quantity is
			// kept only when a specific ship node was requested.
			if (bReturn) {
				if (oSupply
					.getFirstShipDate()
					.after(oInv.tRequiredCancelDate))
					bReturn = false;
				else if (
					oSupply
						.getLastAccumulateDate()
						.before(oInv.tRequiredShipDate))
					bReturn = false;
				else if (
					oSupply.getShip_By_Date().before(oInv.tRequiredShipDate))
					bReturn = false;
				else if (
					YFCDoubleUtils.lessThan(oSupply.getAvailableQty(), 0.0))
					bReturn = false;

				else if (
					YFCDoubleUtils.equals(oSupply.getAvailableQty(), 0.0)
						&& YFCUtils.isVoid(oInv.sShipNode))
					bReturn = false;
				else if (
					oInv.tMinShipByDate != null
						&& oSupply.getShip_By_Date().before(oInv.tMinShipByDate))
					bReturn = false;
			}
			if (bReturn)
				colReturnedSupply.add(oSupply);
		}
		return colReturnedSupply;
	}

	/**
	 * Frees soft-assigned quantity on each supply the demand could use. bFreeingUpReqTagSupplies
	 * is true only while this loop runs. After the loop, matched demands from other organizations
	 * are pushed onto oInv.colDemand.
	 */
	private static void freeUpSupplyForDemandByRelocation(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv,
		YFS_Inventory_Demand oDemand) {
		oInv.bFreeingUpReqTagSupplies = true;

		for (Iterator i = oInv.colSupply.iterator(); i.hasNext();) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i.next();
			// free up only if the supply is valid for a demand
			if (validSupplyType(oEnv, oInv, oSupply, oDemand)
				&& validAttributeMatch(oEnv, oInv, oSupply, oDemand)) {
				if (YFCDoubleUtils
					.greaterThan(oSupply.getSoftAssignedQty(), 0.0)) {
					freeUpSupplyByRelocation(oEnv, oInv, oSupply, oDemand);
				}
			}
		}
		oInv.bFreeingUpReqTagSupplies = false;
		getInstance().addDemandsFromOtherOrganizations(oInv);
	}

	/**
	 * Acts only when oInv has consumable structs and its item's organization differs from that of
	 * the consuming struct's item. It then appends to colDemand each matched demand, on any
	 * supply, whose item belongs to an organization other than oInv's. Nothing checks for
	 * duplicates, so a demand matched on two supplies is added twice.
	 */
	private void addDemandsFromOtherOrganizations(YFS_INVENTORY_MAIN_STRUCT oInv) {
		if (oInv.consumableInventoryStructList.size() > 0) {
			if (!YFCCommon.isVoid(oInv.oInventoryItem)
					&& !YFCCommon.isVoid(oInv.consumingInventoryStruct.oInventoryItem)) {
				if (!oInv.oInventoryItem.getOrganization_Code().equals(
						oInv.consumingInventoryStruct.oInventoryItem
								.getOrganization_Code())) {
					for (Iterator i = oInv.colSupply.iterator(); i.hasNext();) {
						YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) i
								.next();
						List colMatchedDemand = oSupply.getColMatchedDemand();
						for (int index = 0; index < colMatchedDemand.size(); index++) {
							YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct) colMatchedDemand
									.get(index);
							YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;
							if (!oMatchedDemand.getInvItem()
									.getOrganization_Code()
									.equals(
											oInv.oInventoryItem
													.getOrganization_Code())) {
								cat.debug("Matched demand being pushed"
										+ oMatchedDemand);
								oInv.colDemand.add(oMatchedDemand);
								cat
										.debug("Matched demand being pushed to organization"
												+ oInv.sOrganizationCode);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * For each matched demand that harderDemand ranks below oDemand, the match quantity is
	 * released and the demand is offered elsewhere. The allocation is then restored, and only what
	 * was actually placed elsewhere is taken off the match record. Returns the sum of those placed
	 * amounts.
	 */
	private static double freeUpSupplyByRelocation(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv,
		YFS_Inventory_Supply oSupply,
		YFS_Inventory_Demand oDemand) {

		List colMatchedDemand = oSupply.getColMatchedDemand();
		double dTotalRelocated = 0.0;

		for (int i = 0; i < colMatchedDemand.size(); i++) {
			YFSInventoryMatchStruct oMatchRecord =
				(YFSInventoryMatchStruct) colMatchedDemand.get(i);
			YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;
			if (harderDemand(oEnv, oDemand, oMatchedDemand, oInv)) {
				double dMovedTemp = oMatchRecord.dQuantity;
				//Temporarily release the quantity matched against this supply.
				oMatchedDemand.setAllocatedQty(
					oMatchedDemand.getAllocatedQty() - dMovedTemp);

				// This is the allocation after the release, so the rise seen after
				// processSpecificDemand is what found a home elsewhere. For example, with 10
				// allocated and a match of 4, the temporary value is 6. If processing lifts it to
				// 9, then dRelocated is 3, the allocation goes back to 10, and 3 is deallocated
				// from the record.
				double dOldAllocatedQty = oMatchedDemand.getAllocatedQty();
				// With consumable structs, the demand goes only to the relationship entry whose
				// consuming org equals the demand item's org. Even then, it goes there only if
				// that entry lists oInv's item org as consumable. Otherwise nothing is relocated
				// and dRelocated is 0.
				if (oInv.consumableInventoryStructList.size() > 0) {
					YSCInventoryOrgRelationshipStruct vmiStructToProcess = null;

					// Getting the YSCInventoryOrgRelationshipStruct for the organization where the demand is coming from.
					int size = oInv.relationMappingListOfStructs.size();
					for (int index = 0; index < size; index++) {
						YSCInventoryOrgRelationshipStruct vmiStruct =
							(YSCInventoryOrgRelationshipStruct) oInv.relationMappingListOfStructs.get(index);
						if (vmiStruct.sConsumingInventoryOrg.equals(
							oMatchedDemand.getInvItem().getOrganization_Code())) {
							vmiStructToProcess = vmiStruct;
							break;
						}
					}

					//Executing the process only if the supply is in the organization mapped to the one from where the excess demand is coming from.
					if ((!YFCCommon.isVoid(vmiStructToProcess))
						&& vmiStructToProcess.consumableOrgList.contains(oInv.oInventoryItem.getOrganization_Code())) {

						List consumableStructList = vmiStructToProcess.oInv.consumableInventoryStructList;
						List listOrderingPriorityOfRelocation =
							setStructPriorityForRelocation(oInv, consumableStructList);

						// Structs are tried in the priority order built below, stopping as soon as
						// the demand has no remaining quantity.
						for (int iIndex = 0;
							iIndex < listOrderingPriorityOfRelocation.size();
							iIndex++) {
							YFS_INVENTORY_MAIN_STRUCT structWhereExcessDemandBeingPassed =
								(YFS_INVENTORY_MAIN_STRUCT) listOrderingPriorityOfRelocation.get(iIndex);
							processSpecificDemand(
								oEnv,
								structWhereExcessDemandBeingPassed,
								oMatchedDemand,
								3);
							if (oMatchedDemand.getRemainingQty() == 0.0) {
								break;
							}
						}
					}
				}
				else {
					processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);
				}

				double dRelocated =
					oMatchedDemand.getAllocatedQty() - dOldAllocatedQty;
				// Adds the released quantity back onto the pre-processing allocation, so any
				// amount placed elsewhere is not counted here.
				oMatchedDemand.setAllocatedQty(dOldAllocatedQty + dMovedTemp);
				// Never relocate more than was released.
				if (YFCDoubleUtils.greaterThan(dRelocated, dMovedTemp))
					dRelocated = dMovedTemp;

				// release the relocated quantity from the match record
				deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);
				dTotalRelocated += dRelocated;
				// Once a record's whole quantity has been relocated, and only when there are no
				// consumable structs, the index steps back so position i is looked at again.
				if (YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity) && oInv.consumableInventoryStructList.size() <= 0)
					i--;
			}
		}
		return dTotalRelocated;
	}

	/**
	 * Sorts the given list in place by ascending noOfInvOrgRelationships, which also reorders the
	 * caller's list. Structs with zero relationships are left out. The first struct whose
	 * inventory org matches oInv's is moved to the end. For example, sorted [A(0), B(1, caller
	 * org), C(2), D(3)] gives [C, D, B].
	 */
	private static List setStructPriorityForRelocation(YFS_INVENTORY_MAIN_STRUCT oInv, List consumableStructList) {

		Collections.sort(consumableStructList, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				int i1 = ((YFS_INVENTORY_MAIN_STRUCT) o1).noOfInvOrgRelationships;
				int i2 = ((YFS_INVENTORY_MAIN_STRUCT) o2).noOfInvOrgRelationships;
				// Uses compareTo instead of subtraction, so the result's sign stays right for any
				// two int values.
				return new Integer(i1).compareTo(new Integer(i2));

			}
		});

		List orderOfStructsForRelocationList = new ArrayList();

		Map structPrioritizationMap = new HashMap();
		int iKey = 0;
		boolean bCallerStructFound = false;
		YFS_INVENTORY_MAIN_STRUCT callerStruct = null;

		for (int i = 0; i < consumableStructList.size(); i++) {
			YFS_INVENTORY_MAIN_STRUCT structWhereExcessDemandBeingPassed = (YFS_INVENTORY_MAIN_STRUCT) consumableStructList.get(i);
			if (structWhereExcessDemandBeingPassed.noOfInvOrgRelationships == 0)
				continue;

			if (!bCallerStructFound
					&& YFCUtils
							.equals(
									structWhereExcessDemandBeingPassed.oInventoryOrganization
											.getOrganization_Code(),
									oInv.oInventoryOrganization
											.getOrganization_Code())) {

				callerStruct = structWhereExcessDemandBeingPassed;
				bCallerStructFound = true;
			}
			else {
				iKey++;
				int m = iKey;
				structPrioritizationMap.put(new Integer(m),
						structWhereExcessDemandBeingPassed);
			}

		}

		//Setting the priority of relocation of the caller VMI visible org to the last
		int lastKey = iKey + 1;
		structPrioritizationMap.put(new Integer(lastKey), callerStruct);

		// Keys run from 1 to lastKey with no gaps, so reading them in order rebuilds the priority
		// sequence with the caller struct last.
		for (int index = 0; index < lastKey; index++) {

			if (structPrioritizationMap.keySet().contains(new Integer(index + 1))) {
				orderOfStructsForRelocationList.add((YFS_INVENTORY_MAIN_STRUCT) structPrioritizationMap.get(new Integer(index + 1)));
        }
		}

		return orderOfStructsForRelocationList;
	}

	/**
	 * Node scope is the requested ship node, else the given node keys, else the nodes of the
	 * organization's sourcing struct. The Set removes repeated keys.
	 */
	private static List createInfiniteSupplyForDate(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv,
		YDate newDate) {
		Set shipNodeKeys = new HashSet();
		List colReturnedSupply = new ArrayList();
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			shipNodeKeys.add(oInv.sShipNode);
		}
		else if (oInv.colShipNodeKeys != null && oInv.colShipNodeKeys.size() > 0) {
			shipNodeKeys.addAll(oInv.colShipNodeKeys);
		}
		else {
			YFSSourcingStruct oSourcingStruct =
				getInstance().getSourcingStructForOrganization(
					oEnv,
					oInv,
					oInv.sOrganizationCode,
					oInv.sDistributionRuleId);
			if (oSourcingStruct.mapShipNodeInternal != null) {
				shipNodeKeys.addAll(
					oSourcingStruct.mapShipNodeInternal.keySet());
			}
		}
		YDate tHorizonDate = null;
		for (Iterator i = shipNodeKeys.iterator(); i.hasNext();) {

			String sShipNode = (String) i.next();
			// Reset on every node, so one node's horizon never carries over to the next.
			tHorizonDate = null;
			if(!oInv.mapNodeHorizonDate.isEmpty())
				tHorizonDate = (YDate) (oInv.mapNodeHorizonDate).get(sShipNode);
			// With a stored horizon, supply starts the day after it, and the node is skipped when
			// newDate falls before that day. With no stored horizon, supply starts the day after
			// the demand end date.
			if (!YFCCommon.isVoid(tHorizonDate)) {
				tHorizonDate = YDate.newDate(tHorizonDate, 1);
				if (newDate.before(tHorizonDate))
					continue;
			}
			else
				tHorizonDate = YDate.newDate(oInv.tDemandEndDate, 1);
			// Nodes listed in colInvNodeControlNodes get no supply here.
			if (!(oInv.colInvNodeControlNodes.contains(sShipNode))) {
				List colSupply =
					constructSupplyListFromShipNode(
						oEnv,
						oInv,
						sShipNode,
						tHorizonDate);
				colReturnedSupply.addAll(colSupply);
			}
		}
		return colReturnedSupply;
	}
	/**
	 * Loads item details and may pull the horizon back. It then locks the item, builds the demand
	 * (defaulting the type to ALLOCATED), checks availability and copies the allocated quantity
	 * into the result fields. The timer is closed even when a step throws.
	 */
	public void getAllocatableInventory(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getAllocatableInventory");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose(" : " + oInv);
		}
		try {
			setItemDetails(oEnv, oInv);
			//pull the horizon back to the required ship date when it is before the demand end date and the end date is ignored
			if ((oInv.tRequiredShipDate).before(oInv.tDemandEndDate)
					&& oInv.bIgnoreDemandEndDate)
				shiftHorizonDateToReqDateConditionally(oInv, oInv
						.tRequiredShipDate, false);
			lockInventoryItem(oEnv, oInv);

			if (YFCUtils.isVoid(oInv.sDemandType)) {
				oInv.sDemandType = "ALLOCATED";
			}
			YFS_Inventory_Demand oNewDemand =
				getInstance().constructDemandFromInput(
					oEnv,
					oInv,
					oInv.sDemandType);
			checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
			// Both the reserved quantity and the available-for-date quantity take the demand's
			// allocated quantity as set by the availability check.
			oInv.dQtyReserved = oNewDemand.getAllocatedQty();
			oInv.dAvailableForDateQty = oNewDemand.getAllocatedQty();
			makeAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
		}
		finally {
			cat.endTimer("getAllocatableInventory");
		}
	}

	/**
	 * Rebuilds both lists from scratch: one supply for a requested ship node, otherwise one per
	 * node of the distribution rule. tToday is filled from the database date only in the ship-node
	 * branch. The available quantity is set to Integer.MAX_VALUE, not computed.
	 */
	public void getAllocatableNodesFromDistribution(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getAllocatableNodesFromDistribution");
		if (YFCLogManager.verboseEnabled)
			cat.verbose(" : " + oInv);

		try {
			// Reset the supply and allocatable node lists.
			oInv.colSupply = new ArrayList();
			oInv.colAllocatableNodes = new ArrayList();
			YFS_Inventory_Supply oSupply = null;

			if (!YFCUtils.isVoid(oInv.sShipNode)) {
				if (oInv.tToday == null)
					oInv.tToday = oEnv.getDBDate().getYDate();
				oSupply = constructSupplyFromShipNode(oEnv, oInv, oInv.sShipNode, null);
				addSupplyForAllocate(oEnv, oInv, oInv.colAllocatableNodes, oSupply);
				oInv.colSupply.add(oSupply);
			}
			else {
				setItemDetails(oEnv, oInv);
				makeAllocatableMapFromDistribution(oEnv, oInv);
			}
			oInv.dAvailableForDateQty = Integer.MAX_VALUE;
		}
		finally {
			cat.endTimer("getAllocatableNodesFromDistribution");
		}
	}

	/**
	 * Builds one supply per item ship node of the sourcing struct and fills its priority from that
	 * same list. Each supply goes into both colAllocatableNodes and colSupply.
	 */
	private static void makeAllocatableMapFromDistribution(
		YFSContext oEnv,
		YFS_INVENTORY_MAIN_STRUCT oInv) {

		// Reset the supply and allocatable node lists.
		oInv.colSupply = new ArrayList();
		oInv.colAllocatableNodes = new ArrayList();
		YFS_Inventory_Supply oSupply = null;
		YFS_Item_Ship_Node oItemShipNode = null;
		YFSSourcingStruct oSourcingStruct =
			getInstance().getSourcingStructForOrganization(
				oEnv,
				oInv,
				oInv.sOrganizationCode,
				oInv.sDistributionRuleId);

		for (int i = 0; i < oSourcingStruct.colItemShipNode.size(); i++) {
			oItemShipNode =
				(YFS_Item_Ship_Node) oSourcingStruct.colItemShipNode.get(i);
			oSupply =
				constructSupplyFromShipNode(
					oEnv,
					oInv,
					oItemShipNode.getShipnode_Key(),
					null);
			fillSupplyPriority(oEnv, oSupply, oSourcingStruct.colItemShipNode);
			addSupplyForAllocate(
				oEnv,
				oInv,
				oInv.colAllocatableNodes,
				oSupply);
			oInv.colSupply.add(oSupply);
		}
	}

	/**
	 * In the ship-node branch, colSupply is not reset and tToday is not filled. Otherwise each
	 * child's allocatable nodes are computed, and the first child's nodes become the candidate
	 * nodes for the kit.
	 */
	public void getKitAllocatableNodesFromDistribution(YFSContext oEnv, List colKitItem, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getKitAllocatableNodesFromDistribution");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose(" : " + oInv);
		}
		try {
			YFS_Inventory_Supply oSupply = null;
			oInv.colAllocatableNodes = new ArrayList();
			// Caller still giving a ship node.. Short cut
			if (!YFCUtils.isVoid(oInv.sShipNode)) {
				oSupply = constructSupplyFromShipNode(oEnv, oInv, oInv.sShipNode, null);
				addSupplyForAllocate(oEnv, oInv, oInv.colAllocatableNodes, oSupply);
			}
			else {
				fillParentInv(oEnv, oInv, colKitItem, false);
				for (int i = 0; i < oInv.colChildInv.size(); i++) {
					YFS_INVENTORY_MAIN_STRUCT oChildInv =
						(YFS_INVENTORY_MAIN_STRUCT) oInv.colChildInv.get(i);
					makeAllocatableMapFromDistribution(oEnv, oChildInv);
				}
				// With no child items the method returns early, before dAvailableForDateQty is
				// set.
				if (oInv.colChildInv.size() <= 0)
					return;
				// Since a node is kept only when every child has it, the first child's list
				// already holds every possible kit node.
				List colDriver = ((YFS_INVENTORY_MAIN_STRUCT) oInv.colChildInv.get(0)).colAllocatableNodes;
				for (int i = 0; i < colDriver.size(); i++) {
					String sShipNode = ((YFSAllocateItemShipNode) colDriver.get(i)).getShipNodeKey();
					addKitShipNodeToAllocatableNode(oEnv, oInv, sShipNode);
				}
			}
			oInv.dAvailableForDateQty = Integer.MAX_VALUE;
		}
		finally {
			cat.endTimer("getKitAllocatableNodesFromDistribution");
		}
	}

	/**
	 * Adds sShipNode for the kit only when every child lists it among its allocatable nodes, and
	 * the search stops at the first child that does not. The kit's priority is the lowest of the
	 * children's priorities for that node. For example, child priorities 3 and 5 give the kit a
	 * priority of 3.
	 */
	private static void addKitShipNodeToAllocatableNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, String sShipNode) {
		boolean bFound = true;
		// Starts high so that the first child's priority lowers it.
		double dKitPriority = 9999999;
		double dPriority = 9999999;
		YFS_Inventory_Supply oSupply = null;
		YFSAllocateItemShipNode oAllocateItemShipNode = null;
		for (int i = 0; i < oParentInv.colChildInv.size() && bFound; i++) {
			YFS_INVENTORY_MAIN_STRUCT oChildInv =
				(YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
			bFound = false;
			dPriority = 9999999;
			for (int j = 0; j < oChildInv.colAllocatableNodes.size(); j++) {
				oAllocateItemShipNode =
					(YFSAllocateItemShipNode) oChildInv
						.colAllocatableNodes
						.get(
						j);
				if (YFCUtils
					.equals(oAllocateItemShipNode.getShipNodeKey(), sShipNode)) {
					bFound = true;
					dPriority = oAllocateItemShipNode.getPriority();

					break;
				}
			}
			if (bFound && YFCDoubleUtils.greaterThan(dKitPriority, dPriority))
				dKitPriority = dPriority;
		}
		if (bFound) {
			oSupply =
				constructSupplyFromShipNode(
					oEnv,
					oParentInv,
					sShipNode,
					null);
			oSupply.setPriority(dKitPriority);
			addSupplyForAllocate(
				oEnv,
				oParentInv,
				oParentInv.colAllocatableNodes,
				oSupply);
		}
	}

}
