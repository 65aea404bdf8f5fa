/*
 * Capacity consumption record that computes and caches its start and end timestamps from the
 * consumption date, the shift times and the resource pool's timezone. The pool is fetched lazily
 * from the cache by its key. Cached timestamps stay until resetInstanceVariables clears them,
 * which clone does for each copy. Consumption details added before the detail list loads are
 * buffered and appended when it loads.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCTimeZone;

import java.util.ArrayList;
import java.util.Collection;

public class YFS_Res_Pool_Capcty_ConsmptnImpl extends YFS_Res_Pool_Capcty_Consmptn {
	/**
	 * These four caches are null until a timestamp getter first runs, and all four are filled
	 * together.
	 */
	private YTimestamp startTimeStamp = null;
	private YTimestamp endTimeStamp = null;
	private YTimestamp startTimeStampInRPTZ = null;
	private YTimestamp endTimeStampInRPTZ = null;
	/**
	 * Holds details added before the detail list is loaded.
	 */
	private Collection<YFS_Res_Pool_Consmptn_Dtls> colDelayedConsumptionDetails = new ArrayList<YFS_Res_Pool_Consmptn_Dtls>();

	private void resetTimestamps() {
		startTimeStamp = YTimestamp.newTimestamp(getConsumption_Date(), getStart_Time());

		// An end time earlier than the start time means the shift crosses midnight. For example,
		// date D with start 22:00 and end 06:00 gives a start of D 22:00 and an end of D+1 06:00.
		// Equal times stay on the same day.
		if (this.getEnd_Time().lt(getStart_Time())) // cross over shift
		{
			YDate nextDay = YDate.newDate(getConsumption_Date(), 1);
			endTimeStamp = YTimestamp.newTimestamp(nextDay, getEnd_Time());
		} else {
			endTimeStamp = YTimestamp.newTimestamp(getConsumption_Date(), getEnd_Time());
		}
		// Both timestamps pass through YFCTimeZone with the pool's timezone, and the RPTZ pair is
		// derived from these converted values.
		startTimeStamp = YFCTimeZone.getInstallTimestamp(startTimeStamp, getResourcePool().getTimezone());
		endTimeStamp = YFCTimeZone.getInstallTimestamp(endTimeStamp, getResourcePool().getTimezone());

		startTimeStampInRPTZ = YFCTimeZone.getTimeZoneTimestamp(startTimeStamp, getResourcePool().getTimezone());
		endTimeStampInRPTZ = YFCTimeZone.getTimeZoneTimestamp(endTimeStamp, getResourcePool().getTimezone());

	}

	@Override
	public YTimestamp getStartTimestamp() {
		// Values are computed once; later changes to the date or times are not seen until
		// resetInstanceVariables clears the cache.
		if (startTimeStamp == null) {
			resetTimestamps();
		}
		return startTimeStamp;
	}

	@Override
	public YTimestamp getEndTimestamp() {
		if (endTimeStamp == null) {
			resetTimestamps();
		}
		return endTimeStamp;
	}

	@Override
	public YTimestamp getStartTimestampInRPTimeZone() {
		if (startTimeStampInRPTZ == null) {
			resetTimestamps();
		}
		return startTimeStampInRPTZ;
	}

	@Override
	public YTimestamp getEndTimestampInRPTimeZone() {
		if (endTimeStampInRPTZ == null) {
			resetTimestamps();
		}
		return endTimeStampInRPTZ;
	}

	@Override
	public boolean isCrossOver() {
		// This uses the same midnight test as resetTimestamps.
		if (this.getEnd_Time().lt(getStart_Time())) // cross over shift
		{
			return true;
		}
		return false;
	}

	@Override
	public YFS_Res_Pool getResourcePool() {
		// The pool is loaded only once, by resource pool key, and later calls reuse it.
		if (!isResourcePoolLoaded()) {
			YFSContext oCtx = (YFSContext) getDBContext();

			// Get the resource pool from the cache
			YFS_Res_Pool oResPool = INVFactory.getCache(oCtx).getResourcePool(oCtx, getResource_Pool_Key() );
			super.setResourcePool(oResPool);
		}
		return super.getResourcePool();
	}

	public void resetInstanceVariables() {
		// Clearing all four caches makes the next getter recompute them together.
		startTimeStamp = null;
		endTimeStamp = null;
		startTimeStampInRPTZ = null;
		endTimeStampInRPTZ = null;

	}

	@Override
	public Object clone() {
		YFS_Res_Pool_Capcty_Consmptn oObj = (YFS_Res_Pool_Capcty_Consmptn) super.clone();
		YFS_Res_Pool_Capcty_ConsmptnImpl oObjImpl = (YFS_Res_Pool_Capcty_ConsmptnImpl) oObj;
		// The copy's caches are cleared so it recomputes its timestamps from its own date and
		// times.
		oObjImpl.resetInstanceVariables();
		return oObj;
	}

	/**
	* Adding consumption details is delayed until the
	* detail list is loaded.
	*
	*/
	@Override
	public void addConsumptionDetail(YFS_Res_Pool_Consmptn_Dtls anObj){
		// Before the list is loaded, the detail is buffered so the later load does not lose it.
		if(isConsumptionDetailListLoaded()){
			super.addConsumptionDetail(anObj);
		}else{
		 	this.colDelayedConsumptionDetails.add(anObj);
		}
	 }
	
	@Override
	protected void loadConsumptionDetailList(){
		super.loadConsumptionDetailList();
		// Buffered details are appended after the stored ones, and the buffer is cleared so a
		// repeat load cannot add them twice.
		this.getConsumptionDetailList_internalBasic().addAll(this.colDelayedConsumptionDetails);
		this.colDelayedConsumptionDetails.clear();
	}

}
