package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class encapsulates a time break up used during over all capacity calculation for a resource.
 */
public class INVTimeBreakup {

	/**
	 * Holds one time slice of a day for a single resource, along with its calendar state, its
	 * consumptions and its concurrent appointment limit.
	 */
	private YTime oStartTime = null;	
	private YTime oEndTime = null;
	private YDate oDate = null;
	private boolean bCrossOverMidnight = false;
	private boolean bWorking = true;
	private int iConsumptionCount = 0;
	private Set resourcesWithConsmptnInMaxConcurrentTime = new HashSet();
	private double dCapacity = 0.0;
	private double dTotalConsumedCapacity = 0.0;
	private List colConsumptionDtlsKeyList = new ArrayList();
	/**
	 * MAX_VALUE means no limit, so isUnavailableDueToConcurrentAppt stays false unless the pool
	 * restricts concurrent appointments.
	 */
	private int iMaxNumOfConcurrentAppt = Integer.MAX_VALUE;
	
	/**
	 * Constructor
	 * 
	 * @param oInStartTime - Start time of the time break up.
	 * @param oInEndTime - End time of the time break up.
	 */
	public INVTimeBreakup(YTime oInStartTime, YTime oInEndTime) {
		oStartTime = oInStartTime;
		oEndTime = oInEndTime;
	}
	/**
	 * Does this resource time break up crosses midnight.
	 * 
	 * @return - true for crossover midnight, false otherwise.
	 */
	public boolean isCrossOverMidnight() {
		return bCrossOverMidnight;
	}

	/**
	 * set the cross over midnight flag with this value.
	 * 
	 * @param crossOverMidnight
	 */
	public void setCrossOverMidnight(boolean crossOverMidnight) {
		bCrossOverMidnight = crossOverMidnight;
	}

	/**
	 * Gets the start date of this time breakup.
	 * 
	 * @return
	 */
	public YDate getDate() {
		return oDate;
	}

	/**
	 * Set the date for this time breakup.
	 * 
	 * @param date
	 */
	public void setDate(YDate date) {
		oDate = date;
	}

	/**
	 * Gets end time of this break up.
	 * 
	 * @return
	 */
	public YTime getEndTime() {
		return oEndTime;
	}

	/**
	 * Set the end time of this break up with input value
	 * 
	 * @param endTime
	 */
	public void setEndTime(YTime endTime) {
		oEndTime = endTime;
	}

	/**
	 * Gets the start time of this time break up.
	 * 
	 * @return
	 */
	public YTime getStartTime() {
		return oStartTime;
	}

	/**
	 * set the start time of this break up with input value.
	 * 
	 * @param startTime
	 */
	public void setStartTime(YTime startTime) {
		this.oStartTime = startTime;
	}

	/**
	 * This method populates the time break up based on required start and end time, calendar and consumptions.
	 */
	public void populateBaseOnCalendarAndConsumptions(YFS_Service_Resource oServRes, List colResourceConsumptionslist, boolean bHasTimeBasedUom, YFS_Res_Pool oResPool) {
		YFS_Calendar oServResCalendar = oServRes.getServiceResourceCalendar();
		if (oServResCalendar != null) {
			// Working status is checked one unit after the start time, so a shift boundary that
			// falls exactly on the start does not decide the result.
			bWorking = oServResCalendar.isDateTimeWorking(YTimestamp.newTimestamp(oDate, YTime.newTime(oStartTime, 1)));			
		}		
		Map mMaxNumOfConcurrentApptDates = null;
		// oResPool must not be null here. The helper map receives the StartTime and EndTime of the
		// concurrent appointment window.
		if(oResPool.restrictMaxConcurrentAppt()){
			mMaxNumOfConcurrentApptDates = new HashMap(2);
			iMaxNumOfConcurrentAppt = oResPool.getMaxNumOfConcurrentAppt(oDate, oStartTime, oEndTime, mMaxNumOfConcurrentApptDates);
		}
			
		if (bHasTimeBasedUom && colResourceConsumptionslist != null) {
			Iterator i = colResourceConsumptionslist.iterator();
			while (i.hasNext()) {
				YFS_Res_Pool_Capcty_Consmptn oConsmptn = (YFS_Res_Pool_Capcty_Consmptn) i.next();
				// A consumption is counted on its own date. A crossover breakup also picks up
				// crossover consumptions whose date is one day away from this breakup's date.
				if(oConsmptn.getConsumption_Date().equals(oDate) || 
						(isCrossOverMidnight() && oConsmptn.isCrossOver() && oConsmptn.getConsumption_Date().diffDays(oDate) == 1)) {
						
					if(mMaxNumOfConcurrentApptDates != null)
						increaseResourceWithConcurrentApptCntIfNeeded(mMaxNumOfConcurrentApptDates, oServRes, oConsmptn);
					
					// This skips consumptions that do not fully cover the breakup, so only
					// breakups inside a consumption's time span get counted.
					if ((!isCrossOverMidnight() && oConsmptn.isCrossOver() && (getStartTime().lt(oConsmptn.getStart_Time()) || getEndTime().lt(oConsmptn.getEnd_Time()))) ||
						(isCrossOverMidnight() && !oConsmptn.isCrossOver()) ||
						((!isCrossOverMidnight() && !oConsmptn.isCrossOver()) || (isCrossOverMidnight() && oConsmptn.isCrossOver())) && 	
							(getStartTime().lt(oConsmptn.getStart_Time()) || getEndTime().gt(oConsmptn.getEnd_Time())))	
						continue;					
					Iterator i2 = oConsmptn.getConsumptionDetailList().iterator();
					while (i2.hasNext()) {
						YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i2.next();
						// Only non slot based details that belong to this resource are counted.
						// The key list holds no duplicates, but the count includes every matching
						// detail.
						if (YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(), "N") && 
								YFCCommon.equals(oServRes.getService_Resource_Key(), oConsmptn.getService_Resource_Key())) {
							String key = oConsmptnDtls.getRes_Pool_Consmptn_Dtls_Key();
							if(!colConsumptionDtlsKeyList.contains(key)){
								colConsumptionDtlsKeyList.add(key);
							}
							iConsumptionCount += 1;
						}
					}
				}
			}			
		}
		// The length wraps past midnight when the start is after the end. For example, 22:00 to
		// 02:00 gives 86400 - 79200 + 7200 = 14400 seconds, which is 4.0 hours.
		long lCapacityInSecs = 0;
		if(oStartTime.lte(oEndTime))
			lCapacityInSecs = oEndTime.getSecondsPastMidNight() - oStartTime.getSecondsPastMidNight();
		else
			lCapacityInSecs = 86400L - oStartTime.getSecondsPastMidNight() + oEndTime.getSecondsPastMidNight();
		
		dCapacity = lCapacityInSecs/3600.0d;
		dCapacity = YFCDoubleUtils.roundOff(dCapacity);
		// Consumed capacity equals the breakup's hours times the number of matching details. For
		// example, 4.0 hours with 2 details gives 8.0.
		dTotalConsumedCapacity = dCapacity * iConsumptionCount;

	}

	
	private void increaseResourceWithConcurrentApptCntIfNeeded(Map maxNumOfConcurrentApptDates, YFS_Service_Resource oServRes, YFS_Res_Pool_Capcty_Consmptn oConsmptn){
		YTime startTime = (YTime)(maxNumOfConcurrentApptDates.get("StartTime"));
		YTime endTime = (YTime)(maxNumOfConcurrentApptDates.get("EndTime"));
	
		
		// The concurrent window is half open, so a consumption that ends exactly at the window
		// start, or starts exactly at its end, does not count.
		if((startTime == null) || (endTime == null))
			return;
		// only consumptions overlapping the max concurrent window count
		if(startTime.gte(oConsmptn.getEnd_Time()) || endTime.lte(oConsmptn.getStart_Time()))
			return;	
		
		Iterator i2 = oConsmptn.getConsumptionDetailList().iterator();
		while (i2.hasNext()) {
			YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i2.next();
			if (YFCCommon.equals(oConsmptnDtls.getIs_Slot_Based(), "N")){
				// Resources are collected in a set, so a resource with several details or
				// consumptions is counted once against the limit.
				resourcesWithConsmptnInMaxConcurrentTime.add(oConsmptn.getService_Resource_Key());
			}
			
		}
		
	}
	
	/**
	 * 
	 * @return - returns the number of hours that can be worked based upon calendar.
	 */
	public double getCapacity() {
		if (!bWorking) {
			return 0.0;
		}
		return dCapacity;
	}
	
	/**
	 * 
	 * @return - returns the number of hours that are consumed for this time break up.
	 */
	public double getTotalConsumedCapacity(){
		return dTotalConsumedCapacity;
	}
	
	/**
	 * Gets the number of hours that is available for this time break up.
	 * 
	 * @return
	 */
	public double getAvailableCapacity() {
		// Any consumption at all makes the whole breakup unavailable, not just part of it.
		if (iConsumptionCount > 0) {
			return 0.0;
		}
		return getCapacity();
	}

	/**
	 * Checks is this time break up is unavailable.
	 * 
	 * @return - true for unavailable; false otherwise.
	 */
	public boolean isUnavailable() {
		if (iConsumptionCount > 0 || !bWorking ||
				isUnavailableDueToConcurrentAppt()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks is this time break up is unavailable due to the calendar.
	 * 
	 * @return - true for unavailable; false otherwise.
	 */
	public boolean isUnavailableDueToCalendar() {
		// Calendar is reported as the cause only when there are no consumptions, so consumptions
		// take precedence over the calendar.
		if (iConsumptionCount == 0 && !bWorking) {
			return true;
		}
		return false;
	}
	
	/**
	 * The breakup is unavailable once the number of distinct resources booked in the window
	 * reaches the limit.
	 */
	public boolean isUnavailableDueToConcurrentAppt() {
		if (resourcesWithConsmptnInMaxConcurrentTime.size() >= iMaxNumOfConcurrentAppt) {
			return true;
		}
		return false;
	}
	
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName){
		YFCElement retVal = doc.createElement(elementName);
		getMyXML(retVal, template);
		// With no template, every attribute and every CurrentConsumption is written.
		if(template == null)
			getCurrentConsumptionsXML(retVal, null);
		else{		
			getCurrentConsumptionsXML(retVal, template.getChildElement("CurrentConsumptions"));
		}
		return retVal;
	}

	private void getMyXML(YFCElement retVal, YFCElement template){
		boolean includeAll = false;
		Map amap = template==null?null:template.getAttributes();
		if(amap==null || amap.size()==0)
			includeAll = true;
		if(includeAll || template.hasAttribute("StartTime"))
			retVal.setAttribute("StartTime", oStartTime);
		if(includeAll || template.hasAttribute("EndTime"))
			retVal.setAttribute("EndTime", oEndTime);
		if(includeAll || template.hasAttribute("DueToCalendar"))
			retVal.setAttribute("DueToCalendar", isUnavailableDueToCalendar());
		if(includeAll || template.hasAttribute("DueToConcurrentAppt"))
			retVal.setAttribute("DueToConcurrentAppt", isUnavailableDueToConcurrentAppt());
		
	}
	
	private void getCurrentConsumptionsXML(YFCElement retVal, YFCElement template){
		YFCElement listChild = retVal.getOwnerDocument().createElement("CurrentConsumptions");
		retVal.appendChild(listChild);
		YFCElement eCurrentConsumptionTemp = template==null?null:template.getChildElement("CurrentConsumption", true);
		if(template==null || template.hasAttribute("TotalNumberOfRecords"))
			listChild.setAttribute("TotalNumberOfRecords", colConsumptionDtlsKeyList.size());
		Iterator i = colConsumptionDtlsKeyList.iterator();
		while(i.hasNext()){
			String sConsmptnDtlsKey = (String)i.next();
			YFCElement child = retVal.getOwnerDocument().createElement("CurrentConsumption");
			Map amap = eCurrentConsumptionTemp==null?null:eCurrentConsumptionTemp.getAttributes();
			boolean includeAll = false;
			if(amap==null|| amap.size()==0)
				includeAll = true;
			if(includeAll || eCurrentConsumptionTemp.hasAttribute("ResPoolConsmptnDtlsKey"))
				child.setAttribute("ResPoolConsmptnDtlsKey", sConsmptnDtlsKey);
			listChild.appendChild(child);		
		}
	}
	
	public int getMaxNumOfConcurrentAppt() {
		return iMaxNumOfConcurrentAppt;
	}
	
	public void setMaxNumOfConcurrentAppt(int maxNumOfConcurrentAppt) {
		iMaxNumOfConcurrentAppt = maxNumOfConcurrentAppt;
	}
	
	public List getColConsumptionDtlsKeyList() {
		return colConsumptionDtlsKeyList;
	}
	
	public Set getResourcesWithConsmptnInMaxConcurrentTime(){
		return resourcesWithConsmptnInMaxConcurrentTime;
	}
	
	/**
	 * Uses the crossover flag rather than comparing times. For example, 22:00 to 02:00 with the
	 * flag set gives 7200 + 7200 = 14400 seconds, which is 240 minutes.
	 */
	public double getSizeOfTimeBreakupInMinutes(){
		double dAdjacentDiffInMin = getEndTime().getSecondsPastMidNight();
		if (!isCrossOverMidnight())
			dAdjacentDiffInMin -= getStartTime().getSecondsPastMidNight();
		else
			dAdjacentDiffInMin += (86400L - getStartTime().getSecondsPastMidNight());
		
		dAdjacentDiffInMin = dAdjacentDiffInMin/(60.0);
		return dAdjacentDiffInMin;
	}
}
