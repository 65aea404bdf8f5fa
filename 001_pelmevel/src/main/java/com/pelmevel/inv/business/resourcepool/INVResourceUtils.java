package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class encapsulates the required utility functions and constructs to get a list of time breakups for a resource.
 */
public class INVResourceUtils {
	
	// cat is the Logger category reference for the INVResourceUtils class.
	private static YFCLogCategory cat = YFCLogCategory.instance(INVResourceUtils.class);

	/**
	 * This method adds all unique times to be considered for time breakups of a resource.
	 * 
	 * @param oServRes - the resource for which the time breakup is to be calculated.
	 * @param colCommonTimeSet - the collection of time from the calendar and resource pool.
	 * @param colCommonNextDayTimeSet - the collection of end times for calendar shifts and capacity shifts that end in the next day.
	 * @param colResourceConsumptionsList - the consumptions of the resource.
	 * @param oResPool - the resource pool; its day of week capacity times are added when it restricts concurrent appointments.
	 * @return - the sorted same day times followed by the sorted next day times.
	 */
	public static List getSortedUniqueTimesListForResource(YFS_Service_Resource oServRes, Set colCommonTimeSet, Set colCommonNextDayTimeSet, List colResourceConsumptionsList, YFS_Res_Pool oResPool){
		// Both sets are copied so the caller's common sets stay unchanged and can be reused for
		// the next resource.
		Set colResourceTimeSet = new HashSet(colCommonTimeSet);		
		Set colResourceNextDayTimeSet = new HashSet(colCommonNextDayTimeSet);
		addUniqueTimesForResourceConsumption(colResourceTimeSet, colResourceNextDayTimeSet, colResourceConsumptionsList);
		addUniqueTimesForServiceResourceCalendar(colResourceTimeSet, colResourceNextDayTimeSet, oServRes.getServiceResourceCalendar());	
		if(oResPool !=null && oResPool.restrictMaxConcurrentAppt()){
			addUniqueTimesForResourcePoolDOWCapacity(colResourceTimeSet, colResourceNextDayTimeSet, oResPool);
			
		}
		// Same day times are sorted and listed first, then the next day times are appended in
		// their own sorted order. The list therefore runs past midnight in time order rather than
		// being sorted as one set. For example, {08:00, 22:00} and next day {02:00} give 08:00,
		// 22:00, 02:00.
		List colResourceTimeList = new ArrayList(colResourceTimeSet);
		Collections.sort(colResourceTimeList);
		List colResourceNextDayTimeList = new ArrayList(colResourceNextDayTimeSet);
		Collections.sort(colResourceNextDayTimeList);
		colResourceTimeList.addAll(colResourceNextDayTimeList);

		return colResourceTimeList; 
	}

	
	/**
	 * This function adds various unique times from the resource consumptions associated with this resource.
	 * 
	 * @param colCommonTimeSet - collection of time sequence for this particular resource.
	 * @param colCommonNextDayTimeSet - collection of sequence of times that crosses mid night for this particular resource.
	 * @param colResourceConsumptionsList - the consumptions whose times need to be added to the collection.
	 */
	private static void addUniqueTimesForResourceConsumption(Set colCommonTimeSet, Set colCommonNextDayTimeSet, List colResourceConsumptionsList) {
		
		if(colResourceConsumptionsList == null)
			return;
		
		Iterator iter = colResourceConsumptionsList.iterator();
		while (iter.hasNext()) {
			YFS_Res_Pool_Capcty_Consmptn oConsmptn = (YFS_Res_Pool_Capcty_Consmptn) iter.next();
			// A consumption whose end is before its start crosses midnight. Its end goes to the
			// next day set so that it sorts after the same day times.
			if (oConsmptn.getEnd_Time().lt(oConsmptn.getStart_Time())){
				colCommonNextDayTimeSet.add(oConsmptn.getEnd_Time());
				colCommonTimeSet.add(oConsmptn.getStart_Time());
			}
			else{
				colCommonTimeSet.add(oConsmptn.getStart_Time());
				colCommonTimeSet.add(oConsmptn.getEnd_Time());

			}
		}
	}

	/**
	 * This function adds various unique times on which the change in schedule occurs on the calendar.
	 *  
	 * @param colCommonTimeSet - collection of time sequence for this particular resource.
	 * @param colCommonNextDayTimeSet - collection of sequence of times that crosses mid night for this particular resource.
	 * @param oCalendar - the calendar of the resource whose times need to be added to the collection.
	 */
	private static void addUniqueTimesForServiceResourceCalendar(Set colCommonTimeSet, Set colCommonNextDayTimeSet, YFS_Calendar oCalendar){
	    
		// Without a calendar, midnight is added on both sides so the breakup still has a boundary
		// at the start of each day.
		if(oCalendar == null) {
			colCommonTimeSet.add(YTime.getYTime("00:00:00"));
			colCommonNextDayTimeSet.add(YTime.getYTime("00:00:00"));
			return;
		}
		Set colShiftTimeSet = new HashSet();		
		Set colCrossOverShiftEndTimeSet = new HashSet();
		oCalendar.getUniqueShiftTimes(colShiftTimeSet, colCrossOverShiftEndTimeSet);
		colCommonTimeSet.addAll(colShiftTimeSet);
		colCommonNextDayTimeSet.addAll(colCrossOverShiftEndTimeSet);
	}
	
	
	/**
	 * Adds the resource pool's day of week capacity times, splitting crossover end times into the
	 * next day set the same way as calendar shifts.
	 */
	private static void addUniqueTimesForResourcePoolDOWCapacity(Set colCommonTimeSet, Set colCommonNextDayTimeSet, YFS_Res_Pool oResPool){
		
		if(oResPool == null)
			return;
		
		Set colDOWTimeSet = new HashSet();
		Set colCrossOverDOWEndTimeSet = new HashSet();
		oResPool.getUniqueDOWCapTimes(colDOWTimeSet, colCrossOverDOWEndTimeSet);
		colCommonTimeSet.addAll(colDOWTimeSet);
		colCommonNextDayTimeSet.addAll(colCrossOverDOWEndTimeSet);
	}
	/**
	 * Raises one EXTERNAL_CAPACITY_CHANGE event per provider organization code. The map holds
	 * provider code to a map of resource pool to a list of consumption details.
	 */
	public static void raiseExternalCapacityEvent(YFSContext oEnv, Map mProviderOrgResPoolCapMap){
		YFCElement eEvntTemplate = getEventTemplate(oEnv, "CAPACITY_CHANGE", "EXTERNAL_CAPACITY_CHANGE");
		Set colKeySet = mProviderOrgResPoolCapMap.keySet();
		Iterator i = colKeySet.iterator();
		while(i.hasNext()){
			String sProviderOrgCode = (String)i.next();
			Map mExRPCapMap = (Map)(mProviderOrgResPoolCapMap.get(sProviderOrgCode));
			Set colRPKeySet = mExRPCapMap.keySet();
			YFCDocument oEvntDoc = YFCDocument.createDocument("ResourcePools");
			YFCElement oEvntElem = oEvntDoc.getDocumentElement();
			// An event template with no attributes means every attribute is written. This same
			// rule is repeated for each template element below.
			Map amap = eEvntTemplate==null?null:eEvntTemplate.getAttributes();
			boolean includeAll = false;
			if(amap==null || amap.size()==0)
				includeAll = true;
			if(includeAll || eEvntTemplate.hasAttribute("ProviderOrganizationCode"))
				oEvntElem.setAttribute("ProviderOrganizationCode", sProviderOrgCode);
			Iterator j = colRPKeySet.iterator();
			while(j.hasNext()){
				YFS_Res_Pool oResourcePool = (YFS_Res_Pool)j.next();
				List colConsmptnDtlsList = (List)mExRPCapMap.get(oResourcePool);
				addToExternalEventXML(oEnv, oEvntDoc, eEvntTemplate, oResourcePool, colConsmptnDtlsList);
			}

			Map mapKeyData = new HashMap();
			mapKeyData.put("ProviderOrganizationCode", sProviderOrgCode);
			
			YFSEventManager oEventManager = new YFSEventManager();
			oEventManager.raiseEvent(oEnv, mapKeyData, oEvntDoc, "CAPACITY_CHANGE", "EXTERNAL_CAPACITY_CHANGE", null);
		}	
	}
	
	/**
	 * Throws YFS10379 with the transaction and event ids when no event template is configured, so
	 * a missing template stops the event instead of sending an empty document.
	 */
	private static YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID){
		com.pelmevel.yfc.dom.YFCDocument templateDoc = com.pelmevel.ycp.core.YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, new HashMap());
		if (templateDoc == null)
		{
    		YFCException ex = new YFCException("YFS10379");
    		ex.setAttribute("TransactionId", sTranID);
    		ex.setAttribute("EventId", sEventID);
    		throw ex;
		}
		YFCElement eTemplate = templateDoc.getDocumentElement();
		return eTemplate;
	}
	private static void addToExternalEventXML(YFSContext oEnv, YFCDocument oEvntDoc, YFCElement eEvntTemplate, YFS_Res_Pool oResPool, List colConsmptnDtlsList){
		YFCElement eRoot = oEvntDoc.getDocumentElement();		
		// When the template has no ResourcePool child, null is passed to the pool's XML call and
		// no ServiceSlots element is built.
		YFCElement eRPTemplate = eEvntTemplate.getChildElement("ResourcePool");
		YFCElement eServiceSlotsTemplate = (eRPTemplate==null)?null:eRPTemplate.getChildElement("ServiceSlots");
		YFCElement eResourcePool = oResPool.getXML(oEvntDoc, eRPTemplate);
		getServiceSlotsXML(eResourcePool, eServiceSlotsTemplate, colConsmptnDtlsList);
		eRoot.appendChild(eResourcePool);
	}
	
	/**
	 * ServiceSlots is only written when the template asks for it, and ServiceSlot children only
	 * when the template has a ServiceSlot child.
	 */
	private static void getServiceSlotsXML(YFCElement eResourcePool, YFCElement eServiceSlotsTemplate, List colConsmptnDtlsList){
		if(eServiceSlotsTemplate != null){
			YFCElement eServiceSlots = eResourcePool.getOwnerDocument().createElement("ServiceSlots");

			YFCElement eServiceSlotTemplate = eServiceSlotsTemplate.getChildElement("ServiceSlot");
			if(eServiceSlotTemplate != null){
				Iterator i = colConsmptnDtlsList.iterator();
				while(i.hasNext()){
					YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls)i.next();
					YFS_Res_Pool_Capcty_Consmptn oConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();
					// Details that share the same start and end time are grouped under a single
					// ServiceSlot element instead of one slot per detail.
					YFCElement eServiceSlot = getServiceSlotElem(eServiceSlots, oConsmptn);
					if(eServiceSlot != null)
						addConsumptionXML(eServiceSlot,  eServiceSlotTemplate, oConsmptnDtls);	
					else{
						eServiceSlot = eResourcePool.getOwnerDocument().createElement("ServiceSlot");
						eServiceSlot.setAttribute("StartTime", oConsmptn.getStart_Time());
						eServiceSlot.setAttribute("EndTime", oConsmptn.getEnd_Time());					
						addConsumptionXML(eServiceSlot,  eServiceSlotTemplate, oConsmptnDtls);
						eServiceSlots.appendChild(eServiceSlot);
					}
				}
			}
			eResourcePool.appendChild(eServiceSlots);
		}
	}
	/**
	 * Linear search over the slots already built, matching on both StartTime and EndTime. It
	 * returns null when none matches.
	 */
	private static YFCElement getServiceSlotElem(YFCElement eServiceSlots, YFS_Res_Pool_Capcty_Consmptn oConsmptn){
		YTime startTime = oConsmptn.getStart_Time();
		YTime endTime = oConsmptn.getEnd_Time();
		YFCNodeList nlServiceSlot = eServiceSlots.getChildNodes();
		for(int i = 0; i < nlServiceSlot.getLength(); i++){
			YFCElement eServiceSlot = (YFCElement)(nlServiceSlot.item(i));
			if(startTime.equals(eServiceSlot.getTimeAttribute("StartTime")) &&
					endTime.equals(eServiceSlot.getTimeAttribute("EndTime")))
				return eServiceSlot;
		}
		return null;
	}
	
	private static void addConsumptionXML(YFCElement eServiceSlot,YFCElement eServiceSlotTemplate, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls){
		YFCElement eConsumptionDtlListTemplate = eServiceSlotTemplate.getChildElement("ConsumptionDetailList");
		YFCElement eConsumptionDtlTemplate = (eConsumptionDtlListTemplate!=null)?
				eConsumptionDtlListTemplate.getChildElement("ConsumptionDetail"):null;
		YFCElement eConsumptionDtlList = eServiceSlot.getChildElement("ConsumptionDetailList");
				
		YFCElement eConsumptionDtl = null;
		
		// The first detail in a slot creates the ConsumptionDetailList, but only if the template
		// asks for it. Later details in the same slot reuse that list.
		if(eConsumptionDtlList == null) {
			if(eConsumptionDtlListTemplate == null)
				return;
			else{
				eConsumptionDtlList = eServiceSlot.createChild("ConsumptionDetailList");
				if(eConsumptionDtlTemplate != null)
					eConsumptionDtl = oConsmptnDtls.getXML(eServiceSlot.getOwnerDocument(), eConsumptionDtlTemplate, "ConsumptionDetail");
			}
		}
		else
			eConsumptionDtl = oConsmptnDtls.getXML(eServiceSlot.getOwnerDocument(), eConsumptionDtlTemplate, "ConsumptionDetail");
		
		if(eConsumptionDtl == null)
			return;
		Map amap = eConsumptionDtlTemplate==null?null:eConsumptionDtlTemplate.getAttributes();
		boolean includeAll = false;
		if(amap==null || amap.size()==0)
			includeAll = true;
		if(includeAll || eConsumptionDtlTemplate.hasAttribute("Date"))
			eConsumptionDtl.setAttribute("Date", oConsmptnDtls.getResPoolCapctyConsmptn().getConsumption_Date());
		if(includeAll || eConsumptionDtlTemplate.hasAttribute("AllocatedCapacityChanged"))
			eConsumptionDtl.setAttribute("AllocatedCapacityChanged", oConsmptnDtls.getAdjustCapacity(oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool().getCapacity_Uom()));
		eConsumptionDtlList.appendChild(eConsumptionDtl);
	}
}
