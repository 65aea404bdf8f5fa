/*
 * Adapts a stored day-of-week capacity row of a resource pool slot, holding regular and
 * supplemental capacity for each weekday. The capacity getters pick the column for a date's
 * weekday. On output it marks whether the row's times match a service slot of the pool's slot
 * group, and converts time capacities into work days when the pool transacts in work days. On
 * input it first normalizes capacity values to the pool's UOM, then converts from work days,
 * before the base readXML. Writes reject negative capacity first.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ysc.business.resourceplanning.YSCResourcePlanningCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFS_Res_Pool_Dow_CapctyImpl extends YFS_Res_Pool_Dow_Capcty implements INVConstants {
	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Res_Pool_Std_Capacity_PeriodImpl.class);
	
	public double getCapacityForDay(YDate oDate) {
		// Days run 1 for Sunday through 7 for Saturday; a Wednesday gives 4 and so the Wednesday
		// column. Any value outside 1 to 7 returns 0.0.
		int iDayOfWeek = oDate.getDayOfWeek();
		double dRetVal = 0.0;
		if(iDayOfWeek == 2) {
			dRetVal =  getMonday_Capacity();
		}else if(iDayOfWeek == 3) {
			dRetVal =  getTuesday_Capacity();
		}else if(iDayOfWeek == 4) {
			dRetVal =  getWednesday_Capacity();
		}else if(iDayOfWeek == 5) {
			dRetVal =  getThursday_Capacity();
		}else if(iDayOfWeek == 6) {
			dRetVal =  getFriday_Capacity();
		}else if(iDayOfWeek == 7) {
			dRetVal =  getSaturday_Capacity();
		}else if(iDayOfWeek == 1) {
			dRetVal =  getSunday_Capacity();
		} 
		return dRetVal;
	}
	
	
	public double getSupplCapacityForDay(YDate oDate) {
		// Uses the same weekday numbering as getCapacityForDay, but reads the supplemental
		// columns.
		int iDayOfWeek = oDate.getDayOfWeek();
		double dRetVal = 0.0;
		if(iDayOfWeek == 2) {
			dRetVal =  getMonday_Suppl_Capacity();
		}else if(iDayOfWeek == 3) {
			dRetVal =  getTuesday_Suppl_Capacity();
		}else if(iDayOfWeek == 4) {
			dRetVal =  getWednesday_Suppl_Capacity();
		}else if(iDayOfWeek == 5) {
			dRetVal =  getThursday_Suppl_Capacity();
		}else if(iDayOfWeek == 6) {
			dRetVal =  getFriday_Suppl_Capacity();
		}else if(iDayOfWeek == 7) {
			dRetVal =  getSaturday_Suppl_Capacity();
		}else if(iDayOfWeek == 1) {
			dRetVal =  getSunday_Suppl_Capacity();
		} 
		return dRetVal;
	}
	
	
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
	// Defaults to undefined; it stays "Y" when there is no slot group, no slot list, or no slot
	// matching this row.
	setUndefinedSlot("Y");
	YFS_Service_Slot_Group oServSlotGrp =  getCapacityPerSlot().getResourcePool().getServiceSlotGroup();
	YFCElement element;
	if(oServSlotGrp != null) {
		List lInServSlot = oServSlotGrp.getServiceSlotList();
		if(lInServSlot!= null) {
			Iterator i = lInServSlot.iterator();
			while(i.hasNext()) {
				YFS_Service_Slot oServSlot  = (YFS_Service_Slot)i.next();
				YTime tStartTime = getStart_Time();
				YTime tEndTime = getEnd_Time();
			// A slot counts only when both start and end times match; the first match sets "N" and
			// stops the search.
			if(tStartTime.equals(oServSlot.getStart_Time()) && tEndTime.equals(oServSlot.getEnd_Time())) {
					setUndefinedSlot("N");
					break; 
				}
			}	
		}		
	}
	// UndefinedSlot is set before the base element is built, so the output carries the value just
	// computed.
	element = super.getXML(doc, template, elementName) ;
	massageOutputXMLForWorkDayConversion(element);
	return element;}
	
	
	private void massageOutputXMLForWorkDayConversion(YFCElement element)
	{
		YFS_Res_Pool oResPool = getCapacityPerSlot().getResourcePool();
		// Converts only when the pool transacts in work days and this row's UOM, or the pool's UOM
		// if its own is void, has type TIME.
		if(oResPool.transactInWorkDay() && 
                isTimeBasedCapacityUom(getUom()))
		{
			Iterator oIter = getCapacityAttributeNames().iterator();
			while(oIter.hasNext())
			{
				String sCapacityXMLName = (String)oIter.next();
				// Missing, empty, zero and negative values are left as they are; only positive
				// capacities are converted.
				if(element.hasAttribute(sCapacityXMLName) && 
                        !YFCObject.isVoid(element.getAttribute(sCapacityXMLName)) &&
                            !YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0))
				{
					YFSContext oCtx = (YFSContext)getDBContext();
					YSCResourcePlanningCommon oResourceCommon = new YSCResourcePlanningCommon();
					double dCapacity = oResourceCommon.convertFromUOMToWorkDay
						(oCtx, oResPool, element.getDoubleAttribute(sCapacityXMLName), getUom());
					element.setAttribute(sCapacityXMLName, dCapacity);
				}
			}
		}
	}
	
	
	public void update(){
		// Validation runs before the base write, so a row with negative capacity reaches neither
		// update nor insert.
		validateNegativeCapacity();	
		super.update();
	}
	
	
	public void insertNoKeyGen(){
		validateNegativeCapacity();	
		super.insertNoKeyGen();
	}
	
	
	private void validateNegativeCapacity(){
		// All fourteen values, seven regular and seven supplemental, are checked. The first
		// negative one throws INV71_8 with the slot times, effective dates, pool id, capacity
		// organization and node key.
		if (YFCDoubleUtils.lessThan(getMonday_Capacity(),0) || 
				YFCDoubleUtils.lessThan(getTuesday_Capacity(),0) || 
				YFCDoubleUtils.lessThan(getWednesday_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getThursday_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getFriday_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getSaturday_Capacity(),0) || 
				YFCDoubleUtils.lessThan(getSunday_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getMonday_Suppl_Capacity(),0) || 
				YFCDoubleUtils.lessThan(getTuesday_Suppl_Capacity(),0) || 
				YFCDoubleUtils.lessThan(getWednesday_Suppl_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getThursday_Suppl_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getFriday_Suppl_Capacity(),0) ||
				YFCDoubleUtils.lessThan(getSaturday_Suppl_Capacity(),0) || 
				YFCDoubleUtils.lessThan(getSunday_Suppl_Capacity(),0)){
			
			YFCException oEx = new YFCException("INV71_8");
			oEx.setAttribute("StartTime", getStart_Time().getString());
			oEx.setAttribute("EndTime", getEnd_Time().getString());
			oEx.setAttribute("EffectiveStartDate", getCapacityPerSlot().getEffective_Start_Date().getString());
			oEx.setAttribute("EffectiveEndDate", getCapacityPerSlot().getEffective_End_Date().getString());
			oEx.setAttribute("ResourcePoolId", getCapacityPerSlot().getResourcePool().getResource_Pool_Id());
			oEx.setAttribute("CapacityOrganizationCode", getCapacityPerSlot().getResourcePool().getCapacity_Organization_Code());
			oEx.setAttribute("Node", getCapacityPerSlot().getResourcePool().getNode_Key());
			throw oEx;
		}		
	}
	
	public String getUom() {
		// A void UOM on the row falls back to the pool's capacity UOM.
		if(YFCCommon.isVoid(super.getUom())) {
			return getCapacityPerSlot().getResourcePool().getCapacity_Uom();
		}
		return super.getUom();
	}
	
	/*
	 * Returns the list of capacity attribute names in string
	 */
	private List getCapacityAttributeNames()
	{
		List oAttrNames = new ArrayList();
		Iterator oIter = 
                getXMLAttributeNames().iterator();
		while(oIter.hasNext())
		{
			String sAttrName = (String)oIter.next();
			// Any attribute name ending in "Capacity" is treated as a capacity value by both
			// conversion passes.
			if(sAttrName.endsWith("Capacity"))
			{
				oAttrNames.add(sAttrName);
			}
		}
		return oAttrNames;
	}

    /*
     * Returns true, if the UOM specified is time based capacity
     * UOM
     */
    private boolean isTimeBasedCapacityUom(String sCapacityUOM)
    {
            // A null or empty UOM is never treated as time based.
            if(!YFCCommon.isVoid(sCapacityUOM))
            {
                    UOMHelper oUOMHelper = new UOMHelper();
                    if(YFCCommon.equals(oUOMHelper.getUOMTypeForUOM((YFSContext)getDBContext(), sCapacityUOM), "TIME"))
                    {
                            return true;
                    }
            }
            return false;
    }
	
	/**
	 * Rewrites the incoming element in place before the base readXML stores it. First, positive
	 * capacities are converted from the incoming UOM to the pool's UOM for that type, and the UOM
	 * attribute is changed to match. Then, for a work-day pool with a TIME UOM, positive values
	 * are converted from work days to that UOM. The second pass reads the rewritten UOM attribute,
	 * so the order of the two passes matters.
	 */
	public YFS_Res_Pool_Dow_Capcty readXML(YFCElement element) {
            YFS_Res_Pool oResPool =
                    getCapacityPerSlot().getResourcePool();
			String sResPoolCapUOM = oResPool.getResPoolUOMForUOM(element.getAttribute("CapacityUnitOfMeasure"));
			// Skipped when the pool has no UOM for that type or the incoming UOM is already the
			// pool's.
			if(!YFCObject.isVoid(sResPoolCapUOM) &&
                    !YFCObject.equals(sResPoolCapUOM, element.getAttribute("CapacityUnitOfMeasure")))
			{
				UOMHelper oUOMHelper = new UOMHelper();
				Iterator oIter = getCapacityAttributeNames().iterator();
				while(oIter.hasNext())
				{
					String sCapacityXMLName = (String)oIter.next();
					if(element.hasAttribute(sCapacityXMLName) && 
                            !YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0))
					{
						double dCapacity = oUOMHelper.convertUOM(element.getAttribute("CapacityUnitOfMeasure"), 
							sResPoolCapUOM, element.getDoubleAttribute(sCapacityXMLName), (YFSContext)getDBContext());
						element.setAttribute(sCapacityXMLName, dCapacity);
					}
				}
				// The UOM attribute is rewritten so the stored row matches the converted values.
				element.setAttribute("CapacityUnitOfMeasure", sResPoolCapUOM);
			}
			// Reverses the work-day conversion done on output in
			// massageOutputXMLForWorkDayConversion.
			if(oResPool.transactInWorkDay() && 
                isTimeBasedCapacityUom(element.getAttribute("CapacityUnitOfMeasure")))
			{
				Iterator oIter = getCapacityAttributeNames().iterator();
				while(oIter.hasNext())
				{
					String sCapacityXMLName = (String)oIter.next();
					if(element.hasAttribute(sCapacityXMLName) && 
                            !YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0))
					{
						YSCResourcePlanningCommon oResourceCommon = new YSCResourcePlanningCommon();
						YFSContext oCtx = (YFSContext)getDBContext();
						double dCapacity = oResourceCommon.convertFromWorkDayToUOM(oCtx, oResPool, 
							element.getDoubleAttribute(sCapacityXMLName), element.getAttribute("CapacityUnitOfMeasure"));
						element.setAttribute(sCapacityXMLName, dCapacity);
					}
				}
			}
		return super.readXML(element);
	}
}
