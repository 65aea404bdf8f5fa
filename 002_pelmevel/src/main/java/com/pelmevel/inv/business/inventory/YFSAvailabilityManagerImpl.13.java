package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager,
		YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors,
		YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSAvailabilityManagerImpl.class);

	private double allocateByRelocation(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply,
			YFS_Inventory_Demand oDemand) {
		double dAllocatedQty = 0.0D;

		List colMatchedDemand = oSupply.getColMatchedDemand();

		double dAllocateQty = 0.0D;
		int iReallocationCounter = 0;
		// Stops once the demand has no remaining quantity or the match list is used up.
		for (int i = 0; (i < colMatchedDemand.size())
				&& (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0.0D)); i++) {
			YFSInventoryMatchStruct oMatchRecord = (YFSInventoryMatchStruct) colMatchedDemand
					.get(i);
			YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;
			// Bumping applies only when the requesting demand has a strictly smaller priority
			// number and the item allows bumping lower priority demand.
			if ((higherPriorirtyDemand(oEnv, oDemand, oMatchedDemand))
					&& (oInv.bBumpLowerPriority)) {
				// The whole remaining need of the requesting demand is released from the matched
				// demand.
				double dRelocated = oDemand.getRemainingQty();

				deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);

				// the match record is removed once fully deallocated, so stay on this index
				if (YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity)) {
					i--;
				}

				dAllocateQty += oSupply.addDemand(oEnv, oDemand);

				// The bumped demand is processed again so it can look for other supply after
				// losing quantity here.
				processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);

				// The counter rises once per pass, including passes that revisit an index. When it
				// exceeds getMaxReallocationCount(), the details are logged and the quantity
				// allocated so far is returned, leaving the demand partly filled.
				if (iReallocationCounter > getMaxReallocationCount()) {
					StringBuilder sb = new StringBuilder(
							"MAX_REALLOCATION_REACHED2");

					sb.append(" InventoryItemKey: ").append(oInv.sInventoryItemKey);
					sb.append(" OrganizationCode: ").append(oInv.sOrganizationCode);
					sb.append(" ItemID: ").append(oInv.sItemId);
					sb.append(" UOM: ").append(oInv.sUOM);
					sb.append(" PC: ").append(oInv.sProductClass);
					sb.append(" InventoryTagKey: " + oInv.sInventoryTagKey);
					sb.append(" OrderReference: " + oInv.sOrderReference);
					sb.append(" RelocatedQty Check (").append(dRelocated)
							.append(") vs Actual (").append(dRelocated).append(')');
					sb.append(" MatchedDemandQty Check (").append(oMatchRecord.dQuantity)
							.append(") vs Actual (").append(oMatchRecord.dQuantity)
							.append(')');

					cat.info(sb.toString());

					return dAllocateQty;
				}
			}
			else if (harderDemand(oEnv, oDemand, oMatchedDemand, oInv)) {
				// The quantity that can move is the smallest of the matched demand's allocation,
				// the requesting demand's remaining need and this match record. Example: 10, 4 and
				// 6 give 4.
				double dMovedTemp = oMatchedDemand.getAllocatedQty();
				if (YFCDoubleUtils.greaterThan(dMovedTemp, oDemand.getRemainingQty()))
					dMovedTemp = oDemand.getRemainingQty();

				if (YFCDoubleUtils.greaterThan(dMovedTemp, oMatchRecord.dQuantity)) {
					dMovedTemp = oMatchRecord.dQuantity;
				}

				// The matched demand's allocation is lowered by the moved quantity so
				// processSpecificDemand can place that much elsewhere. The rise it causes is
				// dRelocated, and line 110 restores the original total. Example: allocated 10,
				// moved 4 gives 6; if 3 is found elsewhere it reads 9, dRelocated is 3, and it is
				// reset to 10 before 3 is taken off this supply.
				oMatchedDemand.setAllocatedQty(YFCDoubleUtils.roundOff(oMatchedDemand
						.getAllocatedQty()
						- dMovedTemp, 4));

				double dOldAllocatedQty = oMatchedDemand.getAllocatedQty();

				processSpecificDemand(oEnv, oInv, oMatchedDemand, 3);

				double dRelocated = oMatchedDemand.getAllocatedQty() - dOldAllocatedQty;

				oMatchedDemand.setAllocatedQty(dOldAllocatedQty + dMovedTemp);

				// Never take back more from this supply than was offered for moving.
				if (YFCDoubleUtils.greaterThan(dRelocated, dMovedTemp)) {
					dRelocated = dMovedTemp;
				}

				deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);

				if (YFCDoubleUtils.greaterThanEqualTo(dRelocated, oMatchRecord.dQuantity)) {
					// Same index rule as in the bump branch: a fully released match record leaves
					// the list.
					i--;
				}

				dAllocateQty += oSupply.addDemand(oEnv, oDemand);

				if (iReallocationCounter > getMaxReallocationCount()) {
					StringBuilder sb = new StringBuilder(
							"MAX_REALLOCATION_REACHED2");

					sb.append(" InventoryItemKey: ").append(oInv.sInventoryItemKey);
					sb.append(" OrganizationCode: ").append(oInv.sOrganizationCode);
					sb.append(" ItemID: ").append(oInv.sItemId);
					sb.append(" UOM: ").append(oInv.sUOM);
					sb.append(" PC: ").append(oInv.sProductClass);
					sb.append(" InventoryTagKey: " + oInv.sInventoryTagKey);
					sb.append(" OrderReference: " + oInv.sOrderReference);
					sb.append(" RelocatedQty Check (").append(dRelocated)
							.append(") vs Actual (").append(dRelocated).append(')');
					sb.append(" MatchedDemandQty Check (").append(oMatchRecord.dQuantity)
							.append(") vs Actual (").append(oMatchRecord.dQuantity)
							.append(')');

					cat.info(sb.toString());

					return dAllocateQty;
				}
			}
			iReallocationCounter++;
		}

		return dAllocateQty;
	}

	/**
	 * Returns true only when oDemand's priority number is strictly smaller; equal priorities do
	 * not bump.
	 */
	private boolean higherPriorirtyDemand(YFSContext oEnv,
			YFS_Inventory_Demand oDemand, YFS_Inventory_Demand oOtherDemand) {
		if (oDemand.getDemandPriority(oEnv) < oOtherDemand
				.getDemandPriority(oEnv)) {
			return true;
		}

		return false;
	}

	/**
	 * Scores how specific each demand is: ship node 10, tag 5, segment 1. The requesting demand
	 * can also get 20 in the cross-organization consumable case. Ties return false. Example: node
	 * plus segment (11) beats tag only (5).
	 */
	protected boolean harderDemand(YFSContext oEnv,
			YFS_Inventory_Demand oDemand, YFS_Inventory_Demand oOtherDemand,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		int demandPriority = 0;
		int otherDemandPriority = 0;

		// The 20-point bonus needs a non-empty consumable list and differing organizations. The
		// other demand must belong to the consuming item's organization, and the requesting demand
		// to this item's organization.
		if (oInv.consumableInventoryStructList.size() > 0) {
			// Fills in the requesting demand's inventory item when it has none, so the
			// organization check can run.
			if (YFCCommon.isVoid(oDemand.getInvItem())) {
				oDemand.setInvItem(oInv.oInventoryItem);
			}

			if ((oDemand.getInvItem() != null)
					&& (!(oOtherDemand.getInvItem().getOrganization_Code()
							.equals(oDemand.getInvItem()
									.getOrganization_Code())))
					&& (oOtherDemand
							.getInvItem()
							.getOrganization_Code()
							.equals(oInv.consumingInventoryStruct.oInventoryItem
									.getOrganization_Code()))
					&& (oDemand
							.getInvItem()
							.getOrganization_Code()
							.equals(oInv.oInventoryItem.getOrganization_Code())))

			{
				demandPriority += 20;
			}

		}

		if (!(YFCUtils.isVoid(oOtherDemand.getShipnode_Key()))) {
			otherDemandPriority += 10;
		}

		if ((!(YFCUtils.isVoid(oOtherDemand.getInventory_Tag_Key())))
				|| ((oOtherDemand.getTagFilterCriteria() != null)
						&& (oOtherDemand.getTagFilterCriteria().size() > 0) && (!(((YFS_Inventory_Tag) oInv.colTagFilterCriteria
						.get(0)).areAllAttributesEmpty())))) {
			otherDemandPriority += 5;
		}

		if (!(YFCUtils.isVoid(oOtherDemand.getSegment()))) {
			otherDemandPriority++;
		}

		if (!(YFCUtils.isVoid(oDemand.getShipnode_Key()))) {
			demandPriority += 10;
		}

		if ((!(YFCUtils.isVoid(oDemand.getInventory_Tag_Key())))
				|| ((oDemand.getTagFilterCriteria() != null)
						&& (oDemand.getTagFilterCriteria().size() > 0) && (!(((YFS_Inventory_Tag) oInv.colTagFilterCriteria
						.get(0)).areAllAttributesEmpty())))) {
			demandPriority += 5;
		}

		if (!(YFCUtils.isVoid(oDemand.getSegment()))) {
			demandPriority++;
		}

		if (YFCDoubleUtils.greaterThan(demandPriority, otherDemandPriority)) {
			return true;
		}

		return false;
	}

	/**
	 * Only the quantity actually removed from the supply counts. It is added to the expired total
	 * when the supply's ship-by date is before today.
	 */
	private void deAllocateQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
			YFSInventoryMatchStruct oMatchRecord, double dQty) {
		double dDeAllocatedQty = oMatchRecord.oMatchedSupply.removeDemandQty(
				oEnv, oMatchRecord, dQty);

		if (oMatchRecord.oMatchedSupply.getShip_By_Date().before(oInv.tToday))
			oInv.dTotalExpiredSupply += dDeAllocatedQty;
	}

	/**
	 * Builds the supply where clause and loads supply into oInv.colSupply, or into each item in
	 * multi-item mode. The returned builder is what was queried, or an empty one when nothing was
	 * read.
	 */
	protected PLTQueryBuilder readSupply(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems,
			Collection colShipNodes) {
		cat.beginTimer("AvailManager:readSupply");
		int iWhereClauseItemIndex = 0;
		boolean hasInvItemList = colInvItems != null;
		try {
			boolean bIsMultiItemMode = hasInvItemList;

			String inClauseThreshold = YFSSystem.getProperty(oInv.sEnterpriseCode + "." + "yfs.shipnodeinclause.threshold");
			if(YFCCommon.isVoid(inClauseThreshold)){
				inClauseThreshold = "999";
			}
			// The parsed value is not kept. A non-numeric property value still throws
			// NumberFormatException here.
			Integer.parseInt(inClauseThreshold);

			PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

			PLTQueryBuilder qInventoryItemBldr = new PLTQueryBuilder(false);
			oInv.colSupply = new ArrayList();

			// With no inventory item in single-item mode, the item keeps an empty supply list and
			// an empty builder is returned.
			if ((oInv.oInventoryItem == null) && (!(bIsMultiItemMode))) {
				return new PLTQueryBuilder(false);
			}

			if (!(bIsMultiItemMode)) {
				qInventoryItemBldr
						.appendWHERE()
						.appendString(
								"INVENTORY_ITEM_KEY",
								"=",
								oInv.oInventoryItem
										.getInventory_Item_Key());
			}
			else {
				createInventoryItemWhereClauseForList(colInvItems,
						qInventoryItemBldr);
			}

			// Lower ETA bound is today minus the past-due supply days, so 3 days gives today minus
			// 3. Supply with ETA at LOW_DATE is always included.
			YDate tTempDate = YDate.newDate(oInv.tToday,
					(int) (-1L * oInv.oAtpRule.getPast_Due_Supply_Days()));

			qBldr.appendAND().appendOpenParenthesis();
			qBldr.appendYDate("ETA", "=", YFCDate.LOW_DATE);
			qBldr.appendOR().appendYDate("ETA", ">=", tTempDate);
			qBldr.appendCloseParenthesis();

			qBldr.appendAND().appendYDate("ETA", "<=",
							oInv.tDemandEndDate);

			Collection nodeKeys = null;
			PLTQueryBuilder shipNodeClauseBldr = new PLTQueryBuilder(false);

			// Multi-item mode takes the node clause from the passed node collection; single-item
			// mode derives it from oInv.
			if(bIsMultiItemMode)
				shipNodeClauseBldr = getShipNodeWhereClauseForCol(oEnv,
							colShipNodes, oInv);
			else{
				nodeKeys = getShipNodeKeysForWhereClause(oEnv, oInv, true);
				shipNodeClauseBldr = getShipNodeWhereClause(oEnv, oInv, true);
			}

			PLTQueryBuilder sShipNodeNotInClauseBldr = new PLTQueryBuilder(
					false);

			if(shipNodeClauseBldr.hasQueryAdded()){
				qBldr.appendAND().appendQueryBuilder(shipNodeClauseBldr);
			}
			else if ((oInv.b45VersionATPCalc) || (oInv.bAcrossAllDistributionRule )) {

				// With no node clause, nodes are excluded only under inventory node control
				// without future supply of controlled nodes, or when external supply nodes exist.
				if(((oInv.bConsiderInventoryNodeControl) && (!(oInv.bUseFutureSupplyOfInvControlNode))
						&& (oInv.colInvNodeControlNodes.size() > 0)) || (oInv.colExternalSupplyNodeKeys != null)){
					sShipNodeNotInClauseBldr = getShipNodeNotInClause(oEnv, oInv,
							false, true);
					qBldr.appendQueryBuilder(sShipNodeNotInClauseBldr);
				}
			}



			boolean considerUnsegmented = false;

			if (!(oInv.bConsiderAllSegments)) {
				qBldr.appendAND().appendOpenParenthesis();

				appendSegmentToWhereClause(oEnv, qBldr, oInv,
						oInv.bUseEnhancedSegmentBasedAllocation);
				qBldr.appendCloseParenthesis();
			}

			PLTQueryBuilder qSupplyBuilder = new PLTQueryBuilder(false);
			qSupplyBuilder.appendQueryBuilder(qInventoryItemBldr);
			qSupplyBuilder.appendQueryBuilder(qBldr);

			// When this holds, no supply is read. The item gets an empty supply list and an empty
			// builder is returned.
			if ((!(shipNodeClauseBldr.hasQueryAdded()))
					&& (!(sShipNodeNotInClauseBldr.hasQueryAdded()))
					&& ((shipNodeClauseBldr.hasQueryAdded())
							|| (sShipNodeNotInClauseBldr.hasQueryAdded()) || ((!(oInv.b45VersionATPCalc)) && (!(oInv.bAcrossAllDistributionRule ))))
							&& ((YFCCommon.isVoid(colShipNodes)) || (colShipNodes.isEmpty()))
							&& ((shipNodeClauseBldr.hasQueryAdded()) ||
									 (nodeKeys ==null) || (nodeKeys.size() <= 0))) {
				oInv.colSupply = new ArrayList();
				qSupplyBuilder = new PLTQueryBuilder(false);
			}
			else {
				Map<String, List<YFS_Inventory_Supply>> colSupply;
				// Supply is read by grouped union unless the item is tag controlled (flag Y or S)
				// and aggregation is allowed. In that case it is summarized across tags.
				if ((oInv.oItem == null)
						|| (oInv.bDontAggregateSupply)
						|| ((!(YFCCommon.equals(oInv.oItem
								.getTag_Control_Flag(), "Y"))) && (!(YFCCommon
								.equals(oInv.oItem.getTag_Control_Flag(),
										"S"))))) {
					PLTQueryBuilder sSupplyWhereClause = qSupplyBuilder;

					PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(
							qSupplyBuilder)
							.appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");

					String sOrderByClause = "ETA,SHIP_BY_DATE,SHIPNODE_KEY";

					// FEFO matching orders by ship-by date before ETA.
					if (YFCCommon
							.equals(oInv.sConsiderFEFOMatching, "Y"))
						sOrderByClause = "SHIP_BY_DATE,ETA,SHIPNODE_KEY";

					String sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";

					cat.beginTimer("AvailManager:readSupplyDB");
					colSupply = readSupplyUnionSummarizedSupplyAddnl(oEnv, oInv,
							sSupplyWhereClause, sSupplyAddnlWhereClause,
							sOrderByClause, sQtyConditionInSupplyWhereClause);
					cat.endTimer("AvailManager:readSupplyDB");

				} else {
					colSupply = readSupplySummarizingAcrossTag(oEnv, oInv,
							qSupplyBuilder);
				}

				if (!(bIsMultiItemMode)) {
					// An empty map must not reach pushSupplyToItem, whose iterator().next() would
					// throw NoSuchElementException.
					if(colSupply.values().size() > 0)
						oInv.colSupply = pushSupplyToItem(oEnv, oInv, colSupply);
					else
						oInv.colSupply = new ArrayList();

					oInv.sWhereClause = qSupplyBuilder;
				}
				else {
					// Passes the clause without the item filter; each item gets its own
					// INVENTORY_ITEM_KEY condition prepended.
					pushSupplyDataToItems(oEnv, colSupply, colInvItems, qBldr, true);
				}
			}

			return qSupplyBuilder; }
		finally {
			cat.endTimer("AvailManager:readSupply");
		}
	}

	/**
	 * Uses only the first list in the map. Supplies at nodes outside the required set are dropped
	 * unless 4.5 ATP or across-all distribution applies; a null set drops them all.
	 */
	protected List pushSupplyToItem(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv, Map<String, List<YFS_Inventory_Supply>> colSupply) {
		Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

		List<YFS_Inventory_Supply> supplies = colSupply.values()
				.iterator().next();
		Iterator<YFS_Inventory_Supply> iter = supplies.iterator();

		while (iter.hasNext()) {
			YFS_Inventory_Supply oSupply = iter.next();

			if (((colShipNodes == null)
					|| (!(colShipNodes.contains(oSupply.getShipnode_Key()))))
					&& (!(oInv.b45VersionATPCalc))
					&& (!(oInv.bAcrossAllDistributionRule ))) {
				iter.remove();
			}
		}

		return supplies;
	}

	private void createInventoryItemWhereClauseForList(List colInvItems,
			PLTQueryBuilder qBldr) {
		List lInventoryKey = new ArrayList();

		boolean bFirst = true;
		int itemCount = 0;
		Iterator itemIter = colInvItems.iterator();
		while (itemIter.hasNext()) {
			YFS_INVENTORY_MAIN_STRUCT oInvKey = (YFS_INVENTORY_MAIN_STRUCT) itemIter
					.next();
			if (oInvKey.oInventoryItem != null)
				lInventoryKey.add(oInvKey.oInventoryItem
						.getInventory_Item_Key());
			bFirst = false;
		}

		qBldr.appendWHERE().appendStringForIN(
				"INVENTORY_ITEM_KEY",
				(String[]) (String[]) lInventoryKey.toArray(new String[lInventoryKey.size()]));
	}

	protected void pushSupplyDataToItems(YFSContext oEnv, Map<String, List<YFS_Inventory_Supply>> colSupply,
			List colInvItems, PLTQueryBuilder sEndWhereClause,
			boolean appendToQry) {
		cat.beginTimer("pushSupplyDataToItemsMap");

		Iterator<YFS_Inventory_Supply> iter;
		YFS_Inventory_Supply oSupply;
		for (Iterator itrItems = colInvItems.iterator(); itrItems.hasNext();) {
			YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems
					.next();

			if (appendToQry) {
				PLTQueryBuilder qBldr = new PLTQueryBuilder();
				qBldr.appendString("INVENTORY_ITEM_KEY", "=",
						oInv.sInventoryItemKey);
				oInv.sWhereClause = qBldr.appendQueryBuilder(sEndWhereClause);
			}

			oInv.colSupply = new ArrayList();

			Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

			if (colSupply.containsKey(oInv.sInventoryItemKey)) {
				oInv.colSupply = colSupply.get(oInv.sInventoryItemKey);
			}
			else{
				oInv.colSupply = new ArrayList();
			}

			// Removing here changes the list stored in the map, since the item holds that same
			// list.
			iter = oInv.colSupply.iterator();
			while (iter.hasNext()) {
				oSupply = iter.next();

				if (((colShipNodes == null)
						|| (!(colShipNodes.contains(oSupply.getShipnode_Key()))))
						&& (!(oInv.b45VersionATPCalc))
						&& (!(oInv.bAcrossAllDistributionRule ))) {
					iter.remove();
				}
			}
		}

		cat.endTimer("pushSupplyDataToItemsMap");
	}

	/**
	 * Merge join. Both lists are sorted in place by inventory item key, which must be non-null,
	 * and each item consumes the run of demands with its key.
	 */
	private void pushDemandDataToItems(YFSContext oEnv, List colDemand,
			List colInvItems) {
		cat.beginTimer("pushDemandDataToItems");

		Collections.sort(colDemand, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((YFS_Inventory_Demand) o1)
						.getInventory_Item_Key()
						.compareTo(
								((YFS_Inventory_Demand) o2)
										.getInventory_Item_Key());
			}
		});

		Collections.sort(colInvItems, new YFSInvStructComparator());

		int iDemandIndex = 0;
		YFS_Inventory_Demand oDemand = null;

		if (colDemand.size() > 0) {
			oDemand = (YFS_Inventory_Demand) colDemand.get(iDemandIndex++);
		}
		for (Iterator itrItems = colInvItems.iterator(); itrItems.hasNext();) {
			YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems
					.next();
			oInv.colDemand = new ArrayList();

			Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);

			while ((oDemand != null)
					&& (YFCCommon.equals(oDemand.getInventory_Item_Key(),
							oInv.sInventoryItemKey))) {
				// A demand is kept when it is unassigned and unassigned demands count, or it is at
				// the item's node or a required node. 4.5 ATP or across-all distribution keeps
				// every demand.
				if (((oInv.bConsiderUnassignedDmds) && (YFCCommon
						.isVoid(oDemand.getShipnode_Key())))
						|| ((YFCCommon.equals(oInv.sShipNode, oDemand
								.getShipnode_Key())))
						|| ((colShipNodes != null) && (colShipNodes
								.contains(oDemand.getShipnode_Key())))
						|| ((oInv.b45VersionATPCalc)) || ((oInv.bAcrossAllDistributionRule))) {
					oInv.colDemand.add(oDemand);

					cat.debug(" Push Demand for Inventory item "
							+ oInv.sInventoryItemKey + oDemand);
				}

				// The cursor advances whether or not the demand was kept, and becomes null after
				// the last one.
				if (iDemandIndex == colDemand.size())
					oDemand = null;
				else
					oDemand = (YFS_Inventory_Demand) colDemand
							.get(iDemandIndex++);
			}
		}
		cat.endTimer("pushDemandDataToItems");
	}

	/**
	 * Orders items by the same key as the demand sort so the merge join lines up.
	 */
	private static class YFSInvStructComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((YFS_INVENTORY_MAIN_STRUCT) o1).sInventoryItemKey
					.compareTo(((YFS_INVENTORY_MAIN_STRUCT) o2).sInventoryItemKey);
		}
	}
}
