/*
 * Holds one inventory supply record and keeps in-memory counts of how much of its quantity has
 * been matched to demands. addDemand and removeDemandQty add or subtract a matched amount in one
 * of eight buckets. The bucket depends on whether the demand is a test run, whether the demand's
 * node, tag and item all equal the supply's, and whether the demand is allocated or promised.
 * getAvailableQty, getAllocatableQty and the related getters derive the remaining quantity from
 * those buckets. Each non-test match record sits in both the demand's matched-supply list and this
 * supply's colMatchedDemand. The rest builds template-filtered attribute and XML output, string
 * sort keys, cached ship node and supply type lookups, and item defaults before insert or update.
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
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Natural ordering compares the cached getCompareToKey strings, so supplies sort by ETA text, then
 * ship-by date text, then node key. Undo of test-assigned quantities goes through the property
 * change events and resetProperty.
 */
public class YFS_Inventory_SupplyImpl extends YFS_Inventory_Supply
  implements YFSConsts, YFSPromiseSupply, YCPSlvAuditSupport,
  Comparable, YFSAPILiterals, YFSErrors
{

  /**
   * The logger is registered under the parent class, not this subclass.
   */
  private static YFCLogCategory cat =
    YFCLogCategory.instance(YFS_Inventory_Supply.class);

  /**
   * Cached ship node; readShipNode fills it on first use or when a refresh is requested, and
   * setShipNode can preset it.
   */
  private YFS_Ship_Node oShipNode = null;
  /**
   * Cached supply type definition; readSupplyTypeDefn fills it with the stored row or with an
   * in-memory default when no row matches.
   */
  private YFS_Inventory_Supply_Type oSupplyType = null;
  private YFS_Inventory_Item oInvItem;
  private YDate tFirstShipDate;
  /**
   * getLastShipDate reads this value without a null check, so it must be set before that method or
   * the promise XML's LastShipDate is requested.
   */
  private YDate tLastAccumulateDate;
  private YDate tAdjustedETADate;

  /**
   * When false, getAvailableQty, getAllocatableQty and getAvailableNoSoftQty return Long.MAX_VALUE
   * instead of a computed remainder.
   */
  private boolean bTracked = true;
  private boolean bTrackAgainstVelocity = true;
  private double dPriority = 999999;

  private double dAdjustedQty = 0;
  private double dDiffQty = 0;
  private double dActualQty = 0;
  private double dExpectedQty = 0;
  private double dTotalQty = 0;
  /**
   * Match records for non-test demands consumed from this supply; addDemand appends and
   * removeDemandQty removes the same objects that the demand's matched-supply list holds.
   */
  private List colMatchedDemand = new ArrayList();

  /**
   * Hard buckets take demand whose node, tag and item keys all equal this supply's, and soft
   * buckets take all other demand. Within each group, allocated demand goes to the allocated
   * bucket, promised but unallocated demand to reserved, and the rest to unpromised.
   */
  private double dHardAllocatedQty = 0;
  private double dSoftAllocatedQty = 0;
  private double dHardReservedQty = 0;
  private double dSoftReservedQty = 0;
  private double dHardUnpromisedQty = 0;
  private double dSoftUnpromisedQty = 0;

  /**
   * Test-run matches land only in these two buckets; resetTestQty zeroes them, and resetProperty
   * can restore a single one from an event's old value.
   */
  private double dHardTestAssignedQty = 0;
  private double dSoftTestAssignedQty = 0;
  /**
   * These pre-quantities grow only through the capped add methods, and getAllocatableQty adds them
   * back on top of the on-hand quantity.
   */
  private double dHardPreAllocatedQty = 0;
  private double dHardPreReservedQty = 0;
  private double dHardAssignQty = 0;
  private String sSavedOrgCode = "";
  private boolean isUnplannedSupply=false;
  private boolean procurementPlacedSupply = false;
  private boolean isNotPreReserved = false;
  private int noOfOrganizationalRelationShip;
  /**
   * Created lazily by getOriginalValueMap and reused, so every caller gets the same map instance.
   */
  private Map<String, Object> orginalValueMap;
  private double safetyQty;

  public void YFSInventory_Supply_Extended() {
  }
  public void setIsNotPreReserved(boolean bLineStatus) {
		isNotPreReserved = bLineStatus;
	}
  
  public boolean isNotPreReserved() {
		return isNotPreReserved;
	}

  /**
   * Keeps a local reference for getInvItem and also sets the base record's inventory item, so both
   * getters see the same object.
   */
  public void setInvItem(YFS_Inventory_Item oInvItem) {
	  this.oInvItem = oInvItem;
    setInventory_Item( oInvItem );
  }
  
  public YFS_Inventory_Item getInvItem() {return oInvItem;}

  public void setFirstShipDate(YDate tFirstShipDate) {
    this.tFirstShipDate = tFirstShipDate;
  }
  
  public YDate getFirstShipDate() { return tFirstShipDate; }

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

  public boolean isTracked() {return bTracked;}

  public void setPriority(double dPriority) {
    this.dPriority = dPriority;
  }

  public double getPriority() {return dPriority;}

  public void setAdjustedQty(double dAdjustedQty) {
    this.dAdjustedQty = dAdjustedQty;
  }

  public double getAdjustedQty() {
    return this.dAdjustedQty;
  }

  public void setDiffQty(double dDiffQty) {
    this.dDiffQty = dDiffQty;
  }

  public double getDiffQty() {
    return this.dDiffQty;
  }

  public void setActualQty(double dActualQty) {
    this.dActualQty = dActualQty;
  }

  public double getActualQty() {
    return this.dActualQty;
  }

  public void setExpectedQty(double dExpectedQty) {
    this.dExpectedQty = dExpectedQty;
  }

  public double getExpectedQty() {
    return this.dExpectedQty;
  }

  /**
   * Replaces the list that addDemand appends to and removeDemandQty removes from, so the caller's
   * list becomes this supply's live match list.
   */
  public void setColMatchedDemand(List colMatchedDemand) {
    this.colMatchedDemand = colMatchedDemand;
  }

  public List getColMatchedDemand() {
    return colMatchedDemand;
  }

  public YFCDataBuf getAttributeList(YFSContext oEnv)
    throws YFCException
  {
    YFCDataBuf attrBuf = new YFCDataBuf();
    attrBuf.append("Segment", getSegment());
    attrBuf.append("SegmentType", getSegment_Type() );
    attrBuf.append("SupplyType", getSupply_Type() );
    attrBuf.append("ShipByDate", getShip_By_Date() );
    attrBuf.append("ETA", getEta() );
    attrBuf.append("Quantity", getQuantity() );
    attrBuf.append("SupplyReferenceType", getSupply_Reference_Type());
    attrBuf.append("SupplyReference", getSupply_Reference());
    // Track is written as N only when the availability type equals INFINITE, and Y for anything
    // else, null included.
    String sTrack = "Y";
    if ( YFCUtils.equals(getAvailability_Type(), "INFINITE")) sTrack = "N";
    attrBuf.append("Track",sTrack);
    // Lot and tag attributes come from the inventory tag and are written only when a tag is
    // present.
    if ( getTag() != null ) {
      YFS_Inventory_Tag oTag = getTag();
      attrBuf.append("LotNumber", oTag.getLot_Number());
      attrBuf.append("TagNumber", oTag.getTag_Number());
      attrBuf.append("LotAttribute1", oTag.getLot_Attribute1());
      attrBuf.append("LotAttribute2", oTag.getLot_Attribute2());
      attrBuf.append("LotAttribute3", oTag.getLot_Attribute3());
      attrBuf.append("ManufacturingDate", oTag.getLot_Manufacture_Date());
      attrBuf.append("LotReference", oTag.getLot_Key_Reference());
    }

    return attrBuf;
  }

  //Builds the attribute list restricted to the attributes of the template.
  public YFCDataBuf getAttributeListForTemplate(YFSContext oEnv,
                                                YFCElement eTempSupply)
    throws YFCException
  {
    boolean includeAll = false;
    // A null template or one with no attributes switches on includeAll, so every attribute is
    // written. The later hasAttribute calls are therefore reached only when the template is
    // non-null.
    Map amap = eTempSupply==null ? null : eTempSupply.getAttributes();
    if ( amap == null || amap.size()==0) {
      includeAll=true;
    }

    YFCDataBuf attrBuf = new YFCDataBuf();
    if ( includeAll || eTempSupply.hasAttribute("Segment") ) {
      attrBuf.append("Segment", getSegment());
    }
    if ( includeAll || eTempSupply.hasAttribute("SegmentType") ) {
      attrBuf.append("SegmentType", getSegment_Type() );
    }
    if ( includeAll || eTempSupply.hasAttribute("SupplyType") ) {
      attrBuf.append("SupplyType", getSupply_Type() );
    }
    if ( includeAll || eTempSupply.hasAttribute("ShipByDate") ) {
      attrBuf.append("ShipByDate", getShip_By_Date() );
    }
    if ( includeAll || eTempSupply.hasAttribute("ETA") ) {
      attrBuf.append("ETA", getEta() );
    }
    if ( includeAll || eTempSupply.hasAttribute("Quantity") ) {
      attrBuf.append("Quantity", getQuantity() );
    }
    if ( includeAll || eTempSupply.hasAttribute("SupplyReferenceType") ) {
      attrBuf.append("SupplyReferenceType", getSupply_Reference_Type());
    }
    if ( includeAll || eTempSupply.hasAttribute("SupplyReference") ) {
      attrBuf.append("SupplyReference", getSupply_Reference());
    }
    if ( includeAll || eTempSupply.hasAttribute("Track") ) {
      String sTrack = "Y";
      if ( YFCUtils.equals(getAvailability_Type(), "INFINITE")) sTrack = "N";
      attrBuf.append("Track",sTrack);
    }

    // The tag is read only when all attributes are wanted or at least one template key starts with
    // Lot or Tag or equals ManufacturingDate. For example, a template holding only TagNumber sets
    // the flag through its Tag prefix.
    boolean bHasLotAttrs = includeAll;
    /** Figure out if the template asks for any Lot*, Tag* or ManufacturingDate attribute **/
    Map lotAttrs = eTempSupply == null ? null : eTempSupply.getAttributes();
    if (lotAttrs != null) {
      Iterator j = lotAttrs.keySet().iterator();
      while (j.hasNext()) {
        String key = (String)j.next();
        if ( key.startsWith("Lot")||key.startsWith("Tag")||key.equals("ManufacturingDate")) {
          bHasLotAttrs=true;
          break;
        }
      }
    }

    if ( bHasLotAttrs == true ) {
      // With no tag, the lot and tag attributes are omitted even when the template asks for them.
      YFS_Inventory_Tag oTag = getTag();
      if ( oTag != null ) {
        if ( includeAll || eTempSupply.hasAttribute("LotNumber")) {
          attrBuf.append("LotNumber", oTag.getLot_Number());
        }
        if ( includeAll || eTempSupply.hasAttribute("TagNumber")) {
          attrBuf.append("TagNumber", oTag.getTag_Number());
        }
        if ( includeAll || eTempSupply.hasAttribute("LotAttribute1")) {
          attrBuf.append("LotAttribute1", oTag.getLot_Attribute1());
        }
        if ( includeAll || eTempSupply.hasAttribute("LotAttribute2")) {
          attrBuf.append("LotAttribute2", oTag.getLot_Attribute2());
        }
        if ( includeAll || eTempSupply.hasAttribute("LotAttribute3")) {
          attrBuf.append("LotAttribute3", oTag.getLot_Attribute3());
        }
        if ( includeAll || eTempSupply.hasAttribute("ManufacturingDate")) {
          attrBuf.append("ManufacturingDate", oTag.getLot_Manufacture_Date());
        }
        if ( includeAll || eTempSupply.hasAttribute("LotReference")) {
          attrBuf.append("LotReference", oTag.getLot_Key_Reference());
        }
      }
    }

    return attrBuf;
  }
  
  public double getHardAllocatedQty() {return dHardAllocatedQty;}
  
  public void setHardAllocatedQty(double dVal) {dHardAllocatedQty=dVal;}
  
  public double getHardReservedQty() {return dHardReservedQty;}
  
  public void setHardReservedQty(double dVal) {dHardReservedQty=dVal;}
  
  public double getHardUnpromisedQty() {
     return dHardUnpromisedQty;
  }

  /**
   * Subtracts all eight buckets (hard and soft allocated, reserved, unpromised and test-assigned)
   * from the quantity and rounds to four decimals. For example, quantity 100 with 30 hard
   * allocated and 20 soft reserved gives 50. The result can be negative if the buckets exceed the
   * quantity.
   */
  public double getAvailableQty() {
    if ( isTracked() ) {
      return YFCDoubleUtils.roundOff(
    		  getQuantity() - dHardAllocatedQty - dSoftAllocatedQty -
          dSoftReservedQty - dHardReservedQty - dSoftUnpromisedQty -
          dHardUnpromisedQty - dSoftTestAssignedQty - dHardTestAssignedQty, 4);
    }
    return Long.MAX_VALUE ;

  }


  /**
   * Only hard buckets count here, since soft demand does not block allocation, and pre-allocated
   * and pre-reserved quantities are added back first.
   */
  public double getAllocatableQty(){
    if ( !isTracked() ) {
      return Long.MAX_VALUE ;
    }

    // available quantity = current quantity + hard pre allocated qty + hard
    // pre reserved qty - hard allocated qty - hard reserved qty - hard
    // unpromised qty - hard assign qty.
    double dAvailQty = getQuantity() + dHardPreAllocatedQty +
                       dHardPreReservedQty - dHardAllocatedQty -
                       dHardReservedQty - dHardUnpromisedQty - dHardAssignQty;

    // Matching Hard/Soft demand with both Hard Pre-Reserved supply or
    // Hard Allocated supply
    if (YFCDoubleUtils.lessThan(dAvailQty,
        dHardPreReservedQty + dHardPreAllocatedQty) &&
        YFCDoubleUtils.greaterThan(dHardPreReservedQty + dHardPreAllocatedQty, 0)
        ) {
    	// The fallback keeps pre-allocated quantity but drops pre-reserved, reserved and
    	// unpromised amounts. For example, quantity 10, pre-reserved 4, hard allocated 6, hard
    	// reserved 4 and hard unpromised 3 first gives 10+4-6-4-3 = 1. Since 1 is below 4 and 4 is
    	// positive, the result becomes 10-6 = 4.
    	dAvailQty = getQuantity() + dHardPreAllocatedQty - dHardAllocatedQty -
    				dHardAssignQty;
    }
    return dAvailQty;
  }


  /**
   * Sum of the four soft buckets; with getHardAssignedQty it covers every bucket that
   * getAvailableQty subtracts.
   */
  public double getSoftAssignedQty() {
    return dSoftAllocatedQty + dSoftReservedQty + dSoftUnpromisedQty +
      dSoftTestAssignedQty;
  }


  public double getHardAssignedQty() {
    return dHardAllocatedQty + dHardReservedQty + dHardUnpromisedQty +
      dHardTestAssignedQty;
  }
 
  
  /**
   * Only the test buckets are cleared; real allocations, reservations and the match lists are left
   * as they are.
   */
  public void resetTestQty() {
    dHardTestAssignedQty = 0;
    dSoftTestAssignedQty = 0;
  }

  /**
   * Delegates to resetTestQty, so it clears only the test buckets as well.
   */
  public void resetAllQty(){
    resetTestQty();
  }


  /** This is used to decide the order in which the supplies are sorted. */
  private String sCompareToKey = null;

  public String getCompareToKey() {
    if (sCompareToKey == null ) {
        // The item key, prefixed with the relationship count, is appended only when that count is
        // positive. Otherwise the key is just the two formatted dates and the node key.
        String sVMIThis = getNoOfRelationShips()>0 ? getNoOfRelationShips() + getInventory_Item_Key():"";
        // Computed once and cached; later changes to ETA, ship-by date, node or relationship count
        // do not alter it. The comparison is lexicographic on this string, so ETA text is compared
        // first.
        sCompareToKey =
        YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, getEta()) +
        YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, getShip_By_Date()) +
        getShipnode_Key()+sVMIThis;
    }
    return sCompareToKey;
  }

  /** This is used to decide the order in which the supplies are sorted. */
  private String sFEFOCompareToKey = null;

  public String getFEFOCompareToKey() {
    if (sFEFOCompareToKey == null ) {
        // Ship-by date comes first here, so supplies that must ship earliest sort first textually.
        // The item key and relationship count are always appended, and like the other key the
        // value is cached after the first call.
        sFEFOCompareToKey =
        YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, getShip_By_Date()) +
        YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, getEta()) +
        getShipnode_Key()+getInventory_Item_Key()+getNoOfRelationShips();
    }
    return sFEFOCompareToKey;
  }

  public int compareTo(Object o) {
    // The cast sits outside the try, so a non-supply argument still throws. Any exception while
    // building or comparing the keys makes the two supplies compare equal.
    YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)o;
    try {
      return getCompareToKey().compareTo(oSupply.getCompareToKey());
    }catch(Exception e) {
      return 0;
    }
  }

  /**
   * Adds Demand to this Supply and returns the quantity that was
   * allocated. We allocate either the remaining quantity of the demand
   * or what is remaining in this supply.
   */

  public double addDemand(YFSContext oEnv, YFS_Inventory_Demand oDemand) {
    //allocation/reservation if any need to be done only from unreserved qty
    double dAvailable = getAvailableQty();
    // The amount taken is the demand's remaining quantity, raised to 0 if negative and capped at
    // getAvailableQty. For example, remaining 40 and available 25 allocates 25. If available is
    // itself negative, that negative value is returned without recording a match.
    double dToAllocate = oDemand.getRemainingQty();

    if (YFCDoubleUtils.lessThan(dToAllocate, 0)) {
      dToAllocate = 0;
    }

    if(YFCDoubleUtils.greaterThan(dToAllocate, dAvailable) )
       dToAllocate = dAvailable;

    if (YFCDoubleUtils.lessThanEqualTo(dToAllocate, 0)) {
      return dToAllocate;
    }

    //Create a matchstruct for this
    YFSInventoryMatchStruct oMatch = new YFSInventoryMatchStruct();
    // The same match object is shared by the demand and this supply, so removeDemandQty can reduce
    // its quantity once and both sides see the change.
    oMatch.oMatchedSupply = this;
    oMatch.oMatchedDemand = oDemand;
    oMatch.dQuantity = dToAllocate;

    //Now add this to the current matched supply
    oDemand.getColMatchedSupply().add(oMatch);
    // The demand's allocated quantity grows for test runs too, not only for real matching.
    oDemand.setAllocatedQty(oDemand.getAllocatedQty()+dToAllocate);

    // Test-run matches change only the test buckets and are not added to colMatchedDemand, so
    // end-date and caller-organisation calculations ignore them.
    if ( oDemand.isTestRun() ) {
      if(exactMatch(oDemand) )
         dHardTestAssignedQty += dToAllocate;
        else
          dSoftTestAssignedQty += dToAllocate;
    }
    else {
      //add the matchstruct to colMatchedDemand
    	colMatchedDemand.add(oMatch);
      {
        // The bucket chosen here must be the one removeDemandQty later subtracts from, which holds
        // only while the demand's match, allocation and promise state stay the same.
        if( exactMatch(oDemand) ){
          if( oDemand.Allocated(oEnv) ) {
            dHardAllocatedQty += dToAllocate;
          } else {
            if( oDemand.PromisedDemand(oEnv) ) {
              dHardReservedQty += dToAllocate;
            } else {
              dHardUnpromisedQty += dToAllocate;
            }
          }
        } else {
          if( oDemand.Allocated(oEnv) ) {
            dSoftAllocatedQty += dToAllocate;
          } else {
            if( oDemand.PromisedDemand(oEnv) ) {
              dSoftReservedQty += dToAllocate;
            } else {
              dSoftUnpromisedQty += dToAllocate;
            }
          }
        }
      }
    }
    return dToAllocate;

  }

  /**
   * Exact means the node, tag and item keys are all equal under YFCUtils.equals; a difference in
   * any one makes the demand soft.
   */
  public boolean exactMatch(YFS_Inventory_Demand oDemand) {
    if (YFCUtils.equals(getShipnode_Key(), oDemand.getShipnode_Key())
      && YFCUtils.equals(getInventory_Tag_Key(),
                     oDemand.getInventory_Tag_Key())
      && YFCUtils.equals(getInventory_Item_Key(),
                         oDemand.getInventory_Item_Key())) {
      return true;
    }
    return false;
  }
  /**
   * Remove demand is called when a particular demand is removed from this
   * supply.  Care needs to be taken so that if the dQuantity passed is
   * more than what is allocated, the current matched values are used as
   * the max.
   */
  public double removeDemandQty(YFSContext oEnv,
    YFSInventoryMatchStruct oMatchRecord, double dQuantity) {

    // The removal is capped at what this match record still holds. For example, asking to remove
    // 15 from a record of 10 removes 10 and returns 10.
    if (YFCDoubleUtils.greaterThan(dQuantity, oMatchRecord.dQuantity)) {
      dQuantity = oMatchRecord.dQuantity;
    }

    //remove qty from this matched record
    oMatchRecord.dQuantity-=dQuantity;
    YFS_Inventory_Demand oDemand = oMatchRecord.oMatchedDemand;

    //If this qty is non zero then we need not do anything else, otherwise we
    //need to remove the demand match record from the respective lists.
    if ( YFCDoubleUtils.lessThanEqualTo(oMatchRecord.dQuantity, 0.0) ) {
      oDemand.getColMatchedSupply().remove(oMatchRecord);
      if (!oDemand.isTestRun()) {
    	colMatchedDemand.remove(oMatchRecord);
      }
    }

    // The bucket is picked by the same tests as in addDemand. If the demand's allocated or
    // promised state changed in between, the subtraction lands in a different bucket from the one
    // that was increased.
    if ( oDemand.isTestRun() ) {
      if(exactMatch(oDemand))
          dHardTestAssignedQty -= dQuantity;
      else
          dSoftTestAssignedQty -= dQuantity;
    }
    else{
      if( exactMatch(oDemand) ){
        if( oDemand.Allocated(oEnv) ) {
          dHardAllocatedQty -= dQuantity;
        } else {
          if( oDemand.PromisedDemand(oEnv) ) {
            dHardReservedQty -= dQuantity;
          } else {
            dHardUnpromisedQty -= dQuantity;
          }
        }
      } else {
        if( oDemand.Allocated(oEnv) ) {
          dSoftAllocatedQty -= dQuantity;
        } else {
          if( oDemand.PromisedDemand(oEnv) ) {
            dSoftReservedQty -= dQuantity;
          } else {
            dSoftUnpromisedQty -= dQuantity;
          }
        }
      }
    }

    return dQuantity;
  }

  /**
   * Adds hard pre allocated quantity, capped at the hard allocated quantity.
   * 
   * @param dQty quantity to add
   * @return the quantity actually added
   */
  public double addHardPreAllocatedQtyWithCheck(double dQty){ 
     // The cap compares against the hard allocated quantity alone, not against the running
     // pre-allocated total. For example, with 5 hard allocated, a request for 8 adds 5 and returns
     // 5.
     if (YFCDoubleUtils.greaterThan(dQty, dHardAllocatedQty)){
          dQty = dHardAllocatedQty;
      }
      dHardPreAllocatedQty += dQty;
      return dQty;
  }

  /**
   * Adds hard pre reserved quantity, capped at the hard reserved quantity.
   * 
   * @param dQty quantity to add
   * @return the quantity actually added
   */
  public double addHardPreReservedQtyWithCheck(double dQty){ 
    // Same capping rule as the pre-allocated case, using the hard reserved quantity as the
    // ceiling; the return value tells the caller how much was actually recorded.
    if (YFCDoubleUtils.greaterThan(dQty, dHardReservedQty)){
	    dQty = dHardReservedQty;
	}
	dHardPreReservedQty += dQty;
	return dQty;
  }

  public double addHardAssignQtyWithCheck(double dQty){
      // The ceiling is getAllocatableQty taken before the addition. For example, allocatable 6 and
      // a request for 10 adds 6; a negative allocatable value makes the added amount negative.
      double dAvailQty = getAllocatableQty();
      if (YFCDoubleUtils.greaterThan(dQty, dAvailQty)){
          dQty = dAvailQty;
      }
      dHardAssignQty += dQty;
      return dQty;
  }

  /**
   * Adds a signed change with no bounds check, so a negative argument lowers the soft reserved
   * bucket.
   */
  public void changeSoftReservedQty(double d) {
    dSoftReservedQty += d;
  }

  /**
   * Same signed, unchecked adjustment for the soft unpromised bucket.
   */
  public void changeSoftUnpromisedQty(double d) {
    dSoftUnpromisedQty += d;
  }

  public void setShip_By_Date(YDate aValue) {
    //Ignore the time component of ship_by_date.
    if ( aValue !=null ) {
      YDate bValue = YDate.newDate(aValue, 0);
      super.setShip_By_Date(bValue);
    } else {
      super.setShip_By_Date(aValue);
    }
  }

  public void readShipNode(YFSContext oEnv, boolean bRefresh)
    throws YFCException
  {
    // The lookup is by the ship node key as primary key; a null result leaves the cache empty, so
    // the next call queries again.
    if (bRefresh || oShipNode == null) {
      oShipNode = YFS_Ship_NodeDBHome.getInstance().
                  selectWithPK(oEnv, getShipnode_Key());
    }
  }

  public YFS_Ship_Node getShipNode(YFSContext oEnv, boolean bRefresh)
    throws YFCException
  {
    readShipNode(oEnv, bRefresh);
    return oShipNode;
  }

  public void setShipNode(YFS_Ship_Node oNode) {
    oShipNode = oNode;
  }

  public void readSupplyTypeDefn(YFSContext oEnv, boolean bRefresh)
    throws YFCException
  {
    if (bRefresh || oSupplyType == null) {
      // Looks up the definition whose SUPPLY_TYPE equals this supply's type and caches it until a
      // refresh is requested.
      PLTQueryBuilder bldr = new PLTQueryBuilder(
            (YFCEntityDBHome)YFS_Inventory_Supply_TypeDBHome.getInstance());
      bldr.appendString("SUPPLY_TYPE", "=", getSupply_Type());
      oSupplyType = YFS_Inventory_Supply_TypeDBHome.getInstance().
                  selectWithWhere(oEnv, bldr);
      // The default definition is not saved; it marks the type as not onhand, so isOnhandSupply
      // returns false for tracked supply of an unknown type.
      if ( oSupplyType == null ) {
        //Fall back to a default definition.
        oSupplyType = YFS_Inventory_Supply_Type.newInstance(oEnv);
        oSupplyType.setCosting_Required("N");
        oSupplyType.setRetain_Reference("Y");
        oSupplyType.setOnhand_Supply("N");
      }
    }
  }

  public YFS_Inventory_Supply_Type getSupplyTypeDefn(YFSContext oEnv,
      boolean bRefresh)
    throws YFCException
  {
    readSupplyTypeDefn(oEnv, bRefresh);
    return oSupplyType;
  }

  public void setSupplyTypeDefn(YFS_Inventory_Supply_Type oNode) {
    oSupplyType = oNode;
  }

  public YFCElement getXML(YFCDocument doc,
    YFCElement template,
    String elementName) {
    return getXML(doc, template, elementName, false);
  }

  public YFCElement getXML(YFCDocument doc,
    YFCElement template,
    String elementName,
    boolean bForSnapshot) {
    // The base class writes the stored columns first; the snapshot branch then adds item and
    // reference attributes, while the other branch strips sentinel dates.
    YFCElement root = super.getXML(doc, template, elementName);
    if (bForSnapshot) {
      boolean includeAll = false;
      Map amap = template==null ? null : template.getAttributes();
      if ( amap == null || amap.size()==0) {
        includeAll=true;
      }
      // These attributes read the inventory item directly, so a snapshot with no item throws when
      // any of them is requested or the template is empty.
      if ( includeAll||template.hasAttribute("ItemID") )
        root.setAttribute("ItemID",getInventory_Item().getItem_Id()) ;
      if ( includeAll||template.hasAttribute("UnitOfMeasure") )
        root.setAttribute("UnitOfMeasure", getInventory_Item().getUom());
      if ( includeAll||template.hasAttribute("ProductClass") )
        root.setAttribute("ProductClass",getInventory_Item().getProduct_Class());
      if ( includeAll||template.hasAttribute("InventoryOrganizationCode") )
        root.setAttribute("InventoryOrganizationCode",
                      getInventory_Item().getOrganization_Code());
      if ( includeAll||template.hasAttribute("ActualSupplyReference") )
        root.setAttribute("ActualSupplyReference", getSupply_Reference());
      if ( includeAll||template.hasAttribute("ActualSupplyReferenceType") )
        root.setAttribute("ActualSupplyReferenceType",
                      getSupply_Reference_Type());
    }
    else {
      //Drop the default high ship by date and low ETA from the output.
      YDate dShipByDate = root.getYDateAttribute("ShipByDate");
      if ( dShipByDate != null && dShipByDate.equals(YDate.getHighDate()) ) {
        root.removeAttribute("ShipByDate");
      }
      YDate dETA =  root.getYDateAttribute("ETA");
      if ( dETA != null && dETA.equals(YDate.getLowDate()) ) {
        root.removeAttribute("ETA");
      }
    }
    if ( template != null ) {
      // SourceTs is stamped with the current time in the context's locale and only when a template
      // explicitly names it; an empty template does not trigger it.
      if ( template.hasAttribute("SourceTs") ) {
        root.setAttribute("SourceTs",
            YTimestamp.newTimestamp().getTimestampString(((YFSContext)getDBContext()).getYFCLocale()));
      }
    }
    return root;
  }

  public String getOrganization_Code() {
    // Returns the owner key, and the item lookup and the before-insert defaults call this method,
    // so they see the owner key as the organisation code.
    return getOwner_Key();
  }

  public YDate getLastShipDate() {
    // Returns the earlier of the last accumulate date and the ship-by date: ship-by when the
    // accumulate date is after it, otherwise the accumulate date.
    if (getLastAccumulateDate().after(getShip_By_Date() ) ) {
      return getShip_By_Date();
    }
    return getLastAccumulateDate();
  }

  public boolean isTrackedSupply() {
    return isTracked();
  }

  public void assignHardQty(double d) {
    // The event is fired before the field changes, so its old value is the quantity before the
    // assignment.
    this.propertySupport.firePropertyChange("HardTestAssignedQty",
      dHardTestAssignedQty, dHardTestAssignedQty + d);
    dHardTestAssignedQty += d;
  }

  public void assignSoftQty(double d) {
    this.propertySupport.firePropertyChange("SoftTestAssignedQty",
        dSoftTestAssignedQty, dSoftTestAssignedQty+d);
    
    
    // The debug text is built only when debug logging is on, which avoids string concatenation on
    // every call.
    if(YFCLogUtil.isDebugEnabled()){
    	cat.debug("-------------Increasing soft assigned qty from :" + dSoftTestAssignedQty + " to " + (dSoftTestAssignedQty+d));
    }
    
    dSoftTestAssignedQty += d;
  }

  /**
   * Returns true when soft demand can be matched across all supplies
   * rather than one particular supply, which is the case for untracked
   * (infinitely available) supply.
   */
  public boolean isAcrossAllTag() {
    // Untracked supply is infinitely available and so serves soft demand on any tag; tracked
    // supply never does.
    if (!isTracked()) { //supply is only infinitly available
      return true;
    }
    return false;
  }

  /**
   * Determines if a particular tag can service all segments
   * during ATP checking. If true, then ATP will be checked across all
   * segments for a particular tag.
   * For a infinitly available items, this method should return TRUE
   * because they are available in all segments.
   */
  public boolean isAcrossAllSegments() {
    // Same rule as isAcrossAllTag: only untracked supply answers true.
    if (!isTracked()) { //supply is only infinitly available
      return true;
    }
    return false;
  }

  public double getAvailableNoSoftQty() {
    if (!isTracked()) {
      return Long.MAX_VALUE ;
    }

    // Soft buckets are ignored and, unlike getAvailableQty, the result is not rounded. For
    // example, quantity 20 with 5 hard allocated and 3 hard test-assigned gives 12.
    return getQuantity() - dHardAllocatedQty -
      dHardReservedQty - dHardUnpromisedQty - dHardTestAssignedQty;
  }

  /**
   * Moves qty from soft group to hard group.
   * @param d quantity to move
   */
  public void moveSoftQtyToHardQty(double d) {
    // Both events are fired before either field changes. The total test-assigned amount is
    // unchanged: hard 2 and soft 5 moved by 3 become hard 5 and soft 2.
    this.propertySupport.firePropertyChange("HardTestAssignedQty",
        dHardTestAssignedQty, dHardTestAssignedQty + d);
    this.propertySupport.firePropertyChange("SoftTestAssignedQty",
        dSoftTestAssignedQty, dSoftTestAssignedQty - d);
    dHardTestAssignedQty += d;
    dSoftTestAssignedQty -= d;
  }

  public void resetProperty(String sPropertyName, Object oldValue) {
    if (YFCLogUtil.isDebugEnabled()) {
      cat.debug("-------------Reset property called for supply with old value as :"+ oldValue);
    }

    // Only the two test-assigned property names are restored; any other name is ignored. The old
    // value must be a Double or the cast throws.
    if (YFCUtils.equals(sPropertyName,"HardTestAssignedQty")) {
      dHardTestAssignedQty = ((Double)oldValue).doubleValue();
    }
    else if (YFCUtils.equals(sPropertyName,"SoftTestAssignedQty")) {
      dSoftTestAssignedQty = ((Double)oldValue).doubleValue();
    }
  }

  public YFCElement getPromiseSupplyXML(YFCDocument doc,
      YFCElement template) {
    return getPromiseSupplyXML(doc, template, "Supply");
  }

  public YFCElement getPromiseSupplyXML(YFCDocument doc,
    YFCElement template, String elementName) {
    // The supply's own attributes are written first, then child elements. A null template adds
    // both the Tag and InventoryItem children with defaults, while a template adds only those
    // child names it contains, in template order.
    YFCElement retVal = doc.createElement(elementName);
    getMyPromiseSupplyXML(retVal, template);
    if ( template == null ) {
      getTagXML(retVal, null);
      getInventoryItemXML(retVal, null);
    } else {
      for ( YFCIterable<YFCElement> children = template.getChildren(); children.hasNext(); ) {
        YFCElement tmpNode = children.next();
        String tagName = tmpNode.getTagName();
        // Child template elements other than Tag and InventoryItem are skipped.
        if ( "Tag".equals(tagName)) {
          getTagXML(retVal, tmpNode);
          continue;
        }
        if ( "InventoryItem".equals(tagName)) {
          getInventoryItemXML(retVal, tmpNode);
        }
      }
    }
    return retVal;
  }

  protected void getMyPromiseSupplyXML(YFCElement retVal,
    YFCElement template) {
    // Passing no group name makes writePromiseSupplyXML write attributes directly onto retVal.
    writePromiseSupplyXML(retVal, null, template);
  }

  private void writePromiseSupplyXML(YFCElement element, String groupName,
    YFCElement template) {
    boolean includeAll = false;
    Map amap = template==null ? null : template.getAttributes();
    if ( amap == null || amap.size()==0) {
      includeAll=true;
    }

    // A group name only appends an empty child element, and no attributes are written in that
    // branch.
    if ( groupName != null ) {
      YFCElement el = element.getOwnerDocument().createElement(groupName);
      element.appendChild(el);
      element=el;
    } else {
      if ( includeAll||template.hasAttribute("OrganizationCode") )
        element.setAttribute("OrganizationCode", getOrganization_Code());
      if ( includeAll||template.hasAttribute("ShipNode") )
        element.setAttribute("ShipNode", getShipnode_Key());
      if ( includeAll||template.hasAttribute("AvailableQuantity") )
      {
        if ( isTrackedSupply() ) {
          element.setQtyAttribute("AvailableQuantity", getAvailableQty());
        } else {
          // Untracked supply reports 0 here instead of the Long.MAX_VALUE that getAvailableQty
          // would return.
          element.setQtyAttribute("AvailableQuantity", 0.0);
        }
      }
      // getLastShipDate needs the last accumulate date set, so an empty or LastShipDate-requesting
      // template requires it.
      if ( includeAll||template.hasAttribute("LastShipDate") )
        element.setAttribute("LastShipDate", getLastShipDate());
      if ( includeAll||template.hasAttribute("FirstShipDate") )
        element.setAttribute("FirstShipDate", getFirstShipDate());
      if ( includeAll||template.hasAttribute("AcrossAllTag") )
        element.setAttribute("AcrossAllTag", isAcrossAllTag());
      if ( includeAll||template.hasAttribute("Track") )
        element.setAttribute("Track", isTrackedSupply());
    }
  }

  public void reloadTag() {
    //Overriden method should cause tag to be reloaded..
    loadtag();
  }

  /**
   * @return Returns the isUnplannedSupply.
   */
  public boolean isUnplannedSupply() {
    return isUnplannedSupply;
  }
  
  public boolean isOnhandSupply(YDate now) {
    //Untracked supply that is not unplanned is treated as onhand.
 
    if ((!isTrackedSupply() && !isUnplannedSupply())) {
      cat.debug("Infinite supply identified as ONHAND supply!");
      return true;
    }
    if (YFCCommon.isVoid(getSupply_Type())) {
      return false;
    }
    // Any other case depends on the cached supply type definition, loaded without refresh from the
    // record's own context, whose onhand flag is compared case-insensitively with Y.
    return "Y".equalsIgnoreCase(this.getSupplyTypeDefn((YFSContext)getDBContext(), false).getOnhand_Supply());

  }
  public String getOrderLineReference()
  {
    // A plain supply carries no order line reference, so the empty string is returned.
    return "";
  }
  
  public double getAvailableQtyBasedOnEndDate(YDate endDate) {  	    
	  // Starts from the full quantity, without the tracked check or rounding used by
	  // getAvailableQty, and subtracts only non-test matches.
	  double dAvailableQty = getQuantity();
  Iterator iter = colMatchedDemand.iterator();

	while (iter.hasNext()){
		  YFSInventoryMatchStruct oMatch=(YFSInventoryMatchStruct) iter.next();
		  
		  // Only demands shipping on or before the end date consume this supply.
		  if(oMatch.oMatchedDemand.getDemand_Ship_Date().before(endDate) || oMatch.oMatchedDemand.getDemand_Ship_Date().equals(endDate) )
		  {	    
		    dAvailableQty = dAvailableQty - oMatch.dQuantity;
		  }
		 }
	return dAvailableQty;
	}
  
  
	public boolean isReservation() {
		// A plain supply is never a reservation.
		return false;
	}

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("InventorySupply[");
    sb.append(" InvItemKey:").append(getInventory_Item_Key());
    sb.append(" Node:").append(getShipnode_Key());
    sb.append(" SupplyType:").append(this.getSupply_Type());
    sb.append(" Qty:").append(this.getQuantity());
    // getAvailableQty is called here, so an untracked supply prints Long.MAX_VALUE as its
    // available quantity.
    sb.append(" AvailQty:").append(this.getAvailableQty());
    sb.append(" InvTagKey:").append(this.getInventory_Tag_Key());
    sb.append(" TagNumber:").append(this.getTag_Number());
    sb.append(" OwnerKey:").append(this.getOwner_Key());
    sb.append(" Segment:").append(this.getSegment());
    sb.append(" SegmentType:").append(this.getSegment_Type());
    sb.append(" ETA:").append(this.getEta());
    sb.append(" SBD:").append( this.getShip_By_Date() );
    sb.append(" SupplyRefType:").append( this.getSupply_Reference_Type() );
    sb.append(" SupplyRef:").append( this.getSupply_Reference() );
    sb.append(" SupplyLineRef:").append( this.getSupply_Line_Reference() );
    sb.append(" Tracked:").append( this.isTracked() );
    sb.append(" AcrossAllTag:").append( this.isAcrossAllTag() );

    sb.append("]");

    return sb.toString();
  }

  /**
   * @return the procurementPlacedSupply
   */
  public boolean isProcurementPlacedSupply() {
    return procurementPlacedSupply;
  }
  /**
   * @param procurementPlacedSupply the procurementPlacedSupply to set
   */
  public void setProcurementPlacedSupply(boolean procurementPlacedSupply) {
    this.procurementPlacedSupply = procurementPlacedSupply;
  }
  public void setNoOfRelationShips(int noOfRelationShip) {
    this.noOfOrganizationalRelationShip = noOfRelationShip;    
  }
  public int getNoOfRelationShips() {
    return noOfOrganizationalRelationShip;
  }

  public double getTotalQty() {
    return dTotalQty;
  }
  public void setTotalQty(double dTotalQty) {
    this.dTotalQty=dTotalQty;
  }

  /**
   * Get the supply quantity that is allocated to Caller Organization
   */

  public double getSupplyQtyAllocatedToCallerOrg(String sCallerOrg) {

    //If the specified caller organization is an alternate org then only those
    //allocations which originated at the caller organization should be considered.

    double dQuantity = getQuantity();
    // If the item's organisation is the caller, the full quantity is returned. Otherwise quantity
    // matched to demands from other organisations is deducted. For example, quantity 50 with 10
    // matched for the caller and 15 for another organisation gives 35. getInvItem must be set
    // beforehand.
    if(YFCUtils.equals(getInvItem().getOrganization_Code(), sCallerOrg) ) {
      return dQuantity;
    }
    
    // Only non-test matches are in this list, so test-run assignments do not reduce the result.
    List matchStructsList = this.colMatchedDemand;
    int size = matchStructsList.size();
    double matchedQuantity = 0;
    for ( int i=0; i<size; i++ ) {
      YFSInventoryMatchStruct oMatch = (YFSInventoryMatchStruct)matchStructsList.get(i);
      if (!YFCUtils.equals(sCallerOrg,oMatch.oMatchedDemand.getInvItem().getOrganization_Code())) {
        matchedQuantity += oMatch.dQuantity;
      }
    }
    return dQuantity - matchedQuantity;
  }

  public void setSavedOrganizationCode(String savedOrgCode){
    this.sSavedOrgCode = savedOrgCode;
  }
  public String getSavedOrganizationCode(){
    return this.sSavedOrgCode;
  }

  protected void loadinventory_Item() {

    //Perform a smart reload here
    YFS_Inventory_Item item = null;
    // Item id and organisation code must be non-empty, while unit of measure and product class
    // only need to be non-null, so empty strings for those two still count.
    boolean hasUK = !YFCCommon.isVoid(getItem_Id() )&&
										(getUom() != null) &&
										(getProduct_Class() != null)   &&
										!YFCCommon.isVoid(getOrganization_Code());
    boolean hasPK = !YFCCommon.isVoid(getInventory_Item_Key());
    // With both the key and the unique attributes present, the item is built in memory from this
    // record's values without any lookup. The key alone or the attributes alone go through the
    // context's inventory cache, and having neither sets a null item.
    if (hasPK && hasUK) {
        item = YFS_Inventory_Item.newInstance();
        item.setInventory_Item_Key(getInventory_Item_Key());
        item.setItem_Id(getItem_Id());
        item.setUom(getUom());
        item.setProduct_Class(getProduct_Class());
        item.setOrganization_Code(getOrganization_Code());
        // Marking the built item as not new keeps it from being treated as a record to insert.
        item.setNewRecord(false);
    } else if (hasPK) {
      item = INVFactory.getCache((YFSContext)getDBContext()).getInventoryItem((YFSContext)getDBContext(), getInventory_Item_Key() );
    } else {
      if (hasUK) {
          item = INVFactory.getCache((YFSContext)getDBContext()).getInventoryItem( (YFSContext)getDBContext(), getItem_Id(), getUom(), getProduct_Class(), getOrganization_Code() );
      }
    }
    setInventory_Item(item);
  }

  /**
   * This method will compute a unique hashcode. Any variation in the fields
   * that make the supply unique will result in different hashcode
   */
  public String getUniqueHashCode() {
    // Concatenates thirteen identifying fields, each followed by a pipe, so two supplies differing
    // in any of them produce different strings. Null values appear as the text null and dates use
    // their string form.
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

  public void getInventoryItemXML(YFCElement retVal,
      YFCElement template) {
      // Nothing is appended when the supply has no inventory item.
      if( this.getInventory_Item() == null ) {
          return;
      }
      
      YFCElement tempElement = null;
      if ( template==null ) {
          // A null template is replaced by a default asking only for ItemID and UnitOfMeasure.
          tempElement = YFCDocument.createDocument("InventoryItem").
              getDocumentElement();
          tempElement.setAttribute("ItemID", "");
          tempElement.setAttribute("UnitOfMeasure", "");
      }
      else {
          tempElement = template;
      }
      YFCElement child = getInventory_Item().getXML(retVal.getOwnerDocument(),
          tempElement, "InventoryItem");

      retVal.appendChild(child);
  }

  public void setIsTrackedAgainstVelocity(boolean b) {
    bTrackAgainstVelocity = b;
  }
  
  public boolean isTrackedAgainstVelocity() {
    return bTrackAgainstVelocity;
  }
  
  public Map<String, Object> getOriginalValueMap() {
	// Old values of Quantity and Modifyts are reread on every call and overwrite the previous
	// entries in the shared map.
	Double dQuantity = (Double)getOldValue("", "Quantity");
	YTimestamp tModifyts=(YTimestamp)getOldValue("","Modifyts");
	if(orginalValueMap == null)
		orginalValueMap = new HashMap<String, Object>();
	orginalValueMap.put("Quantity",dQuantity);
	orginalValueMap.put("Modifyts",tModifyts);
	return orginalValueMap;
  }
  
  @Override
  public void beforeInsert(){
	  // The parent hook runs first, then the item attribute defaults are filled.
	  super.beforeInsert();
	  beforeInsertOrUpdate();
  }
  
  @Override
  public void beforeUpdate() {
	  // Updates apply the same defaulting, though it only acts on new records.
	  super.beforeUpdate();
	  beforeInsertOrUpdate();
  }
  
  public void beforeInsertOrUpdate(){
	  // For new records, fill missing item attributes from the inventory item
	  if (isNewRecord()) {
		  if (YFCCommon.isVoid(getItem_Id()))
			  setItem_Id(getInventory_Item().getItem_Id());
		  if (null == getUom())
			  setUom(getInventory_Item().getUom());
		  if (null == getProduct_Class())
			  setProduct_Class(getInventory_Item().getProduct_Class());
		  if (YFCCommon.isVoid(getOrganization_Code()))
			  setOrganization_Code(getInventory_Item().getOrganization_Code());
	   }
  }

@Override
public void setSafetyQty(double safetyQty) {
	// The safety quantity is only stored here; none of the availability calculations in this class
	// subtract it.
	this.safetyQty=safetyQty;
}

@Override
public double getSafetyQty() {
	return this.safetyQty;
}
}
