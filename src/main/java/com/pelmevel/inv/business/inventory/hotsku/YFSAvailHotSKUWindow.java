/*
 * Counts, for one tracking window of a hot SKU item, the requests seen and the abnormal lock times
 * registered.
 */
package com.pelmevel.inv.business.inventory.hotsku;

import com.pelmevel.yfc.date.YTimestamp;

public class YFSAvailHotSKUWindow {

	/**
	 * The manager's map purge removes an item only when this is set and started longer ago than
	 * itemMapPurgeLeadTime minutes; while null the item is kept.
	 */
	private YTimestamp windowStartTimestamp = null;
	private int abnormalLockCount = 0;
	private int totalRequests = 0;
	
	public int getAbnormalLockCount() {
		return abnormalLockCount;
	}
	public int getTotalRequests() {
		return totalRequests;
	}
	public YTimestamp getWindowStartTimestamp() {
		return windowStartTimestamp;
	}	
	public void setAbnormalLockCount(int i) {
		abnormalLockCount = i;
	}
	public void setTotalRequests(int i) {
		totalRequests = i;
	}	
	public void setWindowStartTimestamp(YTimestamp timestamp) {
		windowStartTimestamp = timestamp;
	}
	
	public void incrementRequestCount() {
		this.totalRequests++;
	}
	public void incrementAbnormalLockcount() {		
		this.abnormalLockCount++;
	}	
	
}
