/*
 * Orders consumption detail records by resource pool key, then service resource key, then service
 * resource ID, then adjust capacity and current capacity, then start and end timestamps. Each key
 * is compared only when all the earlier keys are equal. The three keys and both timestamps are
 * compared as strings. The two capacities are compared once for each capacity XML name that both
 * records' pools report. Each pool maps such a name to a UOM, and the capacities are read per UOM.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class INVConsumptionDetailsComparator implements Comparator {

	public INVConsumptionDetailsComparator() {

	}

	/**
	 * Overrides compare function of Comparator
	 */
	@Override
	public int compare(Object arg1, Object arg2) {
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls1 = (YFS_Res_Pool_Consmptn_Dtls) arg1;
		YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls2 = (YFS_Res_Pool_Consmptn_Dtls) arg2;

		/*
		 * 1.Sort by Resource Pool key 
		 * 2.Sort by Service Resource Key  
		 * 3.Sort by Service Resource ID
		 * 4.Sort by Capacity Consumption
		 * 5.Sort by Start Time
		 * 6.Sort by End Time
		 */
		String sResourcePoolKey1 = oConsmptnDtls1.getResPoolCapctyConsmptn()
				.getResource_Pool_Key();
		String sServiceResourceID1 = oConsmptnDtls1.getResPoolCapctyConsmptn()
				.getService_Resource_ID();
		String sServiceResourceKey1 = oConsmptnDtls1
				.getResPoolCapctyConsmptn().getService_Resource_Key();
		// Timestamps are compared through their getString() forms, so their order follows string
		// order. All five values are read before any comparison, so both records need a non-null
		// consumption, start timestamp and end timestamp even when the pool key alone decides.
		String sStartTimeStamp1 = oConsmptnDtls1.getStartTimestamp()
				.getString();
		String sEndTimeStamp1 = oConsmptnDtls1.getEndTimestamp().getString();

		String sResourcePoolKey2 = oConsmptnDtls2.getResPoolCapctyConsmptn()
				.getResource_Pool_Key();
		String sServiceResourceID2 = oConsmptnDtls2.getResPoolCapctyConsmptn()
				.getService_Resource_ID();
		String sServiceResourceKey2 = oConsmptnDtls2
				.getResPoolCapctyConsmptn().getService_Resource_Key();
		String sStartTimeStamp2 = oConsmptnDtls2.getStartTimestamp()
				.getString();
		String sEndTimeStamp2 = oConsmptnDtls2.getEndTimestamp().getString();
		
		YFS_Res_Pool oResPool1 = oConsmptnDtls1.getResPoolCapctyConsmptn().getResourcePool();
		YFS_Res_Pool oResPool2 = oConsmptnDtls2.getResPoolCapctyConsmptn().getResourcePool();
		
	    // Each record's own pool supplies the capacity XML names that the capacity steps pair up.
	    List colXMLNames1 = (List)oResPool1.getConsmptnDtlCapacityXMLNames();
	    List colXMLNames2 = (List)oResPool2.getConsmptnDtlCapacityXMLNames();
		

		// Sort by Resource Pool Key
		if (YFCCommon.compareStrings(sResourcePoolKey1, sResourcePoolKey2) < 0) {
			return -1;
		}
		else if (YFCCommon.compareStrings(sResourcePoolKey1, sResourcePoolKey2) > 0) {
			return 1;
		}
		else {
			// Sort by Service Resource Key
			if (YFCCommon.compareStrings(sServiceResourceKey1,
					sServiceResourceKey2) < 0) {
				return -1;
			}
			else if (YFCCommon.compareStrings(sServiceResourceKey1,
					sServiceResourceKey2) > 0) {
				return 1;
			}
			else {
				// Sort by Service Resource ID
				if (YFCCommon.compareStrings(sServiceResourceID1,
						sServiceResourceID2) < 0) {
					return -1;
				}
				else if (YFCCommon.compareStrings(sServiceResourceID1,
						sServiceResourceID2) > 0) {
					return 1;
				}
				else {
					
					//Sort by Adjust Capacity 
					for (Iterator iter=colXMLNames1.iterator(); iter.hasNext();) {
				        String sXMLName1 = (String)iter.next();
				        // Every name of the first list is checked against every name of the
				        // second. Only names present in both lists are compared, and they are
				        // visited in the first list's order.
				        for (Iterator j=colXMLNames2.iterator(); j.hasNext();) {
				        	String sXMLName2 = (String)j.next();
					        
					        if (YFCObject.equals(sXMLName1, sXMLName2)) {
					        	// The UOM for a shared name comes from the first record's pool,
					        	// and the same UOM is then used to read both records' capacities.
					        	String sUom = oResPool1.getUOMForConsmptnDtlXMLName(sXMLName1);
				    	    	// For example, take shared names A and B. If the adjust capacity
				    	    	// under A is 10 for both records, the loop moves on to B. If B
				    	    	// gives 5 against 8, the result is -1. When every shared name is
				    	    	// equal, the current capacity step runs next.
				    	    	if (YFCDoubleUtils.lessThan(oConsmptnDtls1.getAdjustCapacity(sUom), oConsmptnDtls2.getAdjustCapacity(sUom))) {
								       return -1;
								}
								else if (YFCDoubleUtils.greaterThan(oConsmptnDtls1.getAdjustCapacity(sUom), oConsmptnDtls2.getAdjustCapacity(sUom))) {
								       return 1;
								}
				    	    }
				        }
					}
				    
					//Sort by CurrentCapacity
					for (Iterator iter=colXMLNames1.iterator(); iter.hasNext();) {
				        String sXMLName1 = (String)iter.next();
				        for (Iterator j=colXMLNames2.iterator(); j.hasNext();) {
				        	String sXMLName2 = (String)j.next();
					        
					        if (YFCObject.equals(sXMLName1, sXMLName2)) {
					        	String sUom = oResPool1.getUOMForConsmptnDtlXMLName(sXMLName1);
				    	    	// Works the same way as the adjust capacity step, but with current
				    	    	// capacity.
				    	    	if (YFCDoubleUtils.lessThan(oConsmptnDtls1.getCurrentCapacity(sUom), oConsmptnDtls2.getCurrentCapacity(sUom))) {
								       return -1;
								}
								else if (YFCDoubleUtils.greaterThan(oConsmptnDtls1.getCurrentCapacity(sUom), oConsmptnDtls2.getCurrentCapacity(sUom))) {
								       return 1;
								}
				    	    }
				        }
					}

					// Sort by Start Timestamp
					if (YFCCommon.compareStrings(sStartTimeStamp1,
							sStartTimeStamp2) < 0) {
						return -1;
					}
					else if (YFCCommon.compareStrings(sStartTimeStamp1,
							sStartTimeStamp2) > 0) {
						return 1;
					}
					else {
						// Sort by End Timestamp
						if (YFCCommon.compareStrings(sEndTimeStamp1,
								sEndTimeStamp2) < 0) {
							return -1;
						}
						else if (YFCCommon.compareStrings(sEndTimeStamp1,
								sEndTimeStamp2) > 0) {
							return 1;
						}
						else {
							// Zero is returned only when all keys, both capacities for every
							// shared name, and both timestamps match.
							return 0;
						}
					}
				}
			}
		}
	}
}
