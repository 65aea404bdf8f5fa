/*
 * Compares and converts inventory supply and demand records, each of which comes in a base kind
 * and an Addnl kind. The two compare methods say whether two records of the same kind agree on
 * every key field they list; quantity is not among those fields. The four create methods go the
 * other way: each builds a record of the opposite kind in the source's DB context and copies all
 * the source's fields onto it. Date fields are passed on as clones, not as the source's own date
 * objects. Every method is static and nothing is held between calls.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;

public class YFSAdditionalSupplyDemandManager
{

    /**
     * Instances hold no state and are not needed, since every method is static.
     */
    public YFSAdditionalSupplyDemandManager()
    {
    }

    /**
     * Returns true only when both arguments are supply records of the same kind and all thirteen
     * listed fields match through YFCCommon.equals. If either argument is null, it returns false
     * before any cast is tried. If the first instanceof test fails, for example because only one
     * argument is an Addnl record, control passes to the base-kind test, which needs both
     * arguments to be YFS_Inventory_Supply.
     */
    public static boolean compareSupplies(YFCEntity o1, YFCEntity o2)
    {
        if(o1 == null || o2 == null)
            return false;
        // Casting through Object lets this instanceof test and the casts below compile, whatever
        // the declared relation between YFCEntity and the Addnl type.
        if((Object)o1 instanceof YFS_Inventory_Supply_Addnl && (Object)o2 instanceof YFS_Inventory_Supply_Addnl)
        {
            YFS_Inventory_Supply_Addnl oSupplyAddnl1 = (YFS_Inventory_Supply_Addnl)(Object)o1;
            YFS_Inventory_Supply_Addnl oSupplyAddnl2 = (YFS_Inventory_Supply_Addnl)(Object)o2;
            // Every listed key field must match, and Tag_Number and Quantity are not compared, so
            // records that differ only in those still count as the same supply. Eta and
            // Ship_By_Date are compared null-safely, so two null dates match.
            if(YFCCommon.equals(oSupplyAddnl1.getInventory_Item_Key(), oSupplyAddnl2.getInventory_Item_Key()) && YFCCommon.equals(oSupplyAddnl1.getSupply_Type(), oSupplyAddnl2.getSupply_Type()) && YFCCommon.equals(oSupplyAddnl1.getInventory_Tag_Key(), oSupplyAddnl2.getInventory_Tag_Key()) && YFCCommon.equals(oSupplyAddnl1.getSegment_Type(), oSupplyAddnl2.getSegment_Type()) && YFCCommon.equals(oSupplyAddnl1.getOwner_Key(), oSupplyAddnl2.getOwner_Key()) && YFCCommon.equals(oSupplyAddnl1.getShipnode_Key(), oSupplyAddnl2.getShipnode_Key()) && YFCCommon.equals(oSupplyAddnl1.getSegment(), oSupplyAddnl2.getSegment()) && YFCCommon.equals(oSupplyAddnl1.getEta(), oSupplyAddnl2.getEta()) && YFCCommon.equals(oSupplyAddnl1.getShip_By_Date(), oSupplyAddnl2.getShip_By_Date()) && YFCCommon.equals(oSupplyAddnl1.getSupply_Reference_Type(), oSupplyAddnl2.getSupply_Reference_Type()) && YFCCommon.equals(oSupplyAddnl1.getSupply_Reference(), oSupplyAddnl2.getSupply_Reference()) && YFCCommon.equals(oSupplyAddnl1.getSupply_Line_Reference(), oSupplyAddnl2.getSupply_Line_Reference()) && YFCCommon.equals(oSupplyAddnl1.getAvailability_Type(), oSupplyAddnl2.getAvailability_Type()))
                return true;
        } else
        if(o1 instanceof YFS_Inventory_Supply && o2 instanceof YFS_Inventory_Supply)
        {
            YFS_Inventory_Supply oSupply1 = (YFS_Inventory_Supply)o1;
            YFS_Inventory_Supply oSupply2 = (YFS_Inventory_Supply)o2;
            // Checks the same thirteen fields in the same order as the Addnl branch, so both kinds
            // decide supply identity alike. A field added to only one of the lists would let the
            // two kinds disagree about which records match.
            if(YFCCommon.equals(oSupply1.getInventory_Item_Key(), oSupply2.getInventory_Item_Key()) && YFCCommon.equals(oSupply1.getSupply_Type(), oSupply2.getSupply_Type()) && YFCCommon.equals(oSupply1.getInventory_Tag_Key(), oSupply2.getInventory_Tag_Key()) && YFCCommon.equals(oSupply1.getSegment_Type(), oSupply2.getSegment_Type()) && YFCCommon.equals(oSupply1.getOwner_Key(), oSupply2.getOwner_Key()) && YFCCommon.equals(oSupply1.getShipnode_Key(), oSupply2.getShipnode_Key()) && YFCCommon.equals(oSupply1.getSegment(), oSupply2.getSegment()) && YFCCommon.equals(oSupply1.getEta(), oSupply2.getEta()) && YFCCommon.equals(oSupply1.getShip_By_Date(), oSupply2.getShip_By_Date()) && YFCCommon.equals(oSupply1.getSupply_Reference_Type(), oSupply2.getSupply_Reference_Type()) && YFCCommon.equals(oSupply1.getSupply_Reference(), oSupply2.getSupply_Reference()) && YFCCommon.equals(oSupply1.getSupply_Line_Reference(), oSupply2.getSupply_Line_Reference()) && YFCCommon.equals(oSupply1.getAvailability_Type(), oSupply2.getAvailability_Type()))
                return true;
        }
        // Reached when the kinds differ, when neither kind test passes, or when any compared field
        // differs. For example, two supplies that differ only in Owner_Key return false.
        return false;
    }

    /**
     * Works like compareSupplies, but over eleven demand fields through YFCCommon.equals.
     * Min_Ship_By_Date is then tested separately, and a null argument or mixed kinds again give
     * false.
     */
    public static boolean compareDemands(YFCEntity o1, YFCEntity o2)
    {
        if(o1 == null || o2 == null)
            return false;
        if((Object)o1 instanceof YFS_Inventory_Demand_Addnl && (Object)o2 instanceof YFS_Inventory_Demand_Addnl)
        {
            YFS_Inventory_Demand_Addnl oDemandAddnl1 = (YFS_Inventory_Demand_Addnl)(Object)o1;
            YFS_Inventory_Demand_Addnl oDemandAddnl2 = (YFS_Inventory_Demand_Addnl)(Object)o2;
            // Quantity is left out of the comparison. Demand_Ship_Date and Demand_Cancel_Date are
            // compared null-safely, so two null dates match.
            if(YFCCommon.equals(oDemandAddnl1.getInventory_Item_Key(), oDemandAddnl2.getInventory_Item_Key()) && YFCCommon.equals(oDemandAddnl1.getDemand_Type(), oDemandAddnl2.getDemand_Type()) && YFCCommon.equals(oDemandAddnl1.getInventory_Tag_Key(), oDemandAddnl2.getInventory_Tag_Key()) && YFCCommon.equals(oDemandAddnl1.getShipnode_Key(), oDemandAddnl2.getShipnode_Key()) && YFCCommon.equals(oDemandAddnl1.getSegment_Type(), oDemandAddnl2.getSegment_Type()) && YFCCommon.equals(oDemandAddnl1.getOwner_Key(), oDemandAddnl2.getOwner_Key()) && YFCCommon.equals(oDemandAddnl1.getSegment(), oDemandAddnl2.getSegment()) && YFCCommon.equals(oDemandAddnl1.getDemand_Ship_Date(), oDemandAddnl2.getDemand_Ship_Date()) && YFCCommon.equals(oDemandAddnl1.getDemand_Cancel_Date(), oDemandAddnl2.getDemand_Cancel_Date()) && YFCCommon.equals(oDemandAddnl1.getDemand_Reference_Type(), oDemandAddnl2.getDemand_Reference_Type()) && YFCCommon.equals(oDemandAddnl1.getDemand_Reference(), oDemandAddnl2.getDemand_Reference()))
            {
                // Min_Ship_By_Date is compared by hand in three cases. If both are null, they
                // match. If both are set, they match only when equals holds. If one is null and
                // the other set, neither test passes, so the code falls through to return false.
                if(oDemandAddnl1.getMin_Ship_By_Date() == null && oDemandAddnl2.getMin_Ship_By_Date() == null)
                    return true;
                if(oDemandAddnl1.getMin_Ship_By_Date() != null && oDemandAddnl2.getMin_Ship_By_Date() != null && oDemandAddnl1.getMin_Ship_By_Date().equals(oDemandAddnl2.getMin_Ship_By_Date()))
                    return true;
            }
        } else
        if(o1 instanceof YFS_Inventory_Demand && o2 instanceof YFS_Inventory_Demand)
        {
            YFS_Inventory_Demand oDemand1 = (YFS_Inventory_Demand)o1;
            YFS_Inventory_Demand oDemand2 = (YFS_Inventory_Demand)o2;
            // Uses the same eleven fields and the same Min_Ship_By_Date rule as the Addnl branch
            // above.
            if(YFCCommon.equals(oDemand1.getInventory_Item_Key(), oDemand2.getInventory_Item_Key()) && YFCCommon.equals(oDemand1.getDemand_Type(), oDemand2.getDemand_Type()) && YFCCommon.equals(oDemand1.getInventory_Tag_Key(), oDemand2.getInventory_Tag_Key()) && YFCCommon.equals(oDemand1.getShipnode_Key(), oDemand2.getShipnode_Key()) && YFCCommon.equals(oDemand1.getSegment_Type(), oDemand2.getSegment_Type()) && YFCCommon.equals(oDemand1.getOwner_Key(), oDemand2.getOwner_Key()) && YFCCommon.equals(oDemand1.getSegment(), oDemand2.getSegment()) && YFCCommon.equals(oDemand1.getDemand_Ship_Date(), oDemand2.getDemand_Ship_Date()) && YFCCommon.equals(oDemand1.getDemand_Cancel_Date(), oDemand2.getDemand_Cancel_Date()) && YFCCommon.equals(oDemand1.getDemand_Reference_Type(), oDemand2.getDemand_Reference_Type()) && YFCCommon.equals(oDemand1.getDemand_Reference(), oDemand2.getDemand_Reference()))
            {
                if(oDemand1.getMin_Ship_By_Date() == null && oDemand2.getMin_Ship_By_Date() == null)
                    return true;
                if(oDemand1.getMin_Ship_By_Date() != null && oDemand2.getMin_Ship_By_Date() != null && oDemand1.getMin_Ship_By_Date().equals(oDemand2.getMin_Ship_By_Date()))
                    return true;
            }
        }
        // Reached when the kinds differ, when a listed field differs, or when Min_Ship_By_Date
        // fails both tests.
        return false;
    }

    /**
     * Builds a new base demand from an Addnl demand, using the source's DB context. If other is
     * null, getDBContext throws a NullPointerException before anything is built. Each of the
     * thirteen fields is read from the source and set on the new record, including every field
     * that compareDemands checks.
     */
    public static YFS_Inventory_Demand createDemand(YFS_Inventory_Demand_Addnl other)
    {
        YFS_Inventory_Demand oDemand = YFS_Inventory_Demand.newInstance(other.getDBContext());
        String inventoryItemKey = other.getInventory_Item_Key();
        oDemand.setInventory_Item_Key(inventoryItemKey);
        String inventoryTagKey = other.getInventory_Tag_Key();
        oDemand.setInventory_Tag_Key(inventoryTagKey);
        String demandType = other.getDemand_Type();
        oDemand.setDemand_Type(demandType);
        String segmentType = other.getSegment_Type();
        oDemand.setSegment_Type(segmentType);
        String ownerKey = other.getOwner_Key();
        oDemand.setOwner_Key(ownerKey);
        String shipnodeKey = other.getShipnode_Key();
        oDemand.setShipnode_Key(shipnodeKey);
        // Quantity is copied even though compareDemands ignores it, so the new record carries the
        // same amount as the source.
        double quantity = other.getQuantity();
        oDemand.setQuantity(quantity);
        String segment = other.getSegment();
        oDemand.setSegment(segment);
        YFCDate demandShipDate = other.getDemand_Ship_Date();
        // A null date stays null. Otherwise the date is cloned, so the new record does not hold
        // the source's own date object.
        oDemand.setDemand_Ship_Date(demandShipDate == null ? null : (YFCDate)demandShipDate.clone());
        YFCDate demandCancelDate = other.getDemand_Cancel_Date();
        oDemand.setDemand_Cancel_Date(demandCancelDate == null ? null : (YFCDate)demandCancelDate.clone());
        YDate minShipByDate = other.getMin_Ship_By_Date();
        // Min_Ship_By_Date is a YDate, not a YFCDate, so it is cast back to YDate after cloning.
        oDemand.setMin_Ship_By_Date(minShipByDate == null ? null : (YDate)minShipByDate.clone());
        String demandReferenceType = other.getDemand_Reference_Type();
        oDemand.setDemand_Reference_Type(demandReferenceType);
        String demandReference = other.getDemand_Reference();
        oDemand.setDemand_Reference(demandReference);
        return oDemand;
    }

    /**
     * The reverse of createDemand: it builds an Addnl demand from a base demand in the same DB
     * context and copies the same thirteen fields. A null argument fails at getDBContext.
     */
    public static YFS_Inventory_Demand_Addnl createDemandAddnl(YFS_Inventory_Demand other)
    {
        YFS_Inventory_Demand_Addnl oDemandAddnl = YFS_Inventory_Demand_Addnl.newInstance(other.getDBContext());
        String inventoryItemKey = other.getInventory_Item_Key();
        oDemandAddnl.setInventory_Item_Key(inventoryItemKey);
        String inventoryTagKey = other.getInventory_Tag_Key();
        oDemandAddnl.setInventory_Tag_Key(inventoryTagKey);
        String demandType = other.getDemand_Type();
        oDemandAddnl.setDemand_Type(demandType);
        String segmentType = other.getSegment_Type();
        oDemandAddnl.setSegment_Type(segmentType);
        String ownerKey = other.getOwner_Key();
        oDemandAddnl.setOwner_Key(ownerKey);
        String shipnodeKey = other.getShipnode_Key();
        oDemandAddnl.setShipnode_Key(shipnodeKey);
        double quantity = other.getQuantity();
        oDemandAddnl.setQuantity(quantity);
        String segment = other.getSegment();
        oDemandAddnl.setSegment(segment);
        YFCDate demandShipDate = other.getDemand_Ship_Date();
        // Dates get the same null check and clone as in createDemand, so the two records never
        // share a date object.
        oDemandAddnl.setDemand_Ship_Date(demandShipDate == null ? null : (YFCDate)demandShipDate.clone());
        YFCDate demandCancelDate = other.getDemand_Cancel_Date();
        oDemandAddnl.setDemand_Cancel_Date(demandCancelDate == null ? null : (YFCDate)demandCancelDate.clone());
        YDate minShipByDate = other.getMin_Ship_By_Date();
        oDemandAddnl.setMin_Ship_By_Date(minShipByDate == null ? null : (YDate)minShipByDate.clone());
        String demandReferenceType = other.getDemand_Reference_Type();
        oDemandAddnl.setDemand_Reference_Type(demandReferenceType);
        String demandReference = other.getDemand_Reference();
        oDemandAddnl.setDemand_Reference(demandReference);
        return oDemandAddnl;
    }

    /**
     * Builds a base supply from an Addnl supply in the source's DB context and copies fifteen
     * fields. These cover all thirteen that compareSupplies checks, plus Tag_Number and Quantity,
     * which it ignores. If other is null, getDBContext throws a NullPointerException.
     */
    public static YFS_Inventory_Supply createSupply(YFS_Inventory_Supply_Addnl other)
    {
        YFS_Inventory_Supply oSupply = YFS_Inventory_Supply.newInstance(other.getDBContext());
        String inventoryItemKey = other.getInventory_Item_Key();
        oSupply.setInventory_Item_Key(inventoryItemKey);
        String inventoryTagKey = other.getInventory_Tag_Key();
        oSupply.setInventory_Tag_Key(inventoryTagKey);
        // Tag_Number is copied even though compareSupplies does not check it, so converting a
        // record keeps it.
        String tagNumber = other.getTag_Number();
        oSupply.setTag_Number(tagNumber);
        String segmentType = other.getSegment_Type();
        oSupply.setSegment_Type(segmentType);
        String ownerKey = other.getOwner_Key();
        oSupply.setOwner_Key(ownerKey);
        String shipnodeKey = other.getShipnode_Key();
        oSupply.setShipnode_Key(shipnodeKey);
        String supplyType = other.getSupply_Type();
        oSupply.setSupply_Type(supplyType);
        String segment = other.getSegment();
        oSupply.setSegment(segment);
        double quantity = other.getQuantity();
        oSupply.setQuantity(quantity);
        YFCDate eta = other.getEta();
        // Eta and Ship_By_Date are cloned when present and stay null when absent, so the new
        // record holds none of the source's date objects.
        oSupply.setEta(eta == null ? null : (YFCDate)eta.clone());
        YFCDate shipByDate = other.getShip_By_Date();
        oSupply.setShip_By_Date(shipByDate == null ? null : (YFCDate)shipByDate.clone());
        String supplyReferenceType = other.getSupply_Reference_Type();
        oSupply.setSupply_Reference_Type(supplyReferenceType);
        String supplyReference = other.getSupply_Reference();
        oSupply.setSupply_Reference(supplyReference);
        String supplyLineReference = other.getSupply_Line_Reference();
        oSupply.setSupply_Line_Reference(supplyLineReference);
        String availabilityType = other.getAvailability_Type();
        oSupply.setAvailability_Type(availabilityType);
        return oSupply;
    }

    /**
     * Mirrors createSupply in reverse: it builds an Addnl supply from a base supply and copies the
     * same fifteen fields. Dates again get a null check and a clone.
     */
    public static YFS_Inventory_Supply_Addnl createSupplyAddnl(YFS_Inventory_Supply other)
    {
        YFS_Inventory_Supply_Addnl oSupplyAddnl = YFS_Inventory_Supply_Addnl.newInstance(other.getDBContext());
        String inventoryItemKey = other.getInventory_Item_Key();
        oSupplyAddnl.setInventory_Item_Key(inventoryItemKey);
        String inventoryTagKey = other.getInventory_Tag_Key();
        oSupplyAddnl.setInventory_Tag_Key(inventoryTagKey);
        String tagNumber = other.getTag_Number();
        oSupplyAddnl.setTag_Number(tagNumber);
        String segmentType = other.getSegment_Type();
        oSupplyAddnl.setSegment_Type(segmentType);
        String ownerKey = other.getOwner_Key();
        oSupplyAddnl.setOwner_Key(ownerKey);
        String shipnodeKey = other.getShipnode_Key();
        oSupplyAddnl.setShipnode_Key(shipnodeKey);
        String supplyType = other.getSupply_Type();
        oSupplyAddnl.setSupply_Type(supplyType);
        String segment = other.getSegment();
        oSupplyAddnl.setSegment(segment);
        double quantity = other.getQuantity();
        oSupplyAddnl.setQuantity(quantity);
        YFCDate eta = other.getEta();
        oSupplyAddnl.setEta(eta == null ? null : (YFCDate)eta.clone());
        YFCDate shipByDate = other.getShip_By_Date();
        oSupplyAddnl.setShip_By_Date(shipByDate == null ? null : (YFCDate)shipByDate.clone());
        String supplyReferenceType = other.getSupply_Reference_Type();
        oSupplyAddnl.setSupply_Reference_Type(supplyReferenceType);
        String supplyReference = other.getSupply_Reference();
        oSupplyAddnl.setSupply_Reference(supplyReference);
        String supplyLineReference = other.getSupply_Line_Reference();
        oSupplyAddnl.setSupply_Line_Reference(supplyLineReference);
        String availabilityType = other.getAvailability_Type();
        oSupplyAddnl.setAvailability_Type(availabilityType);
        // The record is returned once its fields are set; this method makes no other call on it.
        return oSupplyAddnl;
    }
}
