package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_DATE_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class	YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);


	/**
	 * Returns the ETA of the first INFO supply at the node whose ETA passes the today check, in
	 * list order rather than the earliest. It returns null when none matches.
	 */
	private YDate checkFirstAvailbleInAlreadyReadSupply(YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
		for (int i = 0; i < oInv.colSupply.size(); i++) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
			if (YFCUtils.equals(oSupply.getSupply_Type(), "INFO")) {
				if (YFCUtils.equals(oSupply.getShipnode_Key(), sShipNode)) {
					if (YFCDateUtils.GT(oSupply.getEta(), oInv.tToday, true)) {
						return oSupply.getEta();
					}
				}
			}
		}
		return null;
	}

	private YFS_Inventory_Supply constructSupplyFromShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode, YDate tFirstAvailableDate) {
		YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
		oSupply.setShipnode_Key(sShipNode);

		oSupply.setOwner_Key("???");
		oSupply.setOwner_Key("");
		oSupply.setSupply_Type("ONHAND");
		oSupply.setEta(YDate.getLowDate());
		oSupply.setAdjustedETADate(YDate.getLowDate());
		oSupply.setShip_By_Date(YDate.getHighDate());
		oSupply.setTracked(false);
		// This call overwrites the ETA, adjusted ETA and ship-by date set above.
		setInfiniteSupplyData(oEnv,	oInv, oSupply, tFirstAvailableDate);
		return oSupply;
	}

	/**
	 * A null date becomes the low date, which puts FirstShipDate at today. Unlike tracked supply,
	 * no ATP date is applied. It always marks the item as infinitely available.
	 */
	private void setInfiniteSupplyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YDate tFirstAvailableDate) {
		if (tFirstAvailableDate == null) {
			tFirstAvailableDate = YDate.getLowDate();
		}
		oSupply.setEta(tFirstAvailableDate);
		oSupply.setAdjustedETADate(tFirstAvailableDate);
		if (oSupply.getAdjustedETADate().before(oInv.tToday)) {
			oSupply.setFirstShipDate(oInv.tToday);
		} else {
			oSupply.setFirstShipDate(tFirstAvailableDate);
		}
		oSupply.setShip_By_Date(YDate.getHighDate());
		oSupply.setLastAccumulateDate(YDate.getHighDate());
		oInv.bInfiniteAvailable = true;
	}

	/**
	 * Infinite rows become untracked and are left out of dTotalSupply. Tracked rows add their
	 * quantity to dTotalSupply, and also to dTotalExpiredSupply when their ship-by date is before
	 * today.
	 */
	protected void fillSupplyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("AvailManager:fillSupplyData");
		try {
			boolean bChangedRows = false;
			YFCDataBuf ruleBuf = new YFCDataBuf();
			ruleBuf.append("OrganizationCode", oInv.sOrganizationCode);
			String sUseCalenderForProcessingTimeRule = 
				YSCRuleCacheManager.getInstance().getRuleValue(oEnv, ruleBuf, null, "USE_CALENDAR_FOR_PROCESSING_TIME");
	
	
			for (int i = 0; i < oInv.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				//here we need to set noOfRelationships
				if(YFCCommon.isVoid(oInv.consumingInventoryStruct)||(!YFCCommon.isVoid(oInv.consumingInventoryStruct) && !oInv.consumingInventoryStruct.oInventoryItem.getOrganization_Code().equals(oInv.oInventoryItem.getOrganization_Code())))
				{
				 oSupply.setNoOfRelationShips(oInv.noOfInvOrgRelationships);
				}

				if (YFCUtils.equals(oSupply.getAvailability_Type(), "INFINITE")) {
					oSupply.setTracked(false);
					oInv.bInfiniteAvailable = true;
					YDate tFirstAvailableDate;
					if (oSupply.getEta().equals(YDate.getLowDate())) {
						// A low-date ETA on an infinite row means its date is looked up rather
						// than taken from the row.
						tFirstAvailableDate = checkFirstAvailableDate(oEnv, oInv, oSupply.getShipnode_Key());
						
					} else {
						if (oSupply.getEta().before(oInv.tToday)) {
							tFirstAvailableDate = oInv.tToday;
						}
						else {
							tFirstAvailableDate = oSupply.getEta();
						}
					}

					setInfiniteSupplyData(oEnv, oInv, oSupply, tFirstAvailableDate);
					bChangedRows = true;
				}

				else {
					oSupply.setTracked(true);
					// A low-date ETA is kept as the low date rather than moved to today.
					if (oSupply.getEta().equals(YDate.getLowDate())) {
						oSupply.setAdjustedETADate(YDate.getLowDate());
					} else {
						if (oSupply.getEta().before(oInv.tToday))
							oSupply.setAdjustedETADate(oInv.tToday);
						else
							oSupply.setAdjustedETADate(oSupply.getEta());
					}
					// Set the first available date for this supply -- start
					// adding up supply from here.
					if (oSupply.getAdjustedETADate().before(oInv.tToday)) {
						// ETA is before today -- set First Shippable Date to be
						// Today.
						oSupply.setFirstShipDate(oInv.tToday);
					} else {
						// Keep this supply aside until this comes in.
						oSupply.setFirstShipDate(oInv.oAtpRule.getATPDate(oSupply.getShipnode_Key(), oSupply.getAdjustedETADate(), sUseCalenderForProcessingTimeRule));
					}
					// One we know what date we consider that the supply has come
					// in -- calculate till what date this supply will be shared
					// across.
					oSupply.setLastAccumulateDate(YDate.newDate(oSupply.getFirstShipDate(), (int) oInv.oAtpRule.getAccumulation_Days()));
					// Expired supply is still counted here as well as in the expired total.
					oInv.dTotalSupply = oInv.dTotalSupply + oSupply.getQuantity();
	
					// Check for expired supply
					if (oSupply.getShip_By_Date().before(oInv.tToday)) {
						// Supply is already past its Ship By Date -- Supply is
						// expired.
						oInv.dTotalExpiredSupply = oInv.dTotalExpiredSupply + oSupply.getQuantity();
					}
				}
			}
			// Rows are re-sorted only when an infinite row had its dates rewritten.
			if (bChangedRows) {
				sortColSupply(oInv);
			}
		} finally {
			cat.endTimer("AvailManager:fillSupplyData");
		}
	}
	


	/**
	 * Splits colSupply into runs of equal FirstShipDate with inclusive iStart and iEnd indexes.
	 * Dates A, A, B give {A, 0, 1} and {B, 2, 2}. The list must already be sorted by first ship
	 * date, or one date yields several runs. An empty supply list gives an empty collection.
	 */
	private void makeSupplyDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		oInv.colSupplyDates = new ArrayList();
		if (oInv.colSupply.size() > 0) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(0);
			YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
			oInvDate.tDate = oSupply.getFirstShipDate();
			oInvDate.iStart = 0;
			int i = 1;
			for (i = 1; i < oInv.colSupply.size(); i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				if (!oInvDate.tDate.equals(oSupply.getFirstShipDate())) {
					oInvDate.iEnd = i - 1;
					oInv.colSupplyDates.add(oInvDate);
					oInvDate = new YFS_INVENTORY_DATE_STRUCT();
					oInvDate.tDate = oSupply.getFirstShipDate();
					oInvDate.iStart = i;
				}
			}
			// The loop exits with i equal to the list size, so the final run closes at the last
			// index.
			oInvDate.iEnd = i - 1;
			oInv.colSupplyDates.add(oInvDate);
		}
	}

	/**
	 * Same grouping by Ship_By_Date, each run then split by FirstShipDate. It writes the same
	 * colSupplyDates field as makeSupplyDateCollection, so whichever runs last wins.
	 */
	private void makeShipByDateCollection(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv) {
		oInv.colSupplyDates = new ArrayList();
		if (oInv.colSupply.size() > 0) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(0);
			YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
			oInvDate.tDate = oSupply.getShip_By_Date();
			oInvDate.iStart = 0;
			int i = 1;
			for (i = 1; i < oInv.colSupply.size(); i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				if (!oInvDate.tDate.equals(oSupply.getShip_By_Date())) {
					oInvDate.iEnd = i - 1;
					makeFirstShipDateColForShipByDate(oEnv, oInv, oInvDate);
					oInv.colSupplyDates.add(oInvDate);
					oInvDate = new YFS_INVENTORY_DATE_STRUCT();
					oInvDate.tDate = oSupply.getShip_By_Date();
					oInvDate.iStart = i;
				}
			}
			oInvDate.iEnd = i - 1;
			makeFirstShipDateColForShipByDate(oEnv, oInv, oInvDate);
			oInv.colSupplyDates.add(oInvDate);
		}
	}

	/**
	 * Sub-runs cover only iStart through iEnd of the parent. A one-row parent skips the loop and
	 * yields a single run ending at iStart.
	 */
	private void makeFirstShipDateColForShipByDate(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_DATE_STRUCT oShipByDateStruct) {
		oShipByDateStruct.colSupplyDates = new ArrayList();
		if (oInv.colSupply.size() > 0) {
			YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(oShipByDateStruct.iStart);
			YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
			oInvDate.tDate = oSupply.getFirstShipDate();
			oInvDate.iStart = oShipByDateStruct.iStart;
			int i;
			for (i = oShipByDateStruct.iStart + 1; i <= oShipByDateStruct.iEnd; i++) {
				oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
				if (!oInvDate.tDate.equals(oSupply.getFirstShipDate())) {
					oInvDate.iEnd = i - 1;
					oShipByDateStruct.colSupplyDates.add(oInvDate);
					oInvDate = new YFS_INVENTORY_DATE_STRUCT();
					oInvDate.tDate = oSupply.getFirstShipDate();
					oInvDate.iStart = i;
				}
			}
			oInvDate.iEnd = i - 1;
			oShipByDateStruct.colSupplyDates.add(oInvDate);
		}
	}

	/*
	 * Fills demand except demand that's after oInv.tDemandEndDate
	 */
	protected void readDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems, Collection colShipNodes) {
		Collection nodeKeys = null;
		PLTQueryBuilder sShipNodeNotInClause;
		/*
		 * if colInvItems is null that means single Item mode is called else
		 * bulk mode is called
		 */
		boolean bHasItemList = colInvItems != null;
		cat.beginTimer("AvailManager:readDemand");
		try {

			boolean bIsMultiItemMode = bHasItemList;
			PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

			if (!bIsMultiItemMode) {
				/*
				 * Item mode.....
				 */
				qBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
			} else {
				createInventoryItemWhereClauseForList(colInvItems, qBldr);
			}
			// Get all Non-Summarized demand that are within date range.
			YDate tTempDate = YDate.newDate(oInv.tToday, (int) (-1L * oInv.oAtpRule.getPast_Due_Demand_Days()));
			qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", ">=", tTempDate);
			qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", oInv.tDemandEndDate);
			qBldr.append(" AND QUANTITY <> 0");

			PLTQueryBuilder shipNodeBldr;
			shipNodeBldr = new PLTQueryBuilder(false);

			if (!bIsMultiItemMode) {
				nodeKeys = getShipNodeKeysForWhereClause(oEnv,oInv, false);
				shipNodeBldr = getShipNodeWhereClause(oEnv, oInv, false,nodeKeys);
			} else {
				shipNodeBldr = getShipNodeWhereClauseForCol(oEnv,colShipNodes, oInv);
			}


			sShipNodeNotInClause = new PLTQueryBuilder(false);
			if (shipNodeBldr.hasQueryAdded()) {
				qBldr.appendAND().appendQueryBuilder(shipNodeBldr);
			} else {
				if (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule) {
					// Make sure Node demand is collected only for the specified
					// set of nodes.
					if (oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) {
						// Consider Inventory Control of Ship Node.
						sShipNodeNotInClause = getShipNodeNotInClause(oEnv,oInv, true, false);
						// Appended without appendAND, so the returned clause must carry its own
						// leading connector.
						qBldr.appendQueryBuilder(sShipNodeNotInClause);
					} else if (!oInv.bConsiderUnassignedDmds) {
						// Remove demand without shipnode from the list.
						shipNodeBldr.clear();
						// Keeps only rows whose SHIPNODE_KEY sorts above a blank; a blank or null
						// node key fails this test in SQL, so unassigned demand is dropped.
						shipNodeBldr.append(" SHIPNODE_KEY > ' '");
						qBldr.appendAND().appendQueryBuilder(shipNodeBldr);
					}
				} else {
					// If across all distribution rule then every node should be
					// considered
					if ((oInv.b45VersionATPCalc == true || oInv.bAcrossAllDistributionRule) && oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) {
						// Consider Inventory Control of Ship Node.
						sShipNodeNotInClause = getShipNodeNotInClause(oEnv,oInv, false, false);
						qBldr.appendQueryBuilder(sShipNodeNotInClause);
					}
				}
			}

			// Parentheses keep any OR inside the segment condition from binding to the AND terms
			// before it.
			if (!oInv.bConsiderAllSegments) {
				qBldr.append(" AND (");
				appendSegmentToWhereClause(oEnv,qBldr, oInv, oInv.bUseEnhancedSegmentBasedAllocation);
				qBldr.append(" )");
			}


			// get Inventory demands
			List colDemand;
			// With both builders empty, this reduces to: neither 4.5 calculation nor across-all
			// rule, no ship node collection passed, and unassigned demand not considered or no
			// node keys found. Only then is demand left empty without any database read.
			if (!shipNodeBldr.hasQueryAdded() && !sShipNodeNotInClause.hasQueryAdded() && (shipNodeBldr.hasQueryAdded() || sShipNodeNotInClause.hasQueryAdded() || (!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule)) && (YFCCommon.isVoid(colShipNodes) || colShipNodes.isEmpty()) && (shipNodeBldr.hasQueryAdded() || (!oInv.bConsiderUnassignedDmds || nodeKeys == null || nodeKeys.size() <= 0))) {
				colDemand = new ArrayList();
			} else {
				qBldr.getReadableWhereClause(true);
				String sSummarizedDemandWhereClauseInput = new StringBuilder().append(qBldr.getReadableWhereClause(true)).append(" GROUP BY ").append("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE").toString();
				// Rows sharing every listed column are grouped into one.
				PLTQueryBuilder demandAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE");
				// Demand comes back earliest ship date first, with ties broken by descending tag
				// key.
				String sOrderByClause = "DEMAND_SHIP_DATE ASC, INVENTORY_TAG_KEY DESC";
				String sQtyConditionInDemandWhereClause = "QUANTITY > 0";
				cat.beginTimer("AvailManager:readDemandDB");
				colDemand = readDemandUnionSummarizedDemandAddnl(oEnv,qBldr, demandAddnlWhereClause, sOrderByClause, sQtyConditionInDemandWhereClause);
				cat.endTimer("AvailManager:readDemandDB");
			}

			List correctedColDemand = new ArrayList();
			List newColInvList = new ArrayList();
			if (bIsMultiItemMode) {
				newColInvList.addAll(colInvItems);
			} else {
				newColInvList.add(oInv);
			}
			// Corrections run once across all items before the demand is split between them.
			correctedColDemand = getDemandCorrections(oEnv, newColInvList, colDemand);


			postProcessReadDemand(oEnv, oInv, colInvItems, correctedColDemand);
		} finally {
			cat.endTimer("AvailManager:readDemand");
		}
	}

	/*
	 *	Pushes the corrected demand onto the item(s) and post-processes each item's demand.
	 */
	protected void postProcessReadDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List colInvItems, List correctedColDemand) {
		boolean bIsMultiItemMode = colInvItems != null;
		if (!bIsMultiItemMode) {

			// oInv.colDemand holds the corrected list while pushDemandToItem runs, and its return
			// value then replaces it.
			oInv.colDemand = correctedColDemand;
			oInv.colDemand = pushDemandToItem(oEnv, oInv, correctedColDemand);
			postProcessReadDemand(oEnv, oInv);
		} else {
			pushDemandDataToItems(oEnv, correctedColDemand, colInvItems);
			Iterator itr = colInvItems.iterator();
			while (itr.hasNext()) {
				postProcessReadDemand(oEnv, (YFS_INVENTORY_MAIN_STRUCT) itr.next());
			}
		}
	}

	/**
	 *	Returns only those segment types whose common code attribute
	 * ConsiderUnsegmentedInventory is Y
	 */
	public List<String> getRelevantSegmentTypes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getRelevantSegmentTypes");
		try {

			List<String> lRelevantSegmentTypes = new ArrayList<String>();
			// get All active Segment Types.
			List<YFS_Common_Code> lCommonCodes = YFSRuleManager.getCommonCodeList(oEnv, "ALLOC_SEG_TYPE", oInv.sOrganizationCode);
			for (int i = 0; i < lCommonCodes.size(); i++) {
				YFS_Common_Code oSegmentType = (YFS_Common_Code)lCommonCodes.get(i);
				// for every segment type, get common code attribute
				// "ConsiderUnsegmentedInventory"
				if (YFCCommon.equals(oSegmentType.getCommonCodeAttribute("ConsiderUnsegmentedInventory").getValue(), "Y")) {
					// add the code value to the list.
					lRelevantSegmentTypes.add(oSegmentType.getCode_Value());
				}
			}
			return lRelevantSegmentTypes;
		} finally {
			cat.endTimer("getRelevantSegmentTypes");
		}
	}

	/**
	 * The distribution-rule filter runs first, and only when no node was given and the across-all
	 * rule is off. The loop then reads the filtered list.
	 */
	private void postProcessReadDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		if (!oInv.bAcrossAllDistributionRule) {
			if (YFCUtils.isVoid(oInv.sShipNode) && (oInv.colShipNodeKeys == null || oInv.colShipNodeKeys.size() == 0)) {
				// NOde is not passed.
				filterDemandForDistributionRule(oEnv,oInv);
			}
		}
		cat.beginTimer("AvailManager:fillDemandData");
		cat.debug("Demand Size for postProcessReadDemand " + oInv.sInventoryItemKey + oInv.colDemand.size());
		try {
			for (Iterator<YFS_Inventory_Demand> i = oInv.colDemand.iterator(); i
			.hasNext();) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) i.next();

				// With no horizon map entries, no demand is dropped for horizon. Demand with a
				// blank node is always kept.
				if(!oInv.mapNodeHorizonDate.isEmpty())
				{
					String nodeKey= oDemand.getShipnode_Key();
					if(!YFCUtils.isVoid(nodeKey))
					{
						YDate nodeHorizonDate = (YDate)oInv.mapNodeHorizonDate.get(nodeKey);
						if (YFCCommon.isVoid(nodeHorizonDate) || oDemand.getDemand_Ship_Date().after(nodeHorizonDate))
						{
							cat.debug("Removing Demand for Horizon date "+nodeHorizonDate+" demand ship date "+oDemand.getDemand_Ship_Date());
							cat.debug("Demand "+i);
							// Removing through the iterator keeps the traversal valid. Removed
							// demand never reaches fillDemandData.
							i.remove();
							//We need to continue as we have removed the demand outside the Horizon hence we ignore this demand.
							continue;
						}
					}
				}
				
				fillDemandData(oEnv,oInv,oDemand);
			}
		} finally {
			cat.endTimer("AvailManager:fillDemandData");
		}
	}
	
	/**
	 * Passes 2147483647 (Integer.MAX_VALUE) as the final argument.
	 */
	public List readDemandUnionSummarizedDemandAddnl(YFSContext oEnv, String sDemandWhereClause, String sDemandAddnlWhereClauseInput, String sOrderByClause, String sQtyConditionInDemandWhereClause) {
		return readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClause, sDemandAddnlWhereClauseInput, sOrderByClause, sQtyConditionInDemandWhereClause, 2147483647L);
	}
	
	public List readDemandUnionSummarizedDemandAddnl(YFSContext oEnv, PLTQueryBuilder demandWhereClause, PLTQueryBuilder demandAddnlWhereClauseInput, String sOrderByClause, String sQtyConditionInDemandWhereClause) {
		return readDemandUnionSummarizedDemandAddnl(oEnv, demandWhereClause, demandAddnlWhereClauseInput, sOrderByClause, sQtyConditionInDemandWhereClause, 2147483647L);
	}

}
