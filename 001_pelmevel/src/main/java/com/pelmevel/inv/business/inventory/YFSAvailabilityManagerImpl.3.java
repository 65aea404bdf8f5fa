package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.inv.INVReservationStruct;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.StringHolder;

/**
 * Computes availability, supply details and reservations from the collections and rules set on the
 * inventory struct.
 */
public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
        YFSErrors, YFSTransactionEvents, YFSRulesDefn {

    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);



    /*
     * This method sets the tag record and the inventory tag key for serial or lot controlled items
     */
    private void setTagForSetItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        /*
         * Get the Tag details. A number of cases that can come up combinations of (TagFilterCriteria, TagNumber).
         * 
         * 1. if TagNumber is given, use it
         */
        if (oInv.oItem != null && (YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "S")
                || YFCCommon.equals(oInv.oItem.getTag_Control_Flag(), "Y"))) {
            
            // When no tag number is given, the one in the filter criteria is preferred. A criteria
            // lookup happens only when the criteria carry no tag number either.
            if (YFCCommon.isVoid(oInv.sTagNumber) && (oInv.oTagFilterCriteria != null)) {
                oInv.sTagNumber = oInv.oTagFilterCriteria.getTag_Number();
            }
            
            if (!YFCUtils.isVoid(oInv.sTagNumber) && (oInv.oInventoryItem != null)) {
                oInv.oTag = YFSInventoryUpdateImpl.getInstance().getTagRecordFromTagNo(oEnv, oInv.sTagNumber,
                        oInv.oInventoryItem.getInventory_Item_Key());
                if (oInv.oTag != null) {
                    oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
                } else {
                    // A failed lookup gets a non-void marker key instead of staying empty. This
                    // keeps it distinct from a request that named no tag.
                    oInv.sInventoryTagKey = "NO_TAG_FOUND";
                }
            } // 2. if there is no tagnumber, look the tag up by the filter criteria
            else if ((oInv.oTagFilterCriteria != null) && (oInv.oInventoryItem != null)) {
                oInv.oTag = YFSInventoryUpdateImpl.getInstance().getTagRecordFromCriteria(oEnv,
                        oInv.oTagFilterCriteria, oInv.oItem, oInv.oInventoryItem.getInventory_Item_Key());
                if (oInv.oTag != null) {
                    oInv.sInventoryTagKey = oInv.oTag.getInventory_Tag_Key();
                } else {
                    oInv.sInventoryTagKey = "NO_TAG_FOUND";
                }
            }
        }
    }



    /**
     * Fills lead time, ATP rule, allocation date and lead time, and the demand end dates.
     * oOrganization must be set, since it is read unconditionally.
     */
    private void setDatesForSetItemDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        YFCDataBuf ruleBuf = new YFCDataBuf();
        ruleBuf.append("EnterpriseCode", oInv.oOrganization.getInventory_Organization_Code());
        // -1 marks "no lead time yet". Both a missing item id and a negative item lead time fall
        // back to the LEAD_TIME system rule.
        oInv.iLeadTime = (int) (-1);
        String sATPRuleID = "";
        if (oInv.oItem != null) {
            if (!YFCUtils.isVoid(oInv.oItem.getItem_Id())) {
                oInv.iLeadTime = oInv.oItem.getLead_Time().intValue();
                sATPRuleID = oInv.oItem.getAtp_Rule();
            }
        }
        if (oInv.iLeadTime < 0) {
            StringHolder sValue = new StringHolder();
            YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "LEAD_TIME", sValue);
            oInv.iLeadTime = (int) YFCUtils.longfromString(sValue.value);
        }
        // The system ATP rule is consulted only when the item names none and the organization
        // publishes inventory.
        if (YFCUtils.isVoid(sATPRuleID) && YFCCommon.equals(oInv.oOrganization.getInventory_Published(), "Y")) {
            StringHolder sValue = new StringHolder();
            YFSRuleManager.getSystemRules(oEnv, ruleBuf, "INVENTORY", "ATP_RULE", sValue);
            sATPRuleID = sValue.value;
        }


        /*
         * The ATP rule has to exist for a published organization.
         */

        if (YFCCommon.isVoid(sATPRuleID)) {
            // A published organization without any ATP rule is an error. An unpublished one
            // proceeds with an empty rule instance whose values are not loaded.
            if (YFCCommon.equals(oInv.oOrganization.getInventory_Published(), "Y")) {
                YFCException ex = new YFCException("INV10033");
                ex.setAttribute("OrganizationCode", oInv.oOrganization.getOrganization_Code());
                throw ex;
            }
        }

        oInv.oAtpRule = YFS_Atp_Rules.newInstance(oEnv);
        if (!YFCCommon.isVoid(sATPRuleID)) {
            YFSRuleManager.getATPRules(oEnv, ruleBuf, sATPRuleID, oInv.oAtpRule);
        }

        double dMaxAdvanceNotificationTime = 0;
        double dItemAdvanceNotificationTime = 0;

        if (oInv.oItem != null && oInv.oItem.getAdvance_Notification_Time() != null) {
            dItemAdvanceNotificationTime = oInv.oItem.getAdvance_Notification_Time().doubleValue();
        }

        // The larger of the ATP rule's and the item's advance notification time wins.
        if (YFCDoubleUtils.greaterThan(oInv.oAtpRule.getAdvance_Notification_Time(), dItemAdvanceNotificationTime)) {
            dMaxAdvanceNotificationTime = oInv.oAtpRule.getAdvance_Notification_Time();
        } else {
            dMaxAdvanceNotificationTime = dItemAdvanceNotificationTime;
        }

        if (oInv.tRequiredShipDate != null) {
            if (oInv.oAtpRule != null) {
                // The allocation date lies that far before the required ship date. The int cast
                // truncates, so 2.7 moves it back by 2.
                oInv.tAllocationDate = YDate.newDate(oInv.tRequiredShipDate, (int) (-1 * dMaxAdvanceNotificationTime));
            }
        }
        if (oInv.oAtpRule != null) {
            oInv.iAllocationLeadTime = (int) (dMaxAdvanceNotificationTime);
        }
        
        

        // Today comes from the database clock, so the computed dates line up with database-side
        // dates.
        oInv.tToday = oEnv.getDBDate().getYDate();
        if (oInv.tATPDemandEndDate == null) {
            // With processing time 2 and lead time 5, the demand end date is today plus 7. The
            // node scan below may push it further.
            oInv.tDemandEndDate = YDate.newDate(oInv.tToday, (int) (oInv.oAtpRule.getProcessing_Time() + oInv.iLeadTime));
            /*
             * We have to find the max shipnode processing time in the list of ship nodes and use the max between that
             * and the supply end date.
             */
            findMaxNodeProcessingTimefromList(oEnv, oInv);
        } else {
            // A supplied ATP demand end date overrides the computed window, and no node processing
            // scan is done.
            oInv.syncDemandDates(oInv.tATPDemandEndDate);
        }
        
    }


    /*
     * This private method goes through the clear distribution relationships and removes the supply from node's that
     * should not be considered as per the passed in distribution rule.
     */
    private static void filterSupplyForDistributionRule(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        // Lazily created. Entries from earlier calls on the same struct are kept and appended to.
        if (oInv.colOutsideDistrSupply == null) {
            oInv.colOutsideDistrSupply = new ArrayList();
        }

        // Supply is filtered by the passed distribution rule alone. Demand is filtered by that
        // rule plus every struct from readDistribution.
        YFSSourcingStruct oSourcingStruct = getInstance()
                .getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
        for (int i = 0; i < oInv.colSupply.size(); i++) {
            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
            if (!oSourcingStruct.canSourceFromNode(oSupply.getShipnode_Key())) {
                // Stepping the index back after a removal keeps the element that shifted into slot
                // i from being skipped. Removed supply is kept in colOutsideDistrSupply rather
                // than dropped.
                oInv.colSupply.remove(i);
                i--;
                oInv.colOutsideDistrSupply.add(oSupply);
            }
        }

    }



    /*
     * This private method goes through the clear distribution relationships and removes the demand from nodes that
     * should not be considered as per the supply side distribution rule. This method has to start by getting the list
     * of source struct's which contain the clear relationships.
     */
    private static void filterDemandForDistributionRule(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.debug("Filtering demands based on distribution, initial size" + oInv.colDemand.size());

        if (oInv.colOutsideDistrDemand == null) {
            oInv.colOutsideDistrDemand = new ArrayList();
        }

        List relevantSourcingStructs = readDistribution(oEnv, oInv);

        // -- now add the passed in distribution rule's nodes also


        YFSSourcingStruct oSourcingStruct = getInstance()
                .getSourcingStructForOrganization(oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
        relevantSourcingStructs.add(oSourcingStruct);

        for (Iterator iter = oInv.colDemand.iterator(); iter.hasNext();) {
            YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) iter.next();

            // -- with a 4.5 type atp calculation, demands without a ship node are kept
            if (!(oInv.b45VersionATPCalc && YFCUtils.isVoid(oDemand.getShipnode_Key())) &&
                    !nodeValidForDistrList(relevantSourcingStructs, oDemand.getShipnode_Key())) {
                iter.remove();
                oInv.colOutsideDistrDemand.add(oDemand);
            }

        }
        cat.debug("Filtering demands based on distribution, final size" + oInv.colDemand.size());
    }



    /**
     * Returns true if any struct can source from the node; an empty list yields false.
     */
    private static boolean nodeValidForDistrList(List distrRuleList, String node) {
        YFSSourcingStruct oSourcingStruct = null;
        for (int i = 0; i < distrRuleList.size(); i++) {
            oSourcingStruct = (YFSSourcingStruct) distrRuleList.get(i);
            if (oSourcingStruct.canSourceFromNode(node)) {
                return true;
            }
        }
        return false;
    }

    public void checkAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("checkAvailability");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oInv);
        }
        try {
            // set list of supply, and demand
            setItemDetails(oEnv, oInv);

            // Only with bIgnoreDemandEndDate is the demand window stretched out to a later
            // required ship date.
            if (oInv.tRequiredShipDate != null && oInv.tRequiredShipDate.after(oInv.tDemandEndDate)
                    && oInv.bIgnoreDemandEndDate) {
                oInv.tDemandEndDate = oInv.tRequiredShipDate;
            }

            if (YFCUtils.isVoid(oInv.sDemandType)) {
                oInv.sDemandType = "OPEN_ORDER";
            }

            YFS_Inventory_Demand oNewDemand = getInstance().constructDemandFromInput(
                    oEnv, oInv, oInv.sDemandType);

            checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
            
            oInv.dAvailableForDateQty = oNewDemand.getAllocatedQty();

            cat.debug("*****************************PAD is.:");
            oInv.tProdAvailDate = oNewDemand.getProductAvailabilityDate();

            cat.debug(oInv.tProdAvailDate);

            // check whether the quantity is available at this time

            if (YFCDoubleUtils.greaterThanEqualTo(oNewDemand.getAllocatedQty(), oInv.dRequiredQty)) {
                oInv.bRequiredQtyAvailable = true;
            } else {
                oInv.bRequiredQtyAvailable = false;
            }
        } finally {
            cat.endTimer("checkAvailability");
        }
    }



    public void getSupplyDetails(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        cat.beginTimer("getSupplyDetails");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oInv);
        }

        try {
            // set list of supply, and demand
            setItemDetails(oEnv, oInv);

            if (YFCUtils.isVoid(oInv.sDemandType)) {
                oInv.sDemandType = "OPEN_ORDER";
            }

            YFS_Inventory_Demand oNewDemand = getInstance().constructDemandFromInput(
                    oEnv, oInv, oInv.sDemandType);

            checkAvailabilityForADemand(oEnv, oInv, oNewDemand);
            oInv.dAvailableForDateQty = oNewDemand.getAllocatedQty();

            if (YFCDoubleUtils.greaterThanEqualTo(oNewDemand.getAllocatedQty(), oInv.dRequiredQty)) {
                oInv.bRequiredQtyAvailable = true;
            } else {
                oInv.bRequiredQtyAvailable = false;
            }

            // This needs the allocation already computed on oNewDemand by the availability check
            // above.
            makeAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
        } finally {
            cat.endTimer("getSupplyDetails");
        }
    }



    /**
     * Reserves inventory for an order being created. The quantity still held by an existing reservation is used first
     * (up to the required quantity); the remainder is taken from the allocated quantity of the new demand.
     */

    public void reserveItemInventoryForOrderCreate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

        cat.beginTimer("reserveItemIventoryForOrderCreate");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oInv);
        }
        try {

            // set list of supply, and demand
            setItemDetails(oEnv, oInv);

            if (YFCUtils.isVoid(oInv.sDemandType)) {
                // Reservations default to a different demand type than availability checks, which
                // use OPEN_ORDER.
                oInv.sDemandType = "RSRV_ORDER";
            }

            oInv.oNewDemand = getInstance().constructDemandFromInput(oEnv, oInv,
                    oInv.sDemandType);

            // Besides returning the quantity, this call sets oInv.oItemReservation, or clears it
            // to null when none matches. updatesForOrderCreation relies on that field, so this
            // call has to come first.
            double dAvailableFromOldReservation = getPreviousReservationQty(oEnv, oInv);
            double dNewAvailableQty = 0;

            // Capping keeps the old reservation from covering more than is ordered. With required
            // 10 and old 12, the new demand gets no quantity and 10 is reserved. With old 4, the
            // new demand is set to 6; if it then shows 5 allocated, 9 is reserved.
            if (YFCDoubleUtils.greaterThan(dAvailableFromOldReservation, oInv.dRequiredQty)) {
                dAvailableFromOldReservation = oInv.dRequiredQty;
            }

            if (YFCDoubleUtils.greaterThan(oInv.dRequiredQty, dAvailableFromOldReservation)) {
                oInv.oNewDemand.setQuantity(oInv.dRequiredQty - dAvailableFromOldReservation);
                checkAvailabilityForADemand(oEnv, oInv, oInv.oNewDemand);
                dNewAvailableQty = oInv.oNewDemand.getAllocatedQty();
            }

            updatesForOrderCreation(oEnv, oInv, oInv.dRequiredQty, dAvailableFromOldReservation, dNewAvailableQty);
            oInv.dQtyReserved = dAvailableFromOldReservation + dNewAvailableQty;
        } finally {
            cat.endTimer("reserveItemIventoryForOrderCreate");
        }
    }


    /*
     * after an order line gets created, we must 1. consume the oOldReserved as consumed qty from the existing
     * reservation 2. record the oOldReserved qty in the reservation struct map
     */

    private void updatesForOrderCreation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, double dOrderedQty,
            double dOldReserved, double dNewReserved) {

        cat.beginTimer("updatesForOrderCreation");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oInv);
        }
        try {
            if (oInv.oItemReservation != null) {
                // update existing reservation by reconsuming the old reserved qty
                updateReservation(oEnv, oInv.oItemReservation, -1 * dOldReserved, oInv.bIgnoreReservationDate, true, oInv,
                        null);


                String sKey = "";
                // The key combines reservation id, ship date, tag key and minimum ship-by date.
                // Lines with the same combination add into one struct entry.
                sKey = getReservationMapKey(oEnv, oInv.oItemReservation.getReservation_Id(),
                        oInv.oItemReservation.getShip_Date(), oInv.oItemReservation.getInventory_Tag_Key(),
                        oInv.oItemReservation.getMin_Ship_By_Date());

                // if there is already a key in the reservation structure with ship date, tag key, reservation id and ship by
                // date, update the struct entry else create a new entry
                if (oInv.mReservationStruct != null) {
                    if (oInv.mReservationStruct.containsKey(sKey)) {
                        INVReservationStruct oStruct = (INVReservationStruct) oInv.mReservationStruct.get(sKey);
                        /* Update the new quantity with the previous quantity */
                        oStruct.dQuantity += dOldReserved;
                    } else {
                        INVReservationStruct oNewStruct = new INVReservationStruct();
                        populateReservationStruct(oEnv, oInv, oNewStruct);
                        oNewStruct.dQuantity = dOldReserved;
                        oInv.mReservationStruct.put(sKey, oNewStruct);
                    }
                } else {
                    Map oNewMap = new HashMap();
                    oInv.mReservationStruct = oNewMap;
                    INVReservationStruct oNewStruct = new INVReservationStruct();
                    populateReservationStruct(oEnv, oInv, oNewStruct);
                    oNewStruct.dQuantity = dOldReserved;
                    oInv.mReservationStruct.put(sKey, oNewStruct);
                }
                // The demand type is set only when an existing reservation was found.
                oInv.oNewDemand.setDemand_Type(oInv.sDemandType);
            }
        } finally {
            cat.endTimer("updatesForOrderCreation");
        }
    }



    /*
     * for kit, modify the algorithm to take into account kit quantities and multiply both required and reservation
     * quantities by kit quantities
     */
    private void updatesForKitOrderCreation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, double dOrderedQty,
            double dOldReserved, double dNewReserved) {

        cat.beginTimer("updatesForKitOrderCreation");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oParentInv);
        }
        try {
            double dMultiplyFactor = 0;
            YFS_INVENTORY_MAIN_STRUCT oChildInv = null;

            for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
                oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
                // Kit counts become unit counts here. With a kit quantity of 3 and 2 kits used
                // from old reservations, 6 units are consumed from the child's reservation.
                dMultiplyFactor = oChildInv.oKitLine.getKit_Qty();
                oChildInv.sDemandType = oParentInv.sDemandType;

                updatesForOrderCreation(oEnv, oChildInv, (dOrderedQty * dMultiplyFactor),
                        (dOldReserved * dMultiplyFactor), (dNewReserved * dMultiplyFactor));
            }
        } finally {
            cat.endTimer("updatesForKitOrderCreation");
        }

    }



    public YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getInventoryReservation");
        setItemDetails(oEnv, oInv);

        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oInv);
        }
        try {
            // Without an inventory item, no reservation lookup is made.
            if (oInv.oInventoryItem == null) {
                return null;
            }

            YFS_Inventory_Reservation oTempReservation = constructReservationFromInput(oEnv, oInv);

            String sEnterpriseKey = "";
            if (oInv.oOrderLine != null) {
                sEnterpriseKey = oInv.oOrderLine.getOrder().getEnterprise_Key();
            }
            oInv.oItemReservation = checkExistingReservation(oEnv, oTempReservation, sEnterpriseKey, true,
                    oInv.bIgnoreReservationDate, true, true, oInv);



            // On success, the same struct is returned with oItemReservation filled in.
            if (oInv.oItemReservation == null) {
                return null;
            }
            return oInv;
        } finally {
            cat.endTimer("getInventoryReservation");
        }
    }



    private static double getPreviousReservationQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getPreviousReservationQty");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oInv);
        }
        try {
            if (oInv.oInventoryItem == null) {
                return 0;
            }

            YFS_Inventory_Reservation oTempReservation = constructReservationFromInput(oEnv, oInv);

            String sEnterpriseKey = "";
            if (oInv.oOrderLine != null) {
                sEnterpriseKey = oInv.oOrderLine.getOrder().getEnterprise_Key();
            }
            oInv.oItemReservation = checkExistingReservation(oEnv, oTempReservation, sEnterpriseKey, true,
                    oInv.bIgnoreReservationDate, true, true, oInv);



            if (oInv.oItemReservation == null) {
                return 0;
            }
            return oInv.oItemReservation.getQuantity();
        } finally {
            cat.endTimer("getPreviousReservationQty");
        }
    }



    /**
     * Gets the previous unconsumed reservation total for this kit. This is NOT the required quantity for the kit. Since
     * the number of kits is a product of the various components, and different components can have different
     * reservation quantities, the min kit quantity of all the tracked components is used as the number of kits.
     */

    private static double getKitPreviousReservationQty(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv) {

        cat.beginTimer("getKitPreviousReservationQty");

        if (YFCLogManager.verboseEnabled) {
            cat.verbose(": " + oParentInv);
        }
        try {
            // If the child list is empty, or every child is untracked, Integer.MAX_VALUE is
            // returned unchanged.
            double dMaxKitQty = Integer.MAX_VALUE;
            double dKitQtyFromThis = 0;

            for (int i = 0; i < oParentInv.colChildInv.size(); i++) {
                YFS_INVENTORY_MAIN_STRUCT oChildInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);

                dKitQtyFromThis = 0;

                boolean isInventoryTracked = true;
                if (oChildInv.oInventoryItem != null) {
                    YFS_Inventory_Reservation oTempReservation = constructReservationFromInput(oEnv, oChildInv);

                    // Unlike the single-item path, this dereferences the parent order line without
                    // a null check, so kit callers must supply one.
                    oChildInv.oItemReservation = checkExistingReservation(oEnv, oTempReservation, oParentInv.oOrderLine
                            .getOrder().getEnterprise_Key(), true, oParentInv.bIgnoreReservationDate, true, true,
                            oChildInv);

                    if (oChildInv.oItemReservation != null) {
                        // Whole kits only, because the int cast truncates. A reservation of 7 with
                        // a kit quantity of 3 gives 2 kits.
                        dKitQtyFromThis = (int) (oChildInv.oItemReservation.getQuantity() / oChildInv.oKitLine
                                .getKit_Qty());
                    }
                    // Tracking is looked up only when a child yields zero kits. A child with any
                    // reserved kits always limits the total.
                    if (YFCDoubleUtils.equals(dKitQtyFromThis, 0)) {
                        isInventoryTracked = inventoryIsTracked(oEnv, oChildInv.sItemId, oChildInv.sInventoryItemKey,
                                oChildInv.sOrganizationCode, oChildInv.sShipNode, oChildInv.sDemandType, oChildInv);
                    }

                    // A child never reports more kits than the parent requires. The stored
                    // dQtyReserved is in kits, not units.
                    if (YFCDoubleUtils.greaterThan(dKitQtyFromThis, oParentInv.dRequiredQty)) {
                        dKitQtyFromThis = oParentInv.dRequiredQty;
                    }
                    oChildInv.dQtyReserved = dKitQtyFromThis;
                }
                // components whose inventory is not tracked do not limit the kit quantity
                if (YFCDoubleUtils.lessThan(dKitQtyFromThis, dMaxKitQty) && isInventoryTracked) {
                    dMaxKitQty = dKitQtyFromThis;
                }
            }
            return dMaxKitQty;
        } finally {
            cat.endTimer("getKitPreviousReservationQty");
        }
    }


}
