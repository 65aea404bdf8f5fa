/*
 * Builds the capacity response for a set of resource pools over a date window. The pools come from
 * INVGetResourcePoolList, the window from validateAndGetStartAndEndDate, and each pool's day-slot
 * capacity map from the pool itself. getXML turns these maps into a
 * Node/ResourcePools/ServiceSlots/Dates tree, trimmed by the API output template. The per-pool
 * maps are shared state: the two date-appending methods remove each entry they render, and
 * appendUndefinedSlotsXML runs last so only leftover entries become slots marked UNDEFINED.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Slot;
import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateCache;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class INVGetResourcePoolCapacity {
	
	/**
	 * Runs the API once with a sample context and an input file, printing the resulting XML.
	 */
	public static void main(String[] s) throws Exception {
        YFSContext oEnv = null;
        oEnv = new YCPContext("sampleuser", "sampleuser");
	   	YFCDocument doc = null;
	    File x = new File("c:/Aquila71/Inventory/XMLs/INV_getResourcePoolCapacity_Input.xml");
	    FileReader xml = new FileReader(x);
	    doc = YFCDocument.parse(xml);
       
	    INVGetResourcePoolCapacity xx = new INVGetResourcePoolCapacity();
	    YFCDocument outDoc = xx.getResourcePoolCapacity(oEnv, doc);
	    System.out.println("outDoc is "+outDoc.getString());
       
    }
	
	
	/**
	 * Per-instance date helper used to derive the default end date from the start date.
	 */
	private YFCDateCache dateCache = new YFCDateCache();
	
	private YFCDateCache getDateCache() {
		return dateCache;
	}

	
	private static YFCLogCategory cat  = YFCLogCategory.instance(INVGetResourcePoolCapacity.class);


	public INVGetResourcePoolCapacity() {
	}

	/**
	 * Returns a document whose root is a Node element. The TransactInWorkDay input flag is passed
	 * to each pool during rendering and echoed back as "Y" on the root. Any exception propagates
	 * after the timer is stopped in the finally block.
	 */
	public YFCDocument getResourcePoolCapacity(YFSContext oEnv, YFCDocument inDoc) throws YFCException {
		cat.beginTimer("getResourcePoolCapacity");
		if (YFCLogManager.verboseEnabled) {
			cat.verbose("Parameters :" + YFCLogUtil.toString(inDoc));
		}

		YFCDocument outDoc = null;
		YFCElement rootNode = null;

		try {
			rootNode = inDoc.getDocumentElement();
			
			INVGetResourcePoolList oResPoolList = new INVGetResourcePoolList();
			List colResourcePoolList = oResPoolList.getResourcePoolListFromElement(oEnv, rootNode);		
			
			//This method is to perform basic validation and get the start date and end date from the 
			//input.
			Map mStartEndDateMap = validateAndGetStartAndEndDate(oEnv, rootNode); 
			YDate oFromDate = (YDate) mStartEndDateMap.get("StartDate");
			YDate oToDate = (YDate) mStartEndDateMap.get("EndDate");

			boolean bConsiderSupplCap = false;
			// Only the exact value "Y" turns supplemental capacity on; a missing or other value
			// leaves it off.
			if(YFCCommon.equals(rootNode.getAttribute("ConsiderSupplementalCapacity"), "Y")) {
				bConsiderSupplCap = true;
			}
			
			// Built once for all pools before rendering; rendering removes entries from these
			// maps, so they can't be reused after getXML.
			Map mCapacity = buildDaySlotCapacityForResPools(oEnv, colResourcePoolList, oFromDate, oToDate, bConsiderSupplCap);
			
			 outDoc = YFCDocument.createDocument();
			String sNode = rootNode.getAttribute("Node");
			boolean bTransactInWorkDay = rootNode.getBooleanAttribute("TransactInWorkDay");
			YFCElement oRetElem = getXML(oEnv, colResourcePoolList, outDoc, sNode, oFromDate, oToDate, mCapacity, bTransactInWorkDay);
			if(bTransactInWorkDay) {
				oRetElem.setAttribute("TransactInWorkDay", "Y");
			}
			outDoc.appendChild(oRetElem);
		} finally {
			cat.endTimer("getResourcePoolCapacity");
		}

		return outDoc;
	}

	/**
	 * Returns a two-entry map keyed "StartDate" and "EndDate". A missing start defaults to the
	 * database date. A missing end is the start moved by NumberOfDaysFromStartDate minus one, or
	 * by 6 when that attribute is also absent, so asking for 7 days gives the same offset as the
	 * default. An explicit EndDate wins over NumberOfDaysFromStartDate.
	 */
	private Map validateAndGetStartAndEndDate(YFSContext oEnv, YFCElement rootNode) {
		YDate oStartDate = null;
		YDate oEndDate = null;

		if (YFCCommon.isVoid(rootNode.getAttribute("StartDate")))
			oStartDate = YDate.newDate(oEnv.getDBDate().getTime());
		else
			oStartDate = rootNode.getYDateAttribute("StartDate");
		if (YFCCommon.isVoid(rootNode.getAttribute("EndDate"))) {
			if (!YFCCommon.isVoid(rootNode.getAttribute("NumberOfDaysFromStartDate")))
				oEndDate = getDateCache().getDate(oStartDate, (rootNode.getIntAttribute("NumberOfDaysFromStartDate") - 1));
			else
				oEndDate = getDateCache().getDate(oStartDate, 6);
		} else
			oEndDate = rootNode.getYDateAttribute("EndDate");

		// Equal dates pass; only a start strictly after the end raises INV10026, with both dates
		// attached.
		if (oStartDate.after(oEndDate)) {
			YFCException oEx = new YFCException("INV10026");
			oEx.setAttribute("StartDate", oStartDate.toString());
			oEx.setAttribute("EndDate", oEndDate.toString());
			throw oEx;
		}
		//Hashmap used to return two objects - StartDate and EndDate
		Map mStartEndDateMap = new HashMap();
		mStartEndDateMap.put("StartDate", oStartDate);
		mStartEndDateMap.put("EndDate", oEndDate);

		return mStartEndDateMap;
	}
	
	/**
	 * Maps each pool key to the map from getDaySlotMap, whose values are per-day maps from a slot
	 * key to an INVResPoolDateCapacity. A pool key listed twice keeps only the last map.
	 */
	private Map buildDaySlotCapacityForResPools(YFSContext oEnv, List colResourcePoolList, YDate oFromDate, YDate oToDate, boolean bConsiderSupplCap) {
		//The mCapacity Map will hold [Resource Pool Key, Day Slot Map]
		Map mCapacity = new HashMap();
		
		//Loop through each resource pool and add the data to the map.
		Iterator i = colResourcePoolList.iterator();
		while(i.hasNext()) {
			YFS_Res_Pool oResPool = (YFS_Res_Pool) i.next();
			Map mDaySlotMap = oResPool.getDaySlotMap(oFromDate, oToDate, bConsiderSupplCap, true, true);
			mCapacity.put(oResPool.getResource_Pool_Key(), mDaySlotMap);
		}
		return mCapacity;
	}

	private YFCElement getXML(YFSContext oEnv, List colResourcePoolList, YFCDocument doc, String sNode, YDate oFromDate, YDate oToDate, Map mCapacity, boolean bTransactInWorkDay) {
		// Loads the output template for getResourcePoolCapacity, which getAPITemplate requires to
		// exist.
		return getXML(oEnv, colResourcePoolList, doc, sNode, oFromDate, oToDate, mCapacity, bTransactInWorkDay, getAPITemplate(oEnv, "getResourcePoolCapacity").getDocumentElement());
	}

	/**
	 * A null template root means every attribute and level is written. Each template level is
	 * looked up only if its parent exists, so a missing level leaves all deeper template elements
	 * null, and the null checks then treat them as "write everything".
	 */
	public YFCElement getXML(YFSContext oEnv, List colResourcePoolList, YFCDocument doc, String sNode, YDate oFromDate, YDate oToDate, Map mCapacity, boolean bTransactInWorkDay, YFCElement templateRootNode) {
		YFCElement retVal = doc.createElement("Node");
		if(templateRootNode == null || templateRootNode.hasAttribute("Node"))
			retVal.setAttribute("Node", sNode);
		if(templateRootNode == null || templateRootNode.hasAttribute("StartDate"))
			retVal.setAttribute("StartDate", oFromDate);
		if(templateRootNode == null || templateRootNode.hasAttribute("EndDate"))
			retVal.setAttribute("EndDate", oToDate);
		
		YFCElement templateResourcePool = null;
		YFCElement templateSlot = null;
		YFCElement templateDate = null;
		if(templateRootNode != null) {
			YFCElement templateResourcePools = templateRootNode.getChildElement("ResourcePools");
			if(templateResourcePools != null) {
				templateResourcePool = templateResourcePools.getChildElement("ResourcePool");
				if(templateResourcePool != null) {
					YFCElement templateSlots = templateResourcePool.getChildElement("ServiceSlots");
					if(templateSlots != null) {
						templateSlot = templateSlots.getChildElement("ServiceSlot");
						if(templateSlot != null) {
							YFCElement templateDates = templateSlot.getChildElement("Dates");
							if(templateDates != null) {
								templateDate = templateDates.getChildElement("Date");
							}
						}
					}
				}
			}
		}
		//Create <ResourcePools> element
		YFCElement oResPoolsElem = retVal.createChild("ResourcePools");
		Iterator i = colResourcePoolList.iterator();
		while(i.hasNext()) {
			YFS_Res_Pool oResPool = (YFS_Res_Pool) i.next();
			// Set before getXML so the pool's rendering reflects the flag, and reset to false once
			// the pool is done so later use of the same pool object starts clean.
			oResPool.transactInWorkDay(bTransactInWorkDay);
			YFCElement oResPoolElem = oResPool.getXML(doc, templateResourcePool);
			
			//We will set the region schema key from there and overwrite what is returned by the method.
			if(templateResourcePool == null || templateResourcePool.hasAttribute("RegionSchemaKey"))
				oResPoolElem.setAttribute("RegionSchemaKey", INVGetResourcePoolList.getSchemaKeyForResourcePool(oEnv, oResPool));
			
			
			//ResourceMap holds [Date, ServiceSlot, ComputedCapacityFromResources]. Depending on whether capacity is maintained at resource level or not, we will compute the map or else 
			//just get the same input map as the one that is already computed.
			Map oResourceLevelCapMap = null;
			// Computed only when the Date template asks for ComputedCapacityFromResources;
			// otherwise it stays null and appendDatesXML skips that attribute.
			if(templateDate == null || templateDate.hasAttribute("ComputedCapacityFromResources"))
				oResourceLevelCapMap = getResourceLevelCapacityMap(oResPool, oFromDate, oToDate, (Map) mCapacity.get(oResPool.getResource_Pool_Key()));
			YFCElement oSlotsElem = oResPoolElem.createChild("ServiceSlots");
			YFS_Service_Slot_Group oServSlotGroup = oResPool.getServiceSlotGroup();
			if(oServSlotGroup != null){
				List colServiceSlotsList = oServSlotGroup.getServiceSlotList();
				Iterator iter = colServiceSlotsList.iterator();
				while(iter.hasNext()) {
					YFS_Service_Slot oServiceSlot = (YFS_Service_Slot) iter.next();
					YFCElement oSlotElem = oServiceSlot.getXML(doc, templateSlot);

					// Pool-level pools match entries by start and end time only; resource-level
					// pools hold one entry per resource, which appendDatesXMLForDefineResourceRP
					// adds up per day.
					if(!oResPool.isCapacityMaintainAtResourceLevel()) {
						appendDatesXML(oSlotElem, templateDate, oServiceSlot, (Map) mCapacity.get(oResPool.getResource_Pool_Key()), oResourceLevelCapMap);
					}else {
							appendDatesXMLForDefineResourceRP(oResPool, oSlotElem, templateDate, oFromDate, oToDate, oServiceSlot, (Map) mCapacity.get(oResPool.getResource_Pool_Key()));
					}
					oSlotsElem.appendChild(oSlotElem);
				}
			}
			//The remaining day slot capacities are then added.
			appendUndefinedSlotsXML(oEnv, doc, oSlotsElem, templateSlot, (Map) mCapacity.get(oResPool.getResource_Pool_Key()));
			oResPoolsElem.appendChild(oResPoolElem);
			oResPool.transactInWorkDay(false);
		}
		retVal.appendChild(oResPoolsElem);
		
		return retVal;
	}
	
	/**
	 * Throws YFS10379 with the API name when no template is configured, so callers never get null.
	 */
	private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName){
		YFCDocument template = null;
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, null);
		if(template == null)
			throw new YFCException("YFS10379", sAPIName);
		return template;
	}
	
	/**
	 * Matches the slot by the key "start|end|" built from its times, e.g. 10:00:00 to 11:00:00
	 * gives "10:00:00|11:00:00|". Each matched day adds one Date element and the entry is removed
	 * from the shared map.
	 */
	private void appendDatesXML(YFCElement oSlotElem, YFCElement templateDate, YFS_Service_Slot oServiceSlot, Map mDaySlotMap, Map oResourceLevelCapMap) {
		YFCElement oDatesElem =  oSlotElem.createChild("Dates");
		YTime oStartTime = oServiceSlot.getStart_Time();
		YTime oEndTime = oServiceSlot.getEnd_Time();
		String sKey = oStartTime.toString()+"|"+oEndTime.toString()+"|";		
		
		Collection colDays = mDaySlotMap.values();
		Iterator i = colDays.iterator();
		while(i.hasNext()) {
			Map mSlotDateCap = (Map) i.next();
			// The key from this map mSlotDateCap = <Start|End|> and Value will be INVResPoolDateCapacity
			if(mSlotDateCap.containsKey(sKey)) {
				INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCap.get(sKey);
				String sDate = oDateCap.getDate().toString();
				
				//This is to set the ComputedCapacityFromResources attribute.				
				if(oResourceLevelCapMap != null && oResourceLevelCapMap.containsKey(sDate)) {
					double dResourceLevelCapacity = getResourceCapacityForSlot((Map) oResourceLevelCapMap.get(sDate), oServiceSlot);
					oDateCap.setComputedResourceLevelCapacity(dResourceLevelCapacity);
					cat.verbose("Computed capacity from resources is: "+dResourceLevelCapacity);
				}

				oDateCap.appendXML(oDatesElem, templateDate);
				cat.verbose("#####DatesElement after appending from INVResPoolDateCap: "+oDatesElem.toString());
				//After done with it, we need to remove it and in the end - we will see the leftover
				mSlotDateCap.remove(sKey);
			}
		}
		// Day maps are read in their map's own order, so Date children are sorted afterwards by
		// their Date attribute.
		oDatesElem.sortChildren(new String[]{"Date"});
		oSlotElem.appendChild(oDatesElem);
	}
	
	/**
	 * Sums the available resource capacity, in the pool's capacity unit, of every entry whose
	 * service slot equals the given slot; entries without a slot are skipped, and no match yields
	 * 0.
	 */
	private double getResourceCapacityForSlot(Map oDateCapMap, YFS_Service_Slot oServiceSlot) {
		double dResourceLevelCapacity = 0;
		Iterator oIter = oDateCapMap.values().iterator();
		while(oIter.hasNext()) {
			INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) oIter.next();
			if(oDateCap.getServiceSlot() != null) {
				if(oDateCap.getServiceSlot().equals(oServiceSlot)) {
					dResourceLevelCapacity += oDateCap.getResourceAvailableCapacity(oDateCap.getResourcePool().getCapacity_Uom());
				}
			}
		}
		return dResourceLevelCapacity;
	}
	
	/**
	 * Keys here also carry the resource: "start|end|resourceID|resourceKey". For each day, entries
	 * of all resources assigned in the window are folded into the first one found via
	 * applyAnotherDateCapacity, so that object is changed in place and written as the day's single
	 * Date element; a day with no matching resource gets none.
	 */
	private void appendDatesXMLForDefineResourceRP(YFS_Res_Pool oResPool, YFCElement oSlotElem, YFCElement templateDate, 
												   YDate oFromDate, YDate oToDate, YFS_Service_Slot oServiceSlot, Map mDaySlotMap) {
		YFCElement oDatesElem =  oSlotElem.createChild("Dates");
		YTime oStartTime = oServiceSlot.getStart_Time();
		YTime oEndTime = oServiceSlot.getEnd_Time();
				
		Collection colDays = mDaySlotMap.values();
		Iterator i = colDays.iterator();
		while(i.hasNext()) {
			Map mSlotDateCap = (Map) i.next();
			INVResPoolDateCapacity oSumUpDateCap = null;
			/*
			 * 1. We need to process each resource here. (getting the resources from Resource Pool)
			 * 2. Sum up the resources for that day slot and day combination 
			 * 3. Once we get sum-up the resources for a day and day slot combination - 
			 *    Place it in a child Date element of the Dates element.
			 */
			Iterator i2 = oResPool.getAssignedServiceResourceList(oFromDate, oToDate).iterator();
			while(i2.hasNext()) {
				YFS_Service_Resource oServRes = (YFS_Service_Resource) i2.next();
				String sKey = oStartTime.toString()+"|"+oEndTime.toString()+"|"+oServRes.getService_Resource_ID()+"|"+oServRes.getService_Resource_Key();
				if(mSlotDateCap.containsKey(sKey)) {
					INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCap.get(sKey);
					if(oSumUpDateCap == null) {
						oSumUpDateCap = oDateCap;
					}else {
						oSumUpDateCap.applyAnotherDateCapacity(oDateCap);
					}
					mSlotDateCap.remove(sKey);
				}
			}
			if(oSumUpDateCap != null) {
				oSumUpDateCap.appendXML(oDatesElem, templateDate);
				cat.verbose("#####DatesElement after appending from INVResPoolDateCap: "+oDatesElem.toString());
			}
		}
		oDatesElem.sortChildren(new String[]{"Date"});
		oSlotElem.appendChild(oDatesElem);
	}
	
	/**
	 * Writes one ServiceSlot described as UNDEFINED per slot key still left in the day maps, with
	 * one Date element per day it has capacity on. Their order follows a hash map and isn't fixed.
	 */
	private void appendUndefinedSlotsXML(YFSContext oEnv, YFCDocument doc, YFCElement oSlotElems, YFCElement templateSlot, Map mDaySlotMap) {
		YFCElement templateDate = null;
		if(templateSlot != null) {
			YFCElement templateDates = templateSlot.getChildElement("Dates");
			if(templateDates != null) {
				templateDate = templateDates.getChildElement("Date");
			}
		}

		/*
		 * This map contains <Start|End| , <Date,INVResPoolDateCapacity>>
		 * <10:00:00|11:00:00|, <2012-06-06, INVResPoolDateCapacity>>
		 * <10:00:00|11:00:00|, <2012-06-07, INVResPoolDateCapacity>>
		 */
		Map mTempSlotMap = createSlotDayMap(mDaySlotMap);

		Set slotSet = mTempSlotMap.keySet();
		if(slotSet != null) {
			Iterator i = slotSet.iterator();
			while(i.hasNext()) {
				String sStartEnd = (String) i.next();
				// Only the first two tokens are read, so keys carrying resource ID and key still
				// yield start and end times; a key with fewer tokens gives a null time.
				StringTokenizer token = new StringTokenizer(sStartEnd, "|");
				String sStart = token.hasMoreTokens() ?  token.nextToken() : null;
				String sEnd = token.hasMoreTokens() ? token.nextToken() : null;
				
				//Create a new ServiceSlot object and populate the start and end time.
				YFS_Service_Slot oServiceSlot = YFS_Service_Slot.newInstance(oEnv);
				oServiceSlot.setStart_Time(YTime.getYTime(sStart));
				oServiceSlot.setEnd_Time(YTime.getYTime(sEnd));
				oServiceSlot.setServiceSlotDesc("UNDEFINED");
				YFCElement oSlotElem = oServiceSlot.getXML(doc, templateSlot);
				YFCElement oDatesElem =  oSlotElem.createChild("Dates");
				Collection colDays = ((SortedMap)mTempSlotMap.get(sStartEnd)).values();
				
				Iterator iter = colDays.iterator();
				while(iter.hasNext()) {
					INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) iter.next();
					oDateCap.appendXML(oDatesElem, templateDate);
					cat.verbose("#####DatesElement after appending from INVResPoolDateCap: "+oDatesElem.toString());
				}
				oDatesElem.sortChildren(new String[]{"Date"});
				oSlotElem.appendChild(oDatesElem);
				oSlotElems.appendChild(oSlotElem);
			}
		}
	}
		
	/**
	 * Inverts the day-first map into a slot-first one: each leftover key maps to a TreeMap from
	 * date string to its capacity, so dates come out in string order. If two day maps hold the
	 * same key for the same date string, the later overwrites the earlier.
	 */
	private Map createSlotDayMap(Map mDaySlotMap) {
		/*
		 * This map contains <Start|End|> , <Date, INVResPoolDateCapacity>
		 * <10:00:00|11:00:00|, <2012-06-06, INVResPoolDateCapacity>>
		 * <10:00:00|11:00:00|, <2012-06-07, INVResPoolDateCapacity>>
		 */
		Map mTempSlotMap = new HashMap();
		Collection colDays = mDaySlotMap.values();
		Iterator i = colDays.iterator();
		while(i.hasNext()) {
			Map mSlotDateCap = (Map) i.next();
			Set colSlots = mSlotDateCap.keySet();
			Iterator iter = colSlots.iterator();
			while(iter.hasNext()) {
				String sStartEnd = (String) iter.next();
				INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCap.get(sStartEnd);
				if(!mTempSlotMap.containsKey(sStartEnd)) {
					SortedMap mTempDayMap = new TreeMap();
					mTempDayMap.put(oDateCap.getDate().toString(), oDateCap);					
					mTempSlotMap.put(sStartEnd, mTempDayMap);
				}else {
					SortedMap mTempDayMap = (SortedMap) mTempSlotMap.get(sStartEnd);
					mTempDayMap.put(oDateCap.getDate().toString(), oDateCap);
				}
			}
		}		
		return mTempSlotMap;
	}
	
	/**
	 * For pool-level pools builds a separate resource-level map from the pool; for resource-level
	 * pools returns the given map unchanged.
	 */
	private Map getResourceLevelCapacityMap(YFS_Res_Pool oResPool, YDate oFromDate, YDate oToDate, Map oResPoolCapacityMap) {
		if(!oResPool.isCapacityMaintainAtResourceLevel())
			oResPoolCapacityMap = oResPool.getResourceLevelDaySlotMap(oFromDate, oToDate, true);			
		return oResPoolCapacityMap;
	}
}
