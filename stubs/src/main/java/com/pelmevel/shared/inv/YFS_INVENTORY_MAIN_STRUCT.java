// Stand-in for the host platform: the inventory request and working data of one item (the "main struct").
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.INV_Inventory_Item_Lock;
import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Order_Header;
import com.pelmevel.shared.dbi.YFS_Order_Kit_Line;
import com.pelmevel.shared.dbi.YFS_Order_Line;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain holder of one inventory request: the item and organization it is for, the caller's
 * options, and the supplies, demands and dates the inventory module works out for it.
 */
public class YFS_INVENTORY_MAIN_STRUCT {
    public boolean b45VersionATPCalc;
    public boolean bAcrossAllDistributionRule;
    public boolean bAllowPartialTagMatch;
    public boolean bAlwaysLocks;
    public boolean bApplyFutureInvPercentage = true;
    public boolean bApplyFutureSafetyFactor;
    public boolean bApplyOnhandSafetyFactor;
    public boolean bAssumeUnavailableInventory;
    public boolean bAvailabilityReadOnlyMode;
    public boolean bBalShortageAcrossNodes;
    public boolean bBeyondATPHorizon;
    public boolean bBumpLowerPriority;
    public boolean bCheckCapacity;
    public boolean bCheckInventory = true;
    public boolean bConsiderAllSegments;
    public boolean bConsiderInventoryNodeControl;
    public boolean bConsiderUnassignedDmds = true;
    public boolean bConsiderUnsegmentedInventory;
    public boolean bDemandUpdateOnlyMode;
    public boolean bDontAggregateSupply;
    public boolean bExternalAvailability;
    public boolean bFailedDuringlockInvItemAndRegisterTime;
    public boolean bForGetATP;
    public boolean bForGetSupplyDetails;
    public boolean bFreeingUpReqTagSupplies;
    public boolean bFromConsolidateAddnlInv;
    public boolean bGranularLockAttained;
    public boolean bIgnoreCapacityUpdate;
    public boolean bIgnoreCommunicatedDemand;
    public boolean bIgnoreDemandEndDate;
    public boolean bIgnorePromised;
    public boolean bIgnoreReservationDate;
    public boolean bIgnoreUnpromised;
    public boolean bInfiniteAvailable;
    public boolean bInsertDemandDetails;
    public boolean bIsShipNodeRequired = true;
    public boolean bIsSupplyDemandPreProcessed;
    public boolean bLock;
    public boolean bManuallyPassedDistributionRuleId;
    public boolean bMatchEarliestETASupply;
    public boolean bMatchNearestETASupplyForIBA;
    public boolean bMatchShipNodeToSupplyNDemand = true;
    public boolean bMatchUnsegmentedSupply;
    public boolean bNotThrowExceptionOnFailure;
    public boolean bPopulateUnmatchedDemand;
    public boolean bReadAvailForIBA;
    public boolean bRemoveOldHotSkuLock;
    public boolean bRequiredQtyAvailable;
    public boolean bReserveIfPartial;
    public boolean bSynchDemandExpDateOnly;
    public boolean bThrowExceptionOnTimeoutLockFailure;
    public boolean bUpdateDemandForIBA = true;
    public boolean bUseEnhancedSegmentBasedAllocation;
    public boolean bUseFutureSupplyOfInvControlNode;
    public boolean bUseIBARule;
    public List colATP;
    public List<YFS_INVENTORY_MAIN_STRUCT> colAdditionalInvItems;
    public List colAllocatableNodes;
    public List colChildInv = new ArrayList();
    public List colDeliveryMethod = new ArrayList();
    public List<YFS_Inventory_Demand> colDemand;
    public List colDemandType;
    public List colExternalSupply;
    public List colExternalSupplyNodeKeys;
    public Set colIBARequiredNodesForItem;
    public Collection colInvForComponent;
    public List colInvNodeControlNodes = new ArrayList();
    public List colInventoryCalc;
    public List colInventoryConsiderations;
    public List colItemShipNode;
    public List colKitItem;
    public List colKnownDemand = new ArrayList();
    public List colOrganization = new ArrayList();
    public List colOutsideDistrDemand;
    public List colOutsideDistrSupply;
    public List colShipNode = new ArrayList();
    public List colShipNodeKeys;
    public List colSupply;
    public List colSupplyDates = new ArrayList();
    public List colTagFilterCriteria;
    public List colUnprocessedSupply;
    public List consumableInventoryStructList = new ArrayList();
    public YFS_INVENTORY_MAIN_STRUCT consumingInventoryStruct;
    public double dAvailableForDateQty;
    public double dCanceledQty;
    public double dQtyReserved;
    public double dRequiredQty;
    public double dToCancelQty;
    public double dTotalExpiredSupply;
    public double dTotalOnHandAvailable;
    public double dTotalSupply;
    public YFCElement elemChildModelFilter;
    public int iAllocationLeadTime;
    public int iLeadTime;
    public int iNumFailedAttempsToLockItem;
    public int iPeriodicalLength;
    public int iReallocationCounter;
    public SCIndexedEntityList<INV_Inventory_Item_Lock> inventoryItemNodeLock;
    public boolean isAgainstProcurement;
    public boolean isOrderInbound;
    public boolean isOrderReturn;
    public String mEntCode;
    public Map mFutureSupplyTypeSafetyFactorPct;
    public Map mOnhandSupplyTypeSafetyFactorPct;
    public String mOrgCode;
    public Map mReservationStruct;
    public Map mSegmentMap;
    public Map mapNodeHorizonDate = new HashMap();
    public Map mapOriginalValuesofSupplies;
    public int noOfInvOrgRelationships;
    public YFS_Atp_Rules oAtpRule;
    public YFS_Inventory_Monitor_Rules oInvMonitorRule;
    public YFS_Inventory_Item oInventoryItem;
    public YFSItemXrefStruct oInventoryOrgItemXref;
    public YFS_Organization oInventoryOrganization;
    public YFS_Item oItem;
    public YFS_Organization oItemOrganization;
    public YFS_Inventory_Reservation oItemReservation;
    public YFS_Order_Kit_Line oKitLine;
    public YFS_Inventory_Demand oNewDemand;
    public YFS_Inventory_Monitor_Rules oNodeLevelInvMonitorRule;
    public YFS_Organization oOrganization;
    public YTimestamp oReservationTS;
    public YFS_Inventory_Tag oTag;
    public YFS_Inventory_Tag oTagFilterCriteria;
    public String orderBuyerOrgCode;
    public String orderChainType;
    public String orderCurrency;
    public String orderDocClassification;
    public String orderDocType;
    public String orderEnterpriseKey;
    public String orderHeaderKey;
    public String orderLineCostCurrency;
    public String orderLineDeliveryMethod;
    public String orderLineKey;
    public YTimestamp orderLineMinShipByDate;
    public String orderLinePrimeLineNo;
    public String orderLineSubLineNo;
    public double orderLineUnitCost;
    public double orderLineUnitPrice;
    public String orderNo;
    public String orderSellerOrgCode;
    public List relationMappingListOfStructs = new ArrayList();
    public YTimestamp reserveExpirationDate;
    public String sAdjustmentType;
    public String sCalculateProjectedOnhandQty;
    public String sConsiderFEFOMatching;
    public String sDemandType;
    public String sDescription;
    public String sDistributionRuleId;
    public String sEnterpriseCode;
    public String sFromSource;
    public String sInventoryItemKey;
    public String sInventoryTagKey;
    public String sItemId;
    public String sItemOrganizationCode;
    public String sKitCode;
    public String sOLRReference;
    public String sOrderLineReference;
    public String sOrderReference;
    public String sOrganizationCode;
    public String sOwnerType;
    public String sProductClass;
    public String sReservationId;
    public String sSegment;
    public String sSegmentType;
    public String sShipNode;
    public String sShortDescription;
    public String sTagNumber;
    public String sUOM;
    public String sUseTotalFieldsForTag;
    public PLTQueryBuilder sWhereClause;
    public YDate tATPDemandEndDate;
    public YDate tAllocationDate;
    public YDate tDemandEndDate;
    public YDate tFromETADate;
    public YDate tMinDemandEndDate;
    public YDate tMinShipByDate;
    public YDate tProdAvailDate;
    public YDate tRequiredCancelDate;
    public YTimestamp tRequiredShipDate;
    public YTimestamp tSnapshotDateTime;
    public YDate tToETADate;
    public YDate tToday;

    public YFS_INVENTORY_MAIN_STRUCT() {
    }

    /**
     * Copies the request's options (ship node, demand type, dates, flags, node lists) to another
     * struct built for a related item or organization; the item, organization and rules of the
     * target are its own and stay as they are.
     */
    public void copyStructAttributes(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT target) {
        if (target == null || target == this) {
            return;
        }
        target.b45VersionATPCalc = this.b45VersionATPCalc;
        target.bAcrossAllDistributionRule = this.bAcrossAllDistributionRule;
        target.bAllowPartialTagMatch = this.bAllowPartialTagMatch;
        target.bAlwaysLocks = this.bAlwaysLocks;
        target.bApplyFutureInvPercentage = this.bApplyFutureInvPercentage;
        target.bApplyFutureSafetyFactor = this.bApplyFutureSafetyFactor;
        target.bApplyOnhandSafetyFactor = this.bApplyOnhandSafetyFactor;
        target.bAvailabilityReadOnlyMode = this.bAvailabilityReadOnlyMode;
        target.bBalShortageAcrossNodes = this.bBalShortageAcrossNodes;
        target.bBeyondATPHorizon = this.bBeyondATPHorizon;
        target.bBumpLowerPriority = this.bBumpLowerPriority;
        target.bCheckCapacity = this.bCheckCapacity;
        target.bCheckInventory = this.bCheckInventory;
        target.bConsiderAllSegments = this.bConsiderAllSegments;
        target.bConsiderInventoryNodeControl = this.bConsiderInventoryNodeControl;
        target.bConsiderUnassignedDmds = this.bConsiderUnassignedDmds;
        target.bConsiderUnsegmentedInventory = this.bConsiderUnsegmentedInventory;
        target.bDemandUpdateOnlyMode = this.bDemandUpdateOnlyMode;
        target.bDontAggregateSupply = this.bDontAggregateSupply;
        target.bExternalAvailability = this.bExternalAvailability;
        target.bForGetATP = this.bForGetATP;
        target.bForGetSupplyDetails = this.bForGetSupplyDetails;
        target.bFromConsolidateAddnlInv = this.bFromConsolidateAddnlInv;
        target.bIgnoreCapacityUpdate = this.bIgnoreCapacityUpdate;
        target.bIgnoreCommunicatedDemand = this.bIgnoreCommunicatedDemand;
        target.bIgnoreDemandEndDate = this.bIgnoreDemandEndDate;
        target.bIgnorePromised = this.bIgnorePromised;
        target.bIgnoreReservationDate = this.bIgnoreReservationDate;
        target.bIgnoreUnpromised = this.bIgnoreUnpromised;
        target.bInsertDemandDetails = this.bInsertDemandDetails;
        target.bIsShipNodeRequired = this.bIsShipNodeRequired;
        target.bLock = this.bLock;
        target.bManuallyPassedDistributionRuleId = this.bManuallyPassedDistributionRuleId;
        target.bMatchEarliestETASupply = this.bMatchEarliestETASupply;
        target.bMatchNearestETASupplyForIBA = this.bMatchNearestETASupplyForIBA;
        target.bMatchShipNodeToSupplyNDemand = this.bMatchShipNodeToSupplyNDemand;
        target.bMatchUnsegmentedSupply = this.bMatchUnsegmentedSupply;
        target.bNotThrowExceptionOnFailure = this.bNotThrowExceptionOnFailure;
        target.bPopulateUnmatchedDemand = this.bPopulateUnmatchedDemand;
        target.bReadAvailForIBA = this.bReadAvailForIBA;
        target.bReserveIfPartial = this.bReserveIfPartial;
        target.bSynchDemandExpDateOnly = this.bSynchDemandExpDateOnly;
        target.bThrowExceptionOnTimeoutLockFailure = this.bThrowExceptionOnTimeoutLockFailure;
        target.bUpdateDemandForIBA = this.bUpdateDemandForIBA;
        target.bUseEnhancedSegmentBasedAllocation = this.bUseEnhancedSegmentBasedAllocation;
        target.bUseFutureSupplyOfInvControlNode = this.bUseFutureSupplyOfInvControlNode;
        target.bUseIBARule = this.bUseIBARule;
        target.colDeliveryMethod = this.colDeliveryMethod;
        target.colExternalSupplyNodeKeys = this.colExternalSupplyNodeKeys;
        target.colInventoryConsiderations = this.colInventoryConsiderations;
        target.colShipNodeKeys = this.colShipNodeKeys;
        target.colTagFilterCriteria = this.colTagFilterCriteria;
        target.dRequiredQty = this.dRequiredQty;
        target.iAllocationLeadTime = this.iAllocationLeadTime;
        target.iLeadTime = this.iLeadTime;
        target.iPeriodicalLength = this.iPeriodicalLength;
        target.isAgainstProcurement = this.isAgainstProcurement;
        target.isOrderInbound = this.isOrderInbound;
        target.isOrderReturn = this.isOrderReturn;
        target.mFutureSupplyTypeSafetyFactorPct = this.mFutureSupplyTypeSafetyFactorPct;
        target.mOnhandSupplyTypeSafetyFactorPct = this.mOnhandSupplyTypeSafetyFactorPct;
        target.mSegmentMap = this.mSegmentMap;
        target.oReservationTS = this.oReservationTS;
        target.oTagFilterCriteria = this.oTagFilterCriteria;
        target.orderBuyerOrgCode = this.orderBuyerOrgCode;
        target.orderChainType = this.orderChainType;
        target.orderCurrency = this.orderCurrency;
        target.orderDocClassification = this.orderDocClassification;
        target.orderDocType = this.orderDocType;
        target.orderEnterpriseKey = this.orderEnterpriseKey;
        target.orderHeaderKey = this.orderHeaderKey;
        target.orderLineCostCurrency = this.orderLineCostCurrency;
        target.orderLineDeliveryMethod = this.orderLineDeliveryMethod;
        target.orderLineKey = this.orderLineKey;
        target.orderLineMinShipByDate = this.orderLineMinShipByDate;
        target.orderLinePrimeLineNo = this.orderLinePrimeLineNo;
        target.orderLineSubLineNo = this.orderLineSubLineNo;
        target.orderLineUnitCost = this.orderLineUnitCost;
        target.orderLineUnitPrice = this.orderLineUnitPrice;
        target.orderNo = this.orderNo;
        target.orderSellerOrgCode = this.orderSellerOrgCode;
        target.reserveExpirationDate = this.reserveExpirationDate;
        target.sAdjustmentType = this.sAdjustmentType;
        target.sCalculateProjectedOnhandQty = this.sCalculateProjectedOnhandQty;
        target.sConsiderFEFOMatching = this.sConsiderFEFOMatching;
        target.sDemandType = this.sDemandType;
        target.sDistributionRuleId = this.sDistributionRuleId;
        target.sFromSource = this.sFromSource;
        target.sOLRReference = this.sOLRReference;
        target.sOrderLineReference = this.sOrderLineReference;
        target.sOrderReference = this.sOrderReference;
        target.sOwnerType = this.sOwnerType;
        target.sReservationId = this.sReservationId;
        target.sSegment = this.sSegment;
        target.sSegmentType = this.sSegmentType;
        target.sShipNode = this.sShipNode;
        target.sUseTotalFieldsForTag = this.sUseTotalFieldsForTag;
        target.tATPDemandEndDate = this.tATPDemandEndDate;
        target.tAllocationDate = this.tAllocationDate;
        target.tDemandEndDate = this.tDemandEndDate;
        target.tFromETADate = this.tFromETADate;
        target.tMinDemandEndDate = this.tMinDemandEndDate;
        target.tMinShipByDate = this.tMinShipByDate;
        target.tProdAvailDate = this.tProdAvailDate;
        target.tRequiredCancelDate = this.tRequiredCancelDate;
        target.tRequiredShipDate = this.tRequiredShipDate;
        target.tSnapshotDateTime = this.tSnapshotDateTime;
        target.tToETADate = this.tToETADate;
        target.tToday = this.tToday;
    }

    /** Sets every demand end date of the request to the given date. */
    public void syncDemandDates(YDate tDate) {
        tDemandEndDate = tDate;
        tATPDemandEndDate = tDate;
        tMinDemandEndDate = tDate;
    }

    /** Organization of the inventory item: the item's own, else the cross reference's, else the organization's inventory organization. */
    public String getInvItemOrg() {
        if (oInventoryItem != null && oInventoryItem.getOrganization_Code() != null) {
            return oInventoryItem.getOrganization_Code();
        }
        if (oInventoryOrgItemXref != null && oInventoryOrgItemXref.sOrganizationCode != null) {
            return oInventoryOrgItemXref.sOrganizationCode;
        }
        if (oOrganization != null && oOrganization.getInventory_Organization_Code() != null) {
            return oOrganization.getInventory_Organization_Code();
        }
        return sItemOrganizationCode != null ? sItemOrganizationCode : sOrganizationCode;
    }

    public String getInvItemId() {
        if (oInventoryItem != null && oInventoryItem.getItem_Id() != null) {
            return oInventoryItem.getItem_Id();
        }
        if (oInventoryOrgItemXref != null && oInventoryOrgItemXref.sItemId != null) {
            return oInventoryOrgItemXref.sItemId;
        }
        return sItemId;
    }

    public String getInvItemUOM() {
        if (oInventoryItem != null && oInventoryItem.getUom() != null) {
            return oInventoryItem.getUom();
        }
        if (oInventoryOrgItemXref != null && oInventoryOrgItemXref.sUOM != null) {
            return oInventoryOrgItemXref.sUOM;
        }
        return sUOM;
    }

    public String getInvItemPC() {
        if (oInventoryItem != null && oInventoryItem.getProduct_Class() != null) {
            return oInventoryItem.getProduct_Class();
        }
        if (oInventoryOrgItemXref != null && oInventoryOrgItemXref.sProductClass != null) {
            return oInventoryOrgItemXref.sProductClass;
        }
        return sProductClass;
    }

    /** The inventory item's identifier built from its organization, item, product class and unit of measure. */
    public String getInvItemIdentifier() {
        return INVFactory.getInstance().getInventoryAlertItemIdentifier(getInvItemOrg(), getInvItemId(), getInvItemPC(), getInvItemUOM());
    }

    /**
     * The inventory item of the request: the one read already, else a new (unsaved) item carrying
     * the struct's organization, item, unit of measure and product class.
     */
    public YFS_Inventory_Item getInvItemInstanceFromStructValues(YFSContext oEnv) {
        if (oInventoryItem != null) {
            return oInventoryItem;
        }
        YFS_Inventory_Item oInvItem = YFS_Inventory_Item.newInstance(oEnv);
        oInvItem.setOrganization_Code(getInvItemOrg());
        oInvItem.setItem_Id(getInvItemId());
        oInvItem.setUom(getInvItemUOM());
        oInvItem.setProduct_Class(getInvItemPC());
        if (sInventoryItemKey != null && sInventoryItemKey.length() > 0) {
            oInvItem.setValue("INVENTORY_ITEM_KEY", sInventoryItemKey);
        }
        return oInvItem;
    }

    /** Fills the order fields from the order and its line (either may be null). */
    public void setOrderAttributesFromOrderObjects(YFS_Order_Header oOrder, YFS_Order_Line oLine) {
        if (oOrder != null) {
            orderHeaderKey = oOrder.getOrder_Header_Key();
            orderNo = oOrder.getOrder_No();
            orderDocType = oOrder.getDocument_Type();
            orderEnterpriseKey = oOrder.getEnterprise_Key();
            orderSellerOrgCode = oOrder.getSeller_Organization_Code();
            orderBuyerOrgCode = oOrder.getBuyer_Organization_Code();
            orderCurrency = oOrder.getCurrency();
            orderChainType = oOrder.getChain_Type();
            orderDocClassification = str(oOrder.getValue("DOCUMENT_CLASSIFICATION"));
            isOrderInbound = oOrder.isInbound();
            isOrderReturn = oOrder.isReturn();
        }
        if (oLine != null) {
            orderLineKey = oLine.getOrder_Line_Key();
            orderLinePrimeLineNo = oLine.getPrime_Line_No();
            orderLineSubLineNo = oLine.getSub_Line_No();
            orderLineUnitCost = oLine.getUnit_Cost();
            orderLineUnitPrice = oLine.getUnit_Price();
            orderLineDeliveryMethod = oLine.getDelivery_Method();
            orderLineCostCurrency = str(oLine.getValue("COST_CURRENCY"));
            Object minShipBy = oLine.getValue("MIN_SHIP_BY_DATE");
            if (minShipBy instanceof YTimestamp) {
                orderLineMinShipByDate = (YTimestamp) minShipBy;
            } else if (minShipBy instanceof YDate) {
                orderLineMinShipByDate = ((YDate) minShipBy).getYTimestamp();
            } else if (minShipBy instanceof java.util.Date) {
                orderLineMinShipByDate = YTimestamp.newTimestamp((java.util.Date) minShipBy);
            }
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    public String toString() {
        return "Inventory[Org=" + sOrganizationCode + ", Item=" + sItemId + ", UOM=" + sUOM + ", PC=" + sProductClass
                + ", ShipNode=" + sShipNode + ", DemandType=" + sDemandType + ", RequiredQty=" + dRequiredQty + "]";
    }
}
