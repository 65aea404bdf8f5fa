/*
 * Adds start and end timestamps to the capacity availability entity as plain fields with getters
 * and setters; both stay null until they are set.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.yfc.date.YTimestamp;

public class YFS_Capacity_AvailabilityImpl extends YFS_Capacity_Availability {
	protected YTimestamp startTimeStamp=null;
	protected YTimestamp endTimeStamp=null;
	public YTimestamp getStartTimestamp(){
		return startTimeStamp;
	}
	public void setStartTimestamp(YTimestamp startTime){
		startTimeStamp=startTime;
	}
	public YTimestamp getEndTimestamp(){
		return endTimeStamp;
	}
	public void setEndTimestamp(YTimestamp endTime){
		endTimeStamp=endTime;
	}
	
}
