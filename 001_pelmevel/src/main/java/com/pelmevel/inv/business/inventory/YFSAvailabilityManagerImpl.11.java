/*
 * Allocates inventory demands against supplies already loaded into a YFS_INVENTORY_MAIN_STRUCT,
 * which holds demands, supplies and supply-date buckets. matchSupplyDemand walks the demands by
 * priority and hands each one to processSpecificDemand, or to its FEFO variant. That method picks
 * a starting date index, sweeps the supply dates backward and/or forward, and passes each date's
 * [iStart, iEnd] slice of colSupply to processSpecificDemandForASupplyDate. There each supply must
 * pass the owner, supply type, attribute and date checks in order before allocateDemandToSupply is
 * called for it. The same struct also acts as a lookup cache for ship nodes, organizations and
 * demand types, and lookups append to it.
 */
package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_DATE_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The matching helpers are static and work only on the struct passed in; getShipNode,
 * getOrganization and getOnHandSupplyTypeList are instance methods, and validOwnerMatch reaches
 * one through getInstance().
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn {

    /**
     * Each method that starts a timer on this category ends it in a finally block, so the timing
     * is closed even when an exception escapes.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /**
     * Returns true only when all nine identifying fields are equal: item, owner, supply type,
     * segment, segment type, supply reference type, reference, availability type and line
     * reference. Quantities, ship node, dates and tag are not compared.
     */
    private static boolean compareInvSupplyObjects(YFS_Inventory_Supply obj1, YFS_Inventory_Supply obj2) {
        cat.beginTimer("compareInvSupplyObjects");
        try {
        // The || chain stops at the first field that differs and returns false.
        if (!YFCCommon.equals(obj1.getInventory_Item_Key(), obj2.getInventory_Item_Key()) ||
            !YFCCommon.equals(obj1.getOwner_Key(), obj2.getOwner_Key()) ||
            !YFCCommon.equals(obj1.getSupply_Type(), obj2.getSupply_Type()) ||
            !YFCCommon.equals(obj1.getSegment(), obj2.getSegment()) ||
            !YFCCommon.equals(obj1.getSegment_Type(), obj2.getSegment_Type()) ||
            !YFCCommon.equals(obj1.getSupply_Reference_Type(), obj2.getSupply_Reference_Type()) ||
            !YFCCommon.equals(obj1.getSupply_Reference(), obj2.getSupply_Reference()) ||
            !YFCCommon.equals(obj1.getAvailability_Type(), obj2.getAvailability_Type()) ||
            !YFCCommon.equals(obj1.getSupply_Line_Reference(), obj2.getSupply_Line_Reference())
            )
        {
            return false;
        }

        return true;
        } finally {
            cat.endTimer("compareInvSupplyObjects");
        }
    }

    /**
     * Once the objects have been populated in memory, detect the match between supplies
     * and demands
     */
    private static void matchSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv)
    {
        cat.beginTimer("matchSupplyDemand");

        if(YFCLogManager.verboseEnabled) {
            cat.verbose(" : " + oInv);
        }

        try {

        // iterate by priority.
        for(int iPriority = 1; iPriority <= 3; iPriority++)
        {
            // Every priority pass walks the full demand list again, so a priority-2 demand is
            // skipped in passes 1 and 3, and a demand whose priority is outside 1..3 is never
            // matched.
            Iterator itr = oInv.colDemand.iterator();
            while(itr.hasNext())
            {
                YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)itr.next();

                if(oDemand.getDemandPriority(oEnv) != iPriority)
                {
                    continue;
                }

                // if the demand is already allocated, ignore it.
                if(!YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0))
                    continue;

                // Under FEFO a single call with direction 3 does both sweeps. Otherwise two calls
                // run, backward then forward, and each call runs considerDemand and reads the
                // system rule again.
                if(YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y"))
                {
                    // FEFO matching: sweep in both directions.
                    processSpecificDemand(oEnv, oInv, oDemand, 3);
                }
                else
                {
                    // process supplies from the closest date backwards, then forwards.
                    processSpecificDemand(oEnv, oInv, oDemand, 1);

                    // avoid doing a forward sweep, if the remaining quantity has already been consumed.
                    if(YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0))
                        processSpecificDemand(oEnv, oInv, oDemand, 2);
                }
            }
        }
        } finally {
        cat.endTimer("matchSupplyDemand");
        }

    }

    /**
     * Determines if a given demand should be considered using the input flags on the inv object.
     */
    private static boolean considerDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand)
    {
        // The checks run in a fixed order: first the communicated-demand exclusion, then the
        // handling of unpromised demands, then the handling of promised ones.
        cat.beginTimer("considerDemand");

        if(YFCLogManager.verboseEnabled) {
            cat.verbose(" : " + oInv);
        }

        try {


        // communicated demands against an external supply node are ignored when the caller asks for it.
        if(oInv.bIgnoreCommunicatedDemand &&
            oDemand.isCommunicatedDemand(oEnv) &&
            (oInv.colExternalSupplyNodeKeys != null) &&
            oInv.colExternalSupplyNodeKeys.contains(oDemand.getShipnode_Key()))
        {
            return false;
        }

        // An unpromised demand returns here, before bIgnorePromised is read, so that flag affects
        // only promised demands.
        if(!oDemand.PromisedDemand(oEnv))
        {
            // unpromised demands are considered unless the caller asks to ignore them.
            if(oInv.bIgnoreUnpromised)
                return false;

            return true;
        }

        // if the caller ignores promised demands, only allocated promised demands are considered.
        if(oInv.bIgnorePromised && !oDemand.Allocated(oEnv))
        {
            return false;
        }

        return true;
        } finally {
        cat.endTimer("considerDemand");
        }
    }

    /**
     * Does a sweep of supply for a given demand in a forward/backward direction
     * @param iDirection 1 = backward, 2 = forward, 3 = both.
     */
    private static void processSpecificDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Demand oDemand, int iDirection)
    {
        cat.beginTimer("processSpecificDemand");

        if(YFCLogManager.verboseEnabled) {
            cat.verbose(" : " + oInv);
        }

        try {

        // evaluate if the demand needs to be considered based on the input flags.
        if(!considerDemand(oEnv, oInv, oDemand))
        {
            return;
        }

        // consider FEFO matching of demand and supplies if the caller has opted for it.
        if(YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y"))
        {
            processSpecificDemandConsiderFEFOMatching(oEnv, oInv, oDemand, iDirection);
            return;
        }

        // The buffer carries the enterprise code, so both system-rule lookups below are resolved
        // for the struct's organization.
        YFCDataBuf oDataBuf = new YFCDataBuf();
                oDataBuf.append("EnterpriseCode", oInv.sOrganizationCode);

        // When this rule is "Y", iDateIndex stays 0. The backward sweep then covers only the
        // earliest date (i goes 0 then -1), and the forward sweep starts at index 1, so supply is
        // taken earliest date first.
        String sMatchEarliestETASupply = YSCFactory.getCache(oEnv).
        getSystemRules(oEnv, oDataBuf, "ORDER", "OPTIMIZE_SUPPLY_BASED_ON_EARLIEST_ETA");

        // The default of 0 is kept for IBA-controlled nodes on non-test runs unless
        // OPTIMIZE_SUPPLY_SELECT_TO_MAXIMIZE_AVAIL is "Y".
        int iDateIndex = 0;
        boolean bIsIBANodeControlled = isNodeIBAControlled(oInv, oDemand.getShipnode_Key());
        if(YFCCommon.equals(sMatchEarliestETASupply,"Y"))
        {
            cat.debug("1. Matching demand against supply base on the earliest ETA.");
        }
        else
        {
        if((bIsIBANodeControlled) && (!oDemand.isTestRun()))
        {
            if(bIsIBANodeControlled)
            {
                String sMatchNearestETASupply = YSCFactory.getCache(oEnv).
                getSystemRules(oEnv, oDataBuf, "ORDER","OPTIMIZE_SUPPLY_SELECT_TO_MAXIMIZE_AVAIL");
                if(YFCCommon.equals(sMatchNearestETASupply,"Y"))
                {
                    cat.debug("Matching demand against supply base on the closet ETA.");
                    // start from the latest supply date not after the demand date, so that supplies
                    // from the future are not allocated to today's demand.
                    iDateIndex = findSupplyDateLTE(oEnv, oInv.colSupplyDates, oDemand.getAdjustedDemandDate());
                }
                else {cat.debug("Matching demand against supply base on the earliest ETA.");}

            }
        }
        else {
            // Any demand whose node is not IBA-controlled, and any test run, starts from the
            // nearest date on or before the adjusted demand date.
            cat.debug("Matching demand against supply base on the closet ETA.");
            // start from the latest supply date not after the demand date, so that supplies
            // from the future are not allocated to today's demand.
            iDateIndex = findSupplyDateLTE(oEnv, oInv.colSupplyDates, oDemand.getAdjustedDemandDate());
        }
        }

        if(iDirection == 1 || iDirection == 3)
        {
            // The sweep runs from the start index down to 0 and ends once the remaining quantity
            // is no longer above zero. The bounds check also makes an index of -1 or one past the
            // list a no-op.
            for(int i = iDateIndex; i >= 0 && i < oInv.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0); i--)
            {
                YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oInv.colSupplyDates.get(i);
                // The break treats colSupplyDates as sorted ascending: once one date is before the
                // backward consumption date, every lower index is taken to be earlier as well.
                if(!oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate()))
                    break;

                processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
            }
        }
        // avoid doing a forward consumption, if the caller has not opted for it.
        if(YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0) &&
            (iDirection == 2 || iDirection == 3))
        {
            // Example: with a start index of 2 and five dates, the forward sweep visits indexes 3
            // and 4. Dates past the forward consumption date are skipped with continue rather than
            // ending the loop.
            for(int i = iDateIndex + 1; i >= 0 && i < oInv.colSupplyDates.size() &&
                    YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0); i++)
            {
                YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oInv.colSupplyDates.get(i);
                if(!oSupplyDate.tDate.lte(oDemand.getForwardConsumptionDate()))
                    continue;

                processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
            }
        }
        } finally {
            cat.endTimer("processSpecificDemand");
        }
    }

	/**
	 * True only when the item has an IBA-required node list and that list contains sNode; a null
	 * list yields false.
	 */
	private static boolean isNodeIBAControlled(YFS_INVENTORY_MAIN_STRUCT oInv, String sNode)
    {
		if(oInv.colIBARequiredNodesForItem == null)
			return false;

		if(oInv.colIBARequiredNodesForItem.contains(sNode))
			return true;

		return false;
	}

    /**
     * Each entry of oInv.colSupplyDates here carries its own nested colSupplyDates list. For every
     * entry, the start index is recomputed within that nested list and the same backward/forward
     * sweeps run. No system rule is read: an IBA-controlled node on a non-test run starts at 0,
     * and every other demand starts at the nearest earlier date.
     */
    private static void processSpecificDemandConsiderFEFOMatching(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            YFS_Inventory_Demand oDemand, int iDirection)
    {
        cat.beginTimer("processSpecificDemandConsiderFEFOMatching");
        try {

        // The remaining quantity carries from one entry to the next. Once it reaches zero, the
        // inner loops stop at once, but the outer iteration continues.
        for(Iterator oIter = oInv.colSupplyDates.iterator(); oIter.hasNext();)
        {
                YFS_INVENTORY_DATE_STRUCT oSBDStruct = (YFS_INVENTORY_DATE_STRUCT)oIter.next();

                int iDateIndex = 0;

                boolean bIsIBANodeControlled = isNodeIBAControlled(oInv,oDemand.getShipnode_Key());
                if((bIsIBANodeControlled) && (!oDemand.isTestRun()))
                {
                    cat.debug("Matching demand against supply base on the earliest ETA.");
                }
                else
                {
                    cat.debug("Matching demand against supply base on the closet ETA.");
                    // start from the latest supply date not after the demand date, so that supplies
                    // from the future are not allocated to today's demand.
                    iDateIndex = findSupplyDateLTE(oEnv, oSBDStruct.colSupplyDates, oDemand.getAdjustedDemandDate());
                }

                    if(iDirection == 1 || iDirection == 3)
                    {
                        for(int i = iDateIndex; i >= 0 && i < oSBDStruct.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0); i--)
                        {
                            YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oSBDStruct.colSupplyDates.get(i);
                            // In this variant, dates before the backward consumption date are
                            // skipped and the sweep goes on to lower indexes instead of stopping.
                            if(!oSupplyDate.tDate.gte(oDemand.getBackwardConsumptionDate()))
                                continue;

                            processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
                        }
                    }

                // avoid doing a forward consumption, if the caller has not opted for it.
                if(YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0) &&
                    (iDirection == 2 || iDirection == 3))
                {
                        for(int i = iDateIndex + 1; i >= 0 && i < oSBDStruct.colSupplyDates.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0); i++)
                        {
                            YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)oSBDStruct.colSupplyDates.get(i);

                            if(!oSupplyDate.tDate.lte(oDemand.getForwardConsumptionDate()))
                                continue;

                            processSpecificDemandForASupplyDate(oEnv, oInv, oDemand, oSupplyDate.iStart, oSupplyDate.iEnd);
                        }
                }
        }
        } finally {
            cat.endTimer("processSpecificDemandConsiderFEFOMatching");
        }
    }

    /**
     * Scans from the end and returns the highest index whose date is on or before tFindDate.
     * Example: dates at days 5, 10 and 15 with a find date of day 12 give 1. A null list, an empty
     * list, or a list where every date is later gives -1.
     */
    private static int findSupplyDateLTE(YFSContext oEnv, List colSupplyDates, YDate tFindDate)
    {
        if(colSupplyDates == null)
            return -1;

        for(int i = colSupplyDates.size() - 1; i >= 0; i--)
        {
            YFS_INVENTORY_DATE_STRUCT oSupplyDate = (YFS_INVENTORY_DATE_STRUCT)colSupplyDates.get(i);
            if(oSupplyDate.tDate.lte(tFindDate))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * iStart and iEnd are inclusive indexes into oInv.colSupply. The loop conditions cut off any
     * part of the range outside the list, so a negative or too-large range does nothing. Supplies
     * earlier in the slice are offered first, and the loop stops once the remaining quantity is no
     * longer above zero.
     */
    private static void processSpecificDemandForASupplyDate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            YFS_Inventory_Demand oDemand, int iStart, int iEnd)
    {
        for(int i=iStart; i<=iEnd && i >= 0 && i < oInv.colSupply.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(),0); i++)
        {
           YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
           if(validSupplyDemandMatch(oEnv, oInv, oSupply, oDemand))
           {
                allocateDemandToSupply(oEnv, oInv, oSupply, oDemand);
           }
        }
    }

    /**
     * The first failing check returns false, so later checks, including the sourcing lookup inside
     * the owner check, are skipped for that supply.
     */
    private static boolean validSupplyDemandMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand)
    {

        if(!validOwnerMatch(oEnv, oInv, oSupply, oDemand))
            return false;

        if(!validSupplyType(oEnv, oInv, oSupply, oDemand))
            return false;

        if(!validAttributeMatch(oEnv, oInv, oSupply, oDemand))
            return false;

        if(!validDateMatch(oEnv, oInv, oSupply, oDemand))
            return false;

        return true;

    }

    /**
     * When bAcrossAllDistributionRule is set and b45VersionATPCalc is not, every supply passes.
     * Otherwise only demands with neither a ship node nor a node list are restricted;
     * node-specific demands are narrowed later by validAttributeMatch.
     */
    private static boolean validOwnerMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply  oSupply, YFS_Inventory_Demand oDemand)
    {
        if(oInv.bAcrossAllDistributionRule && !oInv.b45VersionATPCalc)
        {
            return true;
        }

        boolean bValidSupply = false;
        // without a node on the demand, the supply node must be sourceable under the owner's distribution rule
        if(YFCUtils.isVoid(oDemand.getShipnode_Key()) && ! oDemand.hasShipNodeList())
        {
                // The sourcing struct for the demand's owner and distribution rule is fetched for
                // every candidate supply. The supply passes only if that struct can source from
                // the supply's node.
                YFSSourcingStruct oSourcingStruct = YFSAvailabilityManagerImpl.getInstance().getSourcingStructForOrganization(oEnv, oInv, oDemand.getOwner_Key(), oDemand.getDistributionRuleId());
                if(oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key()))
                {
                    bValidSupply = true;
                }
        }
        else
            bValidSupply = true;

        return bValidSupply;
    }

    /**
     * A demand that may use only on-hand supply rejects three kinds of supply: one whose type
     * definition has Onhand_Supply "N", any supply when the safety-factor map is null, and a
     * supply type with no map entry. After that, a consideration row matching both the supply type
     * and the demand type is required.
     */
    private static boolean validSupplyType(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv,
            YFS_Inventory_Supply oSupply, YFS_Inventory_Demand oDemand)
    {
        // check if this supply is onhand supply and demand can only be allocated against onhand supply
        if(oDemand.canOnlyAllocateAgainstOnhandSupply())
        {
            // if the supply type is non-onhand in definition, return false
            if(YFCCommon.equals(oSupply.getSupplyTypeDefn(oEnv, false).getOnhand_Supply(),"N"))
                return false;

            // pick up the supply type safety factor list and if not found, return false
            if(oInv.mOnhandSupplyTypeSafetyFactorPct == null)
                return false;

            // Only presence is checked here; a missing key and a stored null both reject the
            // supply, and the percentage itself is not used.
            Double oSafetyFactorPct = (Double)oInv.mOnhandSupplyTypeSafetyFactorPct.get(oSupply.getSupply_Type());

            if(oSafetyFactorPct == null)
                return false;
        }

        // Detect supply type consideration.
        boolean bValidSupply = false;
        // The first row that matches both types accepts the supply. An empty considerations list
        // rejects every supply.
        for(int i=0; i<oInv.colInventoryConsiderations.size(); i++)
        {
            YFS_Inventory_Considerations oInvtConsdr = (YFS_Inventory_Considerations)oInv.colInventoryConsiderations.get(i);

            if(!YFCUtils.equals(oInvtConsdr.getSupply_Type(), oSupply.getSupply_Type()))
                continue;

            if(!YFCUtils.equals(oInvtConsdr.getDemand_Type(), oDemand.getDemand_Type()))
                continue;

            bValidSupply = true;
            break;
        }

        return bValidSupply;
    }

    private static boolean validAttributeMatch(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply  oSupply, YFS_Inventory_Demand oDemand)
    {
        // A demand without a ship node accepts a supply from any node at this step.
        if( !YFCUtils.isVoid(oDemand.getShipnode_Key()) && !YFCUtils.equals(oSupply.getShipnode_Key(), oDemand.getShipnode_Key()))
        {
            return false;
        }

        // if the demand belongs to a tag, only a supply with the same tag key, or for a supply
        // without a key, with matching tag attributes, qualifies.
        if(!YFCUtils.isVoid(oDemand.getInventory_Tag_Key()))
        {
            // A supply with an Inventory_Supply_Key must carry exactly the demand's tag key. A
            // supply without one is instead matched by its tag attributes against the demand's
            // tag, and a null demand tag lets it pass.
            if(!YFCCommon.isVoid(oSupply.getInventory_Supply_Key()))
            {
                if(!YFCUtils.equals(oSupply.getInventory_Tag_Key(), oDemand.getInventory_Tag_Key()))
                    return false;
            }
            else if(!isSupplyValidForTagAttribs(oSupply, oDemand.getTag()))
            {
                return false;
            }
        }

        // consider segment matching only when the caller has not opted for ignoring the segments.
        if(!oDemand.isConsiderAllSegments() && !isSupplyValidForSegmentAttriibs(oEnv, oSupply, oDemand))
        {
            return false;
        }
        // This node-set check applies in addition to the single ship-node check above.
        if(oDemand.hasShipNodeList())
        {
            Set col = oDemand.getShipNodeKeys();
            if(!col.contains(oSupply.getShipnode_Key()))
            {
                return false;
            }
        }

        // has the caller asked for any tag filter criteria
        if(oDemand.hasTagFilterCriteria())
        {
           List colTagFilterCriteria = oDemand.getTagFilterCriteria();
           // The list of filter criteria is checked by the four-argument overload.
           if(!isSupplyValidForTagAttribs(oEnv, oSupply, colTagFilterCriteria, oInv))
           {
              return false;
           }
        }

        return true;
    }

    /**
     * A null criteria lets any supply pass. Non-null criteria rejects a supply that has no tag.
     * Otherwise the result is that of the tag's matchesFilterCriteria.
     */
    private static boolean isSupplyValidForTagAttribs(YFS_Inventory_Supply oSupply, YFS_Inventory_Tag tagFilterCriteria)
    {
        YFS_Inventory_Tag oTag = oSupply.getTag();

        // if there is no filter criteria, no further check required
        if(tagFilterCriteria == null)
            return true;

        // if the criteria is not blank but the the supply does not have a tag,
        // fail the match
        if(oTag == null)
            return false;

        // detect if this tag matches the filter criteria
        if(oTag.matchesFilterCriteria(tagFilterCriteria))
        {
            return true;
        }

        return false;
    }

    /**
     * Filters on the struct-level tag key and tag filter criteria instead of the demand's. A void
     * key skips the first check, and a null or empty criteria list skips the second.
     */
    private static boolean supplyMatchesRequestedTag(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Supply oSupply)
    {
        if( !YFCUtils.isVoid(oInv.sInventoryTagKey) && !YFCUtils.equals(oSupply.getInventory_Tag_Key(), oInv.sInventoryTagKey))
        {
            return false;
        }

        if(oInv.colTagFilterCriteria != null && oInv.colTagFilterCriteria.size() > 0 && !isSupplyValidForTagAttribs(oEnv, oSupply, oInv.colTagFilterCriteria, oInv))
        {
            return false;
        }

        return true;
    }

    /**
     * Searches oInv.colShipNode linearly by Ship_Node. On a miss it loads the node through
     * YCPFactory, throws YFS10048 naming sShipNode if nothing is found, and appends the loaded
     * node so the next lookup on this struct finds it in the list.
     */
    public YFS_Ship_Node getShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
    	YFS_Ship_Node oShipNode = null;
    	YFS_Ship_Node oTmpShipNode = null;
    	for (int i = 0; i < oInv.colShipNode.size(); i++) {
    		oTmpShipNode = (YFS_Ship_Node)oInv.colShipNode.get(i);
			if(YFCUtils.equals(oTmpShipNode.getShip_Node(), sShipNode)) {
    			oShipNode = oTmpShipNode;
    			break;
    		}
    	}
        if(oShipNode == null) {
			oShipNode = YCPFactory.getInstance().getShipNode(oEnv, sShipNode);
			if(oShipNode == null)
	            throw new YFCException("YFS10048", sShipNode);
			oInv.colShipNode.add(oShipNode);
        }
    	return oShipNode;
    }

    /**
     * Works like getShipNode, but matches on Organization_Key. When the load fails it throws
     * YFS10395 with OrganizationCode set to the key that was passed.
     */
    @Override
    public YFS_Organization getOrganization(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sOrganization)
    {
		YFS_Organization oOrganization = null;
		YFS_Organization oTmpOrganization = null;
		for (int i = 0; i < oInv.colOrganization.size(); i++) {
			oTmpOrganization = (YFS_Organization) oInv.colOrganization.get(i);
			if (YFCUtils.equals(oTmpOrganization.getOrganization_Key(),
					sOrganization)) {
				oOrganization = oTmpOrganization;
				break;
			}
		}
		if (oOrganization == null) {
			oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrganization);
			if (oOrganization == null) {
				YFCException ex = new YFCException(
						"YFS10395");
				ex.setAttribute("OrganizationCode", sOrganization);
				throw ex;
			}
			oInv.colOrganization.add(oOrganization);
		}
		return oOrganization;
	}


	/**
	 * Loads every demand type once with an unfiltered query and no row cap, then keeps it on the
	 * struct. The same list is returned for every sDemandType value.
	 */
	private static List getDemandTypeList(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sDemandType) {
		if(oInv.colDemandType==null) {
			oInv.colDemandType = YFS_Inventory_Demand_TypeDBHome.getInstance().listWithWhere(oEnv,new PLTQueryBuilder(false), Integer.MAX_VALUE);
		}
		return oInv.colDemandType;
	}

    /**
     * Queries the supply types whose ONHAND_SUPPLY is "Y", with no row cap. Nothing is cached, so
     * each call hits the database.
     */
    public List getOnHandSupplyTypeList(YFSContext oEnv) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Supply_TypeDBHome.getInstance());
        qBldr.appendString("ONHAND_SUPPLY","=" , "Y");
        List colSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
        return colSupplyType;
    }

}
