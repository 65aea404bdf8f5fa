package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.inv.business.inventory.db.endpoint.capacityavailability.CapacityAvailabilityEndpoints;
import com.pelmevel.shared.dbi.YFS_Capacity_Availability;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCExtensionPointRegistry;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The manager keeps per-call insert and update counts in an instance field, so calls sharing the
 * singleton share these counts.
 */
public class INVCapacityAvailabilityManager {

    private static YFCLogCategory cat = YFCLogCategory.instance(INVCapacityAvailabilityManager.class);

    private static INVCapacityAvailabilityManager _instance = new INVCapacityAvailabilityManager();
    
    private int[] insertUpdateCounter = new int[2];
    
    /**
     * Get an instance of the capacity availability manager
     * @return The singleton manager object
     */
    public static INVCapacityAvailabilityManager getInstance() {
        return _instance;
    }
    
    public INVCapacityAvailabilityManager() {
        cat.debug("INVCapacityAvailabilityManager.<begin>");
    }
    
    /**
     * Calculate the availability for the given resource pool if eligible and return
     * the slot-day availability details.
     * 
     * @param oEnv Yantra environment.
     * @param oResPool Reference to the Resource pool object
     * @return The map of slot-day capacity information 
     */
    public Map calculateAvailability(YFSContext oEnv, YFS_Res_Pool oResPool) {
    	return calculateAvailability(oEnv, oResPool, false, false, false);
    }
    
    /**
     * Calculate the availability for the given resource pool if eligible and return
     * the slot-day availability details.
     * 
     * @param oEnv Yantra environment.
     * @param oResPool Reference to the resource pool object
     * @param bPublishCapacityAvailability boolean used to enable publish capacity availability
     * @param bCleanAvailabilityForPastDays boolean used to enable deletion of past data in CapacityAvailability table
     * @param bInvokeEPifImplemented boolean used to call capacity availability EP
     * @return The map of slot-day capacity information 
     */
    public Map calculateAvailability(YFSContext oEnv, YFS_Res_Pool oResPool, boolean bPublishCapacityAvailability, boolean bCleanAvailabilityForPastDays, boolean bInvokeEPifImplemented) {
    	return calculateAvailability(oEnv, oResPool, bPublishCapacityAvailability, bCleanAvailabilityForPastDays, bInvokeEPifImplemented, 0);
    }
    
    /**
     * Calculate the availability for the given resource pool if eligible and return
     * the slot-day availability details.
     * 
     * @param oEnv Yantra environment.
     * @param oResPool Reference to the resource pool object
     * @param bPublishCapacityAvailability boolean used to enable publish capacity availability
     * @param bCleanAvailabilityForPastDays boolean used to enable deletion of past data in CapacityAvailability table
     * @param bInvokeEPifImplemented boolean used to call capacity availability EP
     * @param iNumberOfDaysToConsider Number of days for which the availability has to be calculated
     * @return The map of slot-day capacity information 
     */    
    public Map calculateAvailability(YFSContext oEnv, YFS_Res_Pool oResPool, 
            boolean bPublishCapacityAvailability, boolean bCleanAvailabilityForPastDays, 
            boolean bInvokeEPifImplemented, int iNumberOfDaysToConsider) {
        // Function to calculate capacity, produce it's availability and return it.
        cat.beginTimer("calculateAvailability");
        // The returned map is keyed by day, and each day maps slot keys to that slot's capacity.
        Map<String, Map<String,INVResPoolDateCapacity>> mapAvailability = new HashMap<String, Map<String,INVResPoolDateCapacity>>();
        Map<String, List<YFS_Capacity_Availability>> mapPublishData = null;
        // Zero or a negative count means "use the configured rule" for the pool's capacity
        // organization. A non-numeric rule value makes Integer.parseInt throw
        // NumberFormatException.
        if(iNumberOfDaysToConsider<=0) {
			YFCDataBuf oDataBuf = new YFCDataBuf();    
			oDataBuf.append("EnterpriseCode", oResPool.getCapacity_Organization_Code());
			String sNumberOfDaysToConsider = YSCRuleCacheManager.getInstance().getRuleValue(oEnv, oDataBuf, "CAPACITY", "NUM_DAYS_FOR_CAPACITY_AVAILABILITY_CALC");
			iNumberOfDaysToConsider = Integer.parseInt(sNumberOfDaysToConsider);
        }
        // Publishing is turned off when no listener needs the event, so the publish map is only
        // built when it will be used.
        if (bPublishCapacityAvailability) {
        	YFSEventManager oEventManager = new YFSEventManager();
        	if(!oEventManager.isRaiseEventReqd(oEnv, "CALCULATE_CAPACITY_AVAILABILITY", "ON_CAPACITY_AVAILABILITY_CALCULATION")) {
        		bPublishCapacityAvailability = false;
        	} else {
        		mapPublishData = new HashMap<String, List<YFS_Capacity_Availability>>();
        	}
        }
        // The extension point reads the same map that collects publish data, so it must exist even
        // when publishing is off.
        if(bInvokeEPifImplemented && mapPublishData==null) {
    		mapPublishData = new HashMap<String, List<YFS_Capacity_Availability>>();
        }
        try {
            if(isEligibleResourcePool(oEnv, oResPool)) {
            	// The counters live on the shared singleton and are reset here so the statistics
            	// below count only this call's inserts and updates.
            	resetInsertUpdateCounter();
            	YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext();
            	// With a count of zero or less nothing is calculated or written, and the returned
            	// map stays empty, but the extension point, event and cleanup steps below still
            	// run.
            	if(YFCDoubleUtils.greaterThan(iNumberOfDaysToConsider, 0.0)) {
                	// Take current date as start date
                    YDate oStartDate = oEnv.getDBDate().getYDate();
                    // The end date is inclusive, so one day is taken off the count before
                    // converting to seconds. For example, 7 days gives an offset of 6*24*60*60 =
                    // 518400 seconds, covering today and the next six days.
                    YDate oEndDate = YTimestamp.newTimestamp(oEnv.getDBDate(), (iNumberOfDaysToConsider - 1)*24*60*60).getYDate();
                    // Call the API
                    mapAvailability = oResPool.getDaySlotMap(oStartDate, oEndDate, true, true, false);
                    // Update the YFS_Capacity_Availability table and log the no. of records inserted, updated
                    for(Iterator<Map<String,INVResPoolDateCapacity>> i = mapAvailability.values().iterator(); i.hasNext();) {
                        Map mSlotDateCap = i.next();
                        // Update the YFS_Capacity_Availability table against each date-slot pair for this resource pool.
                        // Iterate over the capacity, create & update each record in the availability.
                        Set colSlots = mSlotDateCap.keySet();
                        for(Iterator iter = colSlots.iterator(); iter.hasNext();) {
                            String sStartEnd = (String) iter.next(); // Slot key of the date capacity
                            INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotDateCap.get(sStartEnd);
                            // Construct the record
                            YFS_Capacity_Availability oCapAvail = constructCapacityAvailabilityRecord(oEnv, oDateCap);
                            updateCapacityAvailability(oEnv, oCapAvail, mapPublishData);
                        }
                    }
                	// The first counter holds inserts and the second holds updates made by this
                	// call.
                	oCtx.addToStatistic("NumCapAvailRecordsInserted", insertUpdateCounter[0]);
                	oCtx.addToStatistic("NumCapAvailRecordsUpdated", insertUpdateCounter[1]);
            	}
                if(bInvokeEPifImplemented && YFCExtensionPointRegistry.getInstance().isImplemented("com.pelmevel.yim.ep.onCapacityAvailabilityChange")) {
                    // All slot lists are flattened into one list for the extension point, so it
                    // receives every inserted or changed record regardless of slot.
                    Set<String> colSlots = mapPublishData.keySet();
                    List<YFS_Capacity_Availability> oCapacityAvailabilityList = new ArrayList<YFS_Capacity_Availability>();
                    for(Iterator<String> oIter = colSlots.iterator(); oIter.hasNext();) {
                        String sKey = oIter.next(); 
                        oCapacityAvailabilityList.addAll((mapPublishData.get(sKey)));
                    }
                    cat.debug("Invoking capacity availability extension point");
                    // Only records inserted or changed in this run are passed to the extension
                    // point.
                    YFCExtensionPointRegistry.getInstance().invokeExtensions(oEnv, "com.pelmevel.yim.ep.onCapacityAvailabilityChange", oCapacityAvailabilityList);
                }
                if(bPublishCapacityAvailability) {
                	raiseEvent(oEnv, oResPool, mapPublishData);
                }
                // Cleanup runs after publishing, so removing past rows never affects the data
                // already sent.
                if(bCleanAvailabilityForPastDays) {
                    // Perform a cleanup & delete the yesterday's data 
                	performDelete(oEnv, oCtx, oResPool);
                }
            }
        }
        finally {
            cat.endTimer("calculateAvailability");
        }
        return mapAvailability;
    }

    private void resetInsertUpdateCounter() {
    	insertUpdateCounter[0] = 0; // Insert
    	insertUpdateCounter[1] = 0; // Update
	}

	/**
     * Cleanup the past data from the CapacityAvailability table 
     * @param oEnv
     * @param oCtx
     * @param oResPool
     */
    private void performDelete(YFSContext oEnv, YFCStatisticsContext oCtx, YFS_Res_Pool oResPool) {
        try {
            cat.beginTimer("performDelete");
            // Delete those old records
            YDate oPastDate = YTimestamp.newTimestamp(oEnv.getDBDate(),  (-1 * 24 * 3600)).getYDate();
            // The returned row count is added to the statistics as the number of records deleted.
            int iNumRecPurged = CapacityAvailabilityEndpoints.deleteCapacityAvailability(oEnv, oResPool, oPastDate);
            oCtx.addToStatistic("NumCapAvailRecordsDeleted", iNumRecPurged);
        }
        finally {
            cat.endTimer("performDelete");
        }
    }
    /**
     * Checks if a particular record exists in the availability table with the filter parameters. 
     * @param oEnv Yantra environment
     * @param oCapAvail The capacity availability information record
     * @return The existing record is returned, null otherwise
     */
    private YFS_Capacity_Availability checkExistingCapAvail(YFSContext oEnv, YFS_Capacity_Availability oCapAvail) {
        // Use pre-created endpoint.
        return CapacityAvailabilityEndpoints.getCapacityAvailability(oEnv, oCapAvail);
    }
    
    /**
     * Updates the Capacity availability table with a new record or updates an 
     * existing record.
     * @param oEnv
     * @param oCapAvail
     * @param mapPublishData Map for event publish data
     */
    private void updateCapacityAvailability(YFSContext oEnv, YFS_Capacity_Availability oCapAvail, Map<String, List<YFS_Capacity_Availability>> mapPublishData) {
        // Check if record already exists for this calculated capacity
        cat.beginTimer("updateCapacityAvailability");
        String sKey = "";
        YFS_Capacity_Availability oUpdateCapAvail = null;
        try {
	        // A lookup happens only when the calculated record has no key. Records built by
	        // constructCapacityAvailabilityRecord never set one, so each slot-date pair is looked
	        // up and, if found, locked before it is changed.
	        if(YFCUtils.isVoid(oCapAvail.getCapacity_Availability_Key())) {
	        	YFS_Capacity_Availability oTempCapAvail = checkExistingCapAvail(oEnv, oCapAvail);
	        	if(oTempCapAvail!=null) {
	        		// Lock for update
	        		oUpdateCapAvail = CapacityAvailabilityEndpoints.lockCapacityAvailabilityForUpdate(oEnv, oTempCapAvail);
	        	}
	        }
	        // No existing row, or a keyed record that skipped the lookup, is written as a new
	        // record through the batch upsert with the insert flag set.
	        if(oUpdateCapAvail==null) {
	            oCapAvail.setNewRecord(true);
	            CapacityAvailabilityEndpoints.upsertBatchCapacityAvailability(oEnv, oCapAvail, true);
	            addToPublishDataMap(mapPublishData, oCapAvail);
	            incrementInsertCounter();
	        } else {
	        	// The comparison runs before the copy below, because once the calculated values
	        	// are copied onto the locked record the two would always compare equal and no
	        	// update would ever be written.
	        	boolean isUpdateRequired = compareCapacityAvailabilityRecord(oCapAvail, oUpdateCapAvail);
	        	// Copy the calculated values to the table
	            oUpdateCapAvail.setAvailable_Capacity(oCapAvail.getAvailable_Capacity());
	            oUpdateCapAvail.setTotal_Standard_Capacity(oCapAvail.getTotal_Standard_Capacity());
	            oUpdateCapAvail.setTotal_Supplement_Capacity(oCapAvail.getTotal_Supplement_Capacity());
	            oUpdateCapAvail.setAdditional_Standard_Capacity1(oCapAvail.getAdditional_Standard_Capacity1());
	            oUpdateCapAvail.setAdditional_Supplement_Capacity1(oCapAvail.getAdditional_Supplement_Capacity1());
	            oUpdateCapAvail.setAdditional_Standard_Capacity2(oCapAvail.getAdditional_Standard_Capacity2());
	            oUpdateCapAvail.setAdditional_Supplement_Capacity2(oCapAvail.getAdditional_Supplement_Capacity2());
	            // Commit the update only if field values have changed
	            if(isUpdateRequired) {
	            	CapacityAvailabilityEndpoints.upsertBatchCapacityAvailability(oEnv, oUpdateCapAvail, false);
		            incrementUpdateCounter();
		            // The start and end timestamps are copied only after the write, so they travel
		            // with the published record without being part of the upsert; inserted records
		            // already carry them from construction.
		            oUpdateCapAvail.setStartTimestamp(oCapAvail.getStartTimestamp());
		            oUpdateCapAvail.setEndTimestamp(oCapAvail.getEndTimestamp());
		            addToPublishDataMap(mapPublishData, oUpdateCapAvail);
	            }
	        }
        } finally {
            cat.endTimer("updateCapacityAvailability");
        }
    }    

    /**
     * @param mapPublishData
     * @param oCapAvail
     */
    private void addToPublishDataMap(Map<String, List<YFS_Capacity_Availability>> mapPublishData, YFS_Capacity_Availability oCapAvail) {
        if(mapPublishData==null) {
            return;
        }
        // The key joins the slot's start and end times, so records for the same slot on different
        // dates share one list. For example, a 09:00 to 12:00 slot on three days gives one key
        // with three records.
        String sKey = oCapAvail.getStart_Time().toString()+oCapAvail.getEnd_Time().toString();
        cat.debug("mapPublishData Key "+ sKey);
        if(mapPublishData.containsKey(sKey)) {
            mapPublishData.get(sKey).add(oCapAvail);
        } else {
            List<YFS_Capacity_Availability> tempList = new ArrayList<YFS_Capacity_Availability>();
            tempList.add(oCapAvail);
            mapPublishData.put(sKey, tempList);
        }
    }
    /**
     * @param oEnv
     * @param oResPool
     * @param mapPublishData
     */
    private void raiseEvent(YFSContext oEnv, YFS_Res_Pool oResPool, Map<String, List<YFS_Capacity_Availability>> mapPublishData) {
        // No event is raised when nothing was inserted or changed.
        if(mapPublishData==null || mapPublishData.size()==0) {
            return;
        }
        YFSEventManager oEventManager = new YFSEventManager();
        Map<String, String> mapKeyData = new HashMap<String, String>();
        // The map is freshly created and empty, so this check always passes and the organization
        // code is always put in.
        if(YFCCommon.isVoid(mapKeyData.get("CapacityOrganizationCode"))) {
           mapKeyData.put("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
        }
        YFCElement eventTemplate = getEventTemplate(oEnv, "CALCULATE_CAPACITY_AVAILABILITY", "ON_CAPACITY_AVAILABILITY_CALCULATION");
        YFCDocument publishedDoc = makeEventPublishData(oEnv, oResPool, mapPublishData, eventTemplate);
        oEventManager.raiseEvent(oEnv, mapKeyData, publishedDoc, "CALCULATE_CAPACITY_AVAILABILITY", "ON_CAPACITY_AVAILABILITY_CALCULATION", null);
    }

    /**
     * @param oEnv
     * @param oResPool
     * @param mapPublishData
     * @param eventTemplate
     * @return
     */
    public YFCDocument makeEventPublishData(YFSContext oEnv, YFS_Res_Pool oResPool, Map<String, List<YFS_Capacity_Availability>> mapPublishData, YFCElement eventTemplate) {
        cat.beginTimer("makeEventPublishData");
        // The first Date element of the event template decides which attributes each published
        // capacity record carries.
        YFCNodeList oNodeList = (YFCNodeList) eventTemplate
                .getElementsByTagName("Date");
        YFCElement templateElem = null;
        if (oNodeList != null) {
            templateElem = (YFCElement) oNodeList.item(0);
        }
        YFCElement availTemplate = YFCDocument.createDocument("CapacityAvailability").getDocumentElement();
        // The template attributes are copied onto a standalone CapacityAvailability element so
        // that cap.getXML can use it as the template for each record.
        copyAttributes(templateElem, availTemplate);
        // Construct an XML to be published with Resource pool being root. We
        // only populate those
        // capacity details that we need
        YFCDocument resPoolDoc = YFCDocument.createDocument("ResourcePool");
        YFCElement eResPool = resPoolDoc.getDocumentElement();
        // The pool's own attributes, shaped by the event template, are placed under the
        // ResourcePool root of the published document.
        YFCElement eTempResPool = oResPool.getXML(resPoolDoc, eventTemplate);
        eResPool.importNode(eTempResPool);
        YFCElement eSlots = eResPool.createChild("Slots");
        eResPool.appendChild(eSlots);
        Set colSlots = mapPublishData.keySet();
        for(Iterator oIter = colSlots.iterator(); oIter.hasNext();) {
            String sKey = (String) oIter.next();
            // Append the slot & date information
            YFCElement eSlot = eSlots.createChild("Slot");
            eSlots.appendChild(eSlot);
            boolean first = true;
            YFCElement eDates = eSlot.createChild("Dates");
            eSlot.appendChild(eDates);
            List<YFS_Capacity_Availability> tempList = mapPublishData.get(sKey);
            for(int i=0; i<tempList.size(); i++) {
                YFS_Capacity_Availability cap = tempList.get(i);
                YFCElement eDate = eDates.createChild("Date");
                eDates.appendChild(eDate);
                YFCElement capData = cap.getXML(resPoolDoc, availTemplate);
                copyAttributes(capData,eDate);
                // Start and end times are taken from the first record only, since every record
                // under the same key shares them.
                if(first) {
                    eSlot.setTimeAttribute("StartTime", cap.getStart_Time());
                    eSlot.setTimeAttribute("EndTime", cap.getEnd_Time());
                    first = false;
                }
            }
        }
        // The whole published document is logged only when verbose logging is on, to avoid
        // building the string otherwise.
        if (cat.isVerboseEnabled()) {
            cat.verbose("EventPublishData=" + eResPool);
        }
        cat.endTimer("makeEventPublishData");
        return resPoolDoc;
    }
    
    /**
     * Construct the capacity availability record from a particular slot's capacity
     * @param oEnv Yantra environment.
     * @param oDateCap The date & slot capacity information object.
     * @return The YFS_Capacity_Availability object
     */
    private YFS_Capacity_Availability constructCapacityAvailabilityRecord(YFSContext oEnv, INVResPoolDateCapacity oDateCap) {
        // Construct record and return 
        cat.beginTimer("constructCapacityAvailabilityRecord");
        YFS_Capacity_Availability oTempRecord = YFS_Capacity_Availability.newInstance(oEnv);
        oTempRecord.setResource_Pool_Key(oDateCap.getResource_Pool_Key());
        oTempRecord.setCapacity_Organization_Code(oDateCap.getResourcePool().getCapacity_Organization_Code());
        oTempRecord.setResource_Pool_Id(oDateCap.getResourcePool().getResource_Pool_Id());
        oTempRecord.setCapacity_Uom(oDateCap.getResourcePool().getCapacity_Uom());
        oTempRecord.setItem_Group_Code(oDateCap.getResourcePool().getItem_Group_Code());
        oTempRecord.setPurpose(oDateCap.getResourcePool().getPurpose());
        oTempRecord.setNode_Key(oDateCap.getResourcePool().getNode_Key());
        // Multiple delivery methods are stored as one comma-separated value. For example, SHP and
        // PICK become "SHP,PICK", and an empty list gives an empty string.
        List<String> colDelMethods = oDateCap.getResourcePool().getResourcePoolAttributeValuesList("DeliveryMethod");
        boolean bFirst=true;
        StringBuffer sb = new StringBuffer(10);
        for(Iterator<String> i = colDelMethods.iterator(); i.hasNext();)
        {
        	String sDeliveryMethod = i.next();
        	if(!bFirst) sb.append(",");
        	sb.append(sDeliveryMethod);
        	bFirst = false;
        }
        oTempRecord.setDelivery_Method(sb.toString());
        oTempRecord.setAvailable_Date(oDateCap.getDate());
        oTempRecord.setStart_Time(oDateCap.getStartTime());
        oTempRecord.setEnd_Time(oDateCap.getEndTime());
        oTempRecord.setStartTimestamp(oDateCap.getStartTimestamp());
        oTempRecord.setEndTimestamp(oDateCap.getEndTimestamp());
        // All capacity figures are read in the pool's own capacity unit of measure, so the stored
        // values match the Capacity_Uom set above.
        oTempRecord.setTotal_Standard_Capacity(oDateCap.getCapacity( oDateCap.getResourcePool().getCapacity_Uom()));
        oTempRecord.setAvailable_Capacity(oDateCap.getAvailability(oDateCap.getResourcePool().getCapacity_Uom()));
        oTempRecord.setTotal_Supplement_Capacity(oDateCap.getSupplCapacity(oDateCap.getResourcePool().getCapacity_Uom()));
        // The additional capacity fields are always zero here, so the comparison with an existing
        // row only differs on them if the stored row holds a non-zero value.
        oTempRecord.setAdditional_Standard_Capacity1(0.00D);
        oTempRecord.setAdditional_Supplement_Capacity1(0.00D);
        oTempRecord.setAdditional_Standard_Capacity2(0.00D);
        oTempRecord.setAdditional_Supplement_Capacity2(0.00D);
        cat.endTimer("constructCapacityAvailabilityRecord");
        return oTempRecord;
    }
    /**
     * Function to determine if the resource pool is eligible for automatic capacity update
     * @param env Yantra environment object
     * @param oResPool Resource pool reference
     * @return true if eligible, false otherwise
     */
    private boolean isEligibleResourcePool(YFSContext env, YFS_Res_Pool oResPool) {
        // Mark all records eligible
        return true;
    }
    
    /**
     * Fetches the event template document element.
     * @param oEnv
     * @param sTranID
     * @param sEventID
     * @return
     */
    private YFCElement getEventTemplate(YFSContext oEnv, String sTranID, String sEventID) {
        // An empty map is passed because no extra template lookup keys are used here.
        YFCDocument templateDoc = YCPTemplateManager.getInstance().getEventTemplate(oEnv, sTranID, sEventID, new HashMap());
        // A missing event template is raised as an error rather than publishing without one, since
        // the publish document is built from it.
        if(templateDoc==null) {
            YFCException ex = new YFCException("YFS10379");
            ex.setAttribute("TransactionId", sTranID);
            ex.setAttribute("EventId", sEventID);
            throw(ex);
        }
        YFCElement eTemplate = templateDoc.getDocumentElement();
        return eTemplate;
    }
    
    /**
     * Copies availability template document attributes for publish event usage.
     * 
     * @param eInput
     * @param eOutput
     */
    private void copyAttributes(YFCElement eInput , YFCElement eOutput) {
        // Every attribute of the input is copied onto the output and existing output values with
        // the same name are overwritten. A null input element fails here.
        Map mAttr = eInput.getAttributes();
        if(mAttr!=null) {
            Set colAttr = mAttr.keySet();
            for(Iterator<String> i = colAttr.iterator(); i.hasNext();) {
                String sAttribute = i.next();
                eOutput.setAttribute(sAttribute, eInput.getAttribute(sAttribute));
            }
        }
    }
    /**
     * The index 0 entry counts inserts.
     */
    private void incrementInsertCounter(){
    	insertUpdateCounter[0] = insertUpdateCounter[0]+1;
	}
    /**
     * The index 1 entry counts updates.
     */
    private void incrementUpdateCounter(){
    	insertUpdateCounter[1] = insertUpdateCounter[1]+1;
	}

	/**
	 * Method to compare the YFS_Capacity_Availability records
	 * @param oCapAvail, oUpdateCapAvail
	 * @return true if any capacity value differs, false otherwise
	 */
	private boolean compareCapacityAvailabilityRecord(
			YFS_Capacity_Availability oCapAvail,
			YFS_Capacity_Availability oUpdateCapAvail) {
    // The record needs updating if any one of the seven capacity values differs from the stored
    // row.
    if(!( YFCObject.equals(oCapAvail.getAvailable_Capacity(), oUpdateCapAvail.getAvailable_Capacity()) &&
          YFCObject.equals(oCapAvail.getTotal_Standard_Capacity(), oUpdateCapAvail.getTotal_Standard_Capacity()) &&
          YFCObject.equals(oCapAvail.getTotal_Supplement_Capacity(), oUpdateCapAvail.getTotal_Supplement_Capacity()) &&
          YFCObject.equals(oCapAvail.getAdditional_Standard_Capacity1(), oUpdateCapAvail.getAdditional_Standard_Capacity1()) &&
          YFCObject.equals(oCapAvail.getAdditional_Supplement_Capacity1(), oUpdateCapAvail.getAdditional_Supplement_Capacity1()) &&
          YFCObject.equals(oCapAvail.getAdditional_Standard_Capacity2(), oUpdateCapAvail.getAdditional_Standard_Capacity2()) &&
          YFCObject.equals(oCapAvail.getAdditional_Supplement_Capacity2(), oUpdateCapAvail.getAdditional_Supplement_Capacity2()) )) 
    {
    	return true;
    } else {
    	return false;
    }
	}
}
