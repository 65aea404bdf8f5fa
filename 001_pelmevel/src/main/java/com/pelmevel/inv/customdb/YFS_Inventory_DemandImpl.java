/*
 * Holds one inventory demand record plus the working state used while that demand is matched
 * against supply: the allocated and unallocatable quantities, the list of matched supply,
 * consumption dates and filters for ship nodes, segments and tags. Its demand type definition is
 * loaded lazily by readDemandTypeDefn and cached in oDemandType. PromisedDemand, Allocated,
 * isCommunicatedDemand and getDemandPriority all read their flags through that cache.
 * resetAllocated clears the allocation state so matching can run again. compareTo orders demands
 * by a fixed sequence of key fields and dates, and getUniqueHashCode joins a similar set of fields
 * into one pipe-separated string.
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
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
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

public class YFS_Inventory_DemandImpl extends YFS_Inventory_Demand implements YFSConsts, YFSAPILiterals, YFSErrors
{
    /**
     * Quantity matched to supply during the current in-memory allocation. It is subtracted in
     * getRemainingQty and getShortageQty and set back to zero by resetAllocated.
     */
    private double dAllocatedQty = 0.0;
    private double dCannotAllocateQty = 0.0;
    /**
     * This date and the two below are only stored and returned by this class; nothing here derives
     * them.
     */
    private YDate tAdjustedDemandDate;
    private YDate tBackwardConsumptionDate;
    private YDate tForwardConsumptionDate;
    private YFS_Ship_Node oShipNode;
    private boolean bTestRun;
    /**
     * Cached demand type definition. It stays null until readDemandTypeDefn or a setDemandTypeDefn
     * overload fills it, and every type flag check reads through it.
     */
    private YFS_Inventory_Demand_Type oDemandType = null;
    /**
     * Holds YFSInventoryMatchStruct entries, as the casts in getProductAvailabilityDate and
     * getDemandQtyAllocatedToCallerOrg show. It starts non-null, and setColMatchedSupply replaces
     * it outright, so callers must pass a list and not null.
     */
    private List colMatchedSupply = new ArrayList();
    private String sDistributionRuleId = "";
    /**
     * Stays null until addShipNodeKeys first receives a non-null collection, so getShipNodeKeys
     * can return null. hasShipNodeList treats null and empty the same way.
     */
    private Set shipNodeKeysSet = null;
    private List colTagFilterCriteria = null;
    private boolean bConsiderAllSegments = false;
    private boolean bCanOnlyAllocateAgainstOnhandSupply = false;
    private OMPIBADemand oIBADemand = null;
    /**
     * Maps a trimmed segment type to the collection of segments gathered by addSegmentToMap. It is
     * null until the first non-null map is added.
     */
    private Map mSegmentMap = null;
    private YFS_Inventory_Item oInvItem;
    private YFS_Inventory_Reservation oInventoryReservation;
    private int iDemandGroup = 0;
    /**
     * Created lazily by addToDemandDtlsOrderLineKeySet, so the getter returns null until then.
     */
    private Set colDemandDtlsOrderLineKeySet = null;

    public void YFSInventory_Demand_Extended()
    {
    }


    /**
     * Stores the item both locally and on the base record, so loadinventory_Item can reuse it
     * without a cache lookup.
     */
    public void setInvItem(YFS_Inventory_Item oInvItem)
    {
        this.oInvItem = oInvItem;
        this.setInventory_Item(oInvItem);
    }

    public YFS_Inventory_Item getInvItem()
    {
        return oInvItem;
    }

    public double getAllocatedQty()
    {
        return dAllocatedQty;
    }

    public void setAllocatedQty(double allocatedQty)
    {
        this.dAllocatedQty = allocatedQty;
    }

    /**
     * In memory quantity of this demand that could not be allocated against supply.
     */
    public void setCannotAllocateQty(double dCannotAllocateQty)
    {
        this.dCannotAllocateQty = dCannotAllocateQty;
    }

    /**
     * In memory quantity of this demand that could not be allocated against supply.
     */
    public double getCannotAllocateQty()
    {
        return dCannotAllocateQty;
    }


    public void setAdjustedDemandDate(YDate tAdjustedDemandDate)
    {
        this.tAdjustedDemandDate = tAdjustedDemandDate;
    }

    public YDate getAdjustedDemandDate()
    {
        return this.tAdjustedDemandDate;
    }

    public void setBackwardConsumptionDate(YDate tBackwardConsumptionDate)
    {
        this.tBackwardConsumptionDate = tBackwardConsumptionDate;
    }

    public YDate getBackwardConsumptionDate()
    {
        return this.tBackwardConsumptionDate;
    }

    public void setForwardConsumptionDate(YDate tForwardConsumptionDate)
    {
        this.tForwardConsumptionDate = tForwardConsumptionDate;
    }

    public YDate getForwardConsumptionDate()
    {
        return tForwardConsumptionDate;
    }

    public void setShipNode(YFS_Ship_Node oShipNode)
    {
           this.oShipNode = oShipNode;
    }

    public YFS_Ship_Node getShipNode()
    {
           return oShipNode;
    }

    public void setTestRun(boolean bTestRun)
    {
           this.bTestRun = bTestRun;
    }

    public boolean isTestRun()
    {
   	   return bTestRun;
    }

    public void setColMatchedSupply(List colMatchedSupply)
    {
        this.colMatchedSupply = colMatchedSupply;
    }

    public List getColMatchedSupply()
    {
        return colMatchedSupply;
    }

    /**
     * Builds a name/value buffer from the key fields. Lot and tag numbers are added only when a
     * tag is attached.
     */
    public YFCDataBuf getAttributeList()  throws YFCException
    {
           YFCDataBuf	attrBuf	= new YFCDataBuf();
				attrBuf.append("OrganizationCode", getOwner_Key());
				attrBuf.append("DemandType", getDemand_Type());
				attrBuf.append("ShipNode",	getShipnode_Key());
				attrBuf.append("ShipDate",	getDemand_Ship_Date());
				attrBuf.append("Quantity",	getQuantity());

		if (getTag() != null)
		{
			attrBuf.append("LotNumber",	getTag().getLot_Number());
			attrBuf.append("TagNumber",	getTag().getTag_Number());
		}  //end if

		return attrBuf;
    }

    /**
     * Quantity minus allocated minus cannot-allocate, floored at zero. For example, qty 10,
     * allocated 6 and cannot-allocate 3 gives 1, while allocated 8 and cannot-allocate 3 gives -1,
     * which is returned as 0.
     */
    public double getRemainingQty()
    {
        double dRemaining = (this.getQuantity() - this.getAllocatedQty() -getCannotAllocateQty()) ;
        if (dRemaining <= 0.0)
            return 0.0;
        else
            return dRemaining;
    }

    /**
     * Unlike getRemainingQty, this ignores the cannot-allocate quantity. With qty 10, allocated 6
     * and cannot-allocate 3 it returns 4, where the remaining quantity is 1.
     */
    public double getShortageQty()
    {
    	double dRemaining = (this.getQuantity() - this.getAllocatedQty() );
   	   if (dRemaining <= 0.0)
        	  return 0.0;
    	else
    		return dRemaining;
    }


    /**
     * True only when the cached type's Promised_Demand flag is "Y", ignoring case. When no type
     * row exists, the default definition sets "N", so the result is false.
     */
    public boolean PromisedDemand(YFSContext oEnv)
    {
    	this.readDemandTypeDefn(oEnv,false);
	   if ("Y".equalsIgnoreCase(oDemandType.getPromised_Demand()))
	   	return true;
	   else
	   	return false;
    }

	/**
	 * The default definition built when no type row exists sets Allocated_Demand to "Y", so a
	 * demand with an unknown type counts as allocated.
	 */
	public boolean Allocated(YFSContext oEnv)
	{
		this.readDemandTypeDefn(oEnv,false);
	    if ("Y".equalsIgnoreCase(oDemandType.getAllocated_Demand()))
			return true;
	    else
				return false;
	}


    /**
     * Clears the matched list in place rather than replacing it, so any other holder of the same
     * list also sees it emptied.
     */
    public void resetAllocated()
    {
   	   	this.setAllocatedQty(0.0);
		this.setCannotAllocateQty(0.0);
		this.getColMatchedSupply().clear();
    }

    /**
     * A demand is hard when either its ship node key or its inventory tag key is non-void.
     */
    public boolean hardDemand()  {
             if (!YFCUtils.isVoid(getShipnode_Key()) || !YFCUtils.isVoid(getInventory_Tag_Key()) )
               return true;
             else
               return false;
   }

    public void setDemand_Ship_Date(YDate aValue)   {
        YDate.newDate(aValue,0);
        super.setDemand_Ship_Date(aValue);
   }


    /**
     * Queries the database only when bRefresh is set or nothing is cached; otherwise it keeps the
     * existing definition. When no row matches, it caches a transient default that is not
     * promised, is allocated and has priority 1, so later calls do not query again.
     */
    public void readDemandTypeDefn(YFSContext oEnv, boolean bRefresh)  throws YFCException
   {
   	if (bRefresh||(oDemandType==null)) {

       	PLTQueryBuilder bldr=new PLTQueryBuilder(YFS_Inventory_Demand_TypeDBHome.getInstance());

       	// Single equality filter on this demand's type; selectWithWhere yields one record or null.
       	bldr.appendString("DEMAND_TYPE", "=", getDemand_Type());
       	oDemandType=YFS_Inventory_Demand_TypeDBHome.getInstance().selectWithWhere(oEnv, bldr);

       	if ( oDemandType == null ) {
       		oDemandType = YFS_Inventory_Demand_Type.newInstance(oEnv);
       		oDemandType.setPromised_Demand("N");
    	   		oDemandType.setAllocated_Demand("Y");
    	   		oDemandType.setPriority(1);
       	}
   	}
   }



   public YFS_Inventory_Demand_Type getDemandTypeDefn(YFSContext oEnv,boolean bRefresh)
   	throws YFCException
   {
   	this.readDemandTypeDefn(oEnv,bRefresh);

   	return oDemandType;
   }



   public void setDemandTypeDefn(YFS_Inventory_Demand_Type oNode)   {
  	   this.oDemandType = oNode;
  	   return  ;
    }

  /**
   * Takes the first definition in the list whose Demand_Type equals this demand's type. If none
   * matches, the cached value is left as it was, so a null cache still triggers a database read on
   * the next flag check.
   */
  public void setDemandTypeDefn(List colDemandType)
  {
      YFS_Inventory_Demand_Type oTmpDemandType = null;
      for(int i=0;i<colDemandType.size();i++)
      {
          oTmpDemandType = (YFS_Inventory_Demand_Type) colDemandType.get(i);
          if(YFCUtils.equals(this.getDemand_Type(), oTmpDemandType.getDemand_Type()))
          {
              this.oDemandType = oTmpDemandType;
              break;
          }
      }
  }

   /**
    * Priority from the type definition, truncated to int by the cast; the default definition gives
    * 1.
    */
   public int getDemandPriority(YFSContext oEnv)   {
	this.readDemandTypeDefn(oEnv,false);

       int i = (int) oDemandType.getPriority();

       return i;
   }


   public String getDistributionRuleId()
   {
       return sDistributionRuleId;
   }


    public void setDistributionRuleId(String distributionRuleId)
    {
        sDistributionRuleId = distributionRuleId;
    }


    /**
     * A null collection is ignored. Keys accumulate across calls, and duplicates collapse because
     * the store is a set.
     */
    public void addShipNodeKeys(Collection keys)
    {
    	if ( keys == null )
    		return;

    	if(shipNodeKeysSet==null)
    		shipNodeKeysSet = new HashSet();
    	shipNodeKeysSet.addAll(keys);
    }

    public Set getShipNodeKeys()
    {
    	return shipNodeKeysSet;
    }


    public boolean hasShipNodeList()  {

    	if(shipNodeKeysSet != null && shipNodeKeysSet.size() > 0)
    		return true;
    	else
    		return false;
    }



    /**
     * Merges segment collections by segment type. Keys are trimmed before storing, while the value
     * is looked up with the incoming key as given.
     */
    public void addSegmentToMap(Map mToBeAddedMap)
    {
        // Each key must be a non-null String, because each one is cast and trimmed below.
        if ( mToBeAddedMap == null )
        {
            return;
        }

        if(mSegmentMap == null)
            mSegmentMap = new HashMap();

        Set segmentTypeSet = mToBeAddedMap.keySet();

        Iterator segmentTypeIterator = segmentTypeSet.iterator();

        while (segmentTypeIterator.hasNext())
        {
            String sRawSegmentType = (String)segmentTypeIterator.next();

            // Trimming merges keys that differ only by surrounding spaces. For example, incoming
            // keys " A" and "A" both add to the entry "A".
            String sSegmentType = sRawSegmentType.trim();

            if(mSegmentMap.containsKey(sSegmentType))
            {
                Collection colTemp = (Collection)mSegmentMap.get(sSegmentType);
                // Appends to the stored collection in place. That collection is the copy made in
                // the else branch, so the caller's collections are not changed.
                colTemp.addAll((Collection)mToBeAddedMap.get(sRawSegmentType));
                mSegmentMap.put(sSegmentType, colTemp);
            }
            else
            {
                Collection colTemp = new ArrayList((Collection)mToBeAddedMap.get(sRawSegmentType));
                mSegmentMap.put(sSegmentType,colTemp);
            }
        }
    }

    public Map getSegmentMap()
    {
        return mSegmentMap;
    }

    public boolean hasSegmentMap()
    {

        if(mSegmentMap != null && mSegmentMap.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Unlike the ship node keys, these criteria are kept in a list, which preserves order and
     * duplicates across calls.
     */
    public void addTagFilterCriteria(List tagFilterCriteria)
    {
        if (tagFilterCriteria == null)
        {
            return;
        }

        if(colTagFilterCriteria == null)
            colTagFilterCriteria = new ArrayList();
        colTagFilterCriteria.addAll(tagFilterCriteria);
    }

    public List getTagFilterCriteria()
    {
        return colTagFilterCriteria;
    }

    public boolean hasTagFilterCriteria()
    {

        if(colTagFilterCriteria != null && colTagFilterCriteria.size() > 0)
            return true;
        else
            return false;
    }

    public boolean isConsiderAllSegments()
    {
       return bConsiderAllSegments;
    }

    public void setConsiderAllSegments(boolean ConsiderAllSegments)
    {
       this.bConsiderAllSegments = ConsiderAllSegments;
    }


    /**
     * True only when the Communicated_Demand flag of the cached type is "Y", ignoring case.
     */
    public boolean isCommunicatedDemand(YFSContext oEnv)  {
        readDemandTypeDefn(oEnv,false);
        if ( "Y".equalsIgnoreCase(oDemandType.getCommunicated_Demand() ) )
        	return true;
        else
        	return false;
    }

    public boolean canOnlyAllocateAgainstOnhandSupply()
    {
        return bCanOnlyAllocateAgainstOnhandSupply;
    }

    public void  setCanOnlyAllocateAgainstOnhandSupply( boolean canOnlyAllocateAgainstOnhandSupply )
    {
        bCanOnlyAllocateAgainstOnhandSupply = canOnlyAllocateAgainstOnhandSupply;
    }

    /** getProductAvailabilityDate
     * Method to retrieve the latest first ship date from the 
     * matched supply list associated with the demand object
     * */
    public YDate getProductAvailabilityDate()
    {
       YDate oPAD = null;
       Iterator itr = colMatchedSupply.iterator();
       while (itr.hasNext())
       {
       	   YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct) itr.next();
       
       		// Matches with a void first ship date are skipped. The result is the latest date
       		// found, or null when the list is empty or every date is void; for dates D1 before D2,
       		// D2 is returned.
       		if (!YFCCommon.isVoid(oMatch.oMatchedSupply.getFirstShipDate())) {
       			if (oPAD  == null || oPAD.before(oMatch.oMatchedSupply.getFirstShipDate() ))
       				oPAD = oMatch.oMatchedSupply.getFirstShipDate();       	
       		}  //End if       
       }	// end while	
       return oPAD;
    }



   /**
     * If this DemandImpl is created from an IBA Demand, this method will return that object 
     * else null. 
     */
    public OMPIBADemand getIBADemand()
    {
        return oIBADemand;
    }

    public void setIBADemand(OMPIBADemand ibaDemand)
    {
        oIBADemand = ibaDemand;
    }
    /**
     * A non-demand argument yields -1. A demand argument is compared with dates included and order
     * line keys ignored.
     */
    public int compareTo(Object o) 
    {
        if ( o instanceof YFS_Inventory_Demand ) {
        	return compareTo((YFS_Inventory_Demand) o, false, false);
        }
        return -1;
    }
         
    /**
     * @param other
     * @param bIgnoreDatesMatch
     * @param bCompareOrderLineKey 
     * 		If this is true, then the compare begins with the IBA-DemandImpl's
     * 		OrderLineKey attribute, if any. The superclass attributes are 
     * 		compared later.
     * @return 0 if equal, a positive value if "this" is > "other" and a negative value if "this" is < "other"
     */
    public int compareTo(YFS_Inventory_Demand other, boolean bIgnoreDatesMatch, boolean bCompareOrderLineKey) {
    	int icmp = 0;
		// Order line keys are compared only when this flag is set and both demands carry an IBA
		// demand; otherwise the comparison starts at the item key.
		if (bCompareOrderLineKey) {
			if ((getIBADemand() != null) && (other.getIBADemand() != null)) {
				icmp = YFCCommon.compareStrings(this.getIBADemand().getOrder_Line_Key(), other.getIBADemand().getOrder_Line_Key());
				if (icmp != 0)
					return icmp;
			}
		}
		// Fields are compared in a fixed order and the first difference decides. For example, two
		// demands with the same item but different tag keys are ordered by the tag keys, whatever
		// the later fields hold.
		icmp = YFCCommon.compareStrings(this.getInventory_Item_Key(), other.getInventory_Item_Key());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getInventory_Tag_Key(), other.getInventory_Tag_Key());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getDemand_Type(), other.getDemand_Type());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getOwner_Key(), other.getOwner_Key());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getShipnode_Key(), other.getShipnode_Key());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getSegment(), other.getSegment());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getSegment_Type(), other.getSegment_Type());
		if (icmp != 0)
			return icmp;
		// Skipping the ship date lets two demands that differ only in ship date compare as equal;
		// the cancel and min ship-by dates are still compared.
		if (!bIgnoreDatesMatch) {
			icmp = compareDates(this.getDemand_Ship_Date(), other.getDemand_Ship_Date());
			if (icmp != 0)
				return icmp;
		}
		icmp = compareDates(this.getDemand_Cancel_Date(),other.getDemand_Cancel_Date());
		if (icmp != 0)
			return icmp;
		icmp = compareDates(this.getMin_Ship_By_Date(),other.getMin_Ship_By_Date());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getDemand_Reference_Type(), other.getDemand_Reference_Type());
		if (icmp != 0)
			return icmp;
		icmp = YFCCommon.compareStrings(this.getDemand_Reference(), other.getDemand_Reference());
		if (icmp != 0)
			return icmp;
        return 0;
    }


    /**
     * A void date sorts before any set date, and two void dates are equal. For example, (void, D)
     * gives -1, (D, void) gives 1, and two set dates use YDate ordering.
     */
    private static int compareDates(YDate date1, YDate date2) {
    	if (YFCCommon.isVoid(date1)) {
    		if (YFCCommon.isVoid(date2)) {
    			return 0;
    		}else {
    			return -1;  // date2 > date1
    		}
    	} else {
    		if (YFCCommon.isVoid(date2)) {
    			return 1;  // date1 > date2
    		}else {
    			return date1.compareTo(date2);
    		}
    	}
    }

    
    public YFS_Inventory_Reservation getInventoryReservation()
    {
        return oInventoryReservation;
    }

    public void setInventoryReservation(YFS_Inventory_Reservation invRes)
    {
        oInventoryReservation = invRes;
    }

    /**
     * The output includes the derived remaining quantity as well as the IBA demand and reservation
     * when present.
     */
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("InventoryDemand[");
    	if(getIBADemand()!= null)    		
    		sb.append(" { ").append(getIBADemand().toString()).append(" }");
    	
    	if ( getInventoryReservation() != null ) 
    		sb.append(" { ").append(getInventoryReservation().toString()).append(" }");

    	sb.append(" InvItemKey:").append(getInventory_Item_Key());
    	sb.append(" Node:").append(getShipnode_Key());
    	sb.append(" DemandType:").append(getDemand_Type());
    	sb.append(" Qty:").append(getQuantity());
    	sb.append(" RemainingQty:").append(this.getRemainingQty());
    	sb.append(" OwnerKey:").append(getOwner_Key());
    	sb.append(" DemandShipDate:").append(getDemand_Ship_Date());
    	sb.append(" DemandCancelDate:").append(getDemand_Cancel_Date());
    	sb.append(" MinShipByDate:").append(getMin_Ship_By_Date());
    	sb.append(" InvTagKey:").append(getInventory_Tag_Key());
    	sb.append(" Segment:").append(getSegment());
    	sb.append(" SegmentType:").append(getSegment_Type());
    	sb.append(" DemandRefType:").append(getDemand_Reference_Type());
    	sb.append(" DemandRef:").append(getDemand_Reference());
    	sb.append("]");
    	    	
    	return sb.toString();
    }

    /**
     * @return the integer identifier used for grouping the details of this demand
     */
    public int getDemandGroup() {
		return iDemandGroup;
	}
	/**
	 * @param demandGroup the integer identifier used for grouping the details of this demand
	 */
	public void setDemandGroup(int demandGroup) {
		iDemandGroup = demandGroup;
	}

    public Set getDemandDtlsOrderLineKeySet() {
		return colDemandDtlsOrderLineKeySet;
	}
    
    /**
     * Adds this OrderLineKey to the Set of Order Line Keys of this demand's details
     */
    public void addToDemandDtlsOrderLineKeySet(String sOrderLineKey)  {
		if (colDemandDtlsOrderLineKeySet == null)
			colDemandDtlsOrderLineKeySet = new HashSet();
		colDemandDtlsOrderLineKeySet.add(sOrderLineKey);
    }
    
    /**
     * If the demand's item organization equals the caller, the whole quantity is returned.
     * Otherwise it sums the matches whose matched demand has this demand's item organization and
     * whose supply item belongs to the caller. For example, a demand of org A with 4 matched to
     * supply of B and 6 to C gives 4 for caller B. The item must be set, and each matched supply
     * must be a YFS_Inventory_SupplyImpl.
     */
    public double getDemandQtyAllocatedToCallerOrg(String sCallerOrg) {
    	//if the demand and the caller is for the same org, the whole
    	//quantity is returned
    	double dQuantity = this.getQuantity();
    	if (YFCUtils.equals(this.getInvItem().getOrganization_Code(), sCallerOrg))
    		return dQuantity;

    	List matchStructsList = this.colMatchedSupply;
    	int size = matchStructsList.size();
    	double matchedDemand = 0.0D;
    	for (int i = 0; i < size;i++){
    		YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct)matchStructsList.get(i);
    		if(	(YFCUtils.equals(this.getInvItem().getOrganization_Code(), oMatch.oMatchedDemand.getInvItem().getOrganization_Code())) &&
    			(YFCUtils.equals(sCallerOrg, ((YFS_Inventory_SupplyImpl)((YFS_Inventory_SupplyImpl)oMatch.oMatchedSupply)).getInvItem().getOrganization_Code())) ){
    				matchedDemand += oMatch.dQuantity;
    		}
    	} // end for loop
    	return matchedDemand;
    }

    
    
    /**
     * Pipe-separated key of the identifying fields. Ship and cancel dates must be non-null, since
     * getString is called on them directly. Min ship-by date is optional and leaves an empty slot
     * between the last two pipes. The reference type is written both before and after the
     * reference.
     */
    public String getUniqueHashCode(){
    		StringBuffer sb = new StringBuffer();
        	
            sb.append(this.getInventory_Item_Key()).append("|");
        	sb.append(this.getDemand_Type()).append("|");
        	sb.append(this.getInventory_Tag_Key()).append("|");
        	sb.append(this.getShipnode_Key()).append("|");
        	sb.append(this.getSegment_Type()).append("|");
        	sb.append(this.getOwner_Key()).append("|");
        	sb.append(this.getSegment());
        	sb.append("|").append(this.getDemand_Ship_Date().getString());
        	sb.append("|").append(this.getDemand_Cancel_Date().getString());        	
        	sb.append("|").append(this.getDemand_Reference_Type());
        	sb.append("|").append(this.getDemand_Reference());
        	sb.append("|").append(this.getDemand_Reference_Type());
        	sb.append("|");
        	if (this.getMin_Ship_By_Date() != null){
            	sb.append(this.getMin_Ship_By_Date().getString());
        	}
        	sb.append("|");
        	return sb.toString();
    }

	public void getInventoryItemXML(YFCElement retVal, YFCElement template) {
		// Does nothing when no item is attached.
		if (this.getInventory_Item() == null)
			return;

		// I/P template:
		// To fetch an empty XML with only the required attributes
		// <InventoryItem ItemID="" UnitOfMeasure="" />
		//
		YFCElement tempElement = null;
		// Without a template, the default asks only for ItemID and UnitOfMeasure.
		if (template == null) {
			tempElement = YFCDocument.createDocument("InventoryItem").getDocumentElement();
			tempElement.setAttribute("ItemID", "");
			tempElement.setAttribute("UnitOfMeasure", "");
		}
		else {
			tempElement = template;
		}
		// The child is built in retVal's own document, so it can be appended to retVal directly.
		YFCElement child = this.getInventory_Item().getXML(retVal.getOwnerDocument(), tempElement, "InventoryItem");
		retVal.appendChild(child);
	}

	/**
	 * A transient demand reuses the item set through setInvItem. Otherwise the item is looked up
	 * by key in the INVFactory cache, using the database context as a YFSContext.
	 */
	protected void  loadinventory_Item()
    {
        if (this.getInvItem() != null) // for transient ones
            this.setInventory_Item(this.getInvItem());
	    else //for persistent ones
            this.setInventory_Item(INVFactory.getCache((YFSContext)getDBContext()).getInventoryItem((YFSContext)getDBContext(), this.getInventory_Item_Key()));
	}

}
