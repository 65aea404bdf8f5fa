/*
 * Extends the service resource record with capacity logic. When read from XML it fills in the
 * calendar, a default pool assignment and the node; it also builds per-date, per-slot capacity
 * maps. getDayCapacityMapForRP and getDayCapacityMap step through each date in a range and split
 * the day into time breakups between sorted unique slot and consumption times. Matching breakups
 * are folded into one INVResPoolDateCapacity per slot, then efficiency and consumptions are
 * applied. With slot spanning, a date's slots are chained by previous links: consumption overflow
 * carries forward along the chain, and calculateAdjacentCapacitiesSingleDate walks it backwards to
 * set adjacent capacity. Assignment and consumption queries resolve pools and count consumption
 * rows.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.inv.business.resourcepool.INVResPoolDateCapacity;
import com.pelmevel.inv.business.resourcepool.INVResourceUtils;
import com.pelmevel.inv.business.resourcepool.INVTimeBreakup;
import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Efficiency;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDateCache;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFS_Service_ResourceImpl extends YFS_Service_Resource
{
	private static YFCLogCategory cat= YFCLogCategory.instance(YFS_Service_ResourceImpl.class);	
	
	/**
	 * Each instance has its own cache, and the date loops use it to step one day at a time, so
	 * every day's YDate comes from this cache.
	 */
	private YFCDateCache dateCache =new YFCDateCache();
	private YFCDateCache getDateCache(){
		return dateCache;	
	}

	/**
	 * Order matters: validateCalendar rewrites the element, replacing the ServiceResourceCalendar
	 * child with a CalendarKey attribute, before the base read consumes it. The default assignment
	 * and node key are then filled in only for new records, and the node key is taken from the
	 * resource pool when none was given.
	 */
	public YFS_Service_Resource readXML(YFCElement eElem) 
	{
		validateCalendar((YFSContext)getDBContext(), eElem);
		
		YFS_Service_Resource oOldObj = super.readXML(eElem);
		defaultResourceAssignment();
		
		if (isNewRecord() && YFCObject.isVoid(getNode_Key()))
		{
			this.setNode_Key(getResourcePool().getNode_Key());
		}	
		return oOldObj;
	}
	
	/**
	 * A new resource gets one assignment to its own pool that spans LOW_DATE to HIGH_DATE, so
	 * date-based pool lookups find that pool for any date unless other assignments are added.
	 */
	private void defaultResourceAssignment()
	{
		if (isNewRecord())
		{
			YFS_Service_Resource_Assignment oDefaultPoolAssignment = YFS_Service_Resource_Assignment.newInstance(getDBContext());
			oDefaultPoolAssignment.setServiceResource(this);
			oDefaultPoolAssignment.setAssignedToResourcePool(getResourcePool());
			oDefaultPoolAssignment.setAssignment_Start_Date(YDate.LOW_DATE);
			oDefaultPoolAssignment.setAssignment_End_Date(YDate.HIGH_DATE);
			this.addServiceResourceAssignment(oDefaultPoolAssignment);
		}
	}
	
	/**
	 * An element without a ServiceResourceCalendar child is left unchanged. A calendar that cannot
	 * be found raises INV10001. A calendar whose organization code differs from the pool's node
	 * key raises INV10032. On success the child element is replaced by a CalendarKey attribute
	 * holding the calendar's key.
	 */
	private void validateCalendar(YFSContext oEnv, YFCElement eElem)throws YFCException
	{
        YFCElement eCalendar = eElem.getChildElement("ServiceResourceCalendar");
        
        if(YFCElement.isVoid(eCalendar))
        	return;

    	YFS_Calendar oCal = YFS_CalendarDBHome.getInstance().selectWithKey(oEnv, eCalendar);
        if(oCal == null)
    	{
    		YFCException oEx = new YFCException("INV10001");
    		oEx.setAttribute("ServiceResourceCalendar", eCalendar.toString());
    		throw oEx;
    	}	        
    	
    	if(oCal != null && ! YFCCommon.equals( oCal.getOrganization_Code() , getResourcePool().getNode_Key()))
    	{
    		YFCException ex = new YFCException("INV10032");
    		ex.setAttribute("Node", getResourcePool().getNode_Key());
    		ex.setAttribute("CalendarKey", oCal.getCalendar_Key());
    		throw ex;    		
    	}
    	
        eElem.removeChild(eCalendar);
        eElem.setAttribute("CalendarKey", oCal.getCalendar_Key());
	}
	
	/**
	 * Returns the resource's own calendar when its key resolves. Otherwise it falls back to the
	 * shipping calendar of the pool's node, and when that node is not in the cache it returns
	 * whatever the base getter holds, which may be null.
	 */
	public YFS_Calendar getServiceResourceCalendar() 
	{
		readServiceResourceCalendar(); //Load the calendar

		if (!this.isServiceResourceCalendarLoaded())
		{
			//*******************************************************************************
			//    If the physical resource does not have a calendar then use the node's
			//*******************************************************************************
			YFS_Ship_Node oShipNode = YCPFactory.getCache((YFSContext)getDBContext()).getShipNode((YFSContext)getDBContext(), getResourcePool().getNode_Key());
			if (oShipNode != null)
			{
				return  oShipNode.getShippingCalendar();
			}
		}
		return super.getServiceResourceCalendar();
	}
	
	/**
	 * Loads the calendar through the shared cache only when none is loaded yet and a calendar key
	 * is set; with a void key nothing is loaded and the caller falls back to the node.
	 */
	private void readServiceResourceCalendar()
	{
		if (!isServiceResourceCalendarLoaded() && !YFCUtils.isVoid(getCalendar_Key()))
		{
			YFS_Calendar oCalendar = (YFS_Calendar)YCPFactory.getCache((YFSContext)getDBContext()).getCalendar((YFSContext)getDBContext(), getCalendar_Key());
			this.setServiceResourceCalendar(oCalendar);
		}	
	}

	/**
	 * With no calendar found at all, every date counts as a working day.
	 */
	public boolean isWorkingDay(YDate oDate)
	{
		boolean isDayWorking = true;

		if (getServiceResourceCalendar() != null)
			isDayWorking = getServiceResourceCalendar().isDayWorking(oDate);

		return isDayWorking;
	}
	
	/**
	 * Builds capacity for one queried pool. The slots are either the pool's slot group or one
	 * full-day slot, and the sorted times are computed once for the whole range because the slots
	 * and consumption list do not change per date. On dates when the resource is not assigned to
	 * the queried pool the breakup list stays empty, so the slots still get date capacities but
	 * add up no capacity. The result maps a date string to a map of date capacities keyed by
	 * getKey.
	 */
	@SuppressWarnings("rawtypes")
	public Map getDayCapacityMapForRP(YDate oFromDate, YDate oToDate, List colResourceConsumptionsList,  boolean bUseResPoolSlots, YFS_Res_Pool oQueriedResPool, boolean bCheckCapacity)
	{
		cat.verbose("Entered 'getDayCapacityMapForRP' Method");

		cat.debug("bUseResPoolSlots=%s",String.valueOf(bUseResPoolSlots));
		
		Set colCommonTimeSet = new HashSet();
        Set colCommonNextDayTimeSet = new HashSet();	

        List colSlotList =  getServiceSlotList(oQueriedResPool,   bUseResPoolSlots);
		setUniqueTimesForSlots(colCommonTimeSet, colCommonNextDayTimeSet, colSlotList);

    	Map dateMap = new HashMap();

        // Computed before the date loop because neither the slot list nor the consumption list
        // varies from date to date in this method.
        List colSortedUniqueKeyTimesList = INVResourceUtils.getSortedUniqueTimesListForResource(this, colCommonTimeSet, colCommonNextDayTimeSet, colResourceConsumptionsList, oQueriedResPool);
		
        boolean bHasTimeBasedUom = oQueriedResPool.hasTimeBasedCapacityUom();

		// The range is inclusive of oToDate; getDate(date, 1) returns the next day from the cache.
		for(YDate oTempDate = getDateCache().getDate(oFromDate,0);oTempDate.lte(oToDate);oTempDate = getDateCache().getDate(oTempDate, 1))
		{
			List timeBreakupList = new ArrayList();

			if(isAssignedToPoolOnDate(oQueriedResPool, oTempDate))
			{
				timeBreakupList = createTimeBreakupForADate(oTempDate, colSortedUniqueKeyTimesList, colResourceConsumptionsList, bHasTimeBasedUom, oQueriedResPool);
			}
		
			// Chains the slots of one date in slot-list order; it is reset for each date so links
			// never cross into another date.
			INVResPoolDateCapacity prevDateCap = null;

			for(Iterator iter =  colSlotList.iterator(); iter.hasNext(); ) 
			{
				YFS_Service_Slot oServiceSlot = (YFS_Service_Slot) iter.next();
	
				INVResPoolDateCapacity  dateCap= createDateCapacityForEachResource(oTempDate, oServiceSlot, timeBreakupList, colResourceConsumptionsList, bHasTimeBasedUom, oQueriedResPool, prevDateCap, bCheckCapacity);
	
				cat.debug("Adding the created ResPoolDateCapacity object to the DayCapacityMap for Date:%s",String.valueOf(oTempDate));
				addDateCapToMap(dateCap, dateMap); 
				prevDateCap = dateCap;
			}		
			
			// Adjacent capacities need the capacity figures, so they are computed only when
			// capacity was checked, and only when the resource's own pool allows slot spanning.
			if(bCheckCapacity && getResourcePool().isSlotSpanningAllowed() ) 
			{
				calculateAdjacentCapacitiesSingleDate((Map)dateMap.get(oTempDate.toString()), getResourcePool().getCapacity_Uom());
			}
		}
		
		cat.verbose("Calling propagateConsumptionAndAvailability");
		// Only the pool-slot view is passed back to the queried pool to spread consumption and
		// availability.
		if(bUseResPoolSlots)
		{
			oQueriedResPool.propagateConsumptionAndAvailability(oFromDate, oToDate, dateMap, this);
		}		
		return dateMap;
	}

	/**
	 * Unlike getDayCapacityMapForRP, this method resolves the pool from the resource's assignments
	 * for each date and uses one full-day slot. It looks up consumptions for
	 * "resourceKey||poolKey" in the given map, recomputes times and breakups for every date and
	 * always checks capacity. Dates with no covering assignment are skipped and get no entry in
	 * the result.
	 */
	@SuppressWarnings("rawtypes")
	public Map getDayCapacityMap(YDate oFromDate, YDate oToDate, Map oSrvcResPoolConsumptionMap)
	{
		cat.verbose("Entered 'getDayCapacityMap' Method");

		cat.debug("bUseResPoolSlots=%s",String.valueOf(false));
		
    	Map dateMap = new HashMap();

		for(YDate oTempDate = getDateCache().getDate(oFromDate,0);oTempDate.lte(oToDate);oTempDate = getDateCache().getDate(oTempDate, 1))
		{
			// Throws INV80_014 when two assignments to different pools overlap this date. It
			// returns null when no assignment covers the date, which then has no capacity.
			YFS_Res_Pool oAssignedToPool =  getAssignedToResourcePool(oTempDate, oTempDate);
			if(oAssignedToPool == null)
				continue;
			
			List colSlotList =  getServiceSlotList(oAssignedToPool,   false);
			
			boolean bHasTimeBasedUom = oAssignedToPool.hasTimeBasedCapacityUom();

			// A null map gives a null list, which createDateCapacityForEachResource treats as
			// having no consumptions at all.
			List colResourceConsumptionsList = getResourceConsumptionList(oTempDate, oAssignedToPool, oSrvcResPoolConsumptionMap);
			
			List colSortedUniqueKeyTimesList = getSortedUniqueTimesList(oTempDate, oAssignedToPool, colSlotList, colResourceConsumptionsList);

			List timeBreakupList = createTimeBreakupForADate(oTempDate, colSortedUniqueKeyTimesList, colResourceConsumptionsList, bHasTimeBasedUom, oAssignedToPool);
			
			INVResPoolDateCapacity prevDateCap = null;
			
			for(Iterator iter =  colSlotList.iterator(); iter.hasNext(); ) 
			{
				YFS_Service_Slot oServiceSlot = (YFS_Service_Slot) iter.next();
	
				INVResPoolDateCapacity  dateCap= createDateCapacityForEachResource(oTempDate, oServiceSlot, timeBreakupList, colResourceConsumptionsList, bHasTimeBasedUom, oAssignedToPool, prevDateCap, true);
	
				cat.debug("Adding the created ResPoolDateCapacity object to the DayCapacityMap for Date:%s",String.valueOf(oTempDate));
				addDateCapToMap(dateCap, dateMap); 
				prevDateCap = dateCap;
			}		
			
			if(getResourcePool().isSlotSpanningAllowed() ) 
			{
				calculateAdjacentCapacitiesSingleDate((Map)dateMap.get(oTempDate.toString()), getResourcePool().getCapacity_Uom());
			}
		}
		
		return dateMap;
	}
	
	/**
	 * Takes any date capacity of the date's map and follows next links to the last slot in the
	 * chain, then walks backwards through previous links. Because of this order the next slot's
	 * adjacent capacity is already set when a slot copies it in the non-working branch. The map
	 * must hold at least one entry.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void calculateAdjacentCapacitiesSingleDate(Map mapDateCaps, String sCapacityUOM)
	{
		cat.beginTimer("calculateAdjacentCapacitiesSingleDate");
	
		Collection colDateCaps = mapDateCaps.values();		
		INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity)colDateCaps.toArray()[0];
		while(oDateCap.getNextDateCap() != null)
		{
			oDateCap = oDateCap.getNextDateCap();
		}
		while(oDateCap != null)
		{
			INVResPoolDateCapacity oNextDate = oDateCap.getNextDateCap();
			if(cat.isDebugEnabled())
			{
				cat.debug("SlotSpan: Calculating Adjacent Capacity for slot ("+oDateCap.getStartTime()+" - "+oDateCap.getEndTime()+")");
				cat.debug("SlotSpan: RawAvailableCapacity|GapCapacity=AvailableCapacity => "+oDateCap.getRawAvailableQty(false)+"|"+oDateCap.getGapCapacity(sCapacityUOM)+" = "+oDateCap.getAvailableQty(sCapacityUOM));
			}
			// The last slot in the chain has no next slot, so it keeps 0 unless the reset steps
			// lower it further.
			double dAdjacent = 0.0;

			// A slot with consumption that already uses all of its capacity cannot pass work on,
			// so its adjacent capacity is 0.
			if(YFCDoubleUtils.greaterThan(oDateCap.getAllocatedConsumption(sCapacityUOM), 0.0) &&
					YFCDoubleUtils.greaterThanEqualTo(oDateCap.getAllocatedConsumption(sCapacityUOM), oDateCap.getCapacity(sCapacityUOM)))
			{
				cat.debug("SlotSpan: Slot consumed. AdjacentCapacity is 0.0");
				dAdjacent = 0.0;
			}			
			else if(oNextDate != null)
			{
				// The distance to the next slot must be bridgeable by the gap hours plus spanned
				// non-working minutes. For example, a gap capacity of 0.5 hours and 15 crossed
				// minutes allow 45 minutes, so slots 60 minutes apart get 0.
				if(YFCDoubleUtils.greaterThan(oDateCap.getMinutesBetweenNextSlot(), (oDateCap.getGapCapacity(sCapacityUOM)*60.0+oDateCap.getTimeGoingOverNonworkingShiftInMinutes())))
				{
					dAdjacent = 0;
				}
				else if(YFCDoubleUtils.greaterThan(oNextDate.getAllocatedConsumption(sCapacityUOM),0.0))
				{
					dAdjacent = oNextDate.getRawAvailableQty(false, sCapacityUOM);
					cat.debug("SlotSpan: Adjacent slot has consumptions. Setting initial adjacent to raw availability = "+dAdjacent);
				}
				else if(!YFCDoubleUtils.greaterThan(oNextDate.getAvailability(sCapacityUOM),0.0))
				{
					// A next slot with no availability passes on its own adjacent capacity, which
					// is set earlier because the walk runs backwards.
					dAdjacent = oNextDate.getAdjacentCapacity(sCapacityUOM);
					cat.debug("SlotSpan: Adjacent slot is not working. Setting initial adjacent = "+dAdjacent);
				}
				else
				{
					dAdjacent = oNextDate.getAvailability(sCapacityUOM);
					cat.debug("SlotSpan: Setting initial adjacent = "+dAdjacent);
				}
			}
			// Both resets only ever zero or lower the value: the first checks whether this slot's
			// end is blocked, the second caps by how long the next slot can be worked from its
			// start.
			dAdjacent = resetAdjacentCapacitiesBasedOnConsumptions(oDateCap, dAdjacent);
			dAdjacent = resetAdjacentBasedOnNextDateCap(oNextDate, dAdjacent);
			
			oDateCap.setAdjacentCapacity(dAdjacent, sCapacityUOM);
			cat.debug("SlotSpan: AdjacentCapacity set to "+dAdjacent);
			oDateCap = oDateCap.getPrevDateCap();
		}	
		cat.endTimer("calculateAdjacentCapacitiesSingleDate");	
	}
	
	/**
	 *@returns The adjacent capacity
	 */
	private double resetAdjacentBasedOnNextDateCap(INVResPoolDateCapacity nextDateCap, double dAdjacent)
	{
		cat.debug("SlotSpan: AdjacentCapacity before resetAdjacentBasedOnNextDateCap = "+dAdjacent);
		
		if(nextDateCap == null)
			return dAdjacent;
		
		if(nextDateCap.getColTimeBreakUpList().size() == 0)
		{
			return dAdjacent;
		}
		// Starting at the slot's end means no cap is applied when no breakup exhausts the
		// allowance.
		YTime tEarliestCantWork = nextDateCap.getEndTime();
		
		double dCrossNonworkingCounter = getMaxToGoOver();
		for(Iterator iter = nextDateCap.getColTimeBreakUpList().iterator(); iter.hasNext(); ) 
		{
			INVTimeBreakup oTimeBreakup = (INVTimeBreakup)iter.next();
			if(oTimeBreakup.isUnavailable())
			{
				dCrossNonworkingCounter -= oTimeBreakup.getSizeOfTimeBreakupInMinutes();
				if(YFCDoubleUtils.lessThan(dCrossNonworkingCounter, 0.0))
				{
					if(tEarliestCantWork.gt(oTimeBreakup.getStartTime()))
						tEarliestCantWork = oTimeBreakup.getStartTime();
				}
			}				
		}
		if(tEarliestCantWork.lt(nextDateCap.getEndTime()))
		{
			if(cat.isDebugEnabled())
			{
				cat.debug("SlotSpan: AdjacentCapacity reset since consumption or not working at begining of next slot ("+nextDateCap.getDate()+" "+nextDateCap.getStartTime()+"-"+nextDateCap.getEndTime()+")");
			}
			// Converts the usable stretch of the next slot into hours: the seconds from its start
			// to the earliest time it cannot be worked, divided by 3600. For example, a next slot
			// starting at 10:00 that becomes unavailable at 11:30 caps the adjacent capacity at
			// 1.5 hours.
			dAdjacent = Math.min(dAdjacent, (tEarliestCantWork.getSecondsPastMidNight()-nextDateCap.getStartTime().getSecondsPastMidNight())/3600.0);
		}
		return dAdjacent;
	}
	
	/**
	 *@returns The adjacent capacity (or gap capacity)
	 */
	private double resetAdjacentCapacitiesBasedOnConsumptions(INVResPoolDateCapacity oDateCap, double dAdjacent)
	{
		cat.debug("SlotSpan: AdjacentCapacity before resetAdjacentCapacitiesBasedOnConsumptions = "+dAdjacent);
		if(oDateCap.getColTimeBreakUpList().size() == 0)
			return dAdjacent;
		
		YTime tLatest=null;
		
		double dCrossOverNonworkingMinutes = getMaxToGoOver();
		for(Iterator iter = oDateCap.getColTimeBreakUpList().iterator(); iter.hasNext(); ) 
		{
        	INVTimeBreakup oTimeStruct = (INVTimeBreakup)iter.next();
        	if(oTimeStruct.isUnavailable())
        	{
        		if(oTimeStruct.isUnavailableDueToCalendar())
        		{
        			dCrossOverNonworkingMinutes -= oTimeStruct.getSizeOfTimeBreakupInMinutes();
        			if(YFCDoubleUtils.lessThan(dCrossOverNonworkingMinutes, 0.0))
        			{
        				tLatest = oTimeStruct.getEndTime();
        			}
        		}
        		else if(tLatest == null || tLatest.lt(oTimeStruct.getEndTime()))
        		{
        			tLatest = oTimeStruct.getEndTime();
        		}
        	}			
		}
		if(tLatest!=null && tLatest.equals(oDateCap.getEndTime()))
		{
			if(cat.isDebugEnabled())
			{
				cat.debug("SlotSpan: GapCapacity and AdjacentCapacity reset since consumption or not working at end of slot ("+oDateCap.getDate()+" "+oDateCap.getStartTime()+"-"+oDateCap.getEndTime()+")");
			}
			oDateCap.setGapCapacity(0.0);
			dAdjacent = 0.0;
		}
		return dAdjacent;
	}
	
	/**
	 * When pool slots are used and the pool has no slot group, an empty list is returned and the
	 * date loops create no date capacities for it.
	 */
	@SuppressWarnings("rawtypes")
	private List getServiceSlotList(YFS_Res_Pool oResPool, boolean bUseResPoolSlots) 
	{
		List  colSlotList   = null;
		
		if(bUseResPoolSlots)
		{
			YFS_Service_Slot_Group oSlotGroup = oResPool.getServiceSlotGroup();
	        if(oSlotGroup != null)
	        {
	        	colSlotList = oSlotGroup.getServiceSlotList();
	        }
	        else
	        {
	        	colSlotList = new ArrayList();
	        }
		}
		else
		{
			colSlotList    = new ArrayList();

			// A single slot from the start to the end of the current day stands in for the whole
			// day when pool slots are not used.
			YFS_Service_Slot oServiceSlot = YFS_Service_Slot.newInstance(getDBContext());

			YTimestamp tsTemp = YTimestamp.newTimestamp();
			tsTemp.setBeginOfDay();

			oServiceSlot.setStart_Time(tsTemp.getYTime());
			
			tsTemp.setEndOfDay();
			oServiceSlot.setEnd_Time(tsTemp.getYTime());
			
			colSlotList.add(oServiceSlot);
		}
		return colSlotList;
	}
	
	/**
	 * Per-date variant of the time computation in getDayCapacityMapForRP, used when the pool and
	 * consumption list can change from date to date.
	 */
	@SuppressWarnings("rawtypes")
	private List getSortedUniqueTimesList(YDate oTempDate, YFS_Res_Pool oAssignedToPool, List colSlotList, List colResourceConsumptionsList)
	{
		Set colCommonTimeSet = new HashSet();
        Set colCommonNextDayTimeSet = new HashSet();	
		
		cat.debug("Inside getSortedUniqueTimesList:");
		setUniqueTimesForSlots(colCommonTimeSet, colCommonNextDayTimeSet, colSlotList);

        List colSortedUniqueKeyTimesList = INVResourceUtils.getSortedUniqueTimesListForResource(this, colCommonTimeSet, colCommonNextDayTimeSet, colResourceConsumptionsList, oAssignedToPool);

        return colSortedUniqueKeyTimesList;
	}
	
	/**
	 * Consumptions are keyed as the resource key, "||", then the pool key. A null map gives null,
	 * and a key with no entry also gives null unless other resources contribute below.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List getResourceConsumptionList(YDate oTempDate, YFS_Res_Pool oAssignedToPool, Map oSrvcResPoolConsumptionMap)
	{
		if(oSrvcResPoolConsumptionMap == null)
		{
			return null;
		}
		String sKey = getService_Resource_Key() + "||" + oAssignedToPool.getResource_Pool_Key();
		
		List colResourceConsumptionsList =  (List)oSrvcResPoolConsumptionMap.get(sKey);
		
		// When the pool limits concurrent appointments, other resources' consumptions in the same
		// pool are appended to a copy of this resource's list; the list in the caller's map stays
		// as it is.
		if(oAssignedToPool.restrictMaxConcurrentAppt())
		{
			if(colResourceConsumptionsList != null)
				colResourceConsumptionsList = new ArrayList(colResourceConsumptionsList);
			// Only resources assigned to the pool on this date contribute, and equals skips this
			// resource so its own entries are not added a second time.
			List oResourceList = oAssignedToPool.getAssignedServiceResourceList(oTempDate, oTempDate);
			for (Iterator oIter = oResourceList.iterator(); oIter.hasNext();)
			{
				YFS_Service_Resource oResource = (YFS_Service_Resource)oIter.next();
				if(!equals(oResource))
				{
					sKey = oResource.getService_Resource_Key() + "||" + oAssignedToPool.getResource_Pool_Key();
					if(oSrvcResPoolConsumptionMap.containsKey(sKey))
					{
						if( colResourceConsumptionsList == null)
						{
							colResourceConsumptionsList = new ArrayList();
						}
						colResourceConsumptionsList.addAll((List)oSrvcResPoolConsumptionMap.get(sKey));
					}
				}
			}			
		}		
		return colResourceConsumptionsList;
	}
	
	/**
	 * Two levels: date string to a map of slot key to date capacity. A second date capacity with
	 * the same key on the same date replaces the first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addDateCapToMap(INVResPoolDateCapacity dateCap, Map dateMap)
	{
		if(!dateMap.containsKey(dateCap.getDate().toString()))
		{
			dateMap.put(dateCap.getDate().toString(), new HashMap());
		}
		Map capacityMap = (Map)dateMap.get(dateCap.getDate().toString());
		capacityMap.put(dateCap.getKey(), dateCap);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setUniqueTimesForSlots(Set colCommonTimeSet, Set colCommonNextDayTimeSet, List colServiceSlotsList)
	{
		for(Iterator iter = colServiceSlotsList.iterator(); iter.hasNext(); ) 
		{
			YFS_Service_Slot oServiceSlot = (YFS_Service_Slot)iter.next();
			if(oServiceSlot.getEnd_Time().lt(oServiceSlot.getStart_Time())) 
			{
				// For crossover slots store the endtimes in the nextday set and the starttimes in the common.
				// This is because the endtimes are associated with date+1. For
				// Eg: A crossover slot from 22:00 to 02:00 contributes 02:00
				// to the day+1.
				// 	   Other non-crossover slots associated that fall on date+1 also contribute.
				// By splitting them into two they can be processed separately
				colCommonNextDayTimeSet.add(oServiceSlot.getEnd_Time());
				colCommonTimeSet.add(oServiceSlot.getStart_Time());
			}
			else 
			{
				colCommonTimeSet.add(oServiceSlot.getStart_Time());
				colCommonTimeSet.add(oServiceSlot.getEnd_Time());
			}
        }		
	}
	
	/**
	 * Each consecutive pair of times forms one breakup, so n times give n-1 breakups and fewer
	 * than two times give none. For example, 18:00, 22:00, 02:00 gives 18:00-22:00 on the date and
	 * then 22:00-02:00, which wraps. That wrap is also dated on the date but is flagged as
	 * crossover, and any pair after it is dated on day+1.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List createTimeBreakupForADate(YDate oDate, List colSortedUniqueKeyTimesList, List colResourceConsumptionslist, boolean bHasTimeBasedUom, YFS_Res_Pool oResPool)
	{
		YTime oBreakUpStartTime = null, oBreakUpEndTime = null;
		boolean bNextDayStart = false;
		
		List timeBreakupList = new ArrayList();
		
		for(int i=0; i<colSortedUniqueKeyTimesList.size() && (i+1)<colSortedUniqueKeyTimesList.size(); i++)
		{
			oBreakUpStartTime = (YTime)(colSortedUniqueKeyTimesList.get(i));
			oBreakUpEndTime = (YTime)(colSortedUniqueKeyTimesList.get(i+1));
			if(oBreakUpEndTime.lt(oBreakUpStartTime))
			{
				// From here on the breakups belong to the crossover into day+1
				bNextDayStart = true; 
			}
			INVTimeBreakup oTimeStruct = new INVTimeBreakup(oBreakUpStartTime, oBreakUpEndTime);
			if(!bNextDayStart)
			{
				oTimeStruct.setDate(oDate);
			}
			else
			{        		                          					
				if(oBreakUpEndTime.lt(oBreakUpStartTime))
				{ 
					// The breakup that wraps past midnight starts on the current date
					oTimeStruct.setDate(oDate); 
				}
				else 
				{
					// Breakups after the wrap lie entirely on date+1
					YDate oNextDay = YDate.newDate(oDate, 1);
					oTimeStruct.setDate(oNextDay);
				}
				oTimeStruct.setCrossOverMidnight(true);
			}
			// The breakup's capacity, availability and consumed amounts are filled from the
			// resource calendar and the consumptions by INVTimeBreakup.
			oTimeStruct.populateBaseOnCalendarAndConsumptions(this, colResourceConsumptionslist, bHasTimeBasedUom, oResPool);
			timeBreakupList.add(oTimeStruct);
		}
		return timeBreakupList;
	}
	
	/**
	 * Holds the SPAN_NONWORKING_MINUTES rule for the capacity organization of the resource's pool.
	 * It is read on first use and kept for the life of this object.
	 */
	private Double dMaxToGoOver = null;

	private double getMaxToGoOver(){
	if(dMaxToGoOver == null)
	{
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", getResourcePool().getCapacity_Organization_Code());
		dMaxToGoOver = new Double(YFSRuleManager.getSystemRules((YFSContext)getDBContext(), oDataBuf, "INVENTORY", "SPAN_NONWORKING_MINUTES"));
	}
		return dMaxToGoOver.doubleValue();
	}
	
	/**
	 * The type is 1 on a working day and 0 otherwise. Previous-slot links are set only when the
	 * pool allows spanning. Without a capacity check the slot is returned with only its times and
	 * references set. Otherwise the breakups that fall inside the slot are summed into capacity,
	 * efficiency is applied, and then consumptions.
	 */
	@SuppressWarnings("deprecation")
	private INVResPoolDateCapacity createDateCapacityForEachResource(YDate oTempDate, YFS_Service_Slot oServiceSlot, List timeBreakupList, List colResourceConsumptionslist, boolean bHasTimeBasedUom, YFS_Res_Pool oResPool, INVResPoolDateCapacity oPrevDateCap, boolean bCheckCapacity) 
	{
			INVResPoolDateCapacity oDateCap = new INVResPoolDateCapacity(oTempDate);
			
			if(isWorkingDay(oTempDate))
			{
				oDateCap.setType(1);
			}
			else
			{
				oDateCap.setType(0);				
			}
			
			oDateCap.setStartTime(oServiceSlot.getStart_Time());
			oDateCap.setEndTime(oServiceSlot.getEnd_Time());
			oDateCap.setCapacityReference(getService_Resource_ID());
			oDateCap.setServiceResourceKey(getService_Resource_Key());
			oDateCap.setResourcePool(oResPool);
			oDateCap.setServiceResource(this);
			oDateCap.setServiceSlot(oServiceSlot);
			
			if(oResPool.isSlotSpanningAllowed())
			{
				oDateCap.setPrevDateCap(oPrevDateCap);
			}

			cat.debug("Service Slot Start Time is:"+oServiceSlot.getStart_Time());
			cat.debug("Service Slot End Time is:"+oServiceSlot.getEnd_Time());

			if( !bCheckCapacity )
			{
				return oDateCap;
			}
			
			
			// bFoundFirstMatching tells whether a run of breakups inside this slot has begun;
			// dAllowedBreakSpanning is the calendar-break time, in minutes, that may still be
			// crossed after the slot ends.
			boolean bFoundFirstMatching = false;
			boolean bFoundMatchingTimeStruct;
			double dAllowedBreakSpanning = getMaxToGoOver();
			for(Iterator i = timeBreakupList.iterator(); i.hasNext(); ) 
			{
				INVTimeBreakup oTimeStruct = (INVTimeBreakup)i.next();
	
				bFoundMatchingTimeStruct = true;
	
				//****************************************************************
				//    Check that the slot and time struct are both crossovers
				//****************************************************************
				if(oTimeStruct.isCrossOverMidnight() && !oDateCap.isCrossOver())
				{
					bFoundMatchingTimeStruct = false;
				}				
				// For a crossover slot, a non-crossover breakup must start no earlier than the
				// slot start and end no earlier than the slot end.
				if(!oTimeStruct.isCrossOverMidnight() && oDateCap.isCrossOver())
				{
					// We are dealing with a time struct that is another day but is in the same slot.
					if(oTimeStruct.getStartTime().lt(oDateCap.getStartTime()))
						bFoundMatchingTimeStruct = false;
					if(oTimeStruct.getEndTime().lt(oDateCap.getEndTime()))
						bFoundMatchingTimeStruct = false;
				}
				
				// When both are of the same kind, the breakup must lie within the slot. For
				// example, for slot 08:00-12:00, breakups 08:00-10:00 and 10:00-12:00 match, but
				// 12:00-13:00 does not because it ends after 12:00.
				if((!oTimeStruct.isCrossOverMidnight() && !oDateCap.isCrossOver()) || (oTimeStruct.isCrossOverMidnight() && oDateCap.isCrossOver()))
				{
					if(oTimeStruct.getStartTime().lt(oDateCap.getStartTime()))	
					{
						bFoundMatchingTimeStruct = false;
					}
					
					if(oTimeStruct.getEndTime().gt(oDateCap.getEndTime()))	
					{
						bFoundMatchingTimeStruct = false;
					}
				}
				
				// After the slot's run has begun, a non-matching breakup whose start has no
				// matching leaf slot counts as a gap between slots, and its available capacity is
				// added as gap capacity. If a leaf slot does match that start, the run ends. Note
				// that getServiceSlotGroup is called here whenever spanning is allowed.
				if(oResPool.isSlotSpanningAllowed() && bFoundFirstMatching && !bFoundMatchingTimeStruct){
					// We are looking at a break in the slots
					if(null==oResPool.getServiceSlotGroup().getBestMatchingLeafServiceSlot(oTimeStruct.getStartTime())){
						oDateCap.addGapCapacity(oTimeStruct.getAvailableCapacity(), oResPool.getCapacity_Uom());
						if( cat.isDebugEnabled())
						{
							cat.debug("SlotSpan: Gap Capacity for DateCapacity ("+oDateCap.getStartTime()+"-"+oDateCap.getEndTime()+") is "+oDateCap.getGapCapacity(oResPool.getCapacity_Uom()));
						}
	
						//****************************************************************
						//    Pick up on calendar breaks that may be spanned.
						//****************************************************************
						if (oTimeStruct.isUnavailableDueToCalendar() && YFCDoubleUtils.lessThanEqualTo(oTimeStruct.getSizeOfTimeBreakupInMinutes(), dAllowedBreakSpanning) )  {
							
							// This oTimeStruct is related to a break in the shift
							oDateCap.setTimeGoingOverNonworkingShiftInMinutes( oDateCap.getTimeGoingOverNonworkingShiftInMinutes() + oTimeStruct.getSizeOfTimeBreakupInMinutes() );
							dAllowedBreakSpanning -= oTimeStruct.getSizeOfTimeBreakupInMinutes();
						}else if( YFCDoubleUtils.lessThanEqualTo(oTimeStruct.getAvailableCapacity(), 0.0) ){
							dAllowedBreakSpanning = getMaxToGoOver();
							bFoundFirstMatching = false;
						}else{
							dAllowedBreakSpanning = getMaxToGoOver();
						}
					}else if(oResPool.isSlotSpanningAllowed() && bFoundFirstMatching && !bFoundMatchingTimeStruct){
						bFoundFirstMatching = false;
					}
				}
	
				// Unavailable breakups are kept on the date capacity for the adjacent-capacity
				// resets. Capacity always adds up, but availability and consumption add up only
				// for leaf slots; a parent slot's availability is its total capacity.
				if(bFoundMatchingTimeStruct){
					bFoundFirstMatching = true;
		            if(oTimeStruct.isUnavailable())
		            {
		            	oDateCap.getColTimeBreakUpList().add(oTimeStruct);
		            }
	
	
					oDateCap.setCapacity( (oDateCap.getCapacity(oResPool.getCapacity_Uom()) + oTimeStruct.getCapacity()), oResPool.getCapacity_Uom());

		            if (oServiceSlot.isLeaf())
		            {
			            oDateCap.setResourceAvailableCapacity((oDateCap.getResourceAvailableCapacity(oResPool.getCapacity_Uom()) + oTimeStruct.getAvailableCapacity()), oResPool.getCapacity_Uom());
			            oDateCap.setAllocatedConsumption((oDateCap.getAllocatedConsumption(oResPool.getCapacity_Uom()) + oTimeStruct.getTotalConsumedCapacity()), oResPool.getCapacity_Uom());
		            }	
		            else
		            {
		            	oDateCap.setResourceAvailableCapacity(oDateCap.getCapacity(oResPool.getCapacity_Uom()), oResPool.getCapacity_Uom());
		            }
	
					cat.verbose("Resource available capacity is : " + oDateCap.getResourceAvailableCapacity(oResPool.getCapacity_Uom()));
				}
			}

  	        // Efficiency is a percentage of available capacity; for example, 80 percent of 4
  	        // available hours gives 3.2 and 0 percent gives 0. Without an efficiency record for
  	        // the pool the value is unchanged.
  	        YFS_Service_Resource_Efficiency oEfficiency = getServiceResourceEfficiency(oDateCap.getResourcePool());
	        if (oEfficiency != null && oEfficiency.getEfficiency_Percentage() != null)
	        {
	            double dEfficiency = oEfficiency.getEfficiency_Percentage().doubleValue();
	           
	            if(YFCDoubleUtils.equals(dEfficiency, 0.0))
	            {
		            oDateCap.setResourceAvailableCapacity(0.0, oDateCap.getResourcePool().getCapacity_Uom());
	            }
	            else
	            {
		            oDateCap.setResourceAvailableCapacity(oDateCap.getResourceAvailableCapacity(oDateCap.getResourcePool().getCapacity_Uom()) * dEfficiency/100.0, oDateCap.getResourcePool().getCapacity_Uom());
	            }
	        }
	        
            // Returning here also skips the previous slot's carry-over, so carry-over is applied
            // only when a list is passed, even an empty one.
            if(colResourceConsumptionslist == null) //No consumptions
            {
            	cat.debug("Consumptions do not exist. No need to populate into oDateCap");
            	return oDateCap;
            }
            populateConsumptionsFromSlotBasedData(oDateCap, colResourceConsumptionslist, bHasTimeBasedUom);
			return oDateCap;
	}
	
	/**
	 * First applies the previous slot's carried-over quantity: it raises both consumption totals
	 * and lowers availability, floored at 0. Then it adds each consumption on the same date that
	 * fits the slot, using the same crossover and containment rules as the breakup matching.
	 * Details count when they are slot based or when the pool has no time-based unit. Overridden
	 * details count toward allocated consumption but not toward the non-overridden total.
	 */
	@SuppressWarnings("rawtypes")
	private void populateConsumptionsFromSlotBasedData(INVResPoolDateCapacity oDateCap, List colResourceConsumptionslist, boolean bHasTimeBasedUom)
	{
		cat.verbose("Entered populateConsumptionsFromSlotBasedData Method");
		
		if(oDateCap.getResourcePool().isSlotSpanningAllowed() && oDateCap.getPrevDateCap() != null)
		{
			//****************************************************************
			//    Add the consumptions from the previous consumptions
			//****************************************************************
			double dQtyCarriedOver = oDateCap.getPrevDateCap().getConsumptionQtyToCarryOver();
			oDateCap.setAllocatedConsumption(
							(oDateCap.getAllocatedConsumption(oDateCap.getResourcePool().getCapacity_Uom()) + dQtyCarriedOver),
							oDateCap.getResourcePool().getCapacity_Uom());
			oDateCap.setAllocatedNonoverriddenConsumption(
							(oDateCap.getAllocatedNonoverriddenConsumption(oDateCap.getResourcePool().getCapacity_Uom()) + dQtyCarriedOver),
							oDateCap.getResourcePool().getCapacity_Uom());
			oDateCap.setResourceAvailableCapacity(Math.max(0,(oDateCap.getResourceAvailableCapacity(oDateCap.getResourcePool().getCapacity_Uom()) - dQtyCarriedOver)), 
					oDateCap.getResourcePool().getCapacity_Uom());
		}
		// Already includes the carried-over quantity, so that quantity can carry on again into the
		// next slot.
		double dNonoverriddenConsumedQty = oDateCap.getAllocatedNonoverriddenConsumption(oDateCap.getResourcePool().getCapacity_Uom());
        
		for(Iterator i =  colResourceConsumptionslist .iterator(); i.hasNext(); ) 
		{
			YFS_Res_Pool_Capcty_Consmptn oConsmptn = (YFS_Res_Pool_Capcty_Consmptn)i.next();

            //****************************************************************
			//    Make sure the dates match then start the evaluation
            //****************************************************************
			if(!oConsmptn.getConsumption_Date().equals(oDateCap.getDate()))
				continue;
			
			if( !oDateCap.isCrossOver() && oConsmptn.isCrossOver() ){
				continue;
			}
			
			if( oDateCap.isCrossOver() && !oConsmptn.isCrossOver() && oConsmptn.getStart_Time().lt(oDateCap.getStartTime()) ){
				continue;
			}

			// Same-kind consumptions must lie within the slot times; for example, 09:00-13:00 is
			// skipped for slot 08:00-12:00.
			if( ((oDateCap.isCrossOver() && oConsmptn.isCrossOver()) || (!oDateCap.isCrossOver() && !oConsmptn.isCrossOver())) && (oConsmptn.getStart_Time().lt(oDateCap.getStartTime()) || oConsmptn.getEnd_Time().gt(oDateCap.getEndTime())))
				continue;
			
			boolean bHasChildSlotsInConsumptionTime = false;
			if( oDateCap.getServiceSlot() != null ){
				YFS_Service_Slot oSlot = oDateCap.getServiceSlot();
				if(oSlot.getStart_Time().equals(oConsmptn.getStart_Time()) && oSlot.getEnd_Time().equals(oConsmptn.getEnd_Time())){
					cat.verbose("Consumption times exactly match with slot's times "+oSlot.getStart_Time()+":"+oSlot.getEnd_Time());
				}else{
					// If a child slot holds the consumption's times, the consumption is left to
					// the child, so a parent is not charged twice.
					if( oSlot.isAnyChildSlotInPassedSlotTime(oConsmptn.getStart_Time(), oConsmptn.getEnd_Time()) )
					{
						cat.verbose("Has child slots that can takeup the consumption so ignoring slot" +
								oSlot.getServiceSlotDesc()+"  key is  "+oSlot.getService_Slot_Key()+" with times "+oSlot.getStart_Time()+":"+oSlot.getEnd_Time());
						bHasChildSlotsInConsumptionTime = true;
					}
				}
			}
	        for(Iterator i2 =  oConsmptn.getConsumptionDetailList().iterator(); i2.hasNext(); ) 
	        {
	        	YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i2.next();

	            // Availability is reduced by each detail but floored at 0, so over-consumption
	            // shows only in the consumption totals.
	            if(YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based() , "Y") || !bHasTimeBasedUom)
	            {
	            	if( !bHasChildSlotsInConsumptionTime ){
			            oDateCap.setAllocatedConsumption((oDateCap.getAllocatedConsumption(oDateCap.getResourcePool().getCapacity_Uom()) + oConsmptnDtls.getCapacity()), 
			            		           oDateCap.getResourcePool().getCapacity_Uom());		            
			            oDateCap.setResourceAvailableCapacity(Math.max(0.0,(oDateCap.getResourceAvailableCapacity(oDateCap.getResourcePool().getCapacity_Uom()) - oConsmptnDtls.getCapacity())), oDateCap.getResourcePool().getCapacity_Uom());
			
				        if (!oConsmptnDtls.getBooleanIsCapacityOverridden())
				        {
			            	oDateCap.setAllocatedNonoverriddenConsumption((oDateCap.getAllocatedNonoverriddenConsumption(oDateCap.getResourcePool().getCapacity_Uom()) + oConsmptnDtls.getCapacity()), 
			            			oDateCap.getResourcePool().getCapacity_Uom());
			        	    dNonoverriddenConsumedQty += oConsmptnDtls.getCapacity();
				        }
	            	}		        
	            }
	        }
		}
		// When non-overridden consumption exceeds capacity, the part beyond capacity and gap
		// capacity is passed to the next slot. For example, 5 consumed with capacity 3 and gap 1
		// carries 1.
		if(YFCDoubleUtils.greaterThan(dNonoverriddenConsumedQty, oDateCap.getCapacity(oDateCap.getResourcePool().getCapacity_Uom())))
		{
			if(cat.isDebugEnabled())
			{
				cat.debug("Nonoverridden consumptions are more than there is capacity. Consume|Capacity = "+dNonoverriddenConsumedQty+"|"+oDateCap.getCapacity(oDateCap.getResourcePool().getCapacity_Uom()));
				if(!oDateCap.getResourcePool().isSlotSpanningAllowed())
				{
					cat.debug("WARN: SlotSpanning not allowed however nonoverridden consumption exists.");
				}
			}					
			oDateCap.setConsumptionQtyToCarryOver(dNonoverriddenConsumedQty - 
					                              oDateCap.getGapCapacity(oDateCap.getResourcePool().getCapacity_Uom()) - oDateCap.getCapacity(oDateCap.getResourcePool().getCapacity_Uom()));
		}
		cat.verbose("End of populateConsumptionsFromSlotBasedData Method.");
	}
	
	/**
	 * Adds ResourcePoolId, Node and ProviderOrganizationCode from the resource's pool. A missing
	 * template element or one without attributes gets all three; otherwise only those named in the
	 * template are added.
	 */
	@SuppressWarnings("rawtypes")
	public YFCElement getXML(YFCDocument ownerDOM, YFCElement eExistingElem, String sRootName)
	{
		YFSContext oEnv = (YFSContext)getDBContext();
		
		//****************************************************************
		//    Get default set and the build the additional fields
		//****************************************************************
		YFCElement eRetElem = super.getXML(ownerDOM, eExistingElem, sRootName);
		
		boolean includeAll = false;
		Map amap = (eExistingElem == null) ? null : eExistingElem.getAttributes();
		if (amap == null || amap.size() == 0) 
		{
			includeAll = true;
		}
		if (includeAll || eExistingElem.hasAttribute("ResourcePoolId")){
			eRetElem.setAttribute("ResourcePoolId", getResourcePool().getResource_Pool_Id());
		}
		if (includeAll || eExistingElem.hasAttribute("Node")){
			eRetElem.setAttribute("Node", getResourcePool().getNode_Key());
		}
		if (includeAll || eExistingElem.hasAttribute("ProviderOrganizationCode")){
			eRetElem.setAttribute("ProviderOrganizationCode", getResourcePool().getProvider_Organization_Code());		
		}

		return eRetElem;
	}
	
	protected String getServiceResourceUserListWhereClause()
    {
		// Appends an ordering so the user list comes back sorted by user key.
		String sWhereClause = super.getServiceResourceUserListWhereClause() + " ORDER BY YFS_SERVICE_RESOURCE_USER.SERVICE_RESOURCE_USER_KEY";
		return sWhereClause;
    }
	
	
	/**
	 * A date with no covering assignment gives false; conflicting assignments on the date raise
	 * INV80_014 from getAssignedToResourcePool.
	 */
	private boolean isAssignedToPoolOnDate(YFS_Res_Pool oResPool, YDate oDate)
	{
		boolean bAssignedToPool = (oResPool.equals(getAssignedToResourcePool(oDate, oDate)));
		
		cat.verbose("Is res pool with id and key: " + oResPool.getResource_Pool_Id() + " assigned to resource with id " + getService_Resource_ID() + " on date " + oDate.toString() + " : " + bAssignedToPool);
		return bAssignedToPool;
	}
	
	/**
	 * The overlap test is inclusive at both ends; for example, an assignment for days 10 to 20
	 * overlaps a range of days 20 to 25. Pools are kept once each, in the order of their first
	 * assignment.
	 */
	@SuppressWarnings("rawtypes")
	public List getAssignedToResourcePoolList(YDate oFromDate,YDate oToDate)
	{
		List oResourcePoolList = new ArrayList();
		
		for (Iterator oIter = getServiceResourceAssignmentList().iterator(); oIter.hasNext();)
		{
			YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment)oIter. next();
			
			if (!YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oToDate, false) &&
				!YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oFromDate, false))
			{
				YFS_Res_Pool oResPool = oAssignment.getAssignedToResourcePool();
				if (! oResourcePoolList.contains(oResPool))
				{
					oResourcePoolList.add(oResPool);
				}
			}
		}
		
		return oResourcePoolList;
	}
	
    /**
     * Same inclusive overlap test as getAssignedToResourcePoolList, limited to one pool key; every
     * matching assignment is returned, including several for the same pool.
     */
    @SuppressWarnings("rawtypes")
	public List getResourceAssignmentsForResourcePool(YFS_Res_Pool oResPool, YDate oFromDate,YDate oToDate)
    { 
		List oResourcePoolAssignmentList = new ArrayList();
		for (Iterator oIter = getServiceResourceAssignmentList().iterator(); oIter.hasNext();)
		{
			YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment)oIter. next();
			
			if (YFCObject.equals(oResPool.getResource_Pool_Key(), oAssignment.getAssigned_To_Resource_Pool_Key()) &&
				!YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oToDate, false) &&
				!YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oFromDate, false))
			{
				oResourcePoolAssignmentList.add(oAssignment);
			}
		}
		return oResourcePoolAssignmentList;
	}
	
	/**
	 * The first overlapping assignment is kept. Further overlaps to the same pool are allowed, but
	 * one to a different pool raises INV80_014 with the range and resource details. With no
	 * overlap it returns null.
	 */
	public YFS_Res_Pool getAssignedToResourcePool(YDate oStartDate,YDate oEndDate)
	{
		YFS_Service_Resource_Assignment oAnAssignment = null;
		
		for (Iterator oIter = getServiceResourceAssignmentList().iterator(); oIter.hasNext();)
		{
			YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment)oIter. next();

			if (!YFCDateUtils.GT(oAssignment.getAssignment_Start_Date(), oEndDate, false) &&
				!YFCDateUtils.LT(oAssignment.getAssignment_End_Date(), oStartDate, false))
			{
				if (oAnAssignment == null)
				{
					oAnAssignment = oAssignment;
				}
				else if ( !YFCObject.equals(oAnAssignment.getAssigned_To_Resource_Pool_Key(), 
						                    oAssignment.getAssigned_To_Resource_Pool_Key()))
				{
					YFCException yex = new YFCException("INV80_014");
					yex.setAttribute("AssignmentStartDate", oStartDate.toString());
					yex.setAttribute("AssignmentEndDate", oEndDate.toString());
					yex.setAttribute("ServiceResourceKey", this.getService_Resource_Key());
					yex.setAttribute("ServiceResourceId", this.getService_Resource_ID());
					yex.setAttribute("ResourcePoolKey", this.getResource_Pool_Key());
					throw yex; 
				}
			}
		}
		
        cat.verbose("Assigned to pool is : " + ((oAnAssignment != null) ? oAnAssignment.getAssigned_To_Resource_Pool_Key() : "NotAssignedToAnyPool!!!"));
        if (oAnAssignment != null)
        {
            return oAnAssignment.getAssignedToResourcePool();
        }

        return null;
	}
		
	/**
	 * Returns the first efficiency record whose pool key matches the given pool, or null when none
	 * does.
	 */
	public YFS_Service_Resource_Efficiency getServiceResourceEfficiency(YFS_Res_Pool oResPool)
	{
        for(Iterator oIter = getServiceResourceEfficiencyList().iterator(); oIter.hasNext();) 
        {
        	YFS_Service_Resource_Efficiency oEfficiency = (YFS_Service_Resource_Efficiency)oIter.next();
        			
        	if (YFCObject.equals(oEfficiency.getResource_Pool_Key(), oResPool.getResource_Pool_Key())) 
        	{
        		return oEfficiency;
        	}
        }
		 
		return null;
	}
	
	/**
	 * Loads the pool from the INVFactory cache by key on first use and stores it on the base
	 * object, so later calls reuse it.
	 */
	public YFS_Res_Pool getResourcePool()
	{
		if (!isResourcePoolLoaded())
		{
			YFSContext oCtx = (YFSContext)getDBContext();
			YFS_Res_Pool oResPool = INVFactory.getCache(oCtx).getResourcePool(oCtx, getResource_Pool_Key());
			super.setResourcePool(oResPool);
		}
		return super.getResourcePool();
	}
	
	/**
	 * Counts consumption rows for this resource key across all pools and dates.
	 */
	public boolean hasAnyConsumptions()
	{
		PLTQueryBuilder qBldr = getWhereClauseServiceResource();
		int nCount = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().countWithWhere(getDBContext(), qBldr);
		if(nCount == 0)
		{
			return false;
		}
		return true;
	}
	
	private PLTQueryBuilder getWhereClauseServiceResource()
	{
		return new PLTQueryBuilder(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance()).appendString("SERVICE_RESOURCE_KEY", "=", this.getService_Resource_Key());
	}
	
	/**
	 * The first count covers the range with both ends included. If it finds nothing, a crossover
	 * consumption dated the day before the start is also checked, because it runs into the start
	 * date. That second check is skipped when the start is the low date.
	 */
	public boolean doesConsumptionExistForResourcePool(YFS_Res_Pool oResPool,YDate oStartDate,YDate oEndDate)
	{
		PLTQueryBuilder qBldr = getWhereClauseConsumptionResPool(oResPool, oStartDate, oEndDate);
		int nCount = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().countWithWhere(getDBContext(), qBldr);
		if(nCount > 0)
		{
			return true;
		} else{
			if(!oStartDate.equals(YDate.getLowDate()))
			{
				PLTQueryBuilder qBldrCrossover = getWhereClauseCrossover(oResPool, oStartDate);
				nCount = YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().countWithWhere(getDBContext(), qBldrCrossover);
				if(nCount > 0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A row whose start time is later than its end time wraps past midnight into the next day.
	 */
	private PLTQueryBuilder getWhereClauseCrossover(YFS_Res_Pool oResPool,YDate oStartDate)
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());
		qBldr.appendString("SERVICE_RESOURCE_KEY", "=", this.getService_Resource_Key());
		qBldr.appendAND().appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key());
		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", "=", YFCDate.class.cast(oStartDate.getNewDate(-1)));
		qBldr.appendAND().append("START_TIME > END_TIME");
		return qBldr;

	}
	
	private PLTQueryBuilder getWhereClauseConsumptionResPool(YFS_Res_Pool oResPool,YDate oStartDate,YDate oEndDate)
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());
		qBldr.appendString("SERVICE_RESOURCE_KEY", "=", this.getService_Resource_Key());
		qBldr.appendAND().appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key());
		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", "<=", oEndDate);
		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", ">=", oStartDate);
		return qBldr;
	}
	
	/**
	 * Uses the same inclusive overlap as the other assignment queries, comparing dates with after
	 * and before, and returns the assignments rather than their pools.
	 */
	@SuppressWarnings("rawtypes")
	public List getListOfAssignmentsInDateRange(YDate oStartDate, YDate oEndDate)
	{
		List colAssignments = new ArrayList();

		for(Iterator iter = this.getServiceResourceAssignmentList().iterator(); iter.hasNext() ;)
		{
			YFS_Service_Resource_Assignment oServResAssgnmt = (YFS_Service_Resource_Assignment)iter.next();
			
			if( !oServResAssgnmt.getAssignment_Start_Date().after(oEndDate) && !oServResAssgnmt.getAssignment_End_Date().before(oStartDate) )
			{
				colAssignments.add(oServResAssgnmt);
			}
		}
		return colAssignments;
	}
}
