/*
 * Extends a persisted inventory demand with in-memory allocation state: allocated and
 * unallocatable quantities, matched supply entries, consumption dates, and filters by ship node,
 * segment and tag. Each demand type query (promised, allocated, communicated, priority) goes
 * through readDemandTypeDefn, which reads the type row once and falls back to a built-in default
 * when none exists. Quantity helpers derive remaining and shortage amounts from the allocation
 * fields, and getProductAvailabilityDate scans the matched supply. compareTo and getUniqueHashCode
 * order and key demands by their identifying columns. Before a new record is saved, empty item
 * columns are filled from the linked inventory item.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSInventoryMatchStruct;
import com.pelmevel.shared.omp.OMPIBADemand;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Inventory_DemandImpl extends YFS_Inventory_Demand implements YFSConsts, YFSAPILiterals, YFSErrors {

    /**
     * Allocated and unallocatable quantities both reduce the remaining quantity, but only the
     * allocated quantity reduces the shortage.
     */
    private double dAllocatedQty = 0;
    private double dCannotAllocateQty = 0;
    private YDate tAdjustedDemandDate;
    private YDate tBackwardConsumptionDate;
    private YDate tForwardConsumptionDate;
    private YFS_Ship_Node oShipNode;
    private boolean bTestRun;
    /**
     * Null means the type definition has not been loaded yet; readDemandTypeDefn fills it on first
     * use and keeps it until a refresh.
     */
    private YFS_Inventory_Demand_Type oDemandType = null;
    /**
     * Holds YFSInventoryMatchStruct entries. The setter replaces the list object, so
     * resetAllocated clears whatever list was last set, including one shared with a caller.
     */
    private List colMatchedSupply = new ArrayList();
    private String sDistributionRuleId = "";
    /**
     * Stays null until addShipNodeKeys gets a non-null collection; hasShipNodeList treats null and
     * empty the same.
     */
    private Set shipNodeKeysSet = null;
    private List colTagFilterCriteria = null;
    private boolean bConsiderAllSegments = false;
    private boolean bCanOnlyAllocateAgainstOnhandSupply = false;
    private OMPIBADemand oIBADemand = null;
    private boolean bInvResPoolConsmptnRequired = false; 
    /**
     * Maps trimmed segment types to collections of values merged by addSegmentToMap; null until
     * the first non-null map is added.
     */
    private Map mSegmentMap = null;
    
    /**
     * When set, loadinventory_Item uses this item instead of looking one up in the cache.
     */
    private YFS_Inventory_Item oInvItem;

    private YFS_Inventory_Reservation oInventoryReservation;
    
    private int iDemandGroup = 0;
    
    /**
     * Null until the first order line key is added; duplicate keys collapse because it is a set.
     */
    private Set colDemandDtlsOrderLineKeySet = null;

    /**
     * This has a void return type, so Java treats it as an ordinary method rather than a
     * constructor; it is not run when an object is created and its body is empty.
     */
    public void YFSInventory_Demand_Extended() {
    }

    /**
     * Sets both the local field and the inherited item relation, so later item reads find it
     * without a lookup.
     */
    public void setInvItem(YFS_Inventory_Item oInvItem) {
        this.oInvItem = oInvItem;
        setInventory_Item(oInvItem);
    }

    public YFS_Inventory_Item getInvItem() {
        return oInvItem;
    }

    /**
     * Get the value of allocatedQty
     *
     * @return Value of allocatedQty.
     */
    public double getAllocatedQty() {
        return dAllocatedQty;
    }

    /**
     * Set the value of allocatedQty
     *
     * @param allocatedQty new value of allocatedQty
     */
    public void setAllocatedQty(double allocatedQty) {
        this.dAllocatedQty = allocatedQty;
    }

    public void setCannotAllocateQty(double dCannotAllocateQty) {
        this.dCannotAllocateQty = dCannotAllocateQty;
    }

    public double getCannotAllocateQty() {
        return dCannotAllocateQty;
    }
    
    /**
     * Set the value of adjustedDemandDate
     *
     * @param aValue new value of adjustedDemandDate.
     */
    public void setAdjustedDemandDate(YDate aValue) {
        tAdjustedDemandDate = aValue;
    }

    public YDate getAdjustedDemandDate() {
        return tAdjustedDemandDate;
    }

    /**
     * Set the value of BackwardConsumptionDate
     *
     * @param aValue new value of BackwardConsumptionDate.
     */
    public void setBackwardConsumptionDate(YDate aValue) {
        tBackwardConsumptionDate = aValue;
    }

    public YDate getBackwardConsumptionDate() {
        return tBackwardConsumptionDate;
    }

    /**
     * Set the value of ForwardConsumptionDate
     *
     * @param aValue new value of ForwardConsumptionDate.
     */
    public void setForwardConsumptionDate(YDate aValue) {
        tForwardConsumptionDate = aValue;
    }

    public YDate getForwardConsumptionDate() {
        return tForwardConsumptionDate;
    }

    /**
     * Set the value of ShipNode
     *
     * @param aValue new value of ShipNode.
     */
    public void setShipNode(YFS_Ship_Node aValue) {
        oShipNode = aValue;
    }

    public YFS_Ship_Node getShipNode() {
        return oShipNode;
    }

    public void setTestRun(boolean bTestRun) {
        this.bTestRun = bTestRun;
    }

    public boolean isTestRun() {
        return bTestRun;
    }

    public void setColMatchedSupply(List colMatchedSupply) {
        this.colMatchedSupply = colMatchedSupply;
    }

    public List getColMatchedSupply() {
        return colMatchedSupply;
    }

    //~ User-defined methods ============================================================================================================
    /**
     * Returns the key attributes of this demand.
     * @return attribute buffer
     * @throws YFCException
     */
    public YFCDataBuf getAttributeList()
        throws YFCException {
        YFCDataBuf oAttrBuf = new YFCDataBuf();

        oAttrBuf.append("OrganizationCode", this.getOwner_Key());

        oAttrBuf.append("DemandType", this.getDemand_Type());
        oAttrBuf.append("ShipNode", this.getShipnode_Key());
        oAttrBuf.append("ShipDate", this.getDemand_Ship_Date());
        oAttrBuf.append("Quantity", this.getQuantity());

        // Lot and tag numbers are added only when a tag is linked; otherwise the buffer has just
        // the five base attributes.
        if (this.getTag() != null) {
            oAttrBuf.append("LotNumber", this.getTag().getLot_Number());
            oAttrBuf.append("TagNumber", this.getTag().getTag_Number());
        }

        return oAttrBuf;
    }

    public double getRemainingQty() {
        // Negative results clamp to zero, e.g. quantity 10, allocated 6, cannot allocate 5 gives
        // -1, so 0 is returned.
        double dRemaining = ((getQuantity() - getAllocatedQty()) - getCannotAllocateQty());

        if (YFCDoubleUtils.lessThanEqualTo(dRemaining,0)) {
            return 0;
        }

        return dRemaining;
    }

    public double getShortageQty() {
        // Ignores the unallocatable quantity and rounds to four decimals, e.g. quantity 10,
        // allocated 6, cannot allocate 3 gives a shortage of 4 while getRemainingQty gives 1.
        double dRemaining = YFCDoubleUtils.roundOff(
            (getQuantity() - getAllocatedQty()), 4);

        if (YFCDoubleUtils.lessThanEqualTo(dRemaining, 0)) {
            return 0;
        }

        return dRemaining;
    }

    public boolean PromisedDemand(YFSContext oEnv) {

        // Loads the type definition lazily; a flag value other than "Y" in any case, including
        // null, yields false.
        readDemandTypeDefn(oEnv, false);

        if ("Y".equalsIgnoreCase(oDemandType.getPromised_Demand())) {
            return true;
        }

        return false;
    }

    public boolean Allocated(YFSContext oEnv) {
        readDemandTypeDefn(oEnv, false);

        if ("Y".equalsIgnoreCase(oDemandType.getAllocated_Demand())) {
            return true;
        }

        return false;
    }

    public void resetAllocated() {
        setAllocatedQty(0);
        setCannotAllocateQty(0);
        // Clears the matched supply list in place rather than replacing it, so any holder of the
        // same list sees it emptied.
        getColMatchedSupply().clear();
    }

    public boolean hardDemand() {
        // A demand counts as hard when it names a ship node or an inventory tag; it counts as soft
        // only when both are void.
        if (YFCUtils.isVoid(getShipnode_Key()) && YFCUtils.isVoid(getInventory_Tag_Key())) {
            return false;
        }
        return true;
    }

    public void setDemand_Ship_Date(YDate aValue) {
        YDate.newDate(aValue,
                      0);

        super.setDemand_Ship_Date(aValue);
    }


    /**
     * Reads the demand type definition from the DB unless it is already loaded
     * or a refresh is requested. If no definition exists, a default demand type
     * (not promised, allocated, priority 1) is used.
     * @param oEnv the environment
     * @param bRefresh re-read the definition even if already loaded
     * @throws YFCException
     */
    public void readDemandTypeDefn(YFSContext oEnv,
    		boolean bRefresh)
    throws YFCException {
    	// Returns early once a definition is loaded, so repeated flag checks do not query the
    	// database again.
    	if (!bRefresh && oDemandType != null) {
    		return;
    	}
    	
        // Selects the demand type row whose DEMAND_TYPE equals this demand's type code.
        PLTQueryBuilder b2 = new PLTQueryBuilder(
              YFS_Inventory_Demand_TypeDBHome.getInstance());
  
      b2.appendString(
              "DEMAND_TYPE",
              "=",
              this.getDemand_Type());

		oDemandType = YFS_Inventory_Demand_TypeDBHome.getInstance().selectWithWhere(oEnv, b2);
		// The default object is stored in oDemandType, so later calls without a refresh reuse it
		// instead of querying again.
		if (oDemandType == null) {
			// create a default demand type
			
			oDemandType = YFS_Inventory_Demand_Type.newInstance(oEnv);
			oDemandType.setPromised_Demand("N");
			oDemandType.setAllocated_Demand("Y");
			oDemandType.setPriority(1);
		}
    }

	public YFS_Inventory_Demand_Type getDemandTypeDefn(YFSContext oEnv,
    		boolean bRefresh)
    throws YFCException {
    	readDemandTypeDefn(oEnv, bRefresh);
    	
    	return oDemandType;
    }

    public void setDemandTypeDefn(YFS_Inventory_Demand_Type oNode) {
        oDemandType = oNode;
    }

    /**
     * Takes the first entry whose type code matches; if none matches, the current definition,
     * possibly null, is kept and a later read falls back to the database.
     */
    public void setDemandTypeDefn(List colDemandType) {
        YFS_Inventory_Demand_Type oTmpDemandType = null;
        for (int i = 0; i < colDemandType.size(); i++) {
            oTmpDemandType = (YFS_Inventory_Demand_Type) colDemandType.get(i);

            if (YFCUtils.equals(this.getDemand_Type(), oTmpDemandType.getDemand_Type())) {
                oDemandType = oTmpDemandType;
                break;
            }
        }
    }

    public int getDemandPriority(YFSContext oEnv) {
        readDemandTypeDefn(oEnv, false);

        // The priority is cast to int, so any fractional part is dropped.
        int i = (int) oDemandType.getPriority();
        return i;
    }

    public String getDistributionRuleId() {
        return sDistributionRuleId;
    }

    public void setDistributionRuleId(String sDistributionRuleId) {
        this.sDistributionRuleId = sDistributionRuleId;
    }

    public void addShipNodeKeys(Collection colShipNodeKeys) {
        if (colShipNodeKeys == null) {
            return;
        }

        if (shipNodeKeysSet == null) {
            shipNodeKeysSet = new HashSet();
        }

        // Keys added across several calls accumulate, and duplicates collapse.
        shipNodeKeysSet.addAll(colShipNodeKeys);
    }

    public Set getShipNodeKeys() {
        return shipNodeKeysSet;
    }

    public boolean hasShipNodeList() {
        if ((shipNodeKeysSet != null) &&
            (shipNodeKeysSet.size() > 0)) {
            return true;
        }
        return false;
    }
    
    public void addSegmentToMap(Map mToBeAddedMap)  {
    	if (mToBeAddedMap == null) {
        	return;
        } 
        if (mSegmentMap == null) {
        	mSegmentMap = new HashMap();
        }        
        // Two incoming keys that differ only in surrounding spaces end up in the same entry. The
        // lookup on the incoming map uses the incoming key as given.
        Set segmentTypeSet = mToBeAddedMap.keySet();
        
        for (Iterator i = segmentTypeSet.iterator(); i.hasNext();) {
        	String sRawSegmentType = (String) i.next();
        	String sSegmentType = sRawSegmentType.trim();
        	
        	// The stored collection grows in place; e.g. incoming keys " A" and "A" both add their
        	// values under "A".
        	if (mSegmentMap.containsKey(sSegmentType)) {
        		Collection colTemp = (Collection)mSegmentMap.get(sSegmentType);        		
        		colTemp.addAll((Collection)mToBeAddedMap.get(sRawSegmentType));
        		mSegmentMap.put(sSegmentType, colTemp);
        	}
        	else {
           		// The incoming collection is copied so later merges into this entry do not change
           		// the caller's collection.
           		Collection colTemp = new ArrayList((Collection)mToBeAddedMap.get(sRawSegmentType));	
        		mSegmentMap.put(sSegmentType, colTemp);
        	}        	
        }          
    }
    
    public Map getSegmentMap()  {
        return mSegmentMap;
    }
    
    public boolean hasSegmentMap()  {
    	if ((mSegmentMap != null) &&
    			(mSegmentMap.size() > 0)) {
                return true;
            }
            return false;
    }
    
    public void addTagFilterCriteria(List colTagFilterCriteria) {
        if(colTagFilterCriteria == null) {
            return;
        }
        if(this.colTagFilterCriteria == null) {
            this.colTagFilterCriteria = new ArrayList();
        }
        
        // Unlike the ship node keys, criteria are kept in a list, so repeated criteria remain
        // duplicated.
        this.colTagFilterCriteria.addAll(colTagFilterCriteria);
    }
    
    public List getTagFilterCriteria()  {
        return colTagFilterCriteria;
    }
    
    public boolean hasTagFilterCriteria()  {
        if (colTagFilterCriteria != null && 
                colTagFilterCriteria.size() > 0) {
            return true;
        }
        return false;
    }
        
    public boolean isConsiderAllSegments() {
        return bConsiderAllSegments;
    }
    
    public void setConsiderAllSegments(boolean bConsiderAllSegments) {
        this.bConsiderAllSegments = bConsiderAllSegments;
    }


    public boolean isCommunicatedDemand(YFSContext oEnv) {
        readDemandTypeDefn(oEnv, false);

        if ("Y".equalsIgnoreCase(oDemandType.getCommunicated_Demand())) {
            return true;
        }
        return false;
    }

    /**
     * whether the demand can only be allocated against onhand supply 
     * @return true if only onhand supply may be used
     */
    public boolean canOnlyAllocateAgainstOnhandSupply() {
        return bCanOnlyAllocateAgainstOnhandSupply;
    }

    /**
     * sets whether the demand can only be allocated against onhand supply
     * @param bCanOnlyAllocateAgainstOnhandSupply
     */
    public void setCanOnlyAllocateAgainstOnhandSupply(boolean bCanOnlyAllocateAgainstOnhandSupply) {
        this.bCanOnlyAllocateAgainstOnhandSupply = bCanOnlyAllocateAgainstOnhandSupply;
    }
    
    public YDate getProductAvailabilityDate() {
    	YDate oPAD = null;
    	
    	// Keeps the latest first ship date among matched supplies and skips void ones; e.g. dates
    	// on the 3rd and the 7th give the 7th. Null is returned when the list is empty or no
    	// supply has a date.
    	for (Iterator itr = colMatchedSupply.iterator(); itr.hasNext();) {
    		YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) itr.next();
    		
    		if(!YFCCommon.isVoid(oMatch.oMatchedSupply.getFirstShipDate()) && (oPAD == null || oPAD.before(oMatch.oMatchedSupply.getFirstShipDate()) )) { 
    			oPAD = oMatch.oMatchedSupply.getFirstShipDate();
    		}
    	}
    	return oPAD;
    }

    public OMPIBADemand getIBADemand() {
        return oIBADemand ;
    }
    
	public void setIBADemand(OMPIBADemand ibaDemand) {
		oIBADemand = ibaDemand;
	}

	/**
     * compares demand 'this' to the passed demand.
     * compare includes the owner, demand type, item, demand date
      */
    public int compareTo(Object o) {
        // Anything that is not a demand, including null, compares as -1.
        if (o instanceof YFS_Inventory_Demand) {
            return compareTo((YFS_Inventory_Demand) o,
                             false,
                             false);
        }

        return -1;
    }

    public int compareTo(YFS_Inventory_Demand other,
                         boolean bIgnoreDatesMatch,
                         boolean bCompareOrderLineKey) {
        // Order line keys are compared only when requested and only when both demands carry an IBA
        // demand; otherwise this step is skipped.
        if (bCompareOrderLineKey && 
            getIBADemand() != null &&
            other.getIBADemand() != null) {
            int icmp = YFCCommon.compareStrings(this.getIBADemand().getOrder_Line_Key(), other.getIBADemand().getOrder_Line_Key());
            if (0 != icmp) {
                return icmp;
            }
        }

        // Fields are compared in a fixed order: item, tag, type, owner, node, segment and segment
        // type, then dates, then reference type and reference. The first difference decides the
        // result.
        int icmp = YFCCommon.compareStrings(this.getInventory_Item_Key(), other.getInventory_Item_Key());
        if (0 != icmp) {
            return icmp;
        }
        
        icmp = YFCCommon.compareStrings(this.getInventory_Tag_Key(), other.getInventory_Tag_Key());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getDemand_Type(), other.getDemand_Type());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getOwner_Key(), other.getOwner_Key());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getShipnode_Key(), other.getShipnode_Key());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getSegment(), other.getSegment());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getSegment_Type(), other.getSegment_Type());
        if (0 != icmp) {
            return icmp;
        }

        // The flag skips only the ship date; cancel and minimum ship-by dates are still compared.
        if (!bIgnoreDatesMatch)
        {
            icmp = compareDates(getDemand_Ship_Date(), other.getDemand_Ship_Date());
            if (0 != icmp) {
                return icmp;
            }
        }

        icmp = compareDates(getDemand_Cancel_Date(), other.getDemand_Cancel_Date());
        if (0 != icmp) {
            return icmp;
        }

        icmp = compareDates(getMin_Ship_By_Date(), other.getMin_Ship_By_Date());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getDemand_Reference_Type(), other.getDemand_Reference_Type());
        if (0 != icmp) {
            return icmp;
        }

        icmp = YFCCommon.compareStrings(this.getDemand_Reference(), other.getDemand_Reference());
        if (0 != icmp) {
            return icmp;
        }
        return 0;
    }

    private static int compareDates(YDate t1, 
                                    YDate t2) {
        // Void dates sort before set dates, and two void dates are equal, e.g. void against a set
        // date gives -1.
        if (YFCCommon.isVoid(t1)) {
            if (YFCCommon.isVoid(t2)) {
                return 0;
            } else {
                return -1;
            }
        } else if (YFCCommon.isVoid(t2)) {
            return 1;
        } else {
            return t1.compareTo(t2);
        }
    }

	public YFS_Inventory_Reservation  getInventoryReservation() {
    	return oInventoryReservation;
	}

	public void setInventoryReservation(YFS_Inventory_Reservation invRes) {
		oInventoryReservation = invRes;
	}	

	public String toString() {
		
		StringBuffer sb = new StringBuffer();

		sb.append("InventoryDemand[");
		
		if (getIBADemand() != null ) {
			sb.append(" { ").append(getIBADemand().toString()).append(" }");
		}
		
		if (getInventoryReservation() != null ) {
			sb.append(" { ").append(getInventoryReservation().toString()).append(" }");
		}
        
		// The remaining quantity shown is computed at call time from the current allocation
		// fields.
		sb.append(" InvItemKey:").append(getInventory_Item_Key())
        .append(" Node:").append(getShipnode_Key())
        .append(" DemandType:").append(getDemand_Type())
        .append(" Qty:").append(getQuantity())
        .append(" RemainingQty:").append(getRemainingQty())
		.append(" OwnerKey:").append(getOwner_Key())
        .append(" DemandShipDate:").append(getDemand_Ship_Date())
        .append(" DemandCancelDate:").append(getDemand_Cancel_Date())
		.append(" MinShipByDate:").append(getMin_Ship_By_Date())
		.append(" InvTagKey:").append(getInventory_Tag_Key())
		.append(" Segment:").append(getSegment())
		.append(" SegmentType:").append(getSegment_Type())
		.append(" DemandRefType:").append(getDemand_Reference_Type())
		.append(" DemandRef:").append(getDemand_Reference());
		
		sb.append("]");
		
		return sb.toString();
	}

    public int getDemandGroup() {
    	return iDemandGroup;
	}

	public void setDemandGroup(int demandGroup) {
		this.iDemandGroup = demandGroup;
	}

	public Set getDemandDtlsOrderLineKeySet() {
		return colDemandDtlsOrderLineKeySet;
	}
	
	public void addToDemandDtlsOrderLineKeySet(String sOrderLineKey) {
		if(colDemandDtlsOrderLineKeySet == null) {
			colDemandDtlsOrderLineKeySet = new HashSet();
		}
		
		colDemandDtlsOrderLineKeySet.add(sOrderLineKey);
	}

    public double getDemandQtyAllocatedToCallerOrg(String sCallerOrg) {
        double dQuantity = getQuantity();            
		// If the item belongs to the caller's organization, the whole demand quantity counts as
		// allocated to the caller.
		if (YFCUtils.equals(getInvItem().getOrganization_Code(), sCallerOrg)) {				
			return dQuantity;
		}									        
		double matchedDemand = 0;				
		List matchStructsList = this.colMatchedSupply;		
				
		int size = matchStructsList.size();
				for (int i = 0; i < size; i++) {
					YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) matchStructsList.get(i);
					// Otherwise only matches are summed whose demand item shares this item's
					// organization and whose supply item belongs to the caller. For example,
					// quantity 10 from organization A with caller B, and matches of 4 from B's
					// supply and 3 from C's, returns 4.
					if (YFCUtils.equals(getInvItem().getOrganization_Code(),
							oMatch.oMatchedDemand.getInvItem()
									.getOrganization_Code())
							&& YFCUtils.equals(sCallerOrg, ((YFS_Inventory_SupplyImpl) oMatch.oMatchedSupply).getInvItem()
									.getOrganization_Code())) {
						
						matchedDemand += oMatch.dQuantity;
					}
				}				
            return matchedDemand;
    }
    
    public String getUniqueHashCode() {

        StringBuffer sb = new StringBuffer();
        // Fields are joined with "|" in a fixed order; null string fields appear as the text null
        // through StringBuffer.append.
        sb.append(this.getInventory_Item_Key()).append("|")
                .append(this.getDemand_Type()).append("|")
                .append(this.getInventory_Tag_Key()).append("|");
        sb.append(this.getShipnode_Key()).append("|")
                .append(this.getSegment_Type()).append("|")
                .append(this.getOwner_Key()).append("|")
                .append(this.getSegment());
        sb.append("|")
                .append(this.getDemand_Ship_Date().getString()).append("|")
                .append(this.getDemand_Cancel_Date().getString()).append("|")
                .append(this.getDemand_Reference_Type());
        sb.append("|").append(this.getDemand_Reference());
        sb.append("|").append(this.getDemand_Reference_Type());
        sb.append("|");
        // A missing minimum ship-by date leaves an empty slot between the last two separators.
        if (this.getMin_Ship_By_Date() != null) {
            sb.append(this.getMin_Ship_By_Date().getString());
        }
        sb.append("|");
        return sb.toString();

    }
    
	public void  getInventoryItemXML(YFCElement retVal, YFCElement template) {
		if (getInventory_Item() == null) {
			return;
		}
    	
		YFCElement tempElement = null;

		// Without a template, the inventory item element is limited to ItemID and UnitOfMeasure.
		if (template == null) {
			tempElement = YFCDocument.createDocument("InventoryItem").getDocumentElement();

			tempElement.setAttribute("ItemID", "");
			tempElement.setAttribute("UnitOfMeasure", "");

		} else {
			tempElement = template;
		}

		// The child is built in retVal's owner document so it can be appended to retVal.
		YFCElement child = (YFCElement)getInventory_Item().getXML(retVal.getOwnerDocument(), tempElement, "InventoryItem");
		retVal.appendChild(child);
	}

	protected void loadinventory_Item() 
	{
      	// Prefers the item set through setInvItem; otherwise looks up the item in the INVFactory
      	// cache by its key, using the record's database context.
      	if(getInvItem()!=null){
        	setInventory_Item(getInvItem());
        	return;
    	} 		
 		
		setInventory_Item(
			(YFS_Inventory_Item)
			INVFactory.getCache((YFSContext)getDBContext()).getInventoryItem(
				(YFSContext)getDBContext(), 
				getInventory_Item_Key())
			);
        } 
    
    public boolean isInvResPoolConsmptnRequired(){
    	return bInvResPoolConsmptnRequired;
    }
    public void setInvResPoolConsmptnRequired(boolean bResPoolConsmptnRequired){
    	bInvResPoolConsmptnRequired = bResPoolConsmptnRequired;
    }
    
    public void beforeInsert()
	{
		// The inherited hook runs first, then item-derived columns are filled.
		super.beforeInsert();
		beforeInsertOrUpdate();
	}
	
	public void beforeUpdate()
	{
		super.beforeUpdate();
		beforeInsertOrUpdate();
	}
	
	public void beforeInsertOrUpdate(){
		// Only new records are filled. Item ID and organization are replaced when void, unit of
		// measure and product class only when null, so an empty unit of measure is kept as is.
		if(isNewRecord()){
			if(YFCCommon.isVoid(getItem_Id()))
				setItem_Id(getInventory_Item().getItem_Id());
			if(null == getUom())
				setUom(getInventory_Item().getUom());
			if(null == getProduct_Class())
				setProduct_Class(getInventory_Item().getProduct_Class());
			if(YFCCommon.isVoid(getOrganization_Code()))
				setOrganization_Code(getInventory_Item().getOrganization_Code());
			// The tag number is copied from the linked tag only when a tag exists and no tag
			// number is set.
			if(!YFCCommon.isVoid(getTag()) && YFCCommon.isVoid(getTag_Number()))
				setTag_Number(getTag().getTag_Number());
		}
	}
	public YFCElement getXML(YFCDocument doc, 
                             YFCElement template, 
                             String elementName,
                             boolean bForSnapshot) {

        YFCElement root = super.getXML(doc, 
                                  template, 
                                  elementName);      
		// For snapshots, an absent or attribute-less template includes all four item attributes;
		// otherwise only the ones the template names are added.
		if (bForSnapshot) {    
			boolean includeAll = false;
			Map amap = (template == null) ? null : template.getAttributes();
			if (amap == null || amap.size() == 0) {
				includeAll = true;
			}
			if (includeAll || template.hasAttribute("ItemID")) {
				root.setAttribute("ItemID", getInventory_Item().getItem_Id());
			}
			if (includeAll || template.hasAttribute("UnitOfMeasure")) {
				root.setAttribute("UnitOfMeasure", getInventory_Item().getUom());
			} 			
			if (includeAll || template.hasAttribute("ProductClass")) {
				root.setAttribute("ProductClass", getInventory_Item().getProduct_Class());
			}
			if (includeAll || template.hasAttribute("InventoryOrganizationCode")) {
				root.setAttribute("InventoryOrganizationCode", getInventory_Item().getOrganization_Code());
			} 	
		}
		// SourceTs is set to the current timestamp whenever the template asks for it, whether or
		// not this is a snapshot.
		if(template != null && template.hasAttribute("SourceTs")){
			root.setAttribute("SourceTs", YTimestamp.newTimestamp());
		}
        return root;
    }

}
