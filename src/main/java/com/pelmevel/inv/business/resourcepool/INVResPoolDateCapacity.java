/*
 * Holds one resource pool's capacity for a single date and time window, and is meant to be used
 * once a resource pool has been set, since most methods read it. Capacity figures live in
 * INVCapacity objects, created lazily and keyed by the pool's UOM type, and nearly every capacity
 * getter and setter just delegates to the one for the given UOM. assignQty passes each consumption
 * up the parent chain and shares the solver problem with parents. Prev/next links chain
 * neighbouring slots, start and end timestamps are worked out lazily, and a slot whose end time is
 * before its start time runs past midnight.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.omp.promising.YFSPromiseResourcePoolAvail;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.solver.YCPSlvProblem;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCTimeZone;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class INVResPoolDateCapacity implements YFSPromiseResourcePoolAvail {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(INVResPoolDateCapacity.class);

  private YFS_Res_Pool resourcePool=null;
  private YFS_Service_Slot serviceSlot=null;
  private YFS_Service_Resource serviceResource=null;
  /**
   * The date capacity that assignQty forwards each assigned quantity to; null at the top of the
   * chain.
   */
  private INVResPoolDateCapacity parentSlot=null;
  
  private YDate oDate=null;
  /**
   * The value 1 means a working day for isWorkingDay, and applyAnotherDateCapacity raises it to 1;
   * no other value is interpreted here.
   */
  private int iType;
  private YTime oStartTime=null;
  private YTime oEndTime=null;
  /**
   * Built once by getKey and then reused, so start time, end time, capacity reference and service
   * resource key should be set before the first getKey call.
   */
  private String key = null;
  private List listConsumptionDetailKeysCompensated = new ArrayList();

  /**
   * Both timestamps stay null until resetTimestamps runs, which the getters trigger on first use.
   */
  private YTimestamp startTimeStamp = null;
  private YTimestamp endTimeStamp = null;
  private String capacityReference = "";
  /**
   * Null until setColServiceRequestIds supplies a list; addColServiceRequestIds adds to whatever
   * list was supplied.
   */
  private List colServiceRequestIds = null;
  private List colTimeBreakUpList = new ArrayList();
  
  private boolean isPreferred = false;
  private boolean bConsiderSupplementalCapacity = false;
  private String sServiceResourceKey="";
  
  private boolean bHasStartTimeChanged=false;

  /**
   * Maps a UOM type (from the pool's getCapacityUOMType) to its INVCapacity, so UOMs of the same
   * type share figures.
   */
  private Map mCapacityMap = new HashMap();
  
  private INVResPoolDateCapacity oPrevDateCap = null;
  private INVResPoolDateCapacity oNextDateCap = null;

  /**
   * Set and read by callers only; nothing in this class uses it in a calculation.
   */
  private double dConsumptionQtyToCarryOver = 0.0;

  private boolean bCapacityLockedSuccessfully = false;
  private boolean bIsEffectiveDateRangeConfigured = false;

  public boolean isCapacityLockedSuccessfully() {
    return bCapacityLockedSuccessfully;
  }

  public void setCapacityLockedSuccessfully(boolean bLocked) {
    bCapacityLockedSuccessfully = bLocked;
  }

  public void setIsEffectiveDateRangeConfigured(boolean bConfigured) {
    bIsEffectiveDateRangeConfigured = bConfigured;
  }

  public INVResPoolDateCapacity() {

  }

  public INVResPoolDateCapacity(YDate oInDate) {
    oDate = oInDate;
  }

  public void setDate(YDate oInDate) {
    oDate = oInDate;
  }

  public YDate getDate() {
    return oDate;
  }

  public void setType(int iInType) {
    iType = iInType;
  }

  public int getType() {
    return iType;
  }

  /**
   * Only type 1 counts as a working day; every other value, including the default 0, does not.
   */
  public boolean isWorkingDay() {
    if (iType == 1) {
      return true;
    }
    return false;
  }

  public void setStartTime(YTime oInTime) {
    oStartTime = YTime.newTime(oInTime);
  }

  public YTime getStartTime() {
    return oStartTime;
  }

  public void setEndTime(YTime oInTime) {
    oEndTime =  YTime.newTime(oInTime);
  }

  public YTime getEndTime() {
    return oEndTime;
  }

  public void setIsCapacityOverridden(boolean bInBool, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setIsCapacityOverridden(bInBool);
  }

  public boolean isCapacityOverridden(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).isCapacityOverridden();
  }

  public void setOverrideReason(String sReason, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setOverrideReason(sReason);
  }
  public String getOverrideReason(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getOverrideReason();
  }

  public void setComputedResourceLevelCapacity(double dComputedCapacity) {
    getINVCapacity(getResourcePool().getCapacity_Uom()).setComputedResourceLevelCapacity(dComputedCapacity);
  }

  /**
   * Looks up by UOM type rather than UOM, so if two UOMs map to the same type, the second caller
   * gets the INVCapacity created for the first one's UOM. Needs the resource pool set, because it
   * reads the type and the DB context from it.
   */
  private INVCapacity getINVCapacity(String sCapacityUOM) {
    
    String sUOMType = getResourcePool().getCapacityUOMType(sCapacityUOM);
    if(mCapacityMap.containsKey(sUOMType)) {
      return (INVCapacity)mCapacityMap.get(sUOMType);
    }
    if(cat.isDebugEnabled()) {
      cat.debug("Putting new record in mCapacityMap for UomType=%s", sUOMType);
    }
    // The new INVCapacity gets a reference back to this date capacity and the UOM that first asked
    // for it.
    INVCapacity oCapacity = new INVCapacity((YFSContext)getResourcePool().getDBContext(), this, sCapacityUOM);
    mCapacityMap.put(sUOMType, oCapacity);
    return oCapacity;
  }
  
  public void setStdCapacity(double dInCap, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setStdCapacity(dInCap, sCapacityUOM);
  }

  public double getStdCapacity(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getStdCapacity(sCapacityUOM);
  }

  public void setSupplCapacity(double dInSupplCap, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setSupplCapacity(dInSupplCap, sCapacityUOM);
  }

  public double getSupplCapacity(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getSupplCapacity(sCapacityUOM);
  }
  
  public void setCapacity(double dInCap, String sCapacityUOM) {
    
    getINVCapacity(sCapacityUOM).setCapacity(dInCap, sCapacityUOM);
  }

  public double getCapacity(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getCapacity(sCapacityUOM);
  }

  public void setAllocatedConsumption(double dInConsumption, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setAllocatedConsumption(dInConsumption, sCapacityUOM);
  }

  public double getAllocatedConsumption(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getAllocatedConsumption(sCapacityUOM);
  }
  
  public void setAllocatedNonoverriddenConsumption(double dInConsumption, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setAllocatedNonoverriddenConsumption(dInConsumption, sCapacityUOM);
  }

  public double getAllocatedNonoverriddenConsumption(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getAllocatedNonoverriddenConsumption(sCapacityUOM);
  }
  
  public void setConsumptionFromChildren(double dCon, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setConsumptionFromChildren(dCon, sCapacityUOM);
  }

  public double getConsumptionFromChildren(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getConsumptionFromChildren(sCapacityUOM);
  }

  public double getResourceAvailableCapacity(String sCapacityUOM) {
	return getINVCapacity(sCapacityUOM).getResourceAvailableCapacity(sCapacityUOM);
  }
  public void setResourceAvailableCapacity(double dCapacity, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setResourceAvailableCapacity(dCapacity, sCapacityUOM);
  }

  /**
   * Overloads without a UOM use the pool's default capacity UOM.
   */
  public void setAdjacentCapacity(double dCapacity) {
	  setAdjacentCapacity(dCapacity, getResourcePool().getCapacity_Uom());
  }  
  
  public void setAdjacentCapacity(double dCapacity, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setAdjacentCapacity(dCapacity, sCapacityUOM);
  }

  public void addToAdjacentCapacity(double dCapacity) {
	  addToAdjacentCapacity(dCapacity, getResourcePool().getCapacity_Uom());
  }
  
  /**
   * Read-then-write on the stored value: an adjacent capacity of 5 plus 3 is stored as 8.
   */
  public void addToAdjacentCapacity(double dCapacity, String sCapacityUOM) {
    double curAdj = getAdjacentCapacity(sCapacityUOM);
    setAdjacentCapacity(curAdj + dCapacity, sCapacityUOM);
  }
  
  public void setGapCapacity (double capacity, String sCapacityUOM) {
	  getINVCapacity(sCapacityUOM).setGapCapacity(capacity);
  }

  /**
   * Same read-then-write pattern for gap capacity: a gap of 2 plus 1.5 is stored as 3.5.
   */
  public void addGapCapacity (double capacityToAdd, String sCapacityUOM) {
	  double orig = getGapCapacity(sCapacityUOM);
	  setGapCapacity(orig + capacityToAdd, sCapacityUOM);
  }

  public void setGapCapacity (double capacity) {
	  setGapCapacity(capacity, getResourcePool().getCapacity_Uom());
  }

  public double getGapCapacity (String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getGapCapacity();
  }

  public double getAdjacentCapacity() {
	  return getAdjacentCapacity(getResourcePool().getCapacity_Uom());
  }  
  
  public double getAdjacentCapacity(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getAdjacentCapacity(sCapacityUOM);
  }

  public double getStdSupplCapacity(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getStdSupplCapacity(sCapacityUOM);
  }

  public void setStdSupplCapacity(double stdSupplCapacity, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setStdSupplCapacity(stdSupplCapacity, sCapacityUOM);
  }

  public double getParentSlotAvailability(String sCapacityUOM) {
    return getINVCapacity(sCapacityUOM).getParentSlotAvailability(sCapacityUOM);
  }

  public void setParentSlotAvailability(double dAvail, String sCapacityUOM) {
    getINVCapacity(sCapacityUOM).setParentSlotAvailability(dAvail, sCapacityUOM);
  }

  public double getAvailability(String sCapacityUOM) {
	  return getINVCapacity(sCapacityUOM).getAvailability(sCapacityUOM);
  }

  public double getAvailableQty() {
	  return getAvailableQty(getResourcePool().getCapacity_Uom());
  }
  
  public double getAvailableQty(String sCapacityUOM) {
	  return getINVCapacity(sCapacityUOM).getAvailableQty(sCapacityUOM);
  }

  /**
   * Stores the value as a precalculated availability on the INVCapacity, not as a plain available
   * quantity.
   */
  public void setAvailableQty(double dAvail, String sCapacityUOM) {
	  getINVCapacity(sCapacityUOM).setPreCalculatedCapacityAvailability(dAvail);
  }

  public void setPreCalculatedCapacityUsed(boolean bUsePreCalculatedCapacity, String sCapacityUOM) {
	  getINVCapacity(sCapacityUOM).setPreCalculatedCapacityUsed(bUsePreCalculatedCapacity);
  }
  
  public double getRawAvailableQty(boolean bIgnoreOverriddenConsumptions) {
	  return getRawAvailableQty(bIgnoreOverriddenConsumptions, getResourcePool().getCapacity_Uom());
  }
  
  /**
   * Availability before any other adjustment, clamped at zero: capacity 10 with consumption 4
   * gives 6, and capacity 10 with consumption 12 gives 0. The flag picks whether to subtract only
   * non-overridden consumption or all allocated consumption.
   */
  public double getRawAvailableQty(boolean bIgnoreOverriddenConsumptions, String sCapacityUOM){

	  double dCapacity = getCapacity(sCapacityUOM);
	  double dConsumed = 0.0d;
  	if (bIgnoreOverriddenConsumptions){
  		dConsumed = getAllocatedNonoverriddenConsumption(sCapacityUOM);
  	} else {
  		dConsumed = getAllocatedConsumption(sCapacityUOM);
  	}
	  return Math.max(0.0, (dCapacity - dConsumed));
  }
  
  public YFCElement getXML(YFCDocument doc, YFCElement template) {
    return getXML(doc, template, "Date");
  }
  
  public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
    YFCElement retVal=doc.createElement(elementName);
    this.appendXML(retVal, template);
    return retVal;
  }
  
  /**
   * A null template writes every attribute; otherwise only the attributes the template names are
   * written. One Date child is added per capacity UOM of the pool.
   */
  public void appendXML(YFCElement retVal, YFCElement template) {
	  YFCElement eDate = retVal.createChild("Date");

	  if(template == null || template.hasAttribute("Date"))
	        eDate.setDateAttribute("Date",getDate());
	      if(template == null || template.hasAttribute("IsWorkingDay"))
	        {
	        	if(isWorkingDay()) {
	        		eDate.setAttribute("IsWorkingDay", "Y");
	        	} else {
	        		eDate.setAttribute("IsWorkingDay", "N");
	        	}
	        }
	      if(template == null || template.hasAttribute("StartTime"))
	        eDate.setTimeAttribute("StartTime",getStartTime());
	      if(template == null || template.hasAttribute("EndTime"))
	        eDate.setTimeAttribute("EndTime",getEndTime());
	      if(template == null || template.hasAttribute("DayOfWeek"))
	    	    eDate.setIntAttribute("DayOfWeek", getDate().getDayOfWeek());
	      if(template == null || template.hasAttribute("DayOfMonth"))
	    	    eDate.setIntAttribute("DayOfMonth", getDate().getDayOfMonth());

	      // With an empty UOM list, the single Date element carries only the date attributes
	      // written above.
	      for (Iterator iter = getResourcePool().getCapacityUOMList().iterator(); iter.hasNext();) {
			String sCurrentUom = (String) iter.next();

			getINVCapacity(sCurrentUom).appendXML(eDate, template);
			// Each UOM's Date element gets its own copy of the pool XML, shaped by the template's
			// AssignedToResourcePool child if there is one.
			if(template == null || template.getChildElement("AssignedToResourcePool") != null ) {
			      YFCElement assignedToPoolTemplateElem = null;
			      if(template != null) {
			    	  assignedToPoolTemplateElem = template.getChildElement("AssignedToResourcePool");
			      }

				YFCElement assignedToPoolElem = getResourcePool().getXML(
						eDate.getOwnerDocument(), assignedToPoolTemplateElem,
						"AssignedToResourcePool");
				eDate.appendChild(assignedToPoolElem);
			}
			// The next UOM's Date sibling starts with a copy of the current element's attributes,
			// so the date fields repeat on every element. For example, two UOMs give two Date
			// children with the same Date and DayOfWeek.
			if (iter.hasNext()) {
				YFCElement eNewDate = retVal.createChild("Date");
				eNewDate.setAttributes(eDate.getAttributes());
				eDate = eNewDate;
			}
		}

  }

  /**
   * Each of these three pool accessors returns null when no resource pool is set.
   */
  public String getNode_Key() {
    if (resourcePool != null)
    {
      return resourcePool.getNode_Key();
    }
    return null;
  }

  public String getOrganization_Code() {
    if (resourcePool != null)
    {
      return resourcePool.getProvider_Organization_Code();
    }
    return null;
  }

  public String getResource_Pool_Key() {
    if (resourcePool != null)
    {
      return resourcePool.getResource_Pool_Key();
    }
    return null;
  }

  /**
   * Only the exact value "Y" marks the pool as constrained; null or any other value counts as
   * unconstrained.
   */
  public boolean isUnconstrained() {
    if(YFCUtils.equals("Y", getResourcePool().getCapacity_Info_Available())) {
      return false;
    }
    return true;
  }

  public void assignQty(double d) {
	 assignQty(d, getResourcePool().getCapacity_Uom());
  }
  
  /**
   * A zero quantity is ignored entirely. Otherwise the quantity is booked on this slot's
   * INVCapacity and then, recursively, on every ancestor, so a slot with a parent and a
   * grandparent adds d at all three levels.
   */
  public void assignQty(double d, String sCapacityUOM) {
    if(d != 0.0) {
      getINVCapacity(sCapacityUOM).assignQty(d, sCapacityUOM);
      if(!YFCObject.isNull(getParent())) {
        // A parent with no solver problem yet is given this slot's problem before the assignment
        // is forwarded, so the whole chain registers with the same problem.
        if(getParent().getProblemFromSolverVariable() == null ) {
          getParent().addProblemToSolverVariables(this.getProblemFromSolverVariable());
        }
        getParent().assignQty(d, sCapacityUOM);
      }
    }
  }

  public void setCapacity(double dInCap) {
	  setCapacity(dInCap, getResourcePool().getCapacity_Uom());
  }
  
  public void setParent(INVResPoolDateCapacity oParentDateCap) {
    parentSlot=oParentDateCap;
  }
  
  public INVResPoolDateCapacity getParent() {
    return parentSlot;
  }
  
  public YFS_Res_Pool getResourcePool() {
    return resourcePool;
  }
  public YFS_Service_Slot getServiceSlot() {
    return serviceSlot;
  }
  public YFS_Service_Resource getServiceResource() {
    return serviceResource;
  }
  
  public void setResourcePool(YFS_Res_Pool pool) {
    this.resourcePool=pool;
  }
  
  public void setServiceSlot(YFS_Service_Slot slot) {
    this.serviceSlot=slot;
  }
  
  public void setServiceResource(YFS_Service_Resource srvRes) {
    this.serviceResource=srvRes;
  }

  /**
   * The listener must be a YCPSlvProblem, or the cast throws. It is registered only on the
   * INVCapacity objects that exist now; ones created later by getINVCapacity do not receive it.
   */
  public void addProblemToSolverVariables(PropertyChangeListener oListener) {
    YCPSlvProblem oProblem = (YCPSlvProblem) oListener;
    Iterator oIter = mCapacityMap.values().iterator();
    while(oIter.hasNext()) {
      INVCapacity oCapacity = (INVCapacity)oIter.next();
      oCapacity.addProblemToSolverVariables(oProblem);
    }
  }
  
  /**
   * Takes the problem from whichever INVCapacity the HashMap yields first, and returns null when
   * no capacity has been created yet.
   */
  public YCPSlvProblem getProblemFromSolverVariable() {
    Iterator oIter = mCapacityMap.values().iterator();
    if(oIter.hasNext()) {
      INVCapacity oCapacity = (INVCapacity)oIter.next();
      return oCapacity.getProblemFromSolverVariable();
    }
    return null;
  }

  /**
   * Needs the date, both times and the resource pool set. An end time before the start time is
   * placed on the next day; for example, 22:00 to 06:00 on day D becomes D 22:00 to D+1 06:00.
   * Both values are then converted with the pool's timezone.
   */
  public void resetTimestamps() {
    startTimeStamp = YTimestamp.newTimestamp(oDate, oStartTime);
    if(oEndTime.lt(oStartTime)) {
    	YDate nextDay = YDate.newDate(oDate, 1);
    	endTimeStamp = YTimestamp.newTimestamp(nextDay, oEndTime);
    } else {
    	endTimeStamp = YTimestamp.newTimestamp(oDate, oEndTime);
    }
    
    startTimeStamp = YFCTimeZone.getInstallTimestamp(startTimeStamp, resourcePool.getTimezone());
    endTimeStamp = YFCTimeZone.getInstallTimestamp(endTimeStamp, resourcePool.getTimezone());
  }

  /**
   * Computed lazily; later changes to the date or times are not reflected until resetTimestamps is
   * called again.
   */
  public YTimestamp getStartTimestamp() {
    if(startTimeStamp == null) {
      resetTimestamps();
    }
    return startTimeStamp;
  }

  public YTimestamp getEndTimestamp() {
    if(endTimeStamp == null) {
      resetTimestamps();
    }
    return endTimeStamp;
  }

  /**
   * Null is stored as an empty string, so getKey can call trim without a null check.
   */
  public void setCapacityReference(String capRef) {
    capacityReference = capRef;
    if(capRef == null) {
    	capacityReference = "";
    }
  }

  public String getCapacityReference() {
    return capacityReference;
  }
  
  public void setColServiceRequestIds(List col) {
    colServiceRequestIds = col;
  }
  public void addColServiceRequestIds(String sServiceRequestId) {
    colServiceRequestIds.add(sServiceRequestId);
  }

  public List getColServiceRequests() {
    return colServiceRequestIds;
  }
  
  public Map getCapacityMap() {
    return mCapacityMap;
  }
  
  /**
   * Adds the other slot's capacity, allocated consumption, resource availability and parent-slot
   * availability to this slot for each UOM of this slot's pool. A non-working other slot never
   * turns this one into a non-working day.
   */
  public void applyAnotherDateCapacity(INVResPoolDateCapacity oInCap) {
    Iterator oIter = getResourcePool().getCapacityUOMList().iterator();
    
    while(oIter.hasNext()) {
      String sCapacityUOM = (String)oIter.next();
      setCapacity(getCapacity(sCapacityUOM) + oInCap.getCapacity(sCapacityUOM), sCapacityUOM);
      setAllocatedConsumption(getAllocatedConsumption(sCapacityUOM) + oInCap.getAllocatedConsumption(sCapacityUOM), sCapacityUOM);
      setResourceAvailableCapacity(getResourceAvailableCapacity(sCapacityUOM) + oInCap.getResourceAvailableCapacity(sCapacityUOM), sCapacityUOM);
      setParentSlotAvailability(getParentSlotAvailability(sCapacityUOM) + oInCap.getParentSlotAvailability(sCapacityUOM), sCapacityUOM);
    }
    if(oInCap.isWorkingDay()) {
      iType = 1;
    }
  }
  
  public List getColTimeBreakUpList() {
    return colTimeBreakUpList;
  }
  
  /**
   * The four parts are joined with "|" and cached, so two slots with the same times, reference and
   * service resource key get equal keys.
   */
  public String getKey() {
    if (key == null) {
    	key = getStartTime().getString() + "|" + getEndTime().getString() + "|" + getCapacityReference().trim()+"|"+getServiceResourceKey().trim();
    }
    return key;
  }

  /**
   * Equal start and end times do not count as crossing midnight.
   */
  public boolean isCrossOver() {
	  if(getEndTime().lt(getStartTime())) {
		  return true;
	  }
	  return false;

  }
  
  public void setIsPreferred(boolean b) {
    isPreferred = b;
  }
  
  public boolean isPreferred() {
    return isPreferred;
  }
  
  public boolean isConsiderSupplementalCapacity() {
	return bConsiderSupplementalCapacity;
  }

  public void setConsiderSupplementalCapacity(boolean considerSupplementalCapacity) {
	bConsiderSupplementalCapacity = considerSupplementalCapacity;
  }

  /**
   * Only time breakups flagged unavailable are written; with none, the returned UnavailableSlots
   * element is empty.
   */
  public YFCElement getUnavailableSlotsXML(YFCDocument doc, YFCElement templateUnavailableSlots) {
    YFCElement eUnavailableSlotsElem = doc.createElement("UnavailableSlots");
    YFCElement eUnavailableSlotElem = null;
    YFCElement templateUnavailableSlot = templateUnavailableSlots != null ? templateUnavailableSlots.getChildElement("UnavailableSlot", true) : null;
    
    for (Iterator i = colTimeBreakUpList.iterator(); i.hasNext();) {
      INVTimeBreakup oTimeBreakup = (INVTimeBreakup)i.next();
      if(oTimeBreakup.isUnavailable()) {
          eUnavailableSlotElem = oTimeBreakup.getXML(eUnavailableSlotsElem.getOwnerDocument(), templateUnavailableSlot, "UnavailableSlot");
          eUnavailableSlotsElem.appendChild(eUnavailableSlotElem);
      }
    }
    return eUnavailableSlotsElem;
  }

  /**
   * Null is stored as an empty string, the same way as the capacity reference.
   */
  public void setServiceResourceKey(String sSrvcResKey) {
	sServiceResourceKey=sSrvcResKey;
	if(sServiceResourceKey == null) {
		sServiceResourceKey = "";
	}
  }

  public String getServiceResourceKey() {
	return sServiceResourceKey;
  }
  
  public boolean getHasStartTimeChanged() {
	  return bHasStartTimeChanged;
  }

  public void setHasStartTimeChanged(boolean b) {
	  bHasStartTimeChanged = b;
  }
  

  public INVResPoolDateCapacity getNextDateCap() {
	return oNextDateCap;
  }

  /**
   * The identity check stops the mutual setter calls: a.setNextDateCap(b) sets a's link, calls
   * b.setPrevDateCap(a), which calls a.setNextDateCap(b) again, and that call returns at once.
   * Passing null clears only this side and leaves the old neighbour's back link as it was.
   */
  public void setNextDateCap(INVResPoolDateCapacity nextDateCap) {
	  if(oNextDateCap == nextDateCap) {
		  return;
	  }
	  
    oNextDateCap = nextDateCap;
    if(nextDateCap != null) {
    	nextDateCap.setPrevDateCap(this);
    }
  }

  public INVResPoolDateCapacity getPrevDateCap() {
	return oPrevDateCap;
  }

  /**
   * Mirror of setNextDateCap, with the same identity check ending the recursion.
   */
  public void setPrevDateCap(INVResPoolDateCapacity prevDateCap) {
	  
	  if(oPrevDateCap == prevDateCap) {
		  return;
	  }
	  
	oPrevDateCap = prevDateCap;
	if(prevDateCap != null) {
		prevDateCap.setNextDateCap(this);
	}
  }


  public double getConsumptionQtyToCarryOver() {
	return dConsumptionQtyToCarryOver;
  }

  /**
   * The amount of capacity to carry to next date from the previous date.
   */
  public void setConsumptionQtyToCarryOver(double consumptionQtyToCarryOver) 
  {
	dConsumptionQtyToCarryOver = consumptionQtyToCarryOver;
  }
  
  /**
   * Returns the number of minutes between this slot's end time and next slot's start time.
   */
  public double getMinutesBetweenNextSlot()
  {
	  if(getNextDateCap() != null) 
	  {
		  // Uses only times of day, so a negative gap is read as crossing midnight. For example,
		  // an end at 22:00 and a next start at 06:00 give (21600 - 79200) / 60 = -960, which
		  // becomes 480 minutes. With no next slot, the result is 0.
		  double dDiffMin = (getNextDateCap().getStartTime().getSecondsPastMidNight() - getEndTime().getSecondsPastMidNight()) / 60.0;
		  if (YFCDoubleUtils.lessThan(dDiffMin, 0.0))
		  {
			  return dDiffMin + (24 * 60);			  
		  }
		  return dDiffMin;
	  }
	  
	  return 0.0;
  }
  
  /**
   * Set and read by callers only; nothing in this class uses it in a calculation.
   */
  private double dTimeGoingOverNonworkingShiftInMinutes = 0.0;

/**
 * Returns the number of minutes that the capacity is allowed to go over this slot but still be applied to this slot. 
 */
public double getTimeGoingOverNonworkingShiftInMinutes() 
{
	return dTimeGoingOverNonworkingShiftInMinutes;
}

public void setTimeGoingOverNonworkingShiftInMinutes(double minutesAllowedToGoOver) 
	{
		dTimeGoingOverNonworkingShiftInMinutes = minutesAllowedToGoOver;
	}
  
public List getConsumptionDetailKeysCompensatedList()
{
	return listConsumptionDetailKeysCompensated;
}

  private boolean isTimeBreakupMatchingDateCapacity(INVTimeBreakup oTimeStruct){
	//A date capacity that does not cross midnight cannot contain a breakup that does
	  if(!isCrossOver()){
		  if(oTimeStruct.isCrossOverMidnight()){
			  return false;
		  }
	  }
	  
	  // The slot's end is moved to the next day when it crosses midnight, so 22:00 to 06:00 on D
	  // covers D 22:00 through D+1 06:00.
	  YTimestamp tsDateCapStart = YTimestamp.newTimestamp(getDate(), getStartTime());
	  YTimestamp tsDateCapEnd = YTimestamp.newTimestamp(getDate(), getEndTime());
	  if(isCrossOver()){
		  tsDateCapEnd.changeDate(1);
	  }
	  
	  
	  // The breakup's start and end are both built on the breakup's own date, without any next-day
	  // shift.
	  YTimestamp tsTimeStructStart = YTimestamp.newTimestamp(oTimeStruct.getDate(), oTimeStruct.getStartTime());
	  YTimestamp tsTimeStructEnd = YTimestamp.newTimestamp(oTimeStruct.getDate(), oTimeStruct.getEndTime());
	  
	  // The breakup matches only if it starts no earlier than the slot and ends no later than it.
	  if(YFCDateUtils.GTE(tsTimeStructStart, tsDateCapStart, true)
			  && YFCDateUtils.LTE(tsTimeStructEnd, tsDateCapEnd, true)){
		  return true;
	  }
	  
	  return false;
  }
}
