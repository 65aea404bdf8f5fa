/*
 * Adds cached start and end timestamps to a resource pool capacity consumption record. They are
 * built from its consumption date, start and end times and the resource pool's timezone.
 * resetTimestamps computes all four values together, and each getter triggers it on first use when
 * its value is still null. Clones clear the cache so a copy recomputes from its own fields.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCTimeZone;

public class YFS_Res_Pool_Capcty_ConsmptnImpl extends YFS_Res_Pool_Capcty_Consmptn {

	//Cached Timestamps
	private YTimestamp startTimeStamp = null;
	private YTimestamp endTimeStamp = null;
	private YTimestamp startTimeStampInRPTZ = null;
	private YTimestamp endTimeStampInRPTZ = null;

	/**
	 * If the end time is earlier than the start time, the slot crosses midnight and the end moves
	 * to the next day. For example, day D from 22:00 to 02:00 gives a start of D 22:00 and an end
	 * of D+1 02:00.
	 */
	private void resetTimestamps(){
		startTimeStamp = YTimestamp.newTimestamp(getConsumption_Date(), getStart_Time());
		if(getEnd_Time().lt(getStart_Time())){//crossover
			YDate nextDay = YDate.newDate(getConsumption_Date(), 1);
			endTimeStamp = YTimestamp.newTimestamp(nextDay, getEnd_Time());
		}else{
			endTimeStamp = YTimestamp.newTimestamp(getConsumption_Date(), getEnd_Time());
		}
		// Both timestamps go through getInstallTimestamp with the pool timezone. The RPTZ pair is
		// then derived from those results with getTimeZoneTimestamp.
		startTimeStamp = YFCTimeZone.getInstallTimestamp(startTimeStamp, getResourcePool().getTimezone());
		endTimeStamp = YFCTimeZone.getInstallTimestamp(endTimeStamp, getResourcePool().getTimezone());
		startTimeStampInRPTZ = YFCTimeZone.getTimeZoneTimestamp(startTimeStamp, getResourcePool().getTimezone());
		endTimeStampInRPTZ = YFCTimeZone.getTimeZoneTimestamp(endTimeStamp, getResourcePool().getTimezone());
	}
	
	public YTimestamp getStartTimestamp(){
		// Getters recompute only when the cached value is null. After changing the date, times or
		// pool, call resetInstanceVariables or the old values are returned.
		if(startTimeStamp==null){
			resetTimestamps();
		}
		return startTimeStamp;
	}

	public YTimestamp getEndTimestamp(){
		if(endTimeStamp==null){
			resetTimestamps();
		}
		return endTimeStamp;
	}

	public YTimestamp getStartTimestampInRPTimeZone(){
		if(startTimeStampInRPTZ==null){
			resetTimestamps();
		}
		return startTimeStampInRPTZ;
	}

	public YTimestamp getEndTimestampInRPTimeZone(){
		if(endTimeStampInRPTZ==null){
			resetTimestamps();
		}
		return endTimeStampInRPTZ;
	}
	
	public boolean isCrossOver(){
		if(getEnd_Time().lt(getStart_Time())){
			return true;
		}
		return false;
	}
	
	public YFS_Res_Pool getResourcePool(){
		// The pool is fetched from the INVFactory cache by resource pool key once and stored on
		// the superclass for later calls.
		if(!isResourcePoolLoaded()){
			YFSContext oCtx = (YFSContext)getDBContext();
			YFS_Res_Pool oResPool = INVFactory.getCache(oCtx).getResourcePool(oCtx, getResource_Pool_Key());
			super.setResourcePool(oResPool);
		}
		return super.getResourcePool();
	}
	
	public void resetInstanceVariables(){
		startTimeStamp = null;
		endTimeStamp = null;
		startTimeStampInRPTZ = null;
		endTimeStampInRPTZ = null;
	}
	
	public Object clone(){
		YFS_Res_Pool_Capcty_Consmptn oObj = (YFS_Res_Pool_Capcty_Consmptn)super.clone();
    YFS_Res_Pool_Capcty_ConsmptnImpl oObjImpl = (YFS_Res_Pool_Capcty_ConsmptnImpl)oObj;
    oObjImpl.resetInstanceVariables();
    return oObj;
	}

}
