/*
 * Fills in availability data on a shared YFS_INVENTORY_MAIN_STRUCT. Supply rows in colSupply get a
 * tracked flag, an adjusted ETA, a first ship date and an accumulation end date. Tracked
 * quantities are summed, and infinite rows are marked. The supply list is then grouped into date
 * buckets in colSupplyDates, either by first ship date or by ship-by date with nested
 * first-ship-date buckets. Demand is read through a WHERE clause built from the item, a date
 * window, ship node rules and segments, then corrected, filtered by node horizon and distribution
 * rule, and filled in row by row. The bucket builders group only consecutive rows with equal
 * dates, so colSupply must already be in that date order.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_DATE_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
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

/**
 * All helpers are static and work only on the struct and context passed in; apart from the log
 * category the class keeps no state of its own.
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
        YFSErrors, YFSTransactionEvents, YFSRulesDefn {
    /**
     * Used for named timers around supply filling and demand reading; each beginTimer name is
     * matched by an endTimer with the same name in a finally block.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /**
     * Scans only the supply rows already in colSupply, in list order, with no database access. It
     * returns the ETA of the first INFO row at the given node whose ETA passes the GT check
     * against today, or null if none does. For example, if rows at the node have ETAs of yesterday
     * and then the 15th, it returns the 15th.
     */
    private static YDate checkFirstAvailbleInAlreadyReadSupply(YFS_INVENTORY_MAIN_STRUCT oInv,
                                                               String sShipNode) {
        for (int i = 0; i < oInv.colSupply.size(); i++) {
            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
            if (YFCUtils.equals(oSupply.getSupply_Type(), "INFO") &&
                    YFCUtils.equals(oSupply.getShipnode_Key(), sShipNode)) {
                if (YFCDateUtils.GT(oSupply.getEta(), oInv.tToday, true)) {
                    return oSupply.getEta();
                }
            }
        }
        return null;
    }

    /**
     * Builds an untracked ONHAND supply row for a ship node. The low-date ETA and adjusted ETA set
     * here are overwritten by setInfiniteSupplyData, which also sets the first ship date. As a
     * side effect, that call sets bInfiniteAvailable on the struct.
     */
    private static YFS_Inventory_Supply constructSupplyFromShipNode(YFSContext oEnv,
                                                                    YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode, YDate tFirstAvailableDate) {
        YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(oEnv);
        oSupply.setShipnode_Key(sShipNode);
        oSupply.setOwner_Key("???");

        oSupply.setOwner_Key("");

        oSupply.setSupply_Type("ONHAND");
        oSupply.setEta(YDate.getLowDate());
        oSupply.setAdjustedETADate(YDate.getLowDate());
        oSupply.setShip_By_Date(YDate.getHighDate());
        oSupply.setTracked(false);

        setInfiniteSupplyData(oEnv, oInv, oSupply, tFirstAvailableDate);
        return oSupply;
    }

    /**
     * A null date is treated as the low date, so the first ship date falls back to today. For
     * example, with tToday on the 10th, null gives ETA low date and first ship the 10th, while the
     * 15th gives first ship the 15th. Unlike tracked supply, no ATP lead time is applied. High
     * ship-by and last-accumulate dates keep the row from expiring or ending its accumulation.
     */
    private static void setInfiniteSupplyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                              YFS_Inventory_Supply oSupply, YDate tFirstAvailableDate) {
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
     * Reads the calendar rule once for the organization, then updates every supply row in place.
     * Infinite rows are given derived dates. Tracked rows get adjusted ETA, first ship, and
     * accumulation dates from the ATP rule, and they add to the supply totals.
     */
    private static void fillSupplyData(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("AvailManager:fillSupplyData");

        try {
            YFS_Inventory_Supply oSupply;
            YDate tFirstAvailableDate;
            boolean bChangedRows = false;

            YFCDataBuf ruleBuf = new YFCDataBuf();
            ruleBuf.append("OrganizationCode", oInv.sOrganizationCode);
            String sUseCalenderForProcessingTimeRule = YFSRuleManager.getSystemRules(oEnv, ruleBuf,
                    null, "USE_CALENDAR_FOR_PROCESSING_TIME");

            for (int i = 0; i < oInv.colSupply.size(); i++) {
                oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);

                // The relationship count is copied only when there is no consuming struct, or when
                // the consuming item's organization code differs from this item's.
                if (YFCCommon.isVoid(oInv.consumingInventoryStruct)
                        || (!YFCCommon.isVoid(oInv.consumingInventoryStruct) && !oInv.consumingInventoryStruct.oInventoryItem
                        .getOrganization_Code().equals(
                                oInv.oInventoryItem.getOrganization_Code()))) {
                    oSupply.setNoOfRelationShips(oInv.noOfInvOrgRelationships);
                }

                if (YFCUtils.equals(oSupply.getAvailability_Type(), "INFINITE")) {
                    oSupply.setTracked(false);
                    oInv.bInfiniteAvailable = true;

                    // For an infinite row, a low-date ETA means no date is known yet, so one is
                    // looked up for the row's node. A past ETA is pulled forward to today, and a
                    // future ETA is kept as is.
                    if (oSupply.getEta().equals(YDate.getLowDate())) {
                        tFirstAvailableDate = checkFirstAvailableDate(oEnv, oInv, oSupply
                                .getShipnode_Key());
                    } else if (oSupply.getEta().before(oInv.tToday)) {
                        tFirstAvailableDate = oInv.tToday;
                    } else {
                        tFirstAvailableDate = oSupply.getEta();
                    }

                    setInfiniteSupplyData(oEnv, oInv, oSupply, tFirstAvailableDate);
                    // Infinite rows have their dates rewritten, so this flag marks that colSupply
                    // must be re-sorted before any bucketing.
                    bChangedRows = true;
                } else {
                    oSupply.setTracked(true);

                    // A low-date ETA stays low, a past ETA becomes today, and a future ETA is kept
                    // as is.
                    if (oSupply.getEta().equals(YDate.getLowDate())) {
                        oSupply.setAdjustedETADate(YDate.getLowDate());
                    } else if (oSupply.getEta().before(oInv.tToday)) {
                        oSupply.setAdjustedETADate(oInv.tToday);
                    } else {
                        oSupply.setAdjustedETADate(oSupply.getEta());
                    }

                    // A low adjusted ETA is before today, so it gives today as the first ship
                    // date. An adjusted ETA of today or later goes through the ATP rule for the
                    // row's node, using the calendar rule read above.
                    if (oSupply.getAdjustedETADate().before(oInv.tToday)) {
                        oSupply.setFirstShipDate(oInv.tToday);
                    } else {
                        oSupply.setFirstShipDate(oInv.oAtpRule.getATPDate(oSupply.getShipnode_Key(),
                                oSupply.getAdjustedETADate(), sUseCalenderForProcessingTimeRule));
                    }

                    // Adds the rule's accumulation days to the first ship date. For example, a
                    // first ship date of the 10th with 3 accumulation days gives the 13th.
                    oSupply.setLastAccumulateDate(YDate.newDate(oSupply.getFirstShipDate(),
                            (int) oInv.oAtpRule.getAccumulation_Days()));

                    // Only tracked rows add to the totals. A row whose ship-by date is before
                    // today is counted in both the total and the expired total.
                    oInv.dTotalSupply += oSupply.getQuantity();

                    /* Supply having ship by < current date is expired */
                    if (oSupply.getShip_By_Date().before(oInv.tToday)) {
                        oInv.dTotalExpiredSupply += oSupply.getQuantity();
                    }
                }
            }

            if (bChangedRows) {
                sortColSupply(oInv);
            }
        } finally {
            cat.endTimer("AvailManager:fillSupplyData");
        }

    }

    /**
     * Replaces colSupplyDates with one entry per run of consecutive rows that share a first ship
     * date, each with inclusive iStart and iEnd indexes. For example, dates A, A, B give [A 0..1]
     * and [B 2..2]. An empty colSupply leaves the list empty.
     */
    private static void makeSupplyDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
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

            // After the loop, i equals the supply size, so the last run closes at the final index.
            oInvDate.iEnd = i - 1; /* don't want to miss the last one */
            oInv.colSupplyDates.add(oInvDate);
        }
    }

    /**
     * Groups the rows the same way but by ship-by date, and gives each bucket nested
     * first-ship-date sub-buckets. It writes the same colSupplyDates field as
     * makeSupplyDateCollection, so the last builder called decides which grouping the struct
     * holds.
     */
    private static void makeShipByDateCollection(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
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
                    // iEnd must be set before this call, because the sub-bucket split reads the
                    // range iStart..iEnd.
                    makeFirstShipDateColForShipByDate(oEnv, oInv, oInvDate);
                    oInv.colSupplyDates.add(oInvDate);
                    oInvDate = new YFS_INVENTORY_DATE_STRUCT();
                    oInvDate.tDate = oSupply.getShip_By_Date();
                    oInvDate.iStart = i;
                }
            }

            oInvDate.iEnd = i - 1; /* don't want to miss the last one */
            makeFirstShipDateColForShipByDate(oEnv, oInv, oInvDate);
            oInv.colSupplyDates.add(oInvDate);
        }
    }

    /**
     * Splits rows iStart..iEnd of one ship-by bucket into runs of equal first ship date. For
     * example, a bucket 2..4 with first ship dates X, X, Y gives [X 2..3] and [Y 4..4]. A one-row
     * bucket gives one sub-bucket.
     */
    private static void makeFirstShipDateColForShipByDate(YFSContext oEnv,
                                                          YFS_INVENTORY_MAIN_STRUCT oInv, YFS_INVENTORY_DATE_STRUCT oShipByDateStruct) {
        oShipByDateStruct.colSupplyDates = new ArrayList();

        if (oInv.colSupply.size() > 0) {
            YFS_Inventory_Supply oSupply;

            oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(oShipByDateStruct.iStart);

            YFS_INVENTORY_DATE_STRUCT oInvDate = new YFS_INVENTORY_DATE_STRUCT();
            oInvDate.tDate = oSupply.getFirstShipDate();
            oInvDate.iStart = oShipByDateStruct.iStart;

            int i = oShipByDateStruct.iStart + 1;

            for (; i <= oShipByDateStruct.iEnd; i++) {
                oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
                if (!oInvDate.tDate.equals(oSupply.getFirstShipDate())) {
                    oInvDate.iEnd = i - 1;
                    oShipByDateStruct.colSupplyDates.add(oInvDate);
                    oInvDate = new YFS_INVENTORY_DATE_STRUCT();
                    oInvDate.tDate = oSupply.getFirstShipDate();
                    oInvDate.iStart = i;
                }
            }

            // The loop exits with i at iEnd + 1, so the final run closes at the bucket's own iEnd.
            oInvDate.iEnd = i - 1;
            oShipByDateStruct.colSupplyDates.add(oInvDate);
        }
    }

    /**
     * In single mode it filters on oInv.sInventoryItemKey. When colInvItems is non-null it filters
     * on all listed items, then hands the corrected rows to those item structs.
     */
    private static void readDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
                                   List colInvItems, Collection colShipNodes) {
        cat.beginTimer("AvailManager:readDemand");
        boolean z = colInvItems != null;

        try {
            boolean bIsMultiItemMode = z; // true when a list of items is given
            PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
            PLTQueryBuilder shipNodeBldr;
            PLTQueryBuilder sShipNodeNotInClauseBldr;

            // Query Builder for reading demand
            if (!bIsMultiItemMode) {
                qBldr.appendWHERE().appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
            } else {
                createInventoryItemWhereClauseForList(colInvItems, qBldr);
            }

            // The lower bound is today minus the past-due demand days. For example, today the 20th
            // with 5 days gives the 15th, so older past-due demand is left out.
            YDate tTempDate = YDate.newDate(oInv.tToday, (int) (-1L * oInv.oAtpRule
                    .getPast_Due_Demand_Days()));

            qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", ">=", tTempDate);
            qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", oInv.tDemandEndDate);
            qBldr.append(" AND QUANTITY <> 0");
            shipNodeBldr = new PLTQueryBuilder(false);
            if (!bIsMultiItemMode) {
                shipNodeBldr = getShipNodeWhereClause(oEnv, oInv, false);
            } else {
                shipNodeBldr = getShipNodeWhereClauseForCol(oEnv, colShipNodes, oInv);
            }
            sShipNodeNotInClauseBldr = new PLTQueryBuilder(false);
            if (shipNodeBldr.hasQueryAdded()) {
                qBldr.appendAND().appendQueryBuilder(shipNodeBldr);
            } else if (oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule) {
                if ((oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule)
                        && oInv.bConsiderInventoryNodeControl
                        && !oInv.bUseFutureSupplyOfInvControlNode
                        && oInv.colInvNodeControlNodes.size() > 0) {
                    sShipNodeNotInClauseBldr = getShipNodeNotInClause(oEnv, oInv, false, false);
                    qBldr.appendQueryBuilder(sShipNodeNotInClauseBldr);
                }
            } else {
                // Without those modes, control nodes are excluded in the same way when they apply.
                // Otherwise SHIPNODE_KEY > ' ' keeps only rows with a non-blank node key.
                if (oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode
                        && oInv.colInvNodeControlNodes.size() > 0) {

                    sShipNodeNotInClauseBldr = getShipNodeNotInClause(oEnv, oInv, true, false);

                    qBldr.appendQueryBuilder(sShipNodeNotInClauseBldr);
                } else {
                    shipNodeBldr.clear();
                    shipNodeBldr.append(" SHIPNODE_KEY > ' '");

                    qBldr.appendAND().appendQueryBuilder(shipNodeBldr);
                }
            }

            // Unless all segments are considered, the segment conditions are wrapped in
            // parentheses so they combine as a single AND term.
            if (!oInv.bConsiderAllSegments) {
                qBldr.append(" AND (");
                appendSegmentToWhereClause(qBldr, oInv);
                qBldr.append(" )");
            }

            List colDemand;
            // The database is read only when a node condition was built or 4.5 or across-all mode
            // applies. Otherwise an empty list goes on to the corrections.
            if (shipNodeBldr.hasQueryAdded() || sShipNodeNotInClauseBldr.hasQueryAdded()
                    || (!shipNodeBldr.hasQueryAdded() && !sShipNodeNotInClauseBldr
                    .hasQueryAdded()
                    && (oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule))) {
                String sDemandWhereClause = qBldr.getReadableWhereClause(true);
                // The additional clause repeats the same WHERE and groups by the listed columns.
                // Results come back by ship date ascending, then tag key descending.
                String sDemandAddnlWhereClause = qBldr.getReadableWhereClause(true)
                        + " GROUP BY "
                        + "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, "
                        + "SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, "
                        + "DEMAND_REFERENCE, MIN_SHIP_BY_DATE";
                String sOrderByClause = " ORDER BY " + "DEMAND_SHIP_DATE" + " ASC, "
                        + "INVENTORY_TAG_KEY DESC";
                String sQtyConditionInDemandWhereClause = "QUANTITY > 0";
                cat.beginTimer("AvailManager:readDemandDB");
                colDemand = readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClause,
                        sDemandAddnlWhereClause, sOrderByClause, sQtyConditionInDemandWhereClause);
                cat.endTimer("AvailManager:readDemandDB");

            } else {
                colDemand = new ArrayList();
            }

            List correctedColDemand = new ArrayList();
            List newColInvList = new ArrayList();
            if (bIsMultiItemMode) {
                newColInvList.addAll(colInvItems);
            } else {
                newColInvList.add(oInv);
            }
            // Corrections always receive a list of item structs, so single mode wraps oInv in a
            // one-element list.
            correctedColDemand = getDemandCorrections(oEnv, newColInvList, colDemand);

            if (!bIsMultiItemMode) {
                oInv.colDemand = correctedColDemand;
                postProcessReadDemand(oEnv, oInv);
            } else {
                pushDemandDataToItems(oEnv, correctedColDemand, colInvItems);
                Iterator itr = colInvItems.iterator();
                while (itr.hasNext()) {
                    YFS_INVENTORY_MAIN_STRUCT oInvItem = (YFS_INVENTORY_MAIN_STRUCT) itr.next();
                    postProcessReadDemand(oEnv, oInvItem);
                }
            }
        } finally {
            cat.endTimer("AvailManager:readDemand");
        }
    }

    /**
     * The distribution-rule filter runs only when the rule is not across-all and neither a single
     * ship node nor a list of node keys was given.
     */
    private static void postProcessReadDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        if (!oInv.bAcrossAllDistributionRule && YFCUtils.isVoid(oInv.sShipNode)
                && (oInv.colShipNodeKeys == null || oInv.colShipNodeKeys.size() == 0)) {
            filterDemandForDistributionRule(oEnv, oInv);
        }
        cat.beginTimer("AvailManager:fillDemandData");
        try {
            Iterator<YFS_Inventory_Demand> i = oInv.colDemand.iterator();
            while (i.hasNext()) {
                YFS_Inventory_Demand oDemand = i.next();

                // When horizon dates exist, rows with a node key but no horizon for that node are
                // removed through the iterator, as are rows shipping after the horizon. Rows
                // without a node key are kept. For example, with a horizon of the 30th, demand on
                // the 31st is dropped and demand on the 30th is kept.
                if (!oInv.mapNodeHorizonDate.isEmpty()) {
                    String nodeKey = oDemand.getShipnode_Key();
                    if (!YFCUtils.isVoid(nodeKey)) {
                        YDate nodeHorizonDate = ((YDate) oInv.mapNodeHorizonDate.get(nodeKey));
                        if (YFCCommon.isVoid(nodeHorizonDate)
                                || oDemand.getDemand_Ship_Date().after(nodeHorizonDate)) {
                            i.remove();
                            continue;
                        }
                    }
                }
                // Only rows that survive the horizon filter are filled in.
                fillDemandData(oEnv, oInv, oDemand);
            }
        } finally {
            cat.endTimer("AvailManager:fillDemandData");
        }
    }

    /**
     * Delegates to the fuller overload, passing Integer.MAX_VALUE as a long for the final
     * argument.
     */
    public static List readDemandUnionSummarizedDemandAddnl(YFSContext oEnv,
                                                            String sDemandWhereClause, String sDemandAddnlWhereClauseInput,
                                                            String sOrderByClause, String sQtyConditionInDemandWhereClause) {
        return readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClause,
                sDemandAddnlWhereClauseInput, sOrderByClause, sQtyConditionInDemandWhereClause,
                2147483647L);
    }
}
