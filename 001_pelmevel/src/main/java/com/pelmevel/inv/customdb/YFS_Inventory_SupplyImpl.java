/*
 * Represents one inventory supply record during matching and promising: it records how much of its
 * quantity has been matched to demands and derives available and allocatable quantities from those
 * counts. addDemand and removeDemandQty share colMatchedDemand and the counters. Each counter is
 * either hard (demand on the same node, tag and item) or soft, and is further split by the
 * demand's allocated, promised or test status. Test quantities can also be changed through
 * assignHardQty, assignSoftQty and moveSoftQtyToHardQty, which fire property events that
 * resetProperty can undo. The class also lazily loads its ship node and supply type definition,
 * writes attribute buffers and promise XML, and orders supplies by a cached string key.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.omp.promising.YFSPromiseSupply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.solver.YCPSlvAuditSupport;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ordering is by a raw Comparable over the string from getCompareToKey, so sorted collections of
 * supplies follow ETA text first, then ship-by date, node and relationship data.
 */
public class YFS_Inventory_SupplyImpl extends YFS_Inventory_Supply
        implements YFSConsts, YFSPromiseSupply, YCPSlvAuditSupport,
        Comparable, YFSAPILiterals, YFSErrors {

    /**
     * Used only for the debug messages in assignSoftQty and resetProperty.
     */
    private static YFCLogCategory cat = YFCLogCategory
            .instance(YFS_Inventory_Supply.class);

    /**
     * Cached ship node; readShipNode fills it on first use or on refresh, and setShipNode can
     * inject one directly.
     */
    private YFS_Ship_Node oShipNode = null;

    /**
     * Cached supply type definition; readSupplyTypeDefn fills it, substituting an in-memory
     * default when no row matches.
     */
    private YFS_Inventory_Supply_Type oSupplyType = null;
    /**
     * When set, loadinventory_Item reuses this item instead of asking the inventory cache.
     */
    private YFS_Inventory_Item oInvItem;
    /**
     * Only stored here; written out as FirstShipDate in the promise XML.
     */
    private YDate tFirstShipDate;
    /**
     * Compared with the ship-by date in getLastShipDate, so it must be non-null before that method
     * or the promise XML is produced.
     */
    private YDate tLastAccumulateDate;
    private YDate tAdjustedETADate;
    /**
     * Starts true; when false, the availability methods return Long.MAX_VALUE and the across-all
     * flags become true.
     */
    private boolean bTracked = true;
    private double dPriority = 999999.0;
    private double dAdjustedQty = 0.0;
    private double dDiffQty = 0.0;
    private double dActualQty = 0.0;
    private double dExpectedQty = 0.0;
    /**
     * Holds match structs for non-test demands only; addDemand appends and removeDemandQty drops a
     * struct once its quantity reaches zero.
     */
    private List colMatchedDemand = new ArrayList();
    /**
     * Hard counters receive demand that matches this supply exactly on node, tag and item; soft
     * counters receive everything else.
     */
    private double dHardAllocatedQty = 0.0;
    private double dSoftAllocatedQty = 0.0;
    private double dHardReservedQty = 0.0;
    private double dSoftReservedQty = 0.0;
    private double dHardUnpromisedQty = 0.0;
    private double dSoftUnpromisedQty = 0.0;
    /**
     * Test counters receive test-run demand and the assign/move methods, and are the only ones
     * resetTestQty clears.
     */
    private double dHardTestAssignedQty = 0.0;
    private double dSoftTestAssignedQty = 0.0;
    // These are used for pre-allocated qty
    private double dHardPreAllocatedQty = 0.0;
    /**
     * Grows through addHardPreReservedQtyWithCheck, capped by the current hard reserved quantity.
     */
    private double dHardPreReservedQty = 0.0;
    /**
     * Grows through addHardAssignQtyWithCheck and is subtracted in getAllocatableQty, so each
     * assignment shrinks what later assignments can take.
     */
    private double dHardAssignQty = 0.0;
    private String sSavedOrgCode = "";
    private boolean isUnplannedSupply = false;
    private boolean procurementPlacedSupply;
    /**
     * Feeds both compare keys; because those keys are cached, it must be set before either key is
     * first read.
     */
    private int noOfOrganizationalRelationShip;
    public void YFSInventory_Supply_Extended(){}
    
    /**
     * Sets both the local reference and the inherited relationship, so getInventory_Item and
     * loadinventory_Item see the same item.
     */
    public void setInvItem(YFS_Inventory_Item oInvItem) {
        this.oInvItem = oInvItem;
        setInventory_Item(oInvItem);
    }

    public YFS_Inventory_Item getInvItem() {
        return oInvItem;
    }

    public void setFirstShipDate(YDate tFirstShipDate) {
        this.tFirstShipDate = tFirstShipDate;
    }

    public YDate getFirstShipDate() {
        return tFirstShipDate;
    }
    
    public void setLastAccumulateDate(YDate tLastAccumulateDate) {
    	this.tLastAccumulateDate = tLastAccumulateDate;
    }
    
    public YDate getLastAccumulateDate() {
    	return tLastAccumulateDate;
    }

    public void setAdjustedETADate(YDate tAdjustedETADate) {
        this.tAdjustedETADate = tAdjustedETADate;
    }

    public YDate getAdjustedETADate() {
        return tAdjustedETADate;
    }

    public void setTracked(boolean bTracked) {
        this.bTracked = bTracked;
    }

    public boolean isTracked() {
        return bTracked;
    }

    public void setPriority(double dPriority) {
        this.dPriority = dPriority;
    }

    public double getPriority() {
        return dPriority;
    }

    public void setAdjustedQty(double dAdjustedQty) {
        this.dAdjustedQty = dAdjustedQty;
    }

    public double getAdjustedQty() {
        return dAdjustedQty;
    }

    public void setDiffQty(double dDiffQty) {
        this.dDiffQty = dDiffQty;
    }

    public double getDiffQty() {
        return dDiffQty;
    }

    public void setActualQty(double dActualQty) {
        this.dActualQty = dActualQty;
    }

    public double getActualQty() {
        return dActualQty;
    }

    public void setExpectedQty(double dExpectedQty) {
        this.dExpectedQty = dExpectedQty;
    }

    public double getExpectedQty() {
        return dExpectedQty;
    }

    public void setColMatchedDemand(List colMatchedDemand) {
        this.colMatchedDemand = colMatchedDemand;
    }

    public List getColMatchedDemand() {
        return colMatchedDemand;
    }

    /**
     * Appends a fixed set of supply attributes. Track is derived from the availability type rather
     * than from bTracked: "INFINITE" gives "N", and any other value, including null, gives "Y".
     * Lot and tag attributes are added only when the supply has a tag.
     */
    public YFCDataBuf getAttributeList(YFSContext oEnv) throws YFCException {
        YFCDataBuf attrBuf = new YFCDataBuf();
        attrBuf.append("Segment", getSegment());
        attrBuf.append("SegmentType", getSegment_Type());
        attrBuf.append("SupplyType", getSupply_Type());
        attrBuf.append("ShipByDate", getShip_By_Date());
        attrBuf.append("ETA", getEta());
        attrBuf.append("Quantity", getQuantity());
        attrBuf.append("SupplyReferenceType", getSupply_Reference_Type());
        attrBuf.append("SupplyReference", getSupply_Reference());

        String sTrack = "Y";
        if (YFCUtils.equals(getAvailability_Type(), "INFINITE"))
            sTrack = "N";
        attrBuf.append("Track", sTrack);
        if (getTag() != null) {
            YFS_Inventory_Tag oTag = getTag();
            attrBuf.append("LotNumber", oTag.getLot_Number());
            attrBuf.append("TagNumber", oTag.getTag_Number());
            attrBuf.append("LotAttribute1", oTag.getLot_Attribute1());
            attrBuf.append("LotAttribute2", oTag.getLot_Attribute2());
            attrBuf.append("LotAttribute3", oTag.getLot_Attribute3());
            attrBuf.append("ManufacturingDate", oTag
                    .getLot_Manufacture_Date());
            attrBuf.append("LotReference", oTag.getLot_Key_Reference());
        }
        return attrBuf;
    }

    /**
     * A null template or a template without attributes sets includeAll, so every attribute is
     * written, as in getAttributeList. Otherwise each attribute is written only when the template
     * names it.
     */
    public YFCDataBuf getAttributeListForTemplate(YFSContext oEnv,
            YFCElement eTempSupply) throws YFCException {
        boolean includeAll = false;
        Map amap = eTempSupply == null ? null :
            eTempSupply.getAttributes();
        if(amap == null || amap.size() == 0)
            includeAll = true;
        YFCDataBuf attrBuf = new YFCDataBuf();
        if (includeAll || eTempSupply.hasAttribute("Segment")) attrBuf.append("Segment", getSegment());
        if (includeAll || eTempSupply.hasAttribute("SegmentType")) attrBuf.append("SegmentType", getSegment_Type());
        if (includeAll || eTempSupply.hasAttribute("SupplyType")) attrBuf.append("SupplyType", getSupply_Type());
        if (includeAll || eTempSupply.hasAttribute("ShipByDate")) attrBuf.append("ShipByDate", getShip_By_Date());
        if (includeAll || eTempSupply.hasAttribute("ETA")) attrBuf.append("ETA", getEta());
        if (includeAll || eTempSupply.hasAttribute("Quantity")) attrBuf.append("Quantity", getQuantity());
        if (includeAll || eTempSupply.hasAttribute("SupplyReferenceType")) attrBuf.append("SupplyReferenceType", getSupply_Reference_Type());
        if (includeAll || eTempSupply.hasAttribute("SupplyReference")) attrBuf.append("SupplyReference", getSupply_Reference());

        if (includeAll || eTempSupply.hasAttribute("Track")) {
            String sTrack = "Y";
            if (YFCUtils.equals(getAvailability_Type(), "INFINITE"))
                sTrack = "N";
            attrBuf.append("Track", sTrack);
        }
        
        // Without a template or template attributes all lot attributes are included
        boolean bHasLotAttrs = includeAll;
        // The lot block is entered when any template attribute starts with "Lot" or "Tag" or
        // equals "ManufacturingDate". For example, a template naming only LotNumber turns it on,
        // but only LotNumber is then written.
        if (eTempSupply != null)
        {
	        Map lotAttrs = eTempSupply.getAttributes();
	        Iterator j = lotAttrs.keySet().iterator();
	        while(j.hasNext())
	        {
	        	String key = (String) j.next();
	        	if(key.startsWith("Lot") || key.startsWith("Tag") || key.equals("ManufacturingDate"))
	        	{
	        		bHasLotAttrs = true;
	        		break;
	        	}
	        }
        }
        if(bHasLotAttrs)
        {
	        // Without a tag, the lot attributes are left out even when the template asks for them.
	        YFS_Inventory_Tag oTag = getTag();
	        if (oTag != null)
	        {
		        if (includeAll || eTempSupply.hasAttribute("LotNumber")) attrBuf.append("LotNumber", oTag.getLot_Number());
		        if (includeAll || eTempSupply.hasAttribute("TagNumber")) attrBuf.append("TagNumber", oTag.getTag_Number());
		        if (includeAll || eTempSupply.hasAttribute("LotAttribute1")) attrBuf.append("LotAttribute1", oTag.getLot_Attribute1());
		        if (includeAll || eTempSupply.hasAttribute("LotAttribute2")) attrBuf.append("LotAttribute2", oTag.getLot_Attribute2());
		        if (includeAll || eTempSupply.hasAttribute("LotAttribute3")) attrBuf.append("LotAttribute3", oTag.getLot_Attribute3());
		        if (includeAll || eTempSupply.hasAttribute("ManufacturingDate")) attrBuf.append("ManufacturingDate", oTag
		                    .getLot_Manufacture_Date());
		        if (includeAll || eTempSupply.hasAttribute("LotReference")) attrBuf.append("LotReference", oTag.getLot_Key_Reference());
	        }
        }
        return attrBuf;
    }

    public double getHardAllocatedQty() {
        return dHardAllocatedQty;
    }

    public void setHardAllocatedQty(double dVal) {
        this.dHardAllocatedQty = dVal;
    }

    public double getHardReservedQty() {
        return dHardReservedQty;
    }

    public void setHardReservedQty(double dVal) {
        this.dHardReservedQty = dVal;
    }

    public double getHardUnpromisedQty() {
        return dHardUnpromisedQty;
    }

    /**
     * Subtracts every hard and soft bucket, test buckets included, from the quantity. For example,
     * quantity 100, hard allocated 30, soft reserved 20 and hard test 10 leaves 40. The result is
     * not clamped at zero, and untracked supply reports Long.MAX_VALUE.
     */
    public double getAvailableQty() {
        if (isTracked()) {
            return getQuantity() - dHardAllocatedQty - dSoftAllocatedQty
                    - dSoftReservedQty - dHardReservedQty - dSoftUnpromisedQty
                    - dHardUnpromisedQty - dSoftTestAssignedQty
                    - dHardTestAssignedQty;
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Counts only hard buckets and adds back pre-allocated and pre-reserved quantities. With
     * quantity 100, allocated 40, reserved 30, pre-allocated 10 and pre-reserved 20, this gives
     * 60. When the first result is below the pre-quantities, the reserved and unpromised terms are
     * dropped. For example, quantity 50 with the same other values first gives 10, which is below
     * 30, so the result becomes 50 + 10 - 40 = 20.
     */
    public double getAllocatableQty() {
        if (!isTracked()) {
            return Long.MAX_VALUE;
        }
        double dAvailQty = getQuantity() + dHardPreAllocatedQty
                + dHardPreReservedQty - dHardAllocatedQty - dHardReservedQty
                - dHardUnpromisedQty - dHardAssignQty;
        if (dAvailQty < dHardPreReservedQty + dHardPreAllocatedQty
                && dHardPreReservedQty + dHardPreAllocatedQty > 0.0)
            dAvailQty = getQuantity() + dHardPreAllocatedQty
                    - dHardAllocatedQty - dHardAssignQty;
        return dAvailQty;
    }

    /**
     * Sum of the four soft buckets, test included.
     */
    public double getSoftAssignedQty() {
        return dSoftAllocatedQty + dSoftReservedQty + dSoftUnpromisedQty
                + dSoftTestAssignedQty;
    }

    /**
     * Sum of the four hard buckets, test included; the pre-allocated and assign quantities are not
     * part of it.
     */
    public double getHardAssignedQty() {
        return dHardAllocatedQty + dHardReservedQty + dHardUnpromisedQty
                + dHardTestAssignedQty;
    }

    /**
     * Clears the test buckets without firing property events, so listeners holding old values are
     * not told.
     */
    public void resetTestQty() {
        dHardTestAssignedQty = 0.0;
        dSoftTestAssignedQty = 0.0;
    }

    /**
     * Only the test buckets are cleared; the allocated, reserved, unpromised and pre quantities
     * keep their values.
     */
    public void resetAllQty() {
        resetTestQty();
    }

    /**
     * Built once and then reused, so later changes to ETA, ship-by date, node or relationship
     * count do not change the sort position.
     */
    private String sCompareToKey = null;

    /**
     * Concatenates formatted ETA, formatted ship-by date and node key. When the relationship count
     * is positive, the count and the item key are appended; for example, 2 and key "K1" add "2K1".
     * Strings are compared character by character, so the ETA text is compared first.
     */
    public String getCompareToKey() {
        if (sCompareToKey == null) {
            String sVMIThis = getNoOfRelationShips() > 0 ? getNoOfRelationShips() + getInventory_Item_Key() : "";
            sCompareToKey = YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, 
            		getEta()) + YFCUtils.getFormattedTimeStamp(
                    YFCUtils.APP_FORMAT, getShip_By_Date()) + getShipnode_Key() + sVMIThis;
        }
        return sCompareToKey;
    }

    // Sorts by sbd first and then by ETA
    private String sFEFOCompareToKey = null;

    /**
     * Like getCompareToKey but always appends item key and relationship count, even when the count
     * is zero; compareTo does not use it.
     */
    public String getFEFOCompareToKey() {
        if (sFEFOCompareToKey == null) {
            sFEFOCompareToKey = YFCUtils.getFormattedTimeStamp(
                    YFCUtils.APP_FORMAT, getShip_By_Date())
                    + YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, getEta())
                    + getShipnode_Key() + getInventory_Item_Key()
                    + getNoOfRelationShips();
        }
        return sFEFOCompareToKey;
    }

    /**
     * The cast happens outside the try, so a non-supply argument throws. An exception raised while
     * building either key makes the two supplies compare as equal.
     */
    public int compareTo(Object o) {
        YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) o;
        try {
            return getCompareToKey().compareTo(oSupply.getCompareToKey());
        } catch (Exception ex) {
            return 0;
        }

    }

    /**
     * Returns the quantity matched. The demand's remaining quantity is raised to at least 0 and
     * capped at getAvailableQty; for example, remaining 80 against available 50 matches 50. A
     * result of zero or less records nothing. Test-run demand only changes the test buckets and is
     * not added to colMatchedDemand.
     */
    public double addDemand(YFSContext oEnv, YFS_Inventory_Demand oDemand) {
        double dAvailable = getAvailableQty();
        double dToAllocate = oDemand.getRemainingQty();
        if (dToAllocate < 0.0)
            dToAllocate = 0.0;
        if (dToAllocate > dAvailable)
            dToAllocate = dAvailable;
        if (dToAllocate <= 0.0)
            return dToAllocate;
        YFSInventoryMatchStruct oMatch = new YFSInventoryMatchStruct();
        oMatch.oMatchedSupply = this;
        oMatch.oMatchedDemand = oDemand;
        oMatch.dQuantity = dToAllocate;
        oDemand.getColMatchedSupply().add(oMatch);
        oDemand.setAllocatedQty(oDemand.getAllocatedQty() + dToAllocate);
        if (oDemand.isTestRun()) {
            if (exactMatch(oDemand))
                dHardTestAssignedQty += dToAllocate;
            else
                dSoftTestAssignedQty += dToAllocate;
        } else {
            colMatchedDemand.add(oMatch);
            // Hard or soft is chosen by exactMatch. Within each, an allocated demand wins over a
            // promised one, and anything else counts as unpromised.
            if (exactMatch(oDemand)) {
                if (oDemand.Allocated(oEnv))
                    dHardAllocatedQty += dToAllocate;
                else if (oDemand.PromisedDemand(oEnv))
                    dHardReservedQty += dToAllocate;
                else
                    dHardUnpromisedQty += dToAllocate;
            } else {
                if (oDemand.Allocated(oEnv))
                    dSoftAllocatedQty += dToAllocate;
                else if (oDemand.PromisedDemand(oEnv))
                    dSoftReservedQty += dToAllocate;
                else
                    dSoftUnpromisedQty += dToAllocate;
            }
        }
        return dToAllocate;
    }

    /**
     * Hard matching needs node, tag key and item key all equal under YFCUtils.equals.
     */
    public boolean exactMatch(YFS_Inventory_Demand oDemand) {
        if (YFCUtils.equals(getShipnode_Key(),oDemand
                .getShipnode_Key())
                && YFCUtils.equals(getInventory_Tag_Key(),oDemand
                        .getInventory_Tag_Key())
                && YFCUtils.equals(getInventory_Item_Key(),oDemand
                        .getInventory_Item_Key()))
            return true;
        return false;
    }

    /**
     * Caps the release at the match record's quantity; for example, a record of 30 asked to
     * release 50 gives back 30. When the record reaches zero, it is removed from the demand's list
     * and, for non-test demand, from colMatchedDemand. The bucket is chosen from the demand's
     * status at release time, by the same rules as addDemand. Unlike addDemand, this does not
     * change the demand's allocated quantity.
     */
    public double removeDemandQty(YFSContext oEnv,
            YFSInventoryMatchStruct oMatchRecord, double dQuantity) {
        if (dQuantity > oMatchRecord.dQuantity)
            dQuantity = oMatchRecord.dQuantity;
        oMatchRecord.dQuantity -= dQuantity;
        YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand) oMatchRecord.oMatchedDemand;
        if (oMatchRecord.dQuantity <= 0.0) {
            oDemand.getColMatchedSupply().remove(oMatchRecord);
            if (!oDemand.isTestRun())
                colMatchedDemand.remove(oMatchRecord);
        }
        if (oDemand.isTestRun()) {
            if (exactMatch(oDemand))
                dHardTestAssignedQty -= dQuantity;
            else
                dSoftTestAssignedQty -= dQuantity;
        } else {
            if (exactMatch(oDemand)) {
                if (oDemand.Allocated(oEnv))
                    dHardAllocatedQty -= dQuantity;
                else if (oDemand.PromisedDemand(oEnv))
                    dHardReservedQty -= dQuantity;
                else
                    dHardUnpromisedQty -= dQuantity;
            } else {
                if (oDemand.Allocated(oEnv))
                    dSoftAllocatedQty -= dQuantity;
                else if (oDemand.PromisedDemand(oEnv))
                    dSoftReservedQty -= dQuantity;
                else
                    dSoftUnpromisedQty -= dQuantity;
            }
        }
        return dQuantity;
    }

    /**
     * Caps the addition at the current hard allocated quantity. For example, asking for 15 while
     * 10 is allocated adds 10 and returns 10.
     */
    public double addHardPreAllocatedQtyWithCheck(double dQty) {
        if (dQty > dHardAllocatedQty)
            dQty = dHardAllocatedQty;
        dHardPreAllocatedQty += dQty;
        return dQty;
    }

    public double addHardPreReservedQtyWithCheck(double dQty) {
        if (dQty > dHardReservedQty)
            dQty = dHardReservedQty;
        dHardPreReservedQty += dQty;
        return dQty;
    }

    /**
     * Caps the addition at getAllocatableQty and returns the amount actually added. Because
     * allocatable already subtracts earlier assignments, repeated calls cannot together exceed it.
     */
    public double addHardAssignQtyWithCheck(double dQty) {
        double dAvailQty = getAllocatableQty();
        if (dQty > dAvailQty)
            dQty = dAvailQty;
        dHardAssignQty += dQty;
        return dQty;
    }

    /**
     * Adds the signed delta with no bound and no property event.
     */
    public void changeSoftReservedQty(double d) {
        dSoftReservedQty += d;
    }

    public void changeSoftUnpromisedQty(double d) {
        dSoftUnpromisedQty += d;
    }

    /**
     * A non-null date is passed through YDate.newDate with 0 before it is stored; null is stored
     * as given.
     */
    public void setShip_By_Date(YDate aValue) {
        if (aValue != null) {
            YDate bValue = YDate.newDate(aValue, 0);
            super.setShip_By_Date(bValue);
        } else {
            super.setShip_By_Date(aValue);
        }
    }

    // Ship Node methods
    public void readShipNode(YFSContext oEnv, boolean bRefresh)
            throws YFCException {
        // Queries by primary key only on refresh or when nothing is cached. A null result leaves
        // the cache empty, so the next call queries again.
        if (bRefresh || oShipNode == null) {
            this.oShipNode = (YFS_Ship_Node) YFS_Ship_NodeDBHome
                    .getInstance().selectWithPK(oEnv, getShipnode_Key());
        }
    }

    public YFS_Ship_Node getShipNode(YFSContext oEnv, boolean bRefresh)
            throws YFCException {
        readShipNode(oEnv, bRefresh);
        return oShipNode;
    }

    public void setShipNode(YFS_Ship_Node oNode) {
        this.oShipNode = oNode;
    }

    // Supply type definition methods
    public void readSupplyTypeDefn(YFSContext oEnv, boolean bRefresh)
            throws YFCException {
        // Looks the definition up by SUPPLY_TYPE. When no row exists, it caches an unsaved default
        // with costing N, retain reference Y and onhand N, so such supplies are never treated as
        // onhand.
        if (bRefresh || oSupplyType == null) {
            PLTQueryBuilder bldr = new PLTQueryBuilder(
                    YFS_Inventory_Supply_TypeDBHome.getInstance());
            bldr.appendString("SUPPLY_TYPE", "=", getSupply_Type());
            oSupplyType = (YFS_Inventory_Supply_Type) YFS_Inventory_Supply_TypeDBHome
                    .getInstance().selectWithWhere(oEnv, bldr);
            if (oSupplyType == null) {
                oSupplyType = (YFS_Inventory_Supply_Type) YFS_Inventory_Supply_Type
                        .newInstance(oEnv);
                oSupplyType.setCosting_Required("N");
                oSupplyType.setRetain_Reference("Y");
                oSupplyType.setOnhand_Supply("N");
            }
        }
    }

    public YFS_Inventory_Supply_Type getSupplyTypeDefn(YFSContext oEnv,
            boolean bRefresh) throws YFCException {
        readSupplyTypeDefn(oEnv, bRefresh);
        return oSupplyType;
    }

    public void setSupplyTypeDefn(YFS_Inventory_Supply_Type oNode) {
        this.oSupplyType = oNode;
    }

    // Promisable Supply methods
    public YFCElement getXML(YFCDocument doc, YFCElement template,
            String elementName) {
        // Drops ShipByDate when it equals the high date and ETA when it equals the low date, so
        // those boundary values do not appear in the output.
        YFCElement root = super.getXML(doc, template, elementName);
        YDate dShipByDate = root.getYDateAttribute("ShipByDate");
        if (dShipByDate != null && dShipByDate.equals(YDate.getHighDate())) {
            root.removeAttribute("ShipByDate");
        }
        YDate dETA = root.getYDateAttribute("ETA");
        if (dETA != null && dETA.equals(YDate.getLowDate())) {
            root.removeAttribute("ETA");
        }

        return root;
    }

    public String getOrganization_Code() {
        return getOwner_Key();
    }

    public YDate getLastShipDate() {
        // Returns the earlier of the last accumulate date and the ship-by date, preferring the
        // accumulate date when they are equal. Both dates must be non-null.
        if (getLastAccumulateDate().after(getShip_By_Date())) {
            return getShip_By_Date();
        }
        return getLastAccumulateDate();
    }

    public boolean isTrackedSupply() {
        return isTracked();
    }

    /**
     * The event is fired before the field changes, carrying the old and new values that
     * resetProperty can later restore.
     */
    public void assignHardQty(double d) {
        propertySupport.firePropertyChange("HardTestAssignedQty",
                dHardTestAssignedQty, dHardTestAssignedQty + d);
        dHardTestAssignedQty += d;
    }

    public void assignSoftQty(double d) {
        propertySupport.firePropertyChange("SoftTestAssignedQty",
                dSoftTestAssignedQty, dSoftTestAssignedQty + d);
        if (YFCLogUtil.isDebugEnabled()) {
            cat.debug("-------------Increasing soft assigned qty from :"
                    + dSoftTestAssignedQty + " to " + (dSoftTestAssignedQty + d));
        }
        dSoftTestAssignedQty += d;
    }

    /**
     * True only for untracked supply.
     */
    public boolean isAcrossAllTag() {
        if (isTracked())
            return false;
        return true;
    }

    public boolean isAcrossAllSegments() {
        if (isTracked())
            return false;
        return true;
    }

    /**
     * Ignores all soft buckets and subtracts only the hard ones, test included. For example,
     * quantity 100 with hard allocated 30 and soft reserved 50 gives 70.
     */
    public double getAvailableNoSoftQty() {
        if (!isTracked())
            return Long.MAX_VALUE;
        else
            return getQuantity()
                    - dHardAllocatedQty - dHardReservedQty
                    - dHardUnpromisedQty - dHardTestAssignedQty;
    }

    /**
     * Moves test quantity from soft to hard and fires an event for each field, so the total test
     * quantity is unchanged.
     */
    public void moveSoftQtyToHardQty(double d) {
        propertySupport.firePropertyChange("HardTestAssignedQty",
                dHardTestAssignedQty, dHardTestAssignedQty + d);
        propertySupport.firePropertyChange("SoftTestAssignedQty",
                dSoftTestAssignedQty, dSoftTestAssignedQty - d);
        dHardTestAssignedQty += d;
        dSoftTestAssignedQty -= d;
    }

    /**
     * Restores one test counter from the old value carried by an event. Names other than the two
     * test quantities are ignored, and oldValue must be a Double.
     */
    public void resetProperty(String sPropertyName, Object oldValue) {
        if (YFCLogUtil.isDebugEnabled()) {
            cat.debug("-------------Reset property called for supply with old value as :"
                    + oldValue);
        }
        if (YFCUtils.equals(sPropertyName, "HardTestAssignedQty")) {
            dHardTestAssignedQty = ((Double) oldValue).doubleValue();
        } else if (YFCUtils.equals(sPropertyName, "SoftTestAssignedQty")) {
            dSoftTestAssignedQty = ((Double) oldValue).doubleValue();
        }
    }

    public YFCElement getPromiseSupplyXML(YFCDocument doc, YFCElement template) {
        // Uses "Supply" as the default element name.
        return getPromiseSupplyXML(doc, template, "Supply");
    }

    public YFCElement getPromiseSupplyXML(YFCDocument doc,
            YFCElement template, String elementName) {
        YFCElement retVal = doc.createElement(elementName);
        getMyPromiseSupplyXML(retVal, template);
        // With no template, both the Tag and InventoryItem children are written with default
        // content. With a template, only Tag and InventoryItem children are honoured, in template
        // order, and other children are ignored.
        if (template == null) {
            getTagXML(retVal, null);
            getInventoryItemXML(retVal, null);
        } else {
            YFCIterable children = template.getChildren();
            while (((Iterator) children).hasNext()) {
                YFCElement tmpNode = (YFCElement) ((Iterator) children).next();
                String tagName = tmpNode.getTagName();
                if ("Tag".equals(tagName)) {
                    getTagXML(retVal, tmpNode);
                } else if ("InventoryItem".equals(tagName)) {
                    getInventoryItemXML(retVal, tmpNode);
                }
            }
        }
        return retVal;
    }

    /**
     * Writes the organization, ship node, available quantity, ship dates,
     * across-all-tag and track attributes of this supply onto the element.
     */
    protected void getMyPromiseSupplyXML(YFCElement retVal, YFCElement template) {
        writePromiseSupplyXML(retVal, null, template);
    }
    
    /**
     * A null or attribute-free template writes every attribute. When groupName is given, only an
     * empty child element is appended; getMyPromiseSupplyXML always passes null, so attributes are
     * written onto the element itself.
     */
    private void writePromiseSupplyXML(YFCElement element, String groupName, YFCElement template) {
        boolean includeAll = false;
        Map amap = template == null ? null :
            template.getAttributes();
        if(amap == null || amap.size() == 0)
            includeAll = true;
        if (groupName != null) {
            YFCElement el = element.getOwnerDocument().createElement(
                    groupName);
            element.appendChild(el);
            element = el;
        } else {
            if (includeAll || template.hasAttribute("OrganizationCode")) element.setAttribute("OrganizationCode",
                    getOrganization_Code());
            if (includeAll || template.hasAttribute("ShipNode")) element.setAttribute("ShipNode",
                    getShipnode_Key());
            if (includeAll || template.hasAttribute("AvailableQuantity")) {
            	// Untracked supply reports 0 here rather than the Long.MAX_VALUE that
            	// getAvailableQty returns.
            	if(isTrackedSupply()) 
            		element.setQtyAttribute("AvailableQuantity",
                    getAvailableQty());
            	else
            		element.setQtyAttribute("AvailableQuantity", 0.00);
            }
            if (includeAll || template.hasAttribute("LastShipDate")) element.setAttribute("LastShipDate",getLastShipDate());
            if (includeAll || template.hasAttribute("FirstShipDate"))element.setAttribute("FirstShipDate",getFirstShipDate());
            if (includeAll || template.hasAttribute("AcrossAllTag")) element.setAttribute("AcrossAllTag",
                    isAcrossAllTag());
            if (includeAll || template.hasAttribute("Track")) element.setAttribute("Track",
                    isTrackedSupply());
        }
    }
    public void reloadTag() {
        // Delegates to the inherited loadtag to load the tag relationship again.
        loadtag();
    }

    public boolean isUnplannedSupply() {
        return this.isUnplannedSupply;
    }

    /**
     * Indicates if this supply is onhand.
     * @param now
     * @return true if onhand
     */
    public boolean isOnhandSupply(YDate now) {

        // Reads the supply type definition through this record's own DB context and the cached
        // definition. Supply types with no definition row fall back to the default, whose onhand
        // flag is N.
        if (YFCCommon.isVoid(getSupply_Type())) {
            return false;
        } else {
            return "Y".equalsIgnoreCase(getSupplyTypeDefn(
                    (YFSContext) getDBContext(), false).getOnhand_Supply());
        }
    }

    public String getOrderLineReference() {
        return "";
    }

    public double getAvailableQtyBasedOnEndDate(YDate endDate) {
        // Starts from the full quantity, whether or not the supply is tracked, and subtracts each
        // recorded match whose demand ships on or before endDate. For example, quantity 100 with a
        // 20 match shipping before and a 30 match after gives 80. Test-run matches are never in
        // the list.
        double dAvailableQty = this.getQuantity();
        for (Iterator iter = this.colMatchedDemand.iterator(); iter.hasNext();) {
            YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) iter
                    .next();
            if (oMatch.oMatchedDemand.getDemand_Ship_Date().before(endDate)
                    || oMatch.oMatchedDemand.getDemand_Ship_Date().equals(
                            endDate))
                dAvailableQty -= oMatch.dQuantity;
        }
        return dAvailableQty;
    }
    
    // No implementation in Supply
    public boolean isReservation() {
    	return false;
    }	

    public String toString() {
        // The AvailQty shown comes from getAvailableQty, so untracked supply prints
        // Long.MAX_VALUE.
        StringBuffer sb = new StringBuffer();
        sb.append("InventorySupply[");
        sb.append(" InvItemKey:").append(getInventory_Item_Key());
        sb.append(" Node:").append(getShipnode_Key());
        sb.append(" SupplyType:").append(getSupply_Type());
        sb.append(" Qty:").append(getQuantity());
        sb.append(" AvailQty:").append(getAvailableQty());
        sb.append(" InvTagKey:").append(getInventory_Tag_Key());
        sb.append(" TagNumber:").append(getTag_Number());
        sb.append(" OwnerKey:").append(getOwner_Key());
        sb.append(" Segment:").append(getSegment());
        sb.append(" SegmentType:").append(getSegment_Type());
        sb.append(" ETA:").append(getEta());
        sb.append(" SBD:").append(getShip_By_Date());
        sb.append(" SupplyRefType:").append(getSupply_Reference_Type());
        sb.append(" SupplyRef:").append(getSupply_Reference());
        sb.append(" SupplyLineRef:").append(getSupply_Line_Reference());
        sb.append(" Tracked:").append(isTracked());
        sb.append(" AcrossAllTag:").append(isAcrossAllTag());
        sb.append("]");
        return sb.toString();
    }

    public boolean isProcurementPlacedSupply() {
        return procurementPlacedSupply;
    }
    public void setProcurementPlacedSupply(boolean procurementPlacedSupply) {
        this.procurementPlacedSupply = procurementPlacedSupply;
    }
    
    public void setNoOfRelationShips(int noOfRelationShip)
    {
        this.noOfOrganizationalRelationShip = noOfRelationShip;
    }
    public int getNoOfRelationShips()
    {
        return this.noOfOrganizationalRelationShip;
    }
    
    /**
     * If the item's organization equals the caller, the full quantity is returned. Otherwise,
     * matches whose demand item belongs to a different organization are subtracted. For example,
     * quantity 100 with 30 matched for the caller and 20 for another organization gives 80.
     * getInvItem must be set before calling.
     */
    public double getSupplyQtyAllocatedToCallerOrg(String sCallerOrg)
    {
    	double dQuantity = getQuantity();
    	if(YFCUtils.equals(this.getInvItem().getOrganization_Code(), sCallerOrg))
    	{
    		return dQuantity;
    	}
    	List colMatchedDemandForThisSupply = colMatchedDemand;
    	int size = colMatchedDemandForThisSupply.size();
    	double matchedQuantity = 0.0;
    	for (int i = 0; i < size; i++) {
    		YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) colMatchedDemandForThisSupply.get(i);
    		if(!YFCUtils.equals(sCallerOrg, oMatch.oMatchedDemand.getInvItem().getOrganization_Code())){
    			matchedQuantity += oMatch.dQuantity;
    		}
    	}
    	return dQuantity-matchedQuantity;
    }

    public void setSavedOrganizationCode(String savedOrgCode) {
        this.sSavedOrgCode = savedOrgCode;
    }

    public String getSavedOrganizationCode() {
        return this.sSavedOrgCode;
    }

    protected void loadinventory_Item() {
        // Prefers the item injected through setInvItem and otherwise fetches it by key from the
        // context's inventory cache.
        if (getInvItem() != null) {
            setInventory_Item(getInvItem());
        } else {
            setInventory_Item(INVFactory.getCache((YFSContext) getDBContext())
                    .getInventoryItem((YFSContext) getDBContext(),
                            getInventory_Item_Key()));
        }
    }

    public String getUniqueHashCode() {
        // Joins identity fields with a trailing "|" after each one. StringBuffer writes null
        // values as "null", so a missing field still keeps its position.
        StringBuffer sb = new StringBuffer();
        sb.append(getInventory_Item_Key()).append("|");
        sb.append(getSupply_Type()).append("|");
        sb.append(getInventory_Tag_Key()).append("|");
        sb.append(getSegment_Type()).append("|");
        sb.append(getOwner_Key()).append("|");
        sb.append(getShipnode_Key()).append("|");
        sb.append(getSegment()).append("|");
        sb.append(getEta()).append("|");
        sb.append(getShip_By_Date()).append("|");
        sb.append(getSupply_Reference_Type()).append("|");
        sb.append(getSupply_Reference()).append("|");
        sb.append(getSupply_Line_Reference()).append("|");
        sb.append(getAvailability_Type()).append("|");
        return sb.toString();
    }

    public void getInventoryItemXML(final YFCElement retVal,
            YFCElement template) {
        // Writes nothing when there is no item. With no template, a default asks for ItemID and
        // UnitOfMeasure only.
        YFS_Inventory_Item oitem = getInventory_Item();
        if (oitem == null) {
            return;
        }
        YFCElement tempElement = null;

        if (template == null) {
            tempElement = YFCDocument.createDocument("InventoryItem").getDocumentElement();
            tempElement.setAttribute("ItemID", "");
            tempElement.setAttribute("UnitOfMeasure", "");
        } else {
            tempElement = template;
        }
        YFCElement child = oitem.getXML(retVal.getOwnerDocument(),
                tempElement, "InventoryItem");
        retVal.appendChild(child);
    }
}
