/*
 * Rule logic for ATP attributes. equals returns the XML names of the attributes that differ rather
 * than a boolean. ConsiderPoForAlloc comes first, then eight numeric attributes in a fixed order.
 * getATPDate pushes a date forward by a processing time, choosing the larger of the rule's and the
 * ship node's. When the flag asks for it, it counts days on the node's receiving calendar.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.ArrayList;
import java.util.List;

public class YFS_Atp_RulesImpl extends YFS_Atp_Rules	{

	/**
	 * Shared by every instance for timing and debug output of getATPDate.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Atp_RulesImpl.class);

	/**
	 * Returns the XML names of the attributes that differ between this rule and the given one.
	 */
	@Override
	public List equals(YFS_Atp_Rules o) {
		List unequalAttrList = new ArrayList();
		boolean bArePOForAllocSame = false;

		/**
		 * The Yes/No flag may also be null:
		 * 1. Equal if both are void
		 * 2. Not equal if only one of them is void
		 * 3. Otherwise compared ignoring case
		 */
		if( YFCCommon.isVoid(o.getConsider_Po_For_Alloc()) && YFCCommon.isVoid(this.getConsider_Po_For_Alloc())){
			bArePOForAllocSame = true;
		}
		else if( YFCCommon.isVoid(o.getConsider_Po_For_Alloc()) || YFCCommon.isVoid(this.getConsider_Po_For_Alloc())){
			bArePOForAllocSame = false;
		}
		else{
			bArePOForAllocSame=o.getConsider_Po_For_Alloc().equalsIgnoreCase(this.getConsider_Po_For_Alloc());
		}	
		
		if(!bArePOForAllocSame)
			unequalAttrList.add("ConsiderPoForAlloc");
		
		String[] aToBeCheckedAttrs = new String[8];
		aToBeCheckedAttrs[0] = "PastDueSupplyDays";
		aToBeCheckedAttrs[1] = "PastDueDemandDays";
		aToBeCheckedAttrs[2] = "BackwardConsumptionDays";
		aToBeCheckedAttrs[3] = "MaxInventoryHoldDays";
		aToBeCheckedAttrs[4] = "ProcessingTime";
		aToBeCheckedAttrs[5] = "AdvanceNotificationTime";
		aToBeCheckedAttrs[6] = "ForwardConsumptionDays";
		aToBeCheckedAttrs[7] = "AccumulationDays";

		// Each attribute is compared by its string form. For example, PastDueSupplyDays of 3
		// against 5 adds "PastDueSupplyDays" to the list.
		for(int i=0; i<aToBeCheckedAttrs.length; i++) {
			String s1 = o.getAttrForXMLName(aToBeCheckedAttrs[i]).toString();

			String s2 = this.getAttrForXMLName(aToBeCheckedAttrs[i]).toString();

			if(!YFCUtils.equals(s1,s2)) {
				unequalAttrList.add(aToBeCheckedAttrs[i]);
			}
		}

		return unequalAttrList;
	}
	/**
	 * Considers the processing time rule for nodes and returns the delivery date.
	 */
	@Override
	public YDate getATPDate(String shipNodeKey, YDate date, String sUseCalenderForProcessingTimeRule){
		
		cat.beginTimer("getATPDate");
		// If the ship node is not found, the input date comes back unchanged and no processing
		// time is applied.
		YDate oNewDate=date;
		long atpProcessTime = this.getProcessing_Time();
		long processingTime = atpProcessTime;
		
		YFS_Ship_Node oShipNode = YCPFactory.getInstance().getShipNode((YFSContext) getDBContext(), shipNodeKey);
		if(!YFCCommon.isVoid(oShipNode))
		{
			long shipNodePT = oShipNode.getReceipt_Processing_Time_For_Future_Inventory();
			// The larger time wins. For example, a rule time of 2 and a node time of 5 give 5.
			if(shipNodePT>atpProcessTime)
				processingTime = shipNodePT;
			if(cat.isDebugEnabled()){
				cat.debug("Input: shipNodeKey|date: " + oShipNode.getShipnode_Key()+"|"+oNewDate.toString());
				cat.debug("Starting getATPDate Routine******************************************");
				cat.debug("ShipNode processingTime = " + shipNodePT);
				cat.debug("ATP Processing Time = " +atpProcessTime );
				cat.debug("Processing Time used = " +processingTime);
				cat.debug("Calender Enabled = "+sUseCalenderForProcessingTimeRule);
			}
            // Use the receiving calendar only when the flag is Y
			if (YFCUtils.equals(sUseCalenderForProcessingTimeRule, "Y"))
			{
				YFS_Calendar oCalender = oShipNode.getReceivingCalendar();
				if(cat.isDebugEnabled())
				{
					if(!YFCCommon.isVoid(oCalender))
						cat.debug("Calendar is void");
					else
						cat.debug("Calendar not found at node");
				}


				if(!YFCCommon.isVoid(oCalender))
				{
					// Each pass moves to the next working timestamp from the current date and then
					// adds one day. With a time of 3 this repeats three times, stepping over
					// non-working days.
					for(int i=0;i<processingTime;i++)
					{
						YDate oDate = oCalender.getNextWorkingTS(oNewDate.getYTimestamp(), false).getYDate();
						oNewDate=YDate.newDate(oDate,1);
					}
				}
				else
				{
					// Without a calendar the time is added as plain days, cast to int.
					oNewDate = YDate.newDate(date, (int)processingTime);
				}
			}
			else
			{
				oNewDate = YDate.newDate(date, (int)processingTime);
			}
		}
		if(cat.isDebugEnabled()){
			cat.debug("Final date : " + oNewDate.toString());
		}	
		cat.endTimer("getATPDate");
		return oNewDate;
	}

	
}
