package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFS_Service_SlotImpl extends YFS_Service_Slot 
{
	
	/**
	 * Collects the leaf slots under this slot, depth first in child-list order; a leaf returns a
	 * list holding only itself, never an empty list.
	 */
	public List getLeaves()
	{
		List oLeafLevelSerSlotList = new ArrayList();
		
		if(isLeaf())
		{
			oLeafLevelSerSlotList.add(this);
		}
		else
		{
			Iterator iter = getChildServiceSlotList().iterator();
			
			while(iter.hasNext())
			{
				YFS_Service_Slot oCurrentSlot = (YFS_Service_Slot)iter.next();
				
				oLeafLevelSerSlotList.addAll(oCurrentSlot.getLeaves());
			}
		}
		
		return oLeafLevelSerSlotList;
	}
	
	public boolean isLeaf()
	{
		if(getChildServiceSlotList().size() == 0)
		{
			return true;
		}
		return false;
	}

	public boolean isRoot()
	{
		if(YFCObject.isVoid(getParent_Slot_Key()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Children are built once from the group's stored slot list by matching parent keys, then
	 * cached; with no group the cache is set to an empty list, so the slot counts as a leaf.
	 */
	public List getChildServiceSlotList() 
	{
		if(!isChildServiceSlotListLoaded())
		{
			//build the slot list
			List oChildServiceSlotList = new ArrayList();

			if(super.getServiceSlotGroup() != null)
			{
				// Reads the stored list rather than the group's getServiceSlotList, which is
				// sorted and itself walks child lists.
				List oServiceSlotList = super.getServiceSlotGroup().getServiceSlotListFromDB();
			
				Iterator oIter = oServiceSlotList.iterator();
			
				while(oIter.hasNext())
				{
					YFS_Service_Slot oServiceSlot = (YFS_Service_Slot)oIter.next();
				
					if(YFCObject.equals(oServiceSlot.getParent_Slot_Key(), getService_Slot_Key()))
					{
						oChildServiceSlotList.add(oServiceSlot);
					}
				}
			}
			
			super.setChildServiceSlotList(oChildServiceSlotList);
		}
		
		return super.getChildServiceSlotList();	
	}
	
	/**
	 * Looks up the parent by key in the group's stored list and caches the result; a root slot or
	 * one with no group caches null.
	 */
	public YFS_Service_Slot getParent_Service_Slot()
	{
		if(!isParent_Service_SlotLoaded())
		{
			YFS_Service_Slot oParentSlot = null;
			
			if(super.getServiceSlotGroup() != null)
			{
				List oServiceSlotList = super.getServiceSlotGroup().getServiceSlotListFromDB();
			
				Iterator oIter = oServiceSlotList.iterator();
			
				while(oIter.hasNext())
				{
					YFS_Service_Slot oServiceSlot = (YFS_Service_Slot)oIter.next();
					
					if(YFCObject.equals(oServiceSlot.getService_Slot_Key(),getParent_Slot_Key()))
					{
						oParentSlot = oServiceSlot;
						break;
					}
				}
			}
			
			super.setParent_Service_Slot(oParentSlot);
		}
		
		return super.getParent_Service_Slot();
	}

	/**
	 * A slot whose end time is earlier than its start time runs past midnight, e.g. 22:00 to
	 * 02:00. Equal times do not count as cross-over.
	 */
	public boolean isCrossOver() {
		if (getEnd_Time().lt(getStart_Time())){
			return true;
		}
		return false;
	}

	public boolean isAnyChildSlotInPassedSlotTime(YTime oStartTime,YTime oEndTime) 
	{		
		if(isLeaf())
		{
		   return false;
		}
		//preparing passed slot time
		YFS_Service_Slot oPassedSlotTime = YFS_Service_Slot.newInstance();
		oPassedSlotTime.setStart_Time(oStartTime);
		oPassedSlotTime.setEnd_Time(oEndTime);
	
		return isAnyChildSlotInPassedSlotTime(oPassedSlotTime);
	}

	/**
	 * Searches the whole subtree, not just direct children; returns at the first slot that holds
	 * the passed window.
	 */
	public boolean isAnyChildSlotInPassedSlotTime(YFS_Service_Slot oPassedSlotTime) 
	{
		Iterator oIter = getChildServiceSlotList().iterator();
		while(oIter.hasNext())
		{
			YFS_Service_Slot oChildSlot = (YFS_Service_Slot)oIter.next();
			if(oChildSlot.isSlotInPassedSlotTime(oPassedSlotTime))
			{
				return true;
			}
			if ((!oChildSlot.isLeaf()) &&
					(oChildSlot.isAnyChildSlotInPassedSlotTime(oPassedSlotTime)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the passed window lies within this slot. A cross-over window never fits a normal
	 * slot, and a normal window fits a cross-over slot only if the window starts at or after the
	 * slot's start.
	 */
	public boolean isSlotInPassedSlotTime(YFS_Service_Slot oPassedSlotTime) 
	{
		if(!isCrossOver() && oPassedSlotTime.isCrossOver()) 
		{
			return false;
		}
		
		//check if the returned slot's start time is also in cross over slot time
		else if(isCrossOver() && !oPassedSlotTime.isCrossOver() &&
				oPassedSlotTime.getStart_Time().lt(getStart_Time()))
		{
			return false;
		}
		
		//check for start time and end time properties of both slots
		else if(((isCrossOver() && oPassedSlotTime.isCrossOver()) ||
				(!isCrossOver() && !oPassedSlotTime.isCrossOver())) && 
				(oPassedSlotTime.getStart_Time().lt(getStart_Time()) || 
				oPassedSlotTime.getEnd_Time().gt(getEnd_Time())) ) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Anything other than an exact "N", including null, means the slot is usable.
	 */
	public boolean canUseForAppointment() {
		
		return !YFCObject.equals(getCan_Use_For_Appt(), "N");
	}
	

	
}
