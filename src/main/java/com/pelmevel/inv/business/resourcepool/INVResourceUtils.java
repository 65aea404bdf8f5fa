package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains commonly required functions in
 * Capacity Consumption/Planning/Scheduling engine(s). 
 * Functions are "static".
 *
 */
public class INVResourceUtils {

	private static YFCLogCategory cat = YFCLogCategory.instance(INVResourceUtils.class);

	/**
	 * Utility method which returns a sorted list of unique "start/end" timeslots (in correct order like 10:00,11:00,...22:00,23:00,00:00,0:15,...) to be looked
	 * up in, while evaluating capacity for the supplied resource.
	 * 
	 * This "timeslot list" collects the timeslot boundaries from the supplied common times, the capacity
	 * consumption entries, the calendar of the supplied resource and, if the resource pool restricts
	 * concurrent appointments, its day-of-week capacity times.
	 * 
	 * This can be evaluated as:
	 * <code> 
	 * 		1. copy the supplied common times (colCommonTimeSet) and the supplied common next day 
	 * 		   times (colCommonNextDayTimeSet) into colResourceTimeSet and colResourceNextDayTimeSet.
	 * 		2. if colResourceConsumptionsList is not null
	 * 		   then iterate through each consumption entry and add its start and end time;
	 * 		   an end time earlier than the start time goes into colResourceNextDayTimeSet.
	 * 		3. corresponding to the calendar of the supplied resource, add all unique shift times 
	 * 		   into colResourceTimeSet and colResourceNextDayTimeSet. 
	 * 		4. if the resource pool restricts max concurrent appointments, add its day-of-week capacity times.
	 * 		5. sort colResourceTimeSet in ascending order and 
	 * 		6. sort colResourceNextDayTimeSet in ascending order.
	 * 		7. append the sorted list of step 6 onto the list of step 5.
	 * </code>
	 */
	public static List getSortedUniqueTimesListForResource( YFS_Service_Resource oServRes,
															Set colCommonTimeSet,
															Set colCommonNextDayTimeSet,
															List colResourceConsumptionsList,
															YFS_Res_Pool oResPool
															) {
		// The supplied common sets are copied, so the caller's sets are never modified when this
		// resource's times are added.
		Set colResourceTimeSet 			= new HashSet( colCommonTimeSet );
		Set colResourceNextDayTimeSet	= new HashSet( colCommonNextDayTimeSet );

		addUniqueTimesForResourceConsumption(	colResourceTimeSet, // ref obj is changed
												colResourceNextDayTimeSet, // ref obj is changed
												colResourceConsumptionsList );
		
		addUniqueTimesForServiceResourceCalendar(	colResourceTimeSet, 		// ref obj is changed
													colResourceNextDayTimeSet, 	// ref obj is changed
													oServRes.getServiceResourceCalendar() );

		if(oResPool!= null && oResPool.restrictMaxConcurrentAppt()){
			addUniqueTimesForResourcePoolDOWCapacity(colResourceTimeSet, colResourceNextDayTimeSet, oResPool);
		}

		List colResourceTimeList = new ArrayList( colResourceTimeSet );
		Collections.sort( colResourceTimeList );			

		List colResourceNextDayTimeList = new ArrayList( colResourceNextDayTimeSet );
		Collections.sort( colResourceNextDayTimeList );

		// next day times are sorted separately so they follow the same day times
		colResourceTimeList.addAll( colResourceNextDayTimeList ); 

		return colResourceTimeList;
	}


	/**
	 * Adds member entries (unique timeslot start/end times) to corresponding "start" timeslot or 
	 * "end"/"next day start" timeslot depending on whether end time is lesser than start time.
	 * Just adds "unique" (not duplicate entries) times into set thro' ref params. 
	 */
	private static void addUniqueTimesForResourceConsumption(	Set colCommonTimeSet,
																Set colCommonNextDayTimeSet,
																List colResourceConsumptionsList
																) {

		if( colResourceConsumptionsList == null ) {
			return;
		}

		Iterator iter = colResourceConsumptionsList.iterator();
		while( iter.hasNext() ) { 
			YFS_Res_Pool_Capcty_Consmptn oConsmptn = (YFS_Res_Pool_Capcty_Consmptn)iter.next();
			// An end time earlier than the start time means the slot crosses midnight. In that
			// case its end belongs to the next-day set, for example 23:00 to 01:00 puts 01:00 into
			// the next-day set.
			if (oConsmptn.getEnd_Time().lt( oConsmptn.getStart_Time() ) ){
				colCommonNextDayTimeSet.add( oConsmptn.getEnd_Time() );
				colCommonTimeSet.add( oConsmptn.getStart_Time() );
			} 
			else{
				colCommonTimeSet.add( oConsmptn.getStart_Time() );
				colCommonTimeSet.add( oConsmptn.getEnd_Time() );
			}
		}
	}


	/**
	 * Adds member entries (unique timeslot start/end times) corresponding to calendar dbi model.
	 * Just adds "unique" (not duplicate entries) times into set thro' ref params.
	 *
	 */
	private static void addUniqueTimesForServiceResourceCalendar(	Set colCommonTimeSet,
																	Set colCommonNextDayTimeSet, 
																	YFS_Calendar oCalendar
																	) {

		if (oCalendar == null){
			// Midnight is added to both sets so that, without a calendar, the day start and the
			// next-day boundary are still present in the list.
			colCommonTimeSet.add( YTime.getYTime("00:00:00") );	// -- without a calendar, midnight is used as the default boundary time
			colCommonNextDayTimeSet.add( YTime.getYTime("00:00:00") );
			return; 
		}
		Set colShiftTimeSet 			= new HashSet();
		Set colCrossOverShiftEndTimeSet = new HashSet();

		// The calendar fills the two sets it is given. End times of shifts that cross midnight go
		// into the second set.
		oCalendar.getUniqueShiftTimes( colShiftTimeSet, colCrossOverShiftEndTimeSet );

		colCommonTimeSet.addAll( colShiftTimeSet );
		colCommonNextDayTimeSet.addAll( colCrossOverShiftEndTimeSet );
	}

	private static void addUniqueTimesForResourcePoolDOWCapacity(	Set colCommonTimeSet,
			Set colCommonNextDayTimeSet, 
			YFS_Res_Pool oResPool){
		if (oResPool == null){ return; }

		Set colDOWTimeSet = new HashSet();
		Set colCrossOverDOWEndTimeSet = new HashSet();

		// The resource pool fills the sets with its day-of-week capacity times, putting end times
		// that cross midnight in the second set.
		oResPool.getUniqueDOWCapTimes(colDOWTimeSet,colCrossOverDOWEndTimeSet);
		colCommonTimeSet.addAll(colDOWTimeSet);
		colCommonNextDayTimeSet.addAll( colCrossOverDOWEndTimeSet );

	}



	/*
	 * For each provider org code in the map, builds an event XML with
	 * the resource pools and their consumption details and raises
	 * the external capacity change event.
	 */
	public static void raiseExternalCapacityEvent(YFSContext oEnv, Map mProviderOrgResPoolCapMap)	{	
		// The event template is required. getEventTemplate throws YFS10379 when none is
		// configured, so no event is raised for any provider.
		YFCElement eEvntTemplate = getEventTemplate( 	oEnv,						
														"CAPACITY_CHANGE",
														"EXTERNAL_CAPACITY_CHANGE"
														);

		// key set containing the map of consumption details
		Set colKeySet = mProviderOrgResPoolCapMap.keySet();
		Iterator i = colKeySet.iterator();
		
		// for each provider org code
		while( i.hasNext() ) {

			String sProviderOrgCode = (String) i.next();
			Map mExRPCapMap = (Map) mProviderOrgResPoolCapMap.get( sProviderOrgCode );
			Set colRPKeySet = mExRPCapMap.keySet();

			YFCDocument oEvntDoc = YFCDocument.createDocument("ResourcePools");
			YFCElement oEvntElem = oEvntDoc.getDocumentElement();

			// ProviderOrganizationCode
			boolean includeAll = false;
			// A template without attributes on its root means all attributes are included. This is
			// the same rule used for the consumption detail attributes.
			Map amap = eEvntTemplate == null ? null : eEvntTemplate.getAttributes();
			if (amap == null || amap.size() == 0) {
				includeAll = true;
			}

			if (includeAll || eEvntTemplate.hasAttribute("ProviderOrganizationCode")) {
				oEvntElem.setAttribute( "ProviderOrganizationCode", sProviderOrgCode );
			}

			Iterator j = colRPKeySet.iterator();		
			while( j.hasNext() ) {
				YFS_Res_Pool oResourcePool = (YFS_Res_Pool) j.next();
				List colConsmptnDtlsList = (List) mExRPCapMap.get( oResourcePool );
				addToExternalEventXML( oEnv, oEvntDoc, eEvntTemplate, oResourcePool, colConsmptnDtlsList );
			}


			Map mapKeyData = new HashMap();
			mapKeyData.put( "ProviderOrganizationCode", sProviderOrgCode );
			// One event is raised for each provider organization, keyed by its code. Its document
			// holds every resource pool for that provider.
			YFSEventManager oEventManager = new YFSEventManager();
			oEventManager.raiseEvent( 	oEnv,
										mapKeyData,
										oEvntDoc,
										"CAPACITY_CHANGE",
										"EXTERNAL_CAPACITY_CHANGE",
										null);
														
		}

	} //	End: raiseExternalCapacityEvent()


	/*
	 * Returns the root element of the event template for the given
	 * transaction and event; throws YFS10379 if there is none.
	 */
	private static YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID) {
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(	oEnv,	
																						sTranID,		
																						sEventID,	
																						new HashMap()	);

		// A missing template is treated as a configuration error rather than skipped.
		if( templateDoc == null ){
			YFCException ex = new YFCException("YFS10379");
			ex.setAttribute("TransactionId", sTranID);
			ex.setAttribute("EventId", sEventID);
			throw ex;
		}

		YFCElement eTemplate = templateDoc.getDocumentElement();
		return eTemplate;
	}

	/*
	 * This method prepares the XML according to the template
	 */
	private static void addToExternalEventXML(	YFSContext oEnv, 
												YFCDocument oEvntDoc, 
												YFCElement eEvntTemplate, 
												YFS_Res_Pool oResPool,
												List colConsmptnDtlsList) {
		YFCElement eRoot 				 = oEvntDoc.getDocumentElement();
		YFCElement eRPTemplate			 = eEvntTemplate.getChildElement( "ResourcePool" );
		YFCElement eServiceSlotsTemplate = eRPTemplate != null ? eRPTemplate.getChildElement( "ServiceSlots" ) : null;
		
		// Resource Pool - Level Attributes
		YFCElement eResourcePool = oResPool.getXML( oEvntDoc, eRPTemplate );
		getServiceSlotsXML( eResourcePool,  eServiceSlotsTemplate, colConsmptnDtlsList );
		eRoot.appendChild( eResourcePool );
	}

	/*
	 * Get the ServiceSlot XMLs
	 */
	private static void getServiceSlotsXML( YFCElement eResourcePool, 
											YFCElement eServiceSlotsTemplate, 
											List colConsmptnDtlsList) {
		
		// When the template has no ServiceSlots element, no slot XML is added to the pool at all.
		if (eServiceSlotsTemplate != null) {
			YFCElement eServiceSlots = eResourcePool.getOwnerDocument().createElement( "ServiceSlots" );
			YFCElement eServiceSlotTemplate = eServiceSlotsTemplate.getChildElement( "ServiceSlot" );
			
			if (eServiceSlotTemplate != null) {
				Iterator i = colConsmptnDtlsList.iterator();
				while( i.hasNext() ) {
					YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
					YFS_Res_Pool_Capcty_Consmptn oConsmptn = oConsmptnDtls.getResPoolCapctyConsmptn();

					// check if the ServiceSlot XML already exists
					YFCElement eServiceSlot = getServiceSlotElem( eServiceSlots, oConsmptn );
					// Consumption details that share the same start and end time are merged into a
					// single ServiceSlot element. The match is done by getServiceSlotElem.
					if( eServiceSlot != null ) {	// same CP		(Just add to the Consumption Details list)
						addConsumptionXML( eServiceSlot, eServiceSlotTemplate, oConsmptnDtls );
					}
					else {	// different CP		(Create and add the ServiceSlot & its Consumption Details list)
						eServiceSlot = eResourcePool.getOwnerDocument().createElement( "ServiceSlot" );
						eServiceSlot.setAttribute( "StartTime", oConsmptn.getStart_Time() );
						eServiceSlot.setAttribute( "EndTime", oConsmptn.getEnd_Time() );
						addConsumptionXML( eServiceSlot, eServiceSlotTemplate, oConsmptnDtls );
						eServiceSlots.appendChild( eServiceSlot );	
					}
				}
			}
			
			eResourcePool.appendChild( eServiceSlots );
		}
	}

	/*
	 * Check whether a ServiceSlot XML with the same start and end time already exists
	 * and if exists, returns the matching XML, else returns null
	 */
	private static YFCElement getServiceSlotElem( YFCElement eServiceSlots, YFS_Res_Pool_Capcty_Consmptn oConsmptn ){
		YTime startTime = oConsmptn.getStart_Time();
		YTime endTime = oConsmptn.getEnd_Time();
		
		YFCNodeList nlServiceSlot = eServiceSlots.getChildNodes();
		// This is a linear scan over the slots already built, so the cost grows with the number of
		// distinct slots per pool.
		for( int i = 0; i<nlServiceSlot.getLength(); i++ ) {
			YFCElement eServiceSlot = (YFCElement) nlServiceSlot.item(i);
			if( startTime.equals( eServiceSlot.getTimeAttribute( "StartTime" ) ) &&
					endTime.equals( eServiceSlot.getTimeAttribute( "EndTime" ) ) ) {
				return eServiceSlot;
			}
		}
		
		return null;

	}

	/*
	 * Adds the ConsumptionDetail XML to the ServiceSlot.
	 */
	private static void addConsumptionXML( 	YFCElement eServiceSlot, 
											YFCElement eServiceSlotTemplate,
											YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls ) {
		YFCElement eConsumptionDtlListTemplate = eServiceSlotTemplate.getChildElement( "ConsumptionDetailList" );
		YFCElement eConsumptionDtlTemplate = null;
		if( eConsumptionDtlListTemplate != null ) {
			eConsumptionDtlTemplate = eConsumptionDtlListTemplate.getChildElement( "ConsumptionDetail" );
		}
		
		YFCElement eConsumptionDtlList = eServiceSlot.getChildElement("ConsumptionDetailList");;
		YFCElement eConsumptionDtl = null;
		
		// The ConsumptionDetailList element is created only for the first detail of a slot, and
		// only when the template asks for it. Later details reuse the existing list.
		if( eConsumptionDtlList == null) {
			
			if( eConsumptionDtlListTemplate != null ) {
				eConsumptionDtlList = eServiceSlot.createChild("ConsumptionDetailList");
				if( eConsumptionDtlTemplate != null ) {
					eConsumptionDtl = oConsmptnDtls.getXML( eServiceSlot.getOwnerDocument(), eConsumptionDtlTemplate, "ConsumptionDetail" );
				}
			}
		}
		else {
			eConsumptionDtl = oConsmptnDtls.getXML( eServiceSlot.getOwnerDocument(), eConsumptionDtlTemplate, "ConsumptionDetail" );
		}
		
		// Nothing is appended when the template does not request a ConsumptionDetail element.
		if( eConsumptionDtl == null ) {
			return;
		}
		
		// Consumption Detail attributes to be added
		boolean includeAll = false;
		Map amap = eConsumptionDtlTemplate == null ? null : eConsumptionDtlTemplate.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true;
		}

		// Date
		if (includeAll || eConsumptionDtlTemplate.hasAttribute("Date")) {
			eConsumptionDtl.setAttribute( "Date", oConsmptnDtls.getResPoolCapctyConsmptn().getConsumption_Date() );
		}
		// AllocatedCapacityChanged
		if (includeAll || eConsumptionDtlTemplate.hasAttribute("AllocatedCapacityChanged")) {
			// The adjusted capacity is reported in the capacity unit of measure of the resource
			// pool that owns the consumption.
			eConsumptionDtl.setAttribute( "AllocatedCapacityChanged", oConsmptnDtls.getAdjustCapacity(oConsmptnDtls.getResPoolCapctyConsmptn().getResourcePool().getCapacity_Uom()));
		}
		
		eConsumptionDtlList.appendChild( eConsumptionDtl );	
	}
	
	/**
	 * 
	 * Checks if the capacity for the resource pool is filled up or freed up by the supplied
	 * consumption details - hence needs to be notified through the ON_STD_CAPACITY_FILLED /
	 * ON_STD_CAPACITY_FREED events.
	 * The pool is filled if the consumption was below the standard capacity before the change
	 * and has reached it after the change; it is freed in the opposite case.
	 * 
	 * @param ctx
	 * @param oConsmptnDtls
	 * @param listResourcePools
	 */		

	public static void raiseFreedOrFilledEventIfRequired(YFSContext ctx, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, Collection<YFS_Res_Pool> listResourcePools)
	{
		cat.beginTimer("raiseFreedOrFilledEventIfRequired");
		
		YFSEventManager oEventManager = new YFSEventManager();

		boolean bCapacityFullEvent = oEventManager.isRaiseEventReqd(ctx, "CAPACITY_CHANGE", "ON_STD_CAPACITY_FILLED");
		boolean bCapacityFreedEvent = oEventManager.isRaiseEventReqd(ctx, "CAPACITY_CHANGE", "ON_STD_CAPACITY_FREED");
		
		// The loop does nothing unless at least one of the two events has a listener or is
		// configured. This avoids computing availability for every pool when no event is needed.
		if (bCapacityFreedEvent || bCapacityFullEvent) {

			Map<String, Map> mapResourcePoolToCapacityMap = new HashMap<String, Map>();
			Map<String, Map<String, List<YFS_Res_Pool>>> mapCapOrgToNodeToFullPools = new HashMap<String, Map<String, List<YFS_Res_Pool>>>();
			Map<String, Map<String, List<YFS_Res_Pool>>> mapCapOrgToNodeToFreedPools = new HashMap<String, Map<String, List<YFS_Res_Pool>>>();
			
			// Freed / filled events are relevant only for internally managed capacity.
			for (YFS_Res_Pool oResPool : listResourcePools){
			
				// only internal pools
				YFS_Organization oProviderOrg =  YSCFactory.getInstance().getOrganization(ctx,oResPool.getProvider_Organization_Code(),false );
				// Pools whose provider organization keeps capacity externally are skipped, because
				// their capacity is published through raiseExternalCapacityEvent instead.
				if (YFCCommon.equals("Y", oProviderOrg.getCapacity_Kept_Externally())) {
					cat.debug("Not raising events for resource pool " + oResPool.getResource_Pool_Key() + " as capacity is maintained externally.");
					continue;
				}
				
				Map<String, Map<String, INVResPoolDateCapacity> >mapAvailability = oResPool.getDayAppointableSlotMap(oConsmptnDtls.getStartTimestamp().getYDate(), oConsmptnDtls.getEndTimestamp().getYDate(),
						false,
						true,
						true);

				// mapAvailability is keyed by the day string of the consumption start date, so
				// only that day's slot capacities are examined, even when the consumption's end
				// date falls on a later day.
				Map<String, INVResPoolDateCapacity> mapSlotToCapacity = mapAvailability.get(oConsmptnDtls.getStartTimestamp().getYDate().toString());


				// get the capacity and then see if the consumption
				// crossed the standard capacity with this change

				if (mapSlotToCapacity != null) {

					String sKey = "";
					// the consumption details may not have a CP to help build the key
					if ( oConsmptnDtls.getResPoolCapctyConsmptn() != null ) {
						// The lookup key is "start|end|" followed by the service resource ID when
						// there is one, so it must match the key format used by
						// getDayAppointableSlotMap. When the consumption detail has no capacity
						// consumption record, the key stays empty.
						sKey += oConsmptnDtls.getResPoolCapctyConsmptn().getStart_Time().getString() + "|" + oConsmptnDtls.getResPoolCapctyConsmptn().getEnd_Time().getString() + "|";
					}

					if(oConsmptnDtls.getResPoolCapctyConsmptn() != null && !YFCCommon.isVoid(oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID())){
						sKey += oConsmptnDtls.getResPoolCapctyConsmptn().getService_Resource_ID();
					}


					INVResPoolDateCapacity oCapacity = mapSlotToCapacity.get(sKey);

					// When no slot matches the key, this pool is skipped and raises no event. The
					// remaining pools are still evaluated.
					if ( YFCCommon.isVoid(oCapacity) ) {
						cat.debug("did not find any capacity for key so not publishing in raiseFreedOrFilledEventIfRequired" + sKey +"||"+mapSlotToCapacity);
						continue;
					}

					// the consumption before the change is the total consumed minus the change in consumption
					double dTotalConsumption = oCapacity.getAllocatedConsumption(oResPool.getCapacity_Uom());
	
					double dStandardCapacity = oCapacity.getCapacity(oResPool.getCapacity_Uom());
					double dChangeInConsumption = oConsmptnDtls.getCapacity();

					// On an update, the change is the new capacity minus the initial capacity. For
					// example, a new value of 5 and an old value of 3 give a change of +2. When
					// there is no old value, the whole capacity counts as the change.
					if (oConsmptnDtls.getOldValue("Initial", "Capacity") != null) {
						dChangeInConsumption -= (Double) oConsmptnDtls.getOldValue("Initial", "Capacity");
					}

					// A delete removes the whole capacity, so the change is negative. That makes
					// the level before the delete equal to the total plus the deleted amount.
					if (YFCCommon.equals(oConsmptnDtls.getDBAction(), "Delete")) {
						dChangeInConsumption = -oConsmptnDtls.getCapacity();
					}

					cat.debug("Total consumed: " + dTotalConsumption);
					cat.debug("Standard capacity: " + dStandardCapacity);
					cat.debug("Change in consumption: " + dChangeInConsumption);

					// earlier below standard capacity & now full.. do filled event
					if (bCapacityFullEvent 
							&& YFCDoubleUtils.greaterThanEqualTo(dTotalConsumption, dStandardCapacity)
							&& YFCDoubleUtils.lessThan(dTotalConsumption - dChangeInConsumption, dStandardCapacity)) {
						putResourcePoolIntoFreedFullMap(mapCapOrgToNodeToFullPools, oResPool);
						mapResourcePoolToCapacityMap.put(oResPool.getResource_Pool_Key(), mapAvailability);
					}
					// earlier full & now below standard capacity.. do freed event
					if (bCapacityFreedEvent && YFCDoubleUtils.lessThan(dTotalConsumption, dStandardCapacity)
							&& YFCDoubleUtils.greaterThanEqualTo(dTotalConsumption - dChangeInConsumption, dStandardCapacity)) {
						putResourcePoolIntoFreedFullMap(mapCapOrgToNodeToFreedPools, oResPool);
						mapResourcePoolToCapacityMap.put(oResPool.getResource_Pool_Key(), mapAvailability);
					}

				} // end if ( capacity status has been fetched from map )

			} // end for ( listResourcePools )

			// Events are grouped so that only one event is raised per capacity organization and
			// node, listing every pool that crossed the threshold. It is not raised once per pool.
			raiseFreeOrFullEventForMap(ctx, "ON_STD_CAPACITY_FILLED", oConsmptnDtls, mapResourcePoolToCapacityMap, mapCapOrgToNodeToFullPools);
			raiseFreeOrFullEventForMap(ctx, "ON_STD_CAPACITY_FREED", oConsmptnDtls, mapResourcePoolToCapacityMap, mapCapOrgToNodeToFreedPools);
			
		}
		
		cat.endTimer("raiseFreedOrFilledEventIfRequired");

	}


	/**
	 * Adds the resource pool to the map grouped by capacity organization and node.
	 */
	private static void putResourcePoolIntoFreedFullMap(Map<String, Map<String, List<YFS_Res_Pool>>> mapCapOrgToNodeToResPools, YFS_Res_Pool oResPool) {
		// Pools are grouped first by capacity organization and then by node key. Each leaf list is
		// non-empty by construction.
		Map<String, List<YFS_Res_Pool>> mapNodeToResPools = mapCapOrgToNodeToResPools.get(oResPool.getCapacity_Organization_Code());
		if (mapNodeToResPools == null) {
			mapNodeToResPools = new HashMap<String, List<YFS_Res_Pool>>();
			mapCapOrgToNodeToResPools.put(oResPool.getCapacity_Organization_Code(), mapNodeToResPools);
		}

		List listResPools = mapNodeToResPools.get(oResPool.getNode_Key());
		if (listResPools == null) {
			listResPools = new ArrayList();
			mapNodeToResPools.put(oResPool.getNode_Key(), listResPools);
		}

		listResPools.add(oResPool);
	}

    /**
     * Raises the given capacity change event once per capacity organization and node.
     */
    private static void raiseFreeOrFullEventForMap(YFSContext ctx, String sEventName, YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls, Map<String, Map>mapResourcePoolToCapacityMap,  Map<String, Map<String, List<YFS_Res_Pool>>> mapCapOrgToNodeToResPools) 
    {
    	
    	// When no pool crossed the threshold for this event, nothing is raised.
    	if (mapCapOrgToNodeToResPools.size() > 0) {
			INVGetResourcePoolCapacity oGetResPoolCapManager = new INVGetResourcePoolCapacity();
			YFSEventManager oEventManager = new YFSEventManager();
			
			for (Map.Entry<String, Map<String, List<YFS_Res_Pool>>> entryCap : mapCapOrgToNodeToResPools.entrySet()) {
				for (Map.Entry<String, List<YFS_Res_Pool>> entryNode : entryCap.getValue().entrySet()) {
					// The key data for the whole group is taken from the first pool only. Every
					// pool in one list shares the same capacity organization and node, because
					// that is how putResourcePoolIntoFreedFullMap groups them.
					YFCDataBuf dataEvent = getResPoolKeyDataBuf(ctx, entryNode.getValue().get(0));

					// The event template is looked up with the group's key data, so that it can be
					// resolved for this specific pool.
					YFCElement template = YCPTemplateManager.getInstance().getEventTemplate(ctx, "CAPACITY_CHANGE", sEventName, dataEvent).getDocumentElement();

					YFCDocument doc = YFCDocument.createDocument();
					YFCElement elem = oGetResPoolCapManager.getXML(ctx, entryNode.getValue(), doc, entryNode.getKey(), oConsmptnDtls.getStartTimestamp().getYDate(), oConsmptnDtls.getEndTimestamp().getYDate(), mapResourcePoolToCapacityMap, false, template);
					doc.appendChild(elem);

					oEventManager.raiseEvent(ctx, dataEvent, doc, "CAPACITY_CHANGE", sEventName, entryNode.getKey());
				}
			}		
		}
	}
	
	
	/**
	 * This method returns YFCDataBuf object for resourcepool object oResPool.
	 * Note: This method is more generic for returning the DataBuf object for a resource pool
	 */
	public static YFCDataBuf getResPoolKeyDataBuf(YFSContext oEnv, YFS_Res_Pool oResPool) {
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("ResourcePoolKey", oResPool.getResource_Pool_Key());
		oDataBuf.append("ResourcePoolId", oResPool.getResource_Pool_Id());
		oDataBuf.append("Node", oResPool.getNode_Key());
		oDataBuf.append("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		oDataBuf.append("ItemGroupCode", oResPool.getItem_Group_Code());
		oDataBuf.append("ProviderOrganizationCode", oResPool.getProvider_Organization_Code());
		// EnterpriseCode is filled from the capacity organization code, not from a separate
		// enterprise field.
		oDataBuf.append("EnterpriseCode", oResPool.getCapacity_Organization_Code());
		return oDataBuf;
	}
}
