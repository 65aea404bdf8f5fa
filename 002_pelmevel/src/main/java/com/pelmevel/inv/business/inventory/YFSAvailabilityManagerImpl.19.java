package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Order_Kit_Line;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSAvailabilityManagerImpl implements YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents, YFSRulesDefn, INVRuleDefn {
    private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

    /**
     * Hands out ship nodes in ascending key order, one per call, and returns null when there are
     * no more. A fixed parent ship node is returned only on the first call, when sLastShipNode is
     * void.
     */
    private String getNextShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, String sLastShipNode) {
        if (!YFCUtils.isVoid(oParentInv.sShipNode)) {
            if (YFCUtils.isVoid(sLastShipNode)) {
                return oParentInv.sShipNode;
            } else {
                return null;
            }
        }
        YFS_INVENTORY_MAIN_STRUCT oChildInv = null;
        // Only the first component's supply decides which nodes are visited.
        if (oParentInv.colChildInv.size() > 0) {
            oChildInv = (YFS_INVENTORY_MAIN_STRUCT) (oParentInv.colChildInv.get(0));
        }
        // An empty value means no candidate has been found yet. The void check in the loop lets
        // the first greater key be taken.
        String sMinShipNode = "";
        if (oChildInv != null) {
            for (int i = 0; i < oChildInv.colSupply.size(); i++) {
                YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oChildInv.colSupply.get(i);
                if ((YFCUtils.compareStrings(oSupply.getShipnode_Key(), sLastShipNode) > 0) && ((YFCUtils.compareStrings(oSupply.getShipnode_Key(), sMinShipNode) < 0)  || YFCUtils.isVoid(sMinShipNode))) {
                    sMinShipNode = oSupply.getShipnode_Key();
                }
            }
            // Makes sure the result moves past sLastShipNode, so a caller looping on it cannot get
            // the same node twice.
            if (YFCUtils.compareStrings(sMinShipNode, sLastShipNode) > 0) {
                return sMinShipNode;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    private void resetTestRun(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, String sShipNode) {
        for (int i = 0; i < oInv.colSupply.size(); i++) {
            YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) oInv.colSupply.get(i);
            if (YFCUtils.equals(sShipNode, oSupply.getShipnode_Key()))
                oSupply.resetTestQty();
        }
    }
    
    private void populateChildInv(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, YFS_INVENTORY_MAIN_STRUCT oChildInv, YFS_Order_Kit_Line oKitLine) {
        oChildInv.sItemId = oKitLine.getItem_Id();
        oChildInv.sProductClass = oKitLine.getProduct_Class();
        oChildInv.sUOM = oKitLine.getUom();
        oChildInv.sItemOrganizationCode = oParentInv.sItemOrganizationCode;
        oChildInv.sSegment = oParentInv.sSegment;
        oChildInv.sShipNode = oParentInv.sShipNode;
        oChildInv.tRequiredShipDate = oParentInv.tRequiredShipDate;
        oChildInv.tRequiredCancelDate = oParentInv.tRequiredCancelDate;
        // Component quantity is kit quantity times units per kit. For example, 4 kits with kit qty
        // 2 need 8 units.
        oChildInv.dRequiredQty = oParentInv.dRequiredQty * oKitLine.getKit_Qty();
        oChildInv.iPeriodicalLength = oParentInv.iPeriodicalLength;
        oChildInv.sReservationId = oParentInv.sReservationId;
        oChildInv.bReserveIfPartial = oParentInv.bReserveIfPartial;
        oChildInv.sOwnerType = oParentInv.sOwnerType;
        oChildInv.sOrganizationCode = oParentInv.sOrganizationCode;
        oChildInv.oOrganization = oParentInv.oOrganization;
        oChildInv.oInventoryOrganization = oParentInv.oInventoryOrganization;
        oChildInv.sDistributionRuleId = oParentInv.sDistributionRuleId;
        oChildInv.tATPDemandEndDate = oParentInv.tATPDemandEndDate;
        oChildInv.bIgnoreUnpromised = oParentInv.bIgnoreUnpromised;
        oChildInv.bIgnorePromised = oParentInv.bIgnorePromised;
        oChildInv.sDemandType = oParentInv.sDemandType;
        oChildInv.oKitLine = oKitLine;
        
        // The demand is always typed OPEN_ORDER and built from the parent's fields, whatever
        // sDemandType the parent holds.
        oChildInv.oNewDemand = constructDemandFromInput(oEnv, oParentInv, "OPEN_ORDER");

        oChildInv.bConsiderInventoryNodeControl = oParentInv.bConsiderInventoryNodeControl;
        oChildInv.bUseFutureSupplyOfInvControlNode = oParentInv.bUseFutureSupplyOfInvControlNode;
        oChildInv.bPopulateUnmatchedDemand = oParentInv.bPopulateUnmatchedDemand;
        oChildInv.bAllowPartialTagMatch = oParentInv.bAllowPartialTagMatch;
        oChildInv.bApplyOnhandSafetyFactor = oParentInv.bApplyOnhandSafetyFactor;
        oChildInv.bApplyFutureSafetyFactor = oParentInv.bApplyFutureSafetyFactor;
        oChildInv.mOnhandSupplyTypeSafetyFactorPct = oParentInv.mOnhandSupplyTypeSafetyFactorPct;
        oChildInv.mFutureSupplyTypeSafetyFactorPct = oParentInv.mFutureSupplyTypeSafetyFactorPct;
        oChildInv.bAvailabilityReadOnlyMode = oParentInv.bAvailabilityReadOnlyMode;
    }
    
    /**
     * Works out how many whole kits one ship node can give by letting every component cap the kit
     * quantity in turn. For example, 10 kits asked, a component with kit qty 3 that gets 20 units
     * allocated allows (int)(20 / 3) = 6 kits, so later components are only tried for 6 kits.
     */
    private double findParentQtyForAShipNode(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, YFS_Inventory_Demand oParentDemand, String sShipNode, double dParentQty) {
        // A copy of the parent demand, pinned to the given node, so trial allocations never change
        // the parent demand itself.
        YFS_Inventory_Demand oTempDemand = YFS_Inventory_Demand.newInstance(oEnv);
        oTempDemand.copyFrom(oParentDemand);
        oTempDemand.setTestRun(oParentDemand.isTestRun());
        oTempDemand.setShipnode_Key(sShipNode);
        
        double dToAllocateQty = dParentQty;
        double dMaxKitQty = 0;
        // Stops early once the cap reaches zero, since no later component can raise it again.
        for (int i = 0; i < oParentInv.colChildInv.size() && YFCDoubleUtils.greaterThan(dToAllocateQty, 0); i++) {
            YFS_INVENTORY_MAIN_STRUCT oComponentInv = (YFS_INVENTORY_MAIN_STRUCT) oParentInv.colChildInv.get(i);
            YFS_Order_Kit_Line oKitLine = oComponentInv.oKitLine;
            // Clears the previous component's allocation so each component is measured on its own.
            oTempDemand.resetAllocated();
            // A component beyond the ATP horizon never limits the kit quantity.
            if (oComponentInv.bBeyondATPHorizon) {
                dMaxKitQty = dToAllocateQty;
            } else {
                fillDemandData(oEnv, oComponentInv, oTempDemand);
                oTempDemand.setQuantity(dToAllocateQty * oKitLine.getKit_Qty());
                processSpecificDemand(oEnv, oComponentInv, oTempDemand, 1);
                
                // The int cast drops partial kits, so leftover component units never count as a
                // kit.
                dMaxKitQty = (int) (oTempDemand.getAllocatedQty() / oKitLine.getKit_Qty());            
            }
            if (YFCDoubleUtils.lessThan(dMaxKitQty, dToAllocateQty)) {
                dToAllocateQty = dMaxKitQty;
            }
        }
        
        return dToAllocateQty;
    }
    
    public void reserveKitItemInventoryForOrderCreate(YFSContext oEnv, List colKitItem, YFS_INVENTORY_MAIN_STRUCT oParentInv) {
        INVFactory.getInstance().getReservationManager(oEnv, oParentInv.getInvItemOrg()).reserveKitItemInventoryForOrderCreate(oEnv, colKitItem, oParentInv);
    }
    
    @Override
    public void fillParentInv(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oParentInv, List colKitItem, boolean bLockChild) {
        oParentInv.colKitItem = colKitItem;
        // Rebuilt on each call. Children follow colKitItem order, so the first kit line supplies
        // the node list used by getNextShipNode.
        oParentInv.colChildInv = new ArrayList();
        for (int i = 0; i < colKitItem.size(); i++) {
            YFS_Order_Kit_Line oKitLine = (YFS_Order_Kit_Line) colKitItem.get(i);
            YFS_INVENTORY_MAIN_STRUCT oChildInv = new YFS_INVENTORY_MAIN_STRUCT();
            populateChildInv(oEnv, oParentInv, oChildInv, oKitLine);
            getInstance().setItemDetails(oEnv, oChildInv);
            // A minimum ship-by date is set only for time-sensitive component items, and only when
            // the parent line has one.
            if(oChildInv.oItem!=null
             && YFCCommon.equals(oChildInv.oItem.getTime_Sensitive(), "Y")
             && oParentInv.orderLineMinShipByDate!=null){
               oChildInv.tMinShipByDate = oParentInv.orderLineMinShipByDate.getYDate();  
            } 
            if (bLockChild) {
                getInstance().lockInventoryItemForAvailabilityCheck(oEnv, oChildInv);
            }
            oParentInv.colChildInv.add(oChildInv);
        }
    }

    /*
     * This method is used to kit order lines availability check
     */
    public void getKitAllocatableInventory(YFSContext oEnv, List colKitItem, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getKitAllocatableInventory");
        if (cat.isVerboseEnabled()) {
            cat.verbose(" : " + oInv);
        }
        try {
             // Children are locked before their availability is checked.
             fillParentInv(oEnv, oInv, colKitItem, true);
             // Defaults the demand type to ALLOCATED when the caller gave none.
             if (YFCUtils.isVoid(oInv.sDemandType)) {
                 oInv.sDemandType = "ALLOCATED";
             }
            YFS_Inventory_Demand oNewDemand = constructDemandFromInput(oEnv, oInv, oInv.sDemandType);
            checkKitAvailabilityForADemand(oEnv, oInv, oNewDemand);
            // Reserved and available-for-date quantities are both the kit quantity the demand
            // could allocate.
            oInv.dQtyReserved = oNewDemand.getAllocatedQty();
            oInv.dAvailableForDateQty = oNewDemand.getAllocatedQty();
            makeKitAllocatableMapFromSupply(oEnv, oInv, oNewDemand);
        } finally {
            cat.endTimer("getKitAllocatableInventory");
        }
    }

    public void updateReservation(YFSContext oEnv, YFS_Inventory_Reservation oAdjustReservation, double dChangeQty, 
          boolean bIgnoreReservationDate, boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData){
        INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).updateReservation(oEnv, oAdjustReservation, dChangeQty,
            bIgnoreReservationDate, bIgnorePAD, oInv, rsrvPublishData);
    }

    public void putRsrvDataToMapOrRaiseEvent(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Reservation oRsrv,
           double dChangeQty, Map rsrvPublishData) {
        INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).putRsrvDataToMapOrRaiseEvent(oEnv, oInv,
            oRsrv, dChangeQty, rsrvPublishData);
    }
    
    /**
     * Converts the required ship date to a timestamp and delegates to the timestamp variant.
     */
    @Override
    public YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv,
            String sItemId, String sUOM, String sProductClass, 
            String sSegment, String sSegmentType, String sShipNode,
            YDate tRequiredShipDate, 
            String sItemOrganizationCode, YFS_Organization oItemOrganization,
            String sOrganizationCode, YFS_Organization oOrganization) {
        // A null required ship date stays null.
        return getInvMainStruct(oEnv, sItemId, sUOM, sProductClass,
                sSegment, sSegmentType, sShipNode, 
                (tRequiredShipDate != null) ? tRequiredShipDate.getYTimestamp() : null, 
                sItemOrganizationCode, oItemOrganization, 
                sOrganizationCode, oOrganization);
    }
    public YFS_INVENTORY_MAIN_STRUCT getInvMainStruct(YFSContext oEnv, 
            String sItemId, String sUOM, String sProductClass, 
            String sSegment, String sSegmentType, String sShipNode,
            YTimestamp tRequiredShipDate, 
            String sItemOrganizationCode, YFS_Organization oItemOrganization,
            String sOrganizationCode, YFS_Organization oOrganization) {
        YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
        oInv.sItemId = sItemId;
        oInv.sProductClass = sProductClass;
        oInv.sUOM = sUOM;
        oInv.sSegment = sSegment;
        oInv.sSegmentType = sSegmentType;
        oInv.sShipNode = sShipNode;
        oInv.tRequiredShipDate = tRequiredShipDate;
        oInv.sItemOrganizationCode = sItemOrganizationCode;
        oInv.sOrganizationCode = sOrganizationCode;
        // Item details are looked up only when an item id is given. The kit code is set only when
        // the item is found.
        if (! YFCUtils.isVoid(oInv.sItemId)) {
            oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInv.sItemOrganizationCode,
                    oInv.sItemId, oInv.sProductClass, oInv.sUOM);
            if (!YFCCommon.isVoid(oInv.oItem)) {
                oInv.sKitCode = oInv.oItem.getKit_Code();
            }
        }

        // Falls back to the organization code when no organization object is passed.
        String sInvOrg = sOrganizationCode;
        if (oOrganization != null) {
            sInvOrg = oOrganization.getInventory_Organization_Code();
        }
        // Externally maintained availability skips locking and capacity checks.
        if (isAvailabilityExternallyMaintained(oEnv, sInvOrg)) {
            oInv.bLock = false;
            oInv.bCheckCapacity = false;
            oInv.bExternalAvailability = true;
        }
        
        oInv.oOrganization = oOrganization;
        
        oInv.oItemOrganization = oItemOrganization;
        return oInv;
    }
    
    private void readPOs(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("readPOs");
        if (cat.isVerboseEnabled()) {
            cat.verbose(oInv.sItemId + " : " + oInv.sProductClass + " : " + oInv.sUOM + " : " + oInv.sShipNode);
        }
        try {
            String sFunctionName = "getATPForItem";
            PLTQueryBuilder qBldr = new PLTQueryBuilder(true);
            YDate tToday = oEnv.getDBDate().getYDate(); 
            // Moving today to the start of the day keeps supplies whose ship-by date is today.
            tToday.setBeginOfDay();
            
            qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
            if (!YFCUtils.isVoid(oInv.sShipNode)) {
                qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
            }
            if (!YFCCommon.isVoid(oInv.tFromETADate)) {
                qBldr.appendAND().appendYDate("ETA", ">=", oInv.tFromETADate);
            }
            if (!YFCCommon.isVoid(oInv.tToETADate)) {
                qBldr.appendAND().appendYDate("ETA", "<=", oInv.tToETADate);
            }
           
            // Leaves out supply rows whose ETA equals the low date.
            qBldr.appendAND().appendYDate("ETA", "<>", YFCDate.LOW_DATE);
            
            qBldr.appendAND().appendYDate("SHIP_BY_DATE", ">=", tToday);
            PLTQueryBuilder sSupplyWhereClause = qBldr;
            // The grouped query sums the additional supply per item, tag, owner, node, type,
            // segment, dates and references.
            PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr)
                    .appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
            String sOrderByClause = "SHIPNODE_KEY, ETA,SHIP_BY_DATE";
            // Only supply lines with positive quantity are read.
            String sQtyConditionInSupplyWhereClause = "QUANTITY > 0";
            oInv.colSupply = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv, sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, sQtyConditionInSupplyWhereClause);
        } finally {
            cat.endTimer("readPOs");
        }
    }
    
    public void getReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List InvReservationList) {
        INVFactory.getInstance().getReservationManager(oEnv, oInv.getInvItemOrg()).getReservation(oEnv, oInv, InvReservationList);
    }
    
    public List getShipNodesInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getShipNodesInventory");
        try {
            setItemDetails(oEnv, oInv);
            readSupplyAndDemand(oEnv, oInv);
            // Supply and demand of additional items are merged into this struct before filtering,
            // so the owner filter also applies to them.
            if(!oInv.colAdditionalInvItems.isEmpty()){
                List listAdditional = new ArrayList();
                addAllInvStructsForAdditionalItemsRecursively(listAdditional, oInv);
                // keep only the additional items, not the struct itself
                listAdditional.remove(oInv);
                for(Iterator i=listAdditional.iterator();i.hasNext();){
                    YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT) i.next();
                    readSupplyAndDemand(oEnv, struct);
                    oInv.colSupply.addAll(struct.colSupply);
                    oInv.colDemand.addAll(struct.colDemand);
                }
            }
            filterDemand(oEnv, oInv, oInv.b45VersionATPCalc);
            massageSupplyForInfiniteData(oEnv, oInv);

            List colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, true);
            
            return colShipNodeSupplyDemand;
        } finally {
            cat.endTimer("getShipNodesInventory");
        }
    }

    private void filterDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bApplyOwnerFilter) {
        for (int iDemand = 0; iDemand < oInv.colDemand.size(); iDemand ++) {
            YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oInv.colDemand.get(iDemand);
            // Demand is dropped only when the owner filter is on and the demand owner differs from
            // the organization code.
            if (bApplyOwnerFilter) {
                if (!YFCUtils.equals(oInv.sOrganizationCode, oDemand.getOwner_Key())) {
                    // The index steps back after a removal so the element that shifted into this
                    // slot is still checked.
                    oInv.colDemand.remove(iDemand);
                    iDemand--;
                }
            }
        }
    }
    
    @Override
    public List getCurrentInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getCurrentInventory");
        if (cat.isVerboseEnabled()) {
            cat.verbose(" : " + oInv);
        }
        try {
            setItemDetails(oEnv, oInv);
            readCurrentSupply(oEnv, oInv);
            readCurrentDemand(oEnv, oInv);
            // Current inventory is read across all distribution rules. Distribution nodes without
            // supply or demand are not added.
            oInv.bAcrossAllDistributionRule = true;
            
            List colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, false);
            
            return colShipNodeSupplyDemand;
        } finally {
            cat.endTimer("getCurrentInventory");
        }
    }
    
    @Override
    public List getFutureAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
        cat.beginTimer("getFutureAvailability");
        if (cat.isVerboseEnabled()) {
            cat.verbose(" : " + oInv);
        }
        try {
            List colShipNodeSupplyDemand = new ArrayList();
            setItemDetails(oEnv, oInv);
            // Returns an empty list when the item has no inventory item.
            if (oInv.oInventoryItem != null) {
                oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();

                readPOs(oEnv, oInv);
                oInv.bAcrossAllDistributionRule = true;
                // Demand is cleared so future availability reflects purchase-order supply only.
                oInv.colDemand = new ArrayList();

                colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, false);
            }

            return colShipNodeSupplyDemand;
        } finally {
            cat.endTimer("getFutureAvailability");
        }
    }

    /**
     * One entry per unique node key. The full supply and demand lists are handed to every node
     * entry.
     */
    private List getShipNodeSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean ensureDistrNodesAreIncluded) {
        List colShipNodeKeys = getUnqiueShipNodeKeysFromSupplyDemand(oEnv, oInv, ensureDistrNodesAreIncluded);
        List colShipNodeSupplyDemand = new ArrayList();
        for (int i = 0; i < colShipNodeKeys.size(); i++) {
            String sShipNode = (String) colShipNodeKeys.get(i);
            YFS_Ship_Node oShipNode = getInstance().getShipNode(oEnv, oInv, sShipNode);
            YFSShipNodeSupplyDemand oShipNodeSupplyDemand = new YFSShipNodeSupplyDemand();
            oShipNodeSupplyDemand.oShipNode = oShipNode;
            oShipNodeSupplyDemand.addSupply(oEnv, oInv.colSupply);
            oShipNodeSupplyDemand.addDemand(oEnv, oInv.colDemand);
            colShipNodeSupplyDemand.add(oShipNodeSupplyDemand);
        }
        return colShipNodeSupplyDemand;
    }
}
