package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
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

public class YFSAvailabilityManagerImpl
    implements YFSAvailabilityManager,
        YFSDatabaseTypes,
        YFSConsts,
        YFSAPILiterals,
        YFSErrors,
        YFSTransactionEvents,
        YFSRulesDefn {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    // Sorts inventory structs by inventory item key
    private static class YFSInvStructComparator implements Comparator {
	    /**
	     * Orders structs by sInventoryItemKey so they line up with supply sorted by the same key;
	     * a null key on the left operand throws.
	     */
	    public int compare(Object arg0, Object arg1) {
		return (
		    (YFS_INVENTORY_MAIN_STRUCT) arg0)
			.
			sInventoryItemKey
			    .compareTo(
			(
			    (YFS_INVENTORY_MAIN_STRUCT) arg1)
				.sInventoryItemKey);
	    }
    }

    /**
     * Supply across all segments fits any demand. Without a segment map, type and segment must
     * both equal the demand's; with one, the trimmed supply segment type must be a key and the
     * supply segment one of its values. A void type is looked up as an empty key.
     */
    private static boolean isSupplyValidForSegmentAttriibs(
	YFSContext oEnv,
	YFS_Inventory_Supply oSupply,
	YFS_Inventory_Demand oDemand) {

	// Return isValid flag as true/false
	if (oSupply.isAcrossAllSegments()) {
	    return true;
	}
	if (!oDemand.hasSegmentMap()) {
	    if ( YFCUtils.equals(oSupply.getSegment_Type(),
		oDemand.getSegment_Type())
		    && YFCUtils.equals(oSupply.getSegment(),
			oDemand.getSegment())) {
		return true;
	    }
	    return false;
	}
	String segmentType = YFCUtils.isVoid(oSupply.getSegment_Type()) ? ""
		: oSupply.getSegment_Type();
	if (!oDemand.getSegmentMap().containsKey(segmentType.trim())) {
	    return false;
	}

	Collection colTemp = (Collection) oDemand.getSegmentMap().get(
	    segmentType.trim());
	Iterator i = colTemp.iterator();

	boolean found = false;
	while (i.hasNext()) {
	    String tempSegment = (String) i.next();
	    if (YFCUtils.equals(tempSegment, oSupply.getSegment())) {
		found = true;
		break;
	    }
	}
	return found;
    }

    // Check if the supply record is valid for the given inventory tag criteria
    private static boolean isSupplyValidForTagAttribs(
	YFSContext oEnv,
	YFS_Inventory_Supply oSupply,
	List colTagFilterCriteria,
	YFS_INVENTORY_MAIN_STRUCT oInv) {

	// Return isValid flag as true/false
	YFS_Inventory_Tag oTag = null;
	boolean bSupplyValid = false;

	if (oSupply.isAcrossAllTag()) { // Across all tags
	    return true;
	}
	if ((YFCUtils.isVoid(oSupply.getInventory_Tag_Key()))
		&& oSupply.getTag() == null) {
	    // If the supply across the tag criteria, we do not need to filter out
	    // any supplies based on the tag attributes.
	    // If we have asked for a tag and the supply does not have one, we
	    // do not consider the supply.
	    if ((colTagFilterCriteria != null)
		    && (colTagFilterCriteria.size() != 0)) {
		// One all-blank criterion is enough to accept untagged supply; null or empty criteria
		// accept it too.
		Iterator i = colTagFilterCriteria.iterator();

		while (i.hasNext()) {
		    YFS_Inventory_Tag oTagCrit = (YFS_Inventory_Tag) i.next();
		    if (oTagCrit.areAllAttributesEmpty()) {
			// For supply with blank tag, we should match
			// it with filter criteria which is also blank.
			return true;
		    }
		    }
		    return false;
		}
		return true;
	}
	oTag = oSupply.getTag();

	// Now we have a valid supply, check if it has a valid tag set.
	if (oTag == null) {
	    // If the supply does not have a tag - we do not consider it.
	    return false;
	}

	// Check each specified tag to see if the supply matches any of theTags
	Iterator i = colTagFilterCriteria.iterator();
	// Tagged supply needs non-null criteria here; an empty list rejects it. The first matching
	// criterion accepts, using partial matching only when the struct allows it.
	while (i.hasNext()) {
	YFS_Inventory_Tag oTagCrit = (YFS_Inventory_Tag) i.next();
	if (oInv.bAllowPartialTagMatch) {
	    if (oTag.matchesPartialFilterCriteria(oInv, oTagCrit)) {
		bSupplyValid = true;
		break;
	    }
	} else {
	    if (oTag.matchesFilterCriteria(oTagCrit)) {
		bSupplyValid = true;
		break;
	    }
	}
	}
	return bSupplyValid;
    }

    private static boolean validDateMatch(
	YFSContext oEnv,
	YFS_INVENTORY_MAIN_STRUCT oInv,
	YFS_Inventory_Supply oSupply,
	YFS_Inventory_Demand oDemand) {
	if (oDemand.Allocated(oEnv)) {
	    // An allocated demand only needs the supply to last until its
	    // demand ship date.
	    if (oSupply
		.getShip_By_Date()
		.before(oDemand.getDemand_Ship_Date())) {
		return false;
	    }
	} else {

	    // Adding one day turns this into "ship by date earlier than the adjusted demand date".
	    // Ship by day 10 with demand day 11 gives day 11 <= day 11 and is rejected; demand day 10
	    // passes.
	    YDate tTempDate =
		YDate.newDate(oSupply.getShip_By_Date(), 1);
	    if (tTempDate.lte(oDemand.getAdjustedDemandDate())) {
		return false;
	    }
	}
	// The first ship date must fall between the backward and forward consumption dates, both ends
	// inclusive.
	if (oSupply
	    .getFirstShipDate()
	    .before(oDemand.getBackwardConsumptionDate())) {
	    return false;
	}
	if (oSupply
	    .getFirstShipDate()
	    .after(oDemand.getForwardConsumptionDate())) {
	    return false;
	}

	// Apply min ship by date rule.
	if (!validShipByDateBasedOnMinShipByDate(oEnv, oSupply, oDemand)) {
	    return false;
	}
	return true;
    }


    // Apply min ship by date rule.
    private static boolean validShipByDateBasedOnMinShipByDate(
	YFSContext oEnv,
	YFS_Inventory_Supply oSupply,
	YFS_Inventory_Demand oDemand) {


	// Without a min ship by date nothing is restricted; a ship by date equal to the minimum
	// passes.
	if (oDemand.getMin_Ship_By_Date() != null) {
	    // Supply that expires before the demand's min ship by date
	    // cannot be used.
	    if (oSupply
		.getShip_By_Date()
		.before(oDemand.getMin_Ship_By_Date())) {

		return false;
	    }
	}
	return true;
    }


    /* Master supply allocation method
     * Allocate the supplies to the demands.
     * If a hard demand is still unsatisfied, relocate other demands.
     */
    private static void allocateDemandToSupply(
	YFSContext oEnv,
	YFS_INVENTORY_MAIN_STRUCT oInv,
	YFS_Inventory_Supply oSupply,
	YFS_Inventory_Demand oDemand) {


	// Supply carrying the requested tag is held back while tagged supplies are being freed;
	// untagged supply is still used.
	if (oInv.bFreeingUpReqTagSupplies
	    && !YFCCommon.isVoid(oSupply.getInventory_Tag_Key())) {
	    if (supplyMatchesRequestedTag(oEnv, oInv, oSupply)) {
		// If we have to free up the supply of the requested tag, we
		// do not allocate from such a supply.
		return;
	    }
	    }
	double dAllocatedQty = oSupply.addDemand(oEnv, oDemand);

	// Only hard demands bump others; the relocated quantity is added so the expired total below
	// covers it too.
	if ((oDemand.hardDemand())
	    && (YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(), 0))) {
	    // We need to allocate by relocating lower priority demands.
	    dAllocatedQty = dAllocatedQty
		+ allocateByRelocation(oEnv, oInv, oSupply, oDemand);
	}
	// Test runs return before the expired total is touched, leaving it unchanged.
	if (oDemand.isTestRun()) {
	    return;
	}

	// Quantity taken from expired supply lowers the expired total, and deAllocateQty adds it back,
	// so the two must stay paired.
	if (oSupply
	    .getShip_By_Date()
	    .before(oInv.tToday)) { // Expired QTy Calculation.
	    oInv.dTotalExpiredSupply = oInv.dTotalExpiredSupply - dAllocatedQty;
	}
    }

    // Frees quantity on this supply from lower priority or easier to allocate
    // demands and gives it to the given demand. Returns the quantity allocated.
    private static double allocateByRelocation(
	YFSContext oEnv,
	YFS_INVENTORY_MAIN_STRUCT oInv,
	YFS_Inventory_Supply oSupply,
	YFS_Inventory_Demand oDemand) {


	double dAllocatedQty = 0.0;
	double dAllocateQty = 0.0;
	List colMatchedDemand = oSupply.getColMatchedDemand();
	// The list is read by index because records can leave it during the loop, which stops as soon
	// as the demand is fully met.
	for (int i = 0; i < colMatchedDemand.size() && YFCDoubleUtils.greaterThan(oDemand.getRemainingQty(),0); i++) {
	    YFSInventoryMatchStruct oMatchRecord =
		(YFSInventoryMatchStruct) (colMatchedDemand.get(i));
	    YFS_Inventory_Demand oMatchedDemand = oMatchRecord.oMatchedDemand;


	    // Priority is checked before difficulty. A higher priority demand takes its whole
	    // remaining quantity from the matched demand, which is then sent to find other supply.
	    if (higherPriorirtyDemand(oEnv, oDemand, oMatchedDemand) && oInv.bBumpLowerPriority) {

		double dRelocated = oDemand.getRemainingQty();

		// Deallocated the relocated record from its supply. The bumped demand gives up what this
		// match releases, so that it looks for it again.
		oMatchedDemand.setAllocatedQty(oMatchedDemand.getAllocatedQty() - Math.min(dRelocated, oMatchRecord.dQuantity));
		deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);

		if (YFCDoubleUtils.greaterThanEqualTo(dRelocated , oMatchRecord.dQuantity)) {
		    // A fully consumed match record is expected to leave the list, so the index steps back
		    // to keep the next record from being skipped.
		    i--;
		}

		/* Since we are allocating this qty to the higher priority demand
		 * let us allocate the qty from this supply to the
		 * original demand.
		 */
		dAllocateQty += oSupply.addDemand(oEnv, oDemand);
		// Find new supply for the bumped demand.
		processSpecificDemand(
		    oEnv,
		    oInv,
		    oMatchedDemand,
		    3);
	    } else if (harderDemand(oEnv, oDemand, oMatchedDemand, oInv)) {
		// figure out the harder demand. ie. which is harder to
		// allocate.
		// The easier demand is relocated.
		double dMovedTemp = oMatchedDemand.getAllocatedQty();
		// The moved quantity is capped by the remaining need and by what this match holds.
		// Example: matched demand allocated 8, remaining need 5, match quantity 3 gives 3.
		if (YFCDoubleUtils.greaterThan(dMovedTemp , oDemand.getRemainingQty())) {
		    dMovedTemp = oDemand.getRemainingQty();
		}
		if(dMovedTemp > oMatchRecord.dQuantity)
			dMovedTemp = oMatchRecord.dQuantity;

		// The matched demand's allocation is lowered before it looks for other supply, so that
		// search tries to place exactly the moved quantity. The allocation is restored right
		// after.
		oMatchedDemand.setAllocatedQty(
		    oMatchedDemand.getAllocatedQty() - dMovedTemp);
		double dOldAllocatedQty = oMatchedDemand.getAllocatedQty();

		processSpecificDemand(
		    oEnv,
		    oInv,
		    oMatchedDemand,
		    3);

		// Only what was placed elsewhere is freed here, capped at the moved quantity. Example:
		// allocation set to 5, rehoming raises it to 7, so 2 is relocated; allocation is reset to
		// 8 and 2 is deallocated from this supply.
		double dRelocated = oMatchedDemand.getAllocatedQty()
		    - dOldAllocatedQty;
		oMatchedDemand.setAllocatedQty(dOldAllocatedQty + dMovedTemp);

		if (YFCDoubleUtils.greaterThan(dRelocated , dMovedTemp)) {
		    dRelocated = dMovedTemp;
		}
		deAllocateQty(oEnv, oInv, oMatchRecord, dRelocated);
		if (YFCDoubleUtils.greaterThanEqualTo(dRelocated , oMatchRecord.dQuantity)) {
		    i--;
		}
		dAllocateQty += oSupply.addDemand(oEnv, oDemand);
	    }
	}
	return dAllocateQty;
    }


    private static boolean higherPriorirtyDemand(
	YFSContext oEnv,
	YFS_Inventory_Demand oDemand,
	YFS_Inventory_Demand oOtherDemand) {
	// A smaller priority number ranks higher; equal priorities never bump.
	if (oDemand.getDemandPriority(oEnv)
	    < oOtherDemand.getDemandPriority(oEnv)) {
	    return true;
	}
	return false;
    }

    /* This method will determine the harder to allocate demand and
     * the easiest to allocate one.
     */
    private static boolean harderDemand(
	YFSContext oEnv,
	YFS_Inventory_Demand oDemand,
	YFS_Inventory_Demand oOtherDemand,
	YFS_INVENTORY_MAIN_STRUCT oInv) {
	// Scores are compared strictly, so a tie leaves the matched demand in place. Example: a demand
	// with ship node and segment scores 11, another with only a tag scores 5, so the first is
	// harder and the other is relocated.
	int demandPriority = 0;
	int otherDemandPriority = 0;
	/* priority should be set as follows
	 * 20 - if the demand is for this item's organization and the other
	 *      demand for the consuming item's organization
	 * 10 - if node specified
	 * 5 - if tag specified
	 * 1 - if segment specified
	 * if oDemand's bucket is a higher value, oDemand is the harder one
	 * to allocate and the other can try elsewhere.
	 */

	if((oInv.consumableInventoryStructList.size() > 0)) {
		// Only oDemand is given a default inventory item, and it keeps it. oOtherDemand must
		// already carry one or the organization comparison throws. The 20 point bonus goes only to
		// oDemand.
		if (YFCCommon.isVoid(oDemand.getInvItem())) {
			oDemand.setInvItem(oInv.oInventoryItem);
		}
		if (!oOtherDemand
    			.getInvItem()
    			.getOrganization_Code().equals(
    					oDemand
    					.getInvItem()
        			.getOrganization_Code()))
		{
			if(oOtherDemand
				.getInvItem()
				.getOrganization_Code().equals(
						oInv.consumingInventoryStruct.oInventoryItem
							.getOrganization_Code())){
				if(oDemand
					.getInvItem()
					.getOrganization_Code().equals(
							oInv
							.oInventoryItem
							.getOrganization_Code()))
					demandPriority += 20;
			}
		}
	}
	if (!YFCUtils.isVoid(oOtherDemand.getShipnode_Key())) {
	    otherDemandPriority = otherDemandPriority + 10;
	}

	if (!YFCUtils.isVoid(oOtherDemand.getInventory_Tag_Key())
	    || (((oOtherDemand.getTagFilterCriteria() != null)
	    && (oOtherDemand.getTagFilterCriteria().size() > 0))
	    && !((YFS_Inventory_Tag) (oOtherDemand.getTagFilterCriteria().get(0)))
		.areAllAttributesEmpty())) {
	    otherDemandPriority = otherDemandPriority + 5;
	}

	if (!YFCUtils.isVoid(oOtherDemand.getSegment())) {
	    otherDemandPriority = otherDemandPriority + 1;
	}

	if (!YFCUtils.isVoid(oDemand.getShipnode_Key())) {
	    demandPriority = demandPriority + 10;
	}

	if (!YFCUtils.isVoid(oDemand.getInventory_Tag_Key())
	    || (((oDemand.getTagFilterCriteria() != null)
	    && (oDemand.getTagFilterCriteria().size() > 0))
	    && !((YFS_Inventory_Tag) (oDemand.getTagFilterCriteria().get(0)))
		.areAllAttributesEmpty())) {
	    demandPriority = demandPriority + 5;
	}

	if (!YFCUtils.isVoid(oDemand.getSegment())) {
	    demandPriority = demandPriority + 1;
	}

	if (YFCDoubleUtils.greaterThan(demandPriority , otherDemandPriority)) {
	    return true;
	}
	return false;
    }

    /*
     * Method would deallocate a certain qty of the demand from its supply
     * */
    private static void deAllocateQty(
	YFSContext oEnv,
	YFS_INVENTORY_MAIN_STRUCT oInv,
	YFSInventoryMatchStruct oMatchRecord,
	double dQty) {


		   double dDeAllocatedQty;

	// Let us do the removal of qty from the supply.

	dDeAllocatedQty =
	    oMatchRecord.oMatchedSupply.removeDemandQty(
		oEnv,
		oMatchRecord,
		dQty);

	if (oMatchRecord
	    .oMatchedSupply
	    .getShip_By_Date()
	    .before(oInv.tToday)) { // Expired QTy Calculation
	    oInv.dTotalExpiredSupply =
		oInv.dTotalExpiredSupply + dDeAllocatedQty;
	}
    }

    /*
    This method constructs the where clause to read the supplies.
    */
    private static PLTQueryBuilder readSupply(
	YFSContext oEnv,
	YFS_INVENTORY_MAIN_STRUCT oInv,
	List colInvItems,
	Collection colShipNodes) {


	    // The finally block ends this timer on every path, including the early return.
	    cat.beginTimer("AvailManager:readSupply");

	    int iWhereClauseItemIndex = 0;
	    boolean bHasInvItems = colInvItems != null;
	    try {

	    // Let the main logic know if it is executed in single or multiple item mode
	    boolean bIsMultiItemMode = false;
	    bIsMultiItemMode = bHasInvItems;

	    PLTQueryBuilder qBldr = new PLTQueryBuilder(false /* do not use bind variables */);
	    PLTQueryBuilder qInventoryItemBldr = new PLTQueryBuilder(false /* do not use bind variables */);
	    
	    oInv.colSupply = new ArrayList();

	    // If single-item mode and no item is mapped return without building any supply
	    if ((oInv.oInventoryItem == null) && (!bIsMultiItemMode)) {
	        // colSupply was already reset, so callers see no supply.
	        return new PLTQueryBuilder(false /* do not use bind variables */);
	    }

	    // Append the InventoryItemKey or List of InventoryItemKeys Conditions
	    if (!bIsMultiItemMode ) {
	    		qInventoryItemBldr
	        .appendWHERE()
	        .appendString("INVENTORY_ITEM_KEY", "=", oInv.oInventoryItem.getInventory_Item_Key());
	   }
	    else {
	        createInventoryItemWhereClauseForList(colInvItems, qInventoryItemBldr);
	    }
	    	    
        // Skip supply older than the past due supply days
		YDate tTempDate = YDate.newDate(oInv.tToday, (int) (1L * oInv.oAtpRule.getPast_Due_Supply_Days())*-1);
	    // Supply without an ETA is always kept; otherwise ETA may be at most the past due supply
	    // days old. Example: 3 days admits supply due 3 days before today.
	    qBldr
	        .appendAND()
	        .appendOpenParenthesis();
	    qBldr.appendYDate("ETA", "=", YFCDate.LOW_DATE);
	    qBldr
	        .appendOR()
	        .appendYDate("ETA", ">=", tTempDate);
	    qBldr.appendCloseParenthesis();

	    // ETA is capped at the demand end date.
	    qBldr
	        .appendAND()
	        .appendYDate("ETA", "<=", oInv.tDemandEndDate);

		    PLTQueryBuilder shipNodeClauseBldr = new PLTQueryBuilder(false);
		    if (!bIsMultiItemMode) {
		    	shipNodeClauseBldr =
		    	getShipNodeWhereClause(
		    	        oEnv,
		    	        oInv,
		    	        true);
		    }
		    else {
		    	shipNodeClauseBldr =
		    	    getShipNodeWhereClauseForCol(
		                oEnv,
		                colShipNodes,
		                oInv);

		    }
		    PLTQueryBuilder sShipNodeNotInClauseBldr = new PLTQueryBuilder(false);
		    // An explicit node clause wins; the not-in clause is built only when none was added.
		    if(shipNodeClauseBldr.hasQueryAdded()){
		        qBldr.appendAND().appendQueryBuilder(shipNodeClauseBldr);
   		}else 
   	  	if ((oInv.b45VersionATPCalc || oInv.bAcrossAllDistributionRule) && ((oInv.bConsiderInventoryNodeControl && !oInv.bUseFutureSupplyOfInvControlNode && oInv.colInvNodeControlNodes.size() > 0) 
    	            || oInv.colExternalSupplyNodeKeys != null)){
    	   	// Exclude nodes whose supply must not be read
    	   	sShipNodeNotInClauseBldr = 
    	   	    getShipNodeNotInClause(oEnv,
    	   	    		oInv,
    	                    false,
    	                    true
    	                );
    	   	qBldr.appendQueryBuilder(sShipNodeNotInClauseBldr);
    	    }

		    // Filter supply based on segment
			if (!oInv.bConsiderAllSegments)
			{
			    qBldr
			        .appendAND()
			        .appendOpenParenthesis();

			    appendSegmentToWhereClause(qBldr, oInv);

				qBldr
		            .appendCloseParenthesis();
			    }
			    
			PLTQueryBuilder qSupplyBuilder = new PLTQueryBuilder(false);
			qSupplyBuilder.appendQueryBuilder(qInventoryItemBldr);
			qSupplyBuilder.appendQueryBuilder(qBldr);
		    // Get from DB.
		    if (!shipNodeClauseBldr.hasQueryAdded() && !sShipNodeNotInClauseBldr.hasQueryAdded()
		            && ((shipNodeClauseBldr.hasQueryAdded() || sShipNodeNotInClauseBldr.hasQueryAdded()) || 
					(!oInv.b45VersionATPCalc && !oInv.bAcrossAllDistributionRule))) {
	    	            // This branch runs only when no node clause of either kind was added and
	    	            // neither b45VersionATPCalc nor bAcrossAllDistributionRule is set. No
	    	            // supply is read, colSupply is empty and an empty builder is returned.
	    	            oInv.colSupply = new ArrayList();
	    	            qSupplyBuilder = new PLTQueryBuilder(false);
	    	        } else {
	                Map<String, List<YFS_Inventory_Supply>> colSupply;
			// Summarize across tags if item is set across tags
		    if ( ((oInv.oItem != null) && (!oInv.bDontAggregateSupply))
			&& (YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "Y")
			|| YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "S")) ) {

			colSupply = readSupplySummarizingAcrossTag(
			    oEnv,
			    oInv,
			    qSupplyBuilder);

		    	} else {
	                PLTQueryBuilder sSupplyWhereClause = qSupplyBuilder;
	                PLTQueryBuilder sSupplyAddnlWhereClause =
	                    new PLTQueryBuilder(qSupplyBuilder).appendGroupBy(
	                        "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, "
	                        + "SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, "
	                        + "SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");

	                String sOrderByClause = "ORDER BY ETA,SHIP_BY_DATE,SHIPNODE_KEY";

				// FEFO matching orders by ship by date first, so earlier expiring supply comes
				// first.
				if (YFCCommon.equals(oInv.sConsiderFEFOMatching, "Y")) {
				    sOrderByClause = "ORDER BY SHIP_BY_DATE,ETA,SHIPNODE_KEY";
				}

				// Only rows with non-negative quantity are read.
				String sQtyConditionInSupplyWhereClause = "QUANTITY >= 0";

		cat.beginTimer("AvailManager:readSupplyDB");
		
		colSupply =
		    readSupplyUnionSummarizedSupplyAddnl(
			oEnv,
			oInv,
			sSupplyWhereClause,
			sSupplyAddnlWhereClause,
			sOrderByClause,
			sQtyConditionInSupplyWhereClause);

		cat.endTimer("AvailManager:readSupplyDB");

	        }

	        if(!bIsMultiItemMode) {
	        	    // Single item mode uses only the first map entry; an empty result yields an
	        	    // empty list, never null.
	        	    if (colSupply.values().size() > 0) {
	        	        oInv.colSupply = (List) colSupply.values().iterator().next();
	            }
	            else {
	                oInv.colSupply = new ArrayList();
	            }
	        }
	        else {

	            // qBldr carries the shared conditions without the item clause.
	            pushSupplyDataToItems(oEnv, colSupply, colInvItems, qBldr);
	        }
	    }
	    return qSupplyBuilder;
	} finally {
	        cat.endTimer("AvailManager:readSupply");
	    }
	
    }
    
    private static void createInventoryItemWhereClauseForList(List colInvItems, PLTQueryBuilder qBldr)
    {
        // Structs without an inventory item are skipped; keys are not de-duplicated.
        List lInventoryKey = new ArrayList();
        Iterator i;
        boolean bFirst = true;
        int iCount = 0;
        YFS_INVENTORY_MAIN_STRUCT oInvKey;

        for ( i = colInvItems.iterator(); i.hasNext(); iCount++, bFirst = false) {
            oInvKey = (YFS_INVENTORY_MAIN_STRUCT) i.next();
    
            if (oInvKey.oInventoryItem != null) {
                lInventoryKey.add(oInvKey.oInventoryItem.getInventory_Item_Key());
            }
        }
        
        qBldr
        .appendWHERE()
        .appendStringForIN("INVENTORY_ITEM_KEY", (String[])lInventoryKey.toArray(new String[lInventoryKey.size()]));
   
    }

    /**
     * Both lists are sorted in place, changing the caller's order, so supplies and items can be
     * paired by item key in one pass.
     */
    @Deprecated
    private static void DeprecatedpushSupplyDataToItems(YFSContext oEnv, List colSupply, List colInvItems, PLTQueryBuilder sEndWhereClause) {
        
        cat.beginTimer("pushSupplyDataToItems");

        // We will sort supply data by inventory item and move through sorted supply 
        // data and arranged items.
        Collections.sort(colSupply, new Comparator(){
            public int compare(Object o1, Object o2) {
                return ((YFS_Inventory_Supply) o1).getInventory_Item_Key().compareTo(((YFS_Inventory_Supply) o2).getInventory_Item_Key());
            }
          });
        
        Collections.sort(colInvItems, new YFSInvStructComparator());
        
        int iSupplyIndex = 0;
        YFS_Inventory_Supply oSupply = null;
        
        if(colSupply.size()>0)
            oSupply = (YFS_Inventory_Supply) colSupply.get(iSupplyIndex++);
        
        Iterator itrItems = colInvItems.iterator();
        while(itrItems.hasNext()) {
            
            // Get items
            YFS_INVENTORY_MAIN_STRUCT oInv = (YFS_INVENTORY_MAIN_STRUCT) itrItems.next();
            
            // Form Where Clause
            PLTQueryBuilder qBldr = new PLTQueryBuilder();
            qBldr.appendString("INVENTORY_ITEM_KEY","=", oInv.sInventoryItemKey);
            // Each item's where clause is its own key followed by the shared conditions.
            oInv.sWhereClause = qBldr.appendQueryBuilder(sEndWhereClause);
            oInv.colSupply = new ArrayList();
            
            // get shipnodes
            Collection colShipNodes = getReqShipNodeSet(oEnv, oInv, false);
            
            // Walk through supplies
            while(oSupply != null && YFCCommon.equals(oSupply.getInventory_Item_Key(), oInv.sInventoryItemKey)) {
            
                // Supply is kept if its node is the item's node or in the required node set, or
                // when either across-node flag is set.
                if(YFCCommon.equals(oInv.sShipNode,
                    oSupply.getShipnode_Key())
                    || (colShipNodes != null
                    && colShipNodes.contains(oSupply.getShipnode_Key()))
                    || oInv.b45VersionATPCalc
                || oInv.bAcrossAllDistributionRule)
                    oInv.colSupply.add(oSupply);
                
                if(iSupplyIndex == colSupply.size()) {
                    oSupply = null;
                    break;
                } else
                    oSupply = (YFS_Inventory_Supply)
                        colSupply.get(iSupplyIndex++);

            }
            
            // Collections.sort is stable, so within one item supplies keep their read order until
            // sortColSupply runs.
            sortColSupply(oInv);    // Sort the supplies in memory
    }    
    cat.endTimer("pushSupplyDataToItems");
}
}
