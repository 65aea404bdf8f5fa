/*
 * Turns the group's flat list of slots into a tree built from parent keys: a root is a slot with a
 * void parent key, and a slot's children are the slots whose parent key equals its own key. Each
 * slot finds its children by scanning getServiceSlotListFromDB. The level walks start at the roots
 * and go down one generation per step, and overlap checks compare only slots on the same level.
 * getServiceSlotList returns the slots parent-first, with siblings sorted by start time, while
 * lookups work on the unsorted base list.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class YFS_Service_Slot_GroupImpl extends YFS_Service_Slot_Group 
{
	/**
	 * Timer category used around getBestMatchingLeafServiceSlot.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Res_PoolImpl.class);

	/**
	 * Each pass replaces the list with the joined children of the current list, so level 0 is the
	 * roots. For example, roots A and B, where A has children A1 and A2, give [A1, A2] at level 1.
	 * A negative level returns the roots, and a level deeper than the tree returns an empty list.
	 */
	public List getSlotsAtLevel(int nLevel)
	{
		List oSlotList = getRootSlotList();
		
		while(nLevel > 0)
		{
			List oParentSlotList = oSlotList;
			
			oSlotList = new ArrayList();
			
			Iterator iter = oParentSlotList.iterator();
			
			while(iter.hasNext())
			{
				YFS_Service_Slot oCurrentSlot = (YFS_Service_Slot)iter.next();
				List oChildList = oCurrentSlot.getChildServiceSlotList();
				oSlotList.addAll(oChildList);
			}
			nLevel--;
		}
		return oSlotList;
	}

	/**
	 * Takes the roots from the unsorted base list and keeps its stored order.
	 */
	private List getRootSlotList() 
	{
		List oRootSlotList = new ArrayList();
		
		Iterator iter = super.getServiceSlotList().iterator();
		
		while(iter.hasNext())
		{
			YFS_Service_Slot oCurrentSlot = (YFS_Service_Slot)iter.next();
			
			if(oCurrentSlot.isRoot())
			{
				oRootSlotList.add(oCurrentSlot);
			}
		}
		
		return oRootSlotList;
	}

	public boolean hasOverlappingSlots(boolean bThrowErrorIfOverlap) 
	{
		boolean bHasOverlappingSlots = false;
		
		int nLevel = 0;
		
		List oSlotList = getSlotsAtLevel(nLevel);
		
		while(!oSlotList.isEmpty())
		{
			// The new check is placed before the OR, so every level is still checked after an
			// earlier level has found an overlap. When throwing is on, the first overlap throws
			// instead.
			bHasOverlappingSlots = validateOverlappingSlot(nLevel,oSlotList,bThrowErrorIfOverlap) || bHasOverlappingSlots;
			
			List oTempSlotList = new ArrayList();
			
			Iterator i = oSlotList.iterator();
			
			while(i.hasNext())
			{
				YFS_Service_Slot oCurrentSlot = (YFS_Service_Slot)i.next();
				
				oTempSlotList.addAll(oCurrentSlot.getChildServiceSlotList());
			}
				
			oSlotList = oTempSlotList;
			
			nLevel++;
		}
		return bHasOverlappingSlots;
	}

	/**
	 * Two slots count as disjoint only when the other slot lies wholly before this one, or wholly
	 * after it. For example, 08:00-10:00 against 10:00-12:00 is disjoint, because 10:00 >= 10:00
	 * and 12:00 > 10:00. Against 09:00-11:00 neither case holds, so it is an overlap.
	 */
	private boolean validateOverlappingSlot(int nLevel, List oServiceSlotList,boolean bThrowErrorIfOverlap) 
	{
		boolean bHasOverlappingSlot = false;
		
		Iterator i = oServiceSlotList.iterator();
		
		while(i.hasNext())
		{
			YFS_Service_Slot oServSlot = (YFS_Service_Slot)i.next();
			YTime oTimeFrom = oServSlot.getStart_Time();
			YTime oTimeTo = oServSlot.getEnd_Time();
			
			Iterator i2 = oServiceSlotList.iterator();
			
			while(i2.hasNext())
			{
				YFS_Service_Slot oTemp = (YFS_Service_Slot)i2.next();
				YTime oTimeFrom2 = oTemp.getStart_Time();
				YTime oTimeTo2 = oTemp.getEnd_Time();
				
				// Skips pairing a slot with itself.
				if(!oServSlot.equals(oTemp))
				{
					if (!((oTimeFrom2.lt(oTimeFrom) && oTimeTo2.lte(oTimeFrom)) || (oTimeFrom2.gte(oTimeTo) && oTimeTo2.gt(oTimeTo))))
					{
						bHasOverlappingSlot = true;
						
						if(bThrowErrorIfOverlap)
						{
							YFCException ye = new YFCException("INV73_004");
							
							ye.setAttribute("ServiceSlotDesc",oServSlot.getServiceSlotDesc());
							ye.setAttribute("StartTime",oTimeFrom.getString());
							ye.setAttribute("EndTime",oTimeTo.getString());
							ye.setAttribute("ServiceSlotDesc2",oTemp.getServiceSlotDesc());
							ye.setAttribute("StartTime2",oTimeFrom2.getString());
							ye.setAttribute("EndTime2",oTimeTo2.getString());
							// The level is reported counting from one, so roots show as level 1.
							ye.setAttribute("ServiceSlotLevel",Integer.toString(nLevel+1));
							
							throw ye;
						}
						// Stops looking for partners of this slot after its first overlap; the
						// outer loop goes on to the next slot.
						break;
					}
				}
			}
		}
		
		return bHasOverlappingSlot;
	}

	
	/**
	 * getLeaves returns the slot itself when it has no children, and otherwise the leaves of its
	 * children, depth-first, in root order.
	 */
	public List getLeafLevelSlotList() 
	{
		List oLeafLevelSlotList = new ArrayList();
		
		Iterator iter = getSlotsAtLevel(0).iterator();
		
		while(iter.hasNext())
		{
			YFS_Service_Slot oCurrentSlot = (YFS_Service_Slot)iter.next();
			
			List oTempSlotList = oCurrentSlot.getLeaves();
			
			oLeafLevelSlotList.addAll(oTempSlotList);
		}
		return oLeafLevelSlotList;
	}
	
	 public YFCElement getXML(YFCDocument doc, YFCElement template) {
		 YFCElement oOutElem = super.getXML(doc, template);

		 if(template == null || template.hasAttribute("HasOverlappingSlots"))
		 {
			 oOutElem.setAttribute("HasOverlappingSlots", "N");
			 // Passing false means building the XML never throws on an overlap.
			 if(hasOverlappingSlots(false))
				oOutElem.setAttribute("HasOverlappingSlots", "Y");
		 }
		 
		 return oOutElem;
	 }
	/**
	 * A slot whose parent key matches no slot in the group is neither a root nor a child, so it is
	 * left out of this list.
	 */
	public List getServiceSlotList() {
		List oServiceSlotList = new ArrayList();
		List oRootSlotList = getRootSlotList();
		Collections.sort(oRootSlotList, new StartTimeSlotComparator());
		appendChildSlotsRecursively(oRootSlotList, oServiceSlotList);
		return oServiceSlotList;
	}
	
	/**
	 * Slots call this instead of getServiceSlotList, because that override builds its order from
	 * the slots' child lists, which are themselves worked out from this list.
	 */
	public List getServiceSlotListFromDB()
	{
		return super.getServiceSlotList();
	}
	
	private void appendChildSlotsRecursively(List oParentSlotList,List oServiceSlotList)
	{
		Iterator oIter = oParentSlotList.iterator();
		while (oIter.hasNext()) {
			YFS_Service_Slot oParentSlot = (YFS_Service_Slot) oIter.next();
			oServiceSlotList.add(oParentSlot);
			
			if (!oParentSlot.isLeaf()) {
				List oChildSlotList = oParentSlot.getChildServiceSlotList();
				// Sorting each set of siblings before recursing keeps start-time order within
				// every parent.
				Collections.sort(oChildSlotList, new StartTimeSlotComparator());
				appendChildSlotsRecursively(oChildSlotList,oServiceSlotList);
			}
		}
	}
	
	static class StartTimeSlotComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			
			YTime startTime1 = ((YFS_Service_Slot) o1).getStart_Time();
			YTime startTime2 = ((YFS_Service_Slot) o2).getStart_Time();
			
			return (startTime1.gt(startTime2)) ? 1 : -1;
		}
		
		/**
		 * Any two instances are equal, because the comparator holds no state.
		 */
		public boolean equals(Object o) {
			return o instanceof StartTimeSlotComparator;
		}
	}

	/**
	 * Needs an exact match on both start and end time. It scans the base list, parents included,
	 * returns the first match and returns null when there is none.
	 */
	public YFS_Service_Slot getServiceSlot(YTime oStartTime, YTime oEndTime) 
	{
		Iterator i = super.getServiceSlotList().iterator();
		while(i.hasNext())
		{
			YFS_Service_Slot oSlot = (YFS_Service_Slot)i.next();
			if(oSlot.getStart_Time().equals(oStartTime) && oSlot.getEnd_Time().equals(oEndTime))
			{
				return oSlot;
			}
		}
		return null;
	}
	
	/**
	 * Set only by loadHierarchalBoolean, and nothing here clears it. Null means the flag is not
	 * yet worked out.
	 */
	private Boolean _bHierarchal = null;
	
	/**
	 * The group is hierarchical once any slot has at least one child; the scan stops at the first
	 * such slot.
	 */
	private void loadHierarchalBoolean()
	{
		Iterator iter = super.getServiceSlotList().iterator();
		while(iter.hasNext())
		{
			YFS_Service_Slot oCurrentSlot = (YFS_Service_Slot)iter.next();
			if(oCurrentSlot.getChildServiceSlotList() != null)
			{
				if(oCurrentSlot.getChildServiceSlotList().size() > 0)
				{
					_bHierarchal = new Boolean(true);
					return;
				}
			}
		}
		_bHierarchal = new Boolean(false);
	}
	
	public boolean isHierarchalSlotGroup() 
	{
		if(_bHierarchal == null)
			loadHierarchalBoolean();
		
		return _bHierarchal.booleanValue();
	}

	
	/**
	 * Returns the first slot in stored order, parents included, whose window holds the time, with
	 * the start inclusive and the end exclusive.
	 */
	public YFS_Service_Slot getBestMatchingLeafServiceSlot(YTime oTime) 
	{		
		cat.beginTimer("getBestMatchingLeafServiceSlot");
		try
		{
			Iterator iter = getServiceSlotListFromDB().iterator();
			
			YFS_Service_Slot oSlot = null;
			YTimestamp tsEnd = null;
			
			while(iter.hasNext())
			{
				oSlot = (YFS_Service_Slot)iter.next();
				
				YTimestamp tsTime = oTime.getYTimestamp();
				// a cross-over slot ends on the following day
				if( oSlot.isCrossOver() ) {
					// Example: for a slot from 22:00 to 02:00, the end moves to 02:00 the next day
					// (86400 seconds). A time of 01:00 is before 22:00, so it moves to 01:00 the
					// next day and matches. A time of 03:00 becomes 03:00 the next day, which is
					// not before the end, so it does not match.
					tsEnd = YTimestamp.newTimestamp(oSlot.getEnd_Time().getYTimestamp(),86400);
					// a time before the start falls in the early hours of the following day
					if( YFCDateUtils.LT(tsTime, oSlot.getStart_Time().getYTimestamp(), true) ) {
						tsTime = YTimestamp.newTimestamp(tsTime,86400);
					}
				} else {
					tsEnd = oSlot.getEnd_Time().getYTimestamp();
				}
									
				if(  YFCDateUtils.GTE(tsTime,
									oSlot.getStart_Time().getYTimestamp(),true) 
									&& 
					YFCDateUtils.LT(tsTime, tsEnd,true)  
					)
				{
					//There is a slot Matching
					return oSlot;
				}
			}
		}
		finally
		{
			// Runs in finally, so the timer closes both on return and on exception.
			cat.endTimer("getBestMatchingLeafServiceSlot");
		}
		return null;
	}
}
