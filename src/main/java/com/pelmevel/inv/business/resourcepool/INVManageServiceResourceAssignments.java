/*
 * Applies a batch of create, modify and delete requests for service resource assignments, each
 * tying one service resource to a resource pool over a date range, and returns the resulting
 * assignments as XML. manageServiceResourceAssignments runs three phases in order. First it turns
 * each input element into an assignment object, resolving nested pool and resource elements into
 * keys, loading any stored record and validating dates, nodes, pool overlaps and consumptions.
 * Then processAssignmentList deletes records or trims the other assignments they overlap, merges
 * adjacent pool assignments per resource and saves each resource. Finally getOutputXML renders the
 * surviving or merged assignments through the API template. The phases share state only through
 * the assignment lists held by the service resource and resource pool objects, which every step
 * edits in place.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_AssignmentDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance fields, so each call works only through the context passed in and the objects
 * it loads or edits.
 */
public class INVManageServiceResourceAssignments {

    /**
     * Shared logger behind the begin/end timer pairs that wrap each step, and behind the debug and
     * verbose traces.
     */
    private static YFCLogCategory _cat = YFCLogCategory.instance(
			INVManageResourcePool.class);

    
    /**
     * Every input element is read and validated before processAssignmentList changes the other
     * assignments of any resource, so a bad element ends the call before any overlap trimming or
     * merging happens.
     */
    public YFCDocument manageServiceResourceAssignments(YFSContext oCtx, YFCDocument inDoc) {
        _cat.beginTimer("manageServiceResourceAssignments");
        
        try {
            YFCElement eRootElem = inDoc.getDocumentElement();
            
            if(_cat.isDebugEnabled()) {
                _cat.debug("API input is: " + eRootElem.toString());
            }
            
            // One assignment object per ServiceResourceAssignment child, in input order; existing
            // records are the instances held in their resource's assignment list.
            List colAssignmentList = getListOfAssignmentsFromInput(oCtx, eRootElem);
            processAssignmentList(oCtx, colAssignmentList);
            // The input document is passed along so the template lookup can take it into account.
            return getOutputXML(oCtx, colAssignmentList, inDoc);
       
        } finally {
            // Runs on both normal return and exception, so every beginTimer is always matched.
            _cat.endTimer("manageServiceResourceAssignments");
        }
    }
    
    
    /**
     * Each matching child goes through the same steps: check the operation, copy nested pool and
     * resource keys onto the element, find the stored record or start a new one, strip the nested
     * elements, overlay the attributes and validate. The first failure throws and ends the whole
     * call.
     */
    private List getListOfAssignmentsFromInput(YFSContext oCtx, YFCElement eRootElem)
    {
        _cat.beginTimer("getListOfAssignmentsFromInput");
        
        try {
            // A missing root element is reported as YFS10363 before any child is read.
            if(eRootElem == null) {
                throw new YFCException("YFS10363");
            }

            List colServResAssgnmtList = new ArrayList();
            
            YFCIterable children = eRootElem.getChildren();
            YFCElement eServResAssgnmtElem = null;

            while(children.hasNext())
            {
                eServResAssgnmtElem = (YFCElement)children.next();
                if(YFCLogUtil.isVerboseEnabled()) {
                    _cat.verbose("eServResAssgnmtElem is:" + eServResAssgnmtElem.toString());
                }
                
				// Children whose tag is not the assignment's XML name are skipped without an
				// error.
				if(!YFCCommon.equals(eServResAssgnmtElem.getTagName(), 
				        YFS_Service_Resource_AssignmentDBHome.getInstance().getXMLName())) {
					continue;
				}
                
                validateOperation(eServResAssgnmtElem);
				// Must run before the lookup, because the lookup and the mandatory-attribute check
				// read AssignedToResourcePoolKey and ServiceResourceKey, and this call writes
				// those keys from the nested elements.
				validateAndSetServiceResourceAndResourcePool(oCtx, eServResAssgnmtElem);

                YFS_Service_Resource_Assignment oServResAssgnmt = 
                    	getExistingServiceResourceAssignment(oCtx, eServResAssgnmtElem);
                
                // No stored record: Delete is rejected with YFS10001 and the element text. Any
                // other operation, including an empty one, creates a new record.
                if(YFCObject.isVoid(oServResAssgnmt)) {
                    if(YFCCommon.equals(eServResAssgnmtElem.getAttribute("Operation"), "Delete")) {
                        YFCException oEx = new YFCException("YFS10001");
                        oEx.setAttribute("Operation", eServResAssgnmtElem.getAttribute("Operation"));
        				oEx.setAttribute(
        						YFS_Service_Resource_AssignmentDBHome.getInstance().getXMLName(),
        						eServResAssgnmtElem.toString());
        				throw oEx;
                    } else {
                        if(YFCLogUtil.isVerboseEnabled()) {
                            _cat.verbose("Creating a new service resource assignment.");
                        }
                        // A new record needs both nested elements, both keys and both dates. When
                        // the input had no ServiceResourceAssignmentKey this check already ran
                        // during the lookup; when the key matched nothing, this is its first run.
                        validateMandatoryAttributesForAssignmentCreation(eServResAssgnmtElem);
                        oServResAssgnmt = YFS_Service_Resource_Assignment.newInstance(oCtx);
                    }
                }

                // The nested elements are dropped after their keys have been copied onto the
                // element, so readXML sees only the assignment's own attributes.
                cleanupUnwantedElements(eServResAssgnmtElem);   
                // Overlays the input attributes on the loaded or new object. For Delete the lookup
                // already removed the dates, pool key and resource key from the element, so the
                // stored values stay in place.
                oServResAssgnmt.readXML(eServResAssgnmtElem);
                
                // Runs after readXML because it compares the new attribute values with the stored
                // ones through hasAttributeChanged and getOldValue.
                validateServiceResourceAssignment(oCtx, oServResAssgnmt);

                if(YFCLogUtil.isVerboseEnabled()) {
                    _cat.verbose("Adding to list. Key|StartDate|EndDate|ServRes|ResPool::" +
                            oServResAssgnmt.getService_Resource_Assignment_Key() + "|" +
        					oServResAssgnmt.getAssignment_Start_Date() + "|" +
        					oServResAssgnmt.getAssignment_End_Date() + "|" +
        					oServResAssgnmt.getService_Resource_Key() + "|" +
        					oServResAssgnmt.getAssigned_To_Resource_Pool_Key());
                }

                colServResAssgnmtList.add(oServResAssgnmt);
            }
            
            return colServResAssgnmtList;
            
        } finally {
            _cat.endTimer("getListOfAssignmentsFromInput");
        }
    }


	/**
	 * Removes the two nested elements if they are present and does nothing for either one that is
	 * absent.
	 */
	private void cleanupUnwantedElements(YFCElement eServResAssgnmtElem) {
		YFCElement oAssignedToPoolElem = eServResAssgnmtElem.getChildElement("AssignedToResourcePool");
		if(oAssignedToPoolElem != null) {
		    eServResAssgnmtElem.removeChild(oAssignedToPoolElem);
		}
		
		YFCElement oServiceResourceElem = eServResAssgnmtElem.getChildElement("ServiceResource");
		if(oServiceResourceElem != null) {
		    eServResAssgnmtElem.removeChild(oServiceResourceElem);
		}
	}

    
    /**
     * Delete only needs the consumption check over the record's own range. Otherwise an existing
     * record may not change its service resource, the dates must be valid, a new or re-pooled
     * record must match the pool's node and not overlap another assignment to that pool, and
     * finally no consumption may fall in a period whose pool changes.
     */
    private void validateServiceResourceAssignment(YFSContext oCtx, YFS_Service_Resource_Assignment oServResAssgnmt) {
        _cat.beginTimer("validateServiceResourceAssignment");
        try {
            if(YFCObject.equals(oServResAssgnmt.getDBAction(), "Delete")) {
                validateConsumptionsInDateRange(oCtx, oServResAssgnmt);
                return;
            }
            
            if(YFCLogUtil.isVerboseEnabled()) {
                _cat.verbose("DBAction|isNewRecord?:" + oServResAssgnmt.getDBAction() 
                        + "|" + oServResAssgnmt.isNewRecord());
            }
            
            // An existing assignment cannot be moved to another service resource. Only the pool
            // and the dates may change on modify.
            if(!oServResAssgnmt.isNewRecord() && 
                    oServResAssgnmt.hasAttributeChanged("", "ServiceResourceKey")) {
				YFCException oEx = new YFCException("INV80_019");
				oEx.setAttribute("ServiceResourceKey", oServResAssgnmt.getService_Resource_Key());
				throw oEx;
			}

            validateDates(oCtx, oServResAssgnmt);
            
            // The node and pool-overlap checks run only when the target pool is new to this
            // record; a date change on an unchanged pool skips both.
            if(oServResAssgnmt.isNewRecord() ||
                    oServResAssgnmt.hasAttributeChanged("", 
                            "AssignedToResourcePoolKey")) {
                validateNode(oCtx, oServResAssgnmt);
                validateAssignedToResourcePool(oCtx, oServResAssgnmt);
            }
            
            // Runs last, so date, node and overlap errors are reported before consumption errors.
            validateConsumptionsInDateRange(oCtx, oServResAssgnmt);
        } finally {
            _cat.endTimer("validateServiceResourceAssignment");
        }
    }
    
    
    /**
     * Each candidate carries ConsumptionStartDate and ConsumptionEndDate attributes, set by
     * getListOfAssignmentsToCheckForConsumption. The resource is asked whether consumption exists
     * for the candidate's pool inside that window, and the first hit throws. An empty candidate
     * list passes.
     */
    private void validateConsumptionsInDateRange(YFSContext oCtx, YFS_Service_Resource_Assignment oServResAssgnmt) {
        _cat.beginTimer("validateConsumptionsInDateRange");
        try {
            List colDateRangeListForConsumptionCheck = getListOfAssignmentsToCheckForConsumption(oCtx, oServResAssgnmt);
            
            Iterator iter = colDateRangeListForConsumptionCheck.iterator();
            while(iter.hasNext()) {
                YFS_Service_Resource_Assignment oAssignment =  (YFS_Service_Resource_Assignment)iter.next();
                YDate oStartDate = (YDate)oAssignment.getAttribute("ConsumptionStartDate");
                YDate oEndDate = (YDate)oAssignment.getAttribute("ConsumptionEndDate");
                // The question always goes to the resource of the assignment being validated.
                // Every candidate comes from that resource's own list, or from a built object that
                // carries its resource key.
                if(oServResAssgnmt.getServiceResource().doesConsumptionExistForResourcePool(
                        oAssignment.getAssignedToResourcePool(),
                        oStartDate,
                        oEndDate)) {
                    throwExceptionSinceConsumptionExists(oServResAssgnmt);
                }
            }
        } finally {
            _cat.endTimer("validateConsumptionsInDateRange");
        }
    }

    
    /**
     * Always throws INV80_022. The details name the assignment being validated, not the candidate
     * that had the consumption, and the date values must be non-null for toString.
     */
    private void throwExceptionSinceConsumptionExists(YFS_Service_Resource_Assignment oServResAssgnmt) {
        YFCException oEx = new YFCException("INV80_022");
        oEx.setAttribute("ServiceResourceAssignmentKey", oServResAssgnmt.getService_Resource_Assignment_Key());
        oEx.setAttribute("AssignmentStartDate", oServResAssgnmt.getAssignment_Start_Date().toString());
        oEx.setAttribute("AssignmentEndDate", oServResAssgnmt.getAssignment_End_Date().toString());
        oEx.setAttribute("ServiceResourceKey", oServResAssgnmt.getService_Resource_Key());
        throw oEx;
    }
    
    
    /**
     * Returns a list of assignments that need to be checked for consumptions
     * @param oCtx
     * @param oServResAssgnmt
     * @return list of assignments
     */
    private List getListOfAssignmentsToCheckForConsumption(YFSContext oCtx, YFS_Service_Resource_Assignment oServResAssgnmt) {
        // Builds the periods, each paired with the pool that held it, whose pool ownership is
        // about to change, so consumption recorded there can be found before anything moves.
        _cat.beginTimer("getListOfAssignedResurcePoolsForAssignment");
        try {
            List colDateRangeToCheckForConsumption = new ArrayList();
            
            // A delete frees the record's whole range, so the record itself, with its own dates as
            // the window, is the only candidate.
            if(YFCObject.equals(oServResAssgnmt.getDBAction(), "Delete")) {
                oServResAssgnmt.setAttribute("ConsumptionStartDate", oServResAssgnmt.getAssignment_Start_Date());
                oServResAssgnmt.setAttribute("ConsumptionEndDate", oServResAssgnmt.getAssignment_End_Date());
                
                colDateRangeToCheckForConsumption.add(oServResAssgnmt);
                
                return colDateRangeToCheckForConsumption;
            }
            
            // A new record takes over every overlapping assignment of the resource, clipped to the
            // new range. For example, with a new range of 10–20 and an existing assignment to pool
            // P over 5–12, pool P is checked over 10–12.
            if(oServResAssgnmt.isNewRecord()) {
                List oAssignmentList = 
                    oServResAssgnmt.getServiceResource().getListOfAssignmentsInDateRange(
                        oServResAssgnmt.getAssignment_Start_Date(),
                        oServResAssgnmt.getAssignment_End_Date());
                
                setConsumptionStartAndEndDates(oAssignmentList, 
                        oServResAssgnmt.getAssignment_Start_Date(), 
                        oServResAssgnmt.getAssignment_End_Date());
                
                colDateRangeToCheckForConsumption.addAll(oAssignmentList);
                
                return colDateRangeToCheckForConsumption;
            }
            
            // Modify: only the parts whose pool actually changes are checked.
            return getListOfAssignmentsForAssignmentModification(
                    oCtx, 
                    oServResAssgnmt);
        } finally {
            _cat.endTimer("getListOfAssignedResurcePoolsForAssignment");
        }
    }


    /**
     * Works out which periods change pool when an existing record is edited. The old dates are the
     * previous values where the dates changed and the current ones otherwise, and the result is
     * built from the old pool, the ranges that do not overlap and the strips at each edge.
     */
    private List getListOfAssignmentsForAssignmentModification(
            YFSContext oCtx,
            YFS_Service_Resource_Assignment oServResAssgnmt) {
        List colDateRangeToCheckForConsumption = new ArrayList();
        
        YDate oOldStartDate = oServResAssgnmt.getAssignment_Start_Date();
        YDate oOldEndDate = oServResAssgnmt.getAssignment_End_Date();

        if(oServResAssgnmt.hasAttributeChanged("", "AssignmentStartDate")) {
            oOldStartDate = (YDate)oServResAssgnmt.getOldValue("AssignmentStartDate");
        }

        if(oServResAssgnmt.hasAttributeChanged("", "AssignmentEndDate")) {
            oOldEndDate = (YDate)oServResAssgnmt.getOldValue("AssignmentEndDate");
        }

        // When the pool changed, the whole old range leaves the old pool. A new, unsaved object
        // describes that range and the old pool key. It is never added to any list and serves only
        // as a candidate.
        if(oServResAssgnmt.hasAttributeChanged("", "AssignedToResourcePoolKey")) {
            YFS_Service_Resource_Assignment oOldAssignment = YFS_Service_Resource_Assignment.newInstance(oCtx);
            oOldAssignment.setAttribute("ConsumptionStartDate", oOldStartDate);
            oOldAssignment.setAttribute("ConsumptionEndDate", oOldEndDate);
            oOldAssignment.setAssignment_Start_Date(oOldStartDate);
            oOldAssignment.setAssignment_End_Date(oOldEndDate);
            oOldAssignment.setAssigned_To_Resource_Pool_Key(
                    (String)oServResAssgnmt.getOldValue("AssignedToResourcePoolKey"));
            oOldAssignment.setService_Resource_Key(oServResAssgnmt.getService_Resource_Key());
            
            colDateRangeToCheckForConsumption.add(oOldAssignment);
        }
        
        // The old and new ranges do not overlap. For example, with old 1–5 and new 10–15,
        // everything under the new range is checked, and the old range is checked too when the
        // pool is unchanged.
        if(oOldEndDate.before(oServResAssgnmt.getAssignment_Start_Date()) ||
                oOldStartDate.after(oServResAssgnmt.getAssignment_End_Date())) {
            _cat.verbose("StartDate|EndDate|OldStartDate|OldEndDate:" +
                    oServResAssgnmt.getAssignment_Start_Date().toString() + "|" +
					oServResAssgnmt.getAssignment_End_Date().toString() + "|" +
					oOldStartDate.toString() + "|" +
					oOldEndDate.toString());
            List oAssignmentList = 
                oServResAssgnmt.getServiceResource().getListOfAssignmentsInDateRange(
                    oServResAssgnmt.getAssignment_Start_Date(),
                    oServResAssgnmt.getAssignment_End_Date());

            setConsumptionStartAndEndDates(oAssignmentList, 
                    oServResAssgnmt.getAssignment_Start_Date(), 
                    oServResAssgnmt.getAssignment_End_Date());

            colDateRangeToCheckForConsumption.addAll(oAssignmentList);

            // When the pool changed, the old range was already covered by the object built above,
            // so it is not looked up again.
            if(!oServResAssgnmt.hasAttributeChanged("", "AssignedToResourcePoolKey")) {
                oAssignmentList = 
                    oServResAssgnmt.getServiceResource()
                        .getListOfAssignmentsInDateRange(oOldStartDate, oOldEndDate);

                setConsumptionStartAndEndDates(oAssignmentList, 
                        oOldStartDate, 
                        oOldEndDate);

                colDateRangeToCheckForConsumption.addAll(oAssignmentList);
            }
        } else {
            //Partial overlap
            YDate oEarlierStartDate = oOldStartDate.before(oServResAssgnmt.getAssignment_Start_Date())?
                    oOldStartDate:oServResAssgnmt.getAssignment_Start_Date();
            
            // Ranges overlap: only the edge strips that change hands are checked. With old 5–20
            // and new 10–25, the start strip is 5 to 9 (the earlier start up to the day before the
            // later start).
            YDate oLaterStardDate = oOldStartDate.after(oServResAssgnmt.getAssignment_Start_Date())?
                    oOldStartDate:oServResAssgnmt.getAssignment_Start_Date();
            
            // Equal starts give no start strip. The same test covers a start moved either earlier
            // or later.
            if(!YFCObject.equals(oEarlierStartDate, oLaterStardDate)) {
                List oAssignmentList = 
                    oServResAssgnmt.getServiceResource()
                        .getListOfAssignmentsInDateRange(
                            oEarlierStartDate,
                            oLaterStardDate.getNewDate(-1).getYDate());
                
                setConsumptionStartAndEndDates(oAssignmentList, 
                        oEarlierStartDate, 
                        oLaterStardDate.getNewDate(-1).getYDate());

                colDateRangeToCheckForConsumption.addAll(oAssignmentList);
            }
            
            // With old 5–20 and new 10–25, the end strip is 21 to 25 (the day after the earlier
            // end through the later end). Equal ends give no strip.
            YDate oEarlierEndDate = oOldEndDate.before(oServResAssgnmt.getAssignment_End_Date())?
                    oOldEndDate:oServResAssgnmt.getAssignment_End_Date();

            YDate oLaterEndDate = oOldEndDate.after(oServResAssgnmt.getAssignment_End_Date())?
                    oOldEndDate:oServResAssgnmt.getAssignment_End_Date();
            
            if(!YFCObject.equals(oEarlierEndDate, oLaterEndDate)) {
                List oAssignmentList = 
                    oServResAssgnmt.getServiceResource()
                        .getListOfAssignmentsInDateRange(
                            oEarlierEndDate.getNewDate(1).getYDate(),
                            oLaterEndDate);
                
                setConsumptionStartAndEndDates(oAssignmentList, 
                        oEarlierEndDate.getNewDate(1).getYDate(), 
                        oLaterEndDate);

                colDateRangeToCheckForConsumption.addAll(oAssignmentList);
            }
        }

        return colDateRangeToCheckForConsumption;
    }
    
    
    /**
     * Clips each assignment's date range to the given range and stores it as its consumption dates.
     * @param oAssignmentList
     * @param oStartDate
     * @param oEndDate
     */
    private void setConsumptionStartAndEndDates(
            List oAssignmentList,
            YDate oStartDate, YDate oEndDate) {
        Iterator oIter = oAssignmentList.iterator();
        while(oIter.hasNext()) {
            YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment)oIter.next();
            // The window is the overlap of the assignment and the given range: the later of the
            // two starts and the earlier of the two ends. An assignment of 5–12 clipped to 10–20
            // gets 10–12. The attributes are written onto the listed objects themselves and
            // replaced on each call.
            YDate oConsStartDate = oAssignment.getAssignment_Start_Date().after(oStartDate)?
                    oAssignment.getAssignment_Start_Date():oStartDate;
            YDate oConsEndDate = oAssignment.getAssignment_End_Date().before(oEndDate)?
                    oAssignment.getAssignment_End_Date():oEndDate;
            
            oAssignment.setAttribute("ConsumptionStartDate", oConsStartDate);
            oAssignment.setAttribute("ConsumptionEndDate", oConsEndDate);
        }
    }
    
    
    /**
     * Start and end may be the same date, a one-day range. Start after end gives INV10010. An end
     * date that YFCDateUtils.LT places before the database date gives INV80_023.
     */
    private void validateDates(YFSContext oCtx, YFS_Service_Resource_Assignment oServResAssgnmt) {
        _cat.beginTimer("validateDates");
        try {
            if(oServResAssgnmt.getAssignment_Start_Date().after(oServResAssgnmt.getAssignment_End_Date())) {
                YFCException oEx = new YFCException("INV10010");
                oEx.setAttribute("AssignmentStartDate", oServResAssgnmt.getAssignment_Start_Date().toString());
                oEx.setAttribute("AssignmentEndDate", oServResAssgnmt.getAssignment_End_Date().toString());
                throw oEx;
            }
            
            if(YFCDateUtils.LT(oServResAssgnmt.getAssignment_End_Date(), oCtx.getDBDate(), false)) {
                YFCException oEx = new YFCException("INV80_023");
                oEx.setAttribute("AssignmentStartDate", oServResAssgnmt.getAssignment_Start_Date().toString());
                oEx.setAttribute("AssignmentEndDate", oServResAssgnmt.getAssignment_End_Date().toString());
                throw oEx;
            }
        } finally {
            _cat.endTimer("validateDates");
        }
    }
    
    
    /**
     * The service resource and the target pool must share a node key; otherwise INV80_017 reports
     * both keys.
     */
    private void validateNode(YFSContext oCtx, YFS_Service_Resource_Assignment oServResAssgnmt) {
        _cat.beginTimer("validateNode");
        try {
            if(!YFCObject.equals(
                    oServResAssgnmt.getServiceResource().getNode_Key(), 
                    oServResAssgnmt.getAssignedToResourcePool().getNode_Key())) {
                YFCException oEx = new YFCException("INV80_017");
                oEx.setAttribute("NodeKeyOfResource", oServResAssgnmt.getServiceResource().getNode_Key());
                oEx.setAttribute("NodeKeyOfAssignedToResourcePool", oServResAssgnmt.getAssignedToResourcePool().getNode_Key());
                throw oEx;
            }
        } finally {
            _cat.endTimer("validateNode");
        }
    }
    
    
    /**
     * Any assignment of this resource to the same pool that overlaps the range, other than the
     * record itself as judged by equals, gives INV80_021. For example, with an existing assignment
     * to P over 1–10, a new one to P over 5–15 is rejected.
     */
    private void validateAssignedToResourcePool(YFSContext oCtx, YFS_Service_Resource_Assignment oServResAssgnmt) {
        _cat.beginTimer("validateAssignedToResourcePool");
        try {
            YDate oStartDate = oServResAssgnmt.getAssignment_Start_Date();
            YDate oEndDate = oServResAssgnmt.getAssignment_End_Date();
            
            List oExistingPoolAssignments = 
                oServResAssgnmt.getServiceResource().getResourceAssignmentsForResourcePool(
                        oServResAssgnmt.getAssignedToResourcePool(),
                        oStartDate, 
                        oEndDate);
            
            Iterator oIter = oExistingPoolAssignments.iterator();
            while(oIter.hasNext()) {
                YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment)oIter.next();
                
                if(oAssignment.equals(oServResAssgnmt)) {
                    continue;
                } else {
                    YFCException oEx = new YFCException("INV80_021");
                    oEx.setAttribute("AssignmentStartDate", oStartDate.toString());
                    oEx.setAttribute("AssignmentEndDate", oEndDate.toString());
                    oEx.setAttribute("AssignedToResourcePoolKey", oServResAssgnmt.getAssigned_To_Resource_Pool_Key());
                    oEx.setAttribute("ServiceResourceKey",oServResAssgnmt.getService_Resource_Key());
                    throw oEx;
                }
            }
        } finally {
            _cat.endTimer("validateAssignedToResourcePool");
        }
    }


	/**
	 * Returns null when the key lookup finds nothing. When a record is found, the method returns
	 * the matching instance from the resource's assignment list instead of the freshly selected
	 * object, so later edits land on the copy that overlap trimming, merging and saving work with.
	 * indexOf relies on equals matching the two.
	 */
	private YFS_Service_Resource_Assignment getExistingServiceResourceAssignment(
	        YFSContext oCtx, 
	        YFCElement eServResAssgnmtElem) {
		_cat.beginTimer("getExistingServiceResourceAssignment");
		try 
		{
			validateMandatoryUniqueAttributesToGetExistingAssignment(eServResAssgnmtElem);
			
			YFS_Service_Resource_Assignment oServResAssgnmt = 
			    YFS_Service_Resource_AssignmentDBHome.getInstance().selectWithKey(
			            oCtx, eServResAssgnmtElem);
			
			if(oServResAssgnmt != null) {
			    // For Delete, these attributes are removed so readXML keeps the stored dates, pool
			    // and resource, which the consumption check and the list cleanup then use.
			    if(YFCObject.equals(eServResAssgnmtElem.getAttribute("Operation"), "Delete")) {
			        eServResAssgnmtElem.removeAttribute("AssignmentEndDate");
			        eServResAssgnmtElem.removeAttribute("AssignmentStartDate");
			        eServResAssgnmtElem.removeAttribute("AssignedToResourcePoolKey");
			        eServResAssgnmtElem.removeAttribute("ServiceResourceKey");
			    }
			    
			    List oAssignmentList =  oServResAssgnmt.getServiceResource().getServiceResourceAssignmentList();

			    int nIndex = oAssignmentList.indexOf(oServResAssgnmt);
			    
			    return (YFS_Service_Resource_Assignment)oAssignmentList.get(nIndex);
			}

			_cat.verbose("Cannot find exising assignment. Returning null.");
			return null;
		} 
		finally {
			_cat.endTimer("getExistingServiceResourceAssignment");
		}
	}

    
    /**
     * A ServiceResourceAssignmentKey is enough to look up the record. Without it the lookup
     * depends on the other attributes, so the full creation check applies.
     */
    private void validateMandatoryUniqueAttributesToGetExistingAssignment(
            YFCElement eServResAssgnmtElem) {
        if(!YFCObject.isVoid(eServResAssgnmtElem.getAttribute("ServiceResourceAssignmentKey"))) {
			return;
		}
		
		validateMandatoryAttributesForAssignmentCreation(eServResAssgnmtElem);
    }


    /**
     * The checks run in a fixed order and the first failure wins: the nested pool element, the
     * nested resource element, the two keys, then both dates together. An empty attribute value
     * counts as missing.
     */
    private void validateMandatoryAttributesForAssignmentCreation(YFCElement eServResAssgnmtElem) {
        if(eServResAssgnmtElem.getChildElement("AssignedToResourcePool") == null) {
			YFCException yex = new YFCException("INV10009");
			yex.setAttribute("AssignedToResourcePool","");
			yex.setAttribute("ServiceResourceAssignment",eServResAssgnmtElem.toString());
			throw yex;
		}

        if(eServResAssgnmtElem.getChildElement("ServiceResource") == null) {
			YFCException yex = new YFCException("INV10009");
			yex.setAttribute("ServiceResource","");
			yex.setAttribute("ServiceResourceAssignment",eServResAssgnmtElem.toString());
			throw yex;
        }

        if(YFCElement.isVoid(eServResAssgnmtElem.getAttribute("AssignedToResourcePoolKey"))) {
            YFCException yex = new YFCException("INV10014");
            yex.setAttribute("AssignedToResourcePoolKey","");
            throw yex;
        }
        
        if(YFCElement.isVoid(eServResAssgnmtElem.getAttribute("ServiceResourceKey"))) {
            YFCException yex = new YFCException("INV71_6");
            yex.setAttribute("ServiceResourceKey","");
            throw yex;
        }
        
        // Either date missing gives INV10008, which reports both dates and both keys so the caller
        // can see which one was absent.
        if(YFCElement.isVoid(eServResAssgnmtElem.getAttribute("AssignmentStartDate")) ||
				YFCElement.isVoid(eServResAssgnmtElem.getAttribute("AssignmentEndDate")))
        {
            YFCException oEx = new YFCException("INV10008");
            oEx.setAttribute("AssignmentStartDate", eServResAssgnmtElem.getAttribute("AssignmentStartDate"));
            oEx.setAttribute("AssignmentEndDate", eServResAssgnmtElem.getAttribute("AssignmentEndDate"));
			oEx.setAttribute("AssignedToResourcePoolKey", eServResAssgnmtElem.getAttribute("AssignedToResourcePoolKey"));
			oEx.setAttribute("ServiceResourceKey", eServResAssgnmtElem.getAttribute("ServiceResourceKey"));
			throw oEx;
        }
    }


    /**
     * Resolves the nested AssignedToResourcePool and ServiceResource elements to stored objects
     * and writes their keys onto the assignment element, replacing any key given there directly. A
     * missing nested element leaves the matching key attribute as given.
     */
    private void validateAndSetServiceResourceAndResourcePool(YFSContext oCtx, YFCElement eServResAssgnmtElem) {
        _cat.beginTimer("validateAndSetServiceResourceAndResourcePool");
        try {
            YFCElement eAssgndToResPoolElem = eServResAssgnmtElem.getChildElement("AssignedToResourcePool");
            YFCElement eServResElem = eServResAssgnmtElem.getChildElement(
                    YFS_Service_ResourceDBHome.getInstance().getXMLName());
			YFS_Res_Pool oAssgndToResPool = null;
			YFS_Service_Resource oServRes = null;
            
            // A keyed Delete returns early, so its nested elements are never resolved. A Delete
            // without a key still resolves them, because the lookup then needs the keys.
            if(!YFCObject.isVoid(eServResAssgnmtElem.getAttribute(
                    "ServiceResourceAssignmentKey"))) {
				if(YFCObject.equals(eServResAssgnmtElem.getAttribute("Operation"), "Delete")) {
				    return;
				}
            }
            
            if(eAssgndToResPoolElem != null) {
                oAssgndToResPool = validateAndGetResourcePool(oCtx, eAssgndToResPoolElem);
                
                if(YFCLogUtil.isVerboseEnabled()) {
                    _cat.verbose("Setting AssignedToResPoolKey as: " + oAssgndToResPool.getResource_Pool_Key());
                }
                
                eServResAssgnmtElem.setAttribute("AssignedToResourcePoolKey", 
                        oAssgndToResPool.getResource_Pool_Key());
            }
            
            if(eServResElem != null) {
                oServRes = validateAndGetServiceResource(oCtx, eServResElem);
                if(YFCLogUtil.isVerboseEnabled()) {
                    _cat.verbose("Setting ServiceResKey as: " + oServRes.getService_Resource_Key());
                }
                
				eServResAssgnmtElem.setAttribute("ServiceResourceKey", 
						oServRes.getService_Resource_Key());
            }
            
            if(YFCLogUtil.isVerboseEnabled()) {
                _cat.verbose("ServResAssgnmtElem now is: " + eServResAssgnmtElem.toString());
            }
        } finally {
            _cat.endTimer("validateAndSetServiceResourceAndResourcePool");
        }
    }


    /**
     * A ServiceResourceKey goes straight to the cache. Otherwise a ServiceResourceId plus a pool
     * key, a nested ResourcePool element or a Node drives a query. Any other case, or a query that
     * finds nothing, gives INV71_6 with the element's attributes.
     */
    private YFS_Service_Resource validateAndGetServiceResource(YFSContext oCtx, 
        YFCElement eServiceResourceElem) {
		_cat.beginTimer("validateAndGetServiceResource");
		try 
		{
            if(!YFCObject.isVoid(eServiceResourceElem.getAttribute("ServiceResourceKey"))) {
				return INVFactory.getCache(oCtx).getServiceResource(oCtx, 
						eServiceResourceElem.getAttribute("ServiceResourceKey"));
            }
			
			YFS_Service_Resource oServRes = null;
			
            if(!YFCObject.isVoid(eServiceResourceElem.getAttribute("ServiceResourceId"))) {
            	
				// A nested ResourcePool element is resolved first and its key copied onto the
				// element, so the where clause built below can filter on ResourcePoolKey.
				YFCElement eResPoolElem = eServiceResourceElem.getChildElement("ResourcePool");
				if (!YFCCommon.isVoid(eResPoolElem) ) {
					YFS_Res_Pool oDefaultResPool = validateAndGetResourcePool(oCtx, eResPoolElem);
					eServiceResourceElem.setAttribute("ResourcePoolKey", oDefaultResPool.getResource_Pool_Key());
				}

                // An Id alone does not lead to a query: it needs either a pool key or a node
                // alongside it.
                if(!YFCObject.isVoid(eServiceResourceElem.getAttribute("ResourcePoolKey")) ||
                        !YFCObject.isVoid(eServiceResourceElem.getAttribute("Node")))
				{
                    PLTQueryBuilder bldrWhereClause = 
                        YFS_Service_ResourceDBHome.getInstance().getWhereClausePS(eServiceResourceElem);
                    PLTQueryBuilder bldr =  new PLTQueryBuilder(YFS_Service_ResourceDBHome.getInstance());
                    bldr.appendQueryBuilder(bldrWhereClause);

                    oServRes = YFS_Service_ResourceDBHome.getInstance().selectWithWhere(oCtx, bldr);
				}
            }
            
			if(YFCCommon.isVoid(oServRes)) {
				YFCException oEx = new YFCException("INV71_6");
				oEx.setAttributes(eServiceResourceElem.getAttributes());
				if(eServiceResourceElem.getChildElement("ResourcePool")!=null)
				{
					oEx.setAttribute("ResourcePool", eServiceResourceElem.getChildElement("ResourcePool").toString());
				}
				throw oEx;
			}

			// A resource found by query is fetched again through the cache by its key, so callers
			// get the cached instance, whose assignment lists the rest of this code edits.
			oServRes = INVFactory.getCache(oCtx).getServiceResource(
					oCtx, oServRes.getService_Resource_Key());
			
			return oServRes;
		} 
		finally {
			_cat.endTimer("validateAndGetServiceResource");
		}
	}


	/**
	 * A ResourcePoolKey goes to the cache. Otherwise the element's attributes form a where clause.
	 * A missing pool, or a where clause with no predicate, gives INV10014 with the key, Id, Node
	 * and element text.
	 */
	private YFS_Res_Pool validateAndGetResourcePool(YFSContext oCtx, YFCElement eResourcePoolElem) {
		_cat.beginTimer("validateAndGetResourcePool");
		try 
		{
			YFS_Res_Pool oResPool = null;
			
			String sResPoolKey = eResourcePoolElem.getAttribute("ResourcePoolKey");
			String sResPoolID = eResourcePoolElem.getAttribute("ResourcePoolId");
			String sNode = eResourcePoolElem.getAttribute("Node"); 
			
			
			if(!YFCCommon.isVoid(sResPoolKey)) {
				oResPool = INVFactory.getCache(oCtx).getResourcePool(oCtx, sResPoolKey);
			} else {
				PLTQueryBuilder bldrWhereClause = 
					YFS_Res_PoolDBHome.getInstance().getWhereClausePS(eResourcePoolElem);
				
				// Only run the query when the where clause actually has a predicate.
				if (bldrWhereClause.hasQueryAdded()) 
				{
					PLTQueryBuilder bldr =  new PLTQueryBuilder(YFS_Res_PoolDBHome.getInstance());
					bldr.appendQueryBuilder(bldrWhereClause);
		
					oResPool = 
						YFS_Res_PoolDBHome.getInstance().selectWithWhere(oCtx, bldr);
				}
			}
			
			if(oResPool == null) {
				YFCException oEx = new YFCException("INV10014");
				oEx.setAttribute("ResourcePoolKey", sResPoolKey);
				oEx.setAttribute("ResourcePoolId", sResPoolID);
				oEx.setAttribute("Node", sNode);
				oEx.setAttribute(eResourcePoolElem.getTagName(), 
						eResourcePoolElem.toString());
				
				throw oEx;
			}
			
			return oResPool;
		} 
		finally {
			_cat.endTimer("validateAndGetResourcePool");
		}
	}
	
	
    /**
     * Edits the in-memory lists in input order, then merges and saves each resource. The loop uses
     * an index because deletes shrink the list during the loop.
     */
    private List processAssignmentList(YFSContext oCtx, List colAssignmentList) {
        _cat.beginTimer("processAssignmentList");
        try {
            //Get all the unique resources
            Set colResourceSet = new HashSet();
            // Resources are gathered before the loop, because deleted assignments leave
            // colAssignmentList and their resources would otherwise miss the merge and save step.
            populateUniqueResourcesAndPoolsFromAssignments(oCtx, colResourceSet, colAssignmentList);
            
            if(YFCLogUtil.isVerboseEnabled()) {
                _cat.verbose("colAssignmentList.size(): " + colAssignmentList.size());
            }
            
            for(int nIndex = 0; nIndex < colAssignmentList.size(); nIndex++ ) {
                if(YFCLogUtil.isVerboseEnabled()) {
                    _cat.verbose("Index|colAssignmentList.size():" + nIndex + "|" + colAssignmentList.size());
                }
                
                YFS_Service_Resource_Assignment oServResAssgnmt =
                    (YFS_Service_Resource_Assignment)colAssignmentList.get(nIndex);

                // An existing record that an earlier input in this batch removed as fully
                // overlapped is no longer in its resource's list, and is skipped.
                if(oServResAssgnmt.isNewRecord() ||
						oServResAssgnmt.getServiceResource().getServiceResourceAssignmentList().contains(
								oServResAssgnmt)) {
                    if(YFCObject.equals(oServResAssgnmt.getDBAction(), "Delete")) {
                        deleteServiceResourceAssignment(oCtx, oServResAssgnmt);
                        if(YFCLogUtil.isVerboseEnabled()) {
                            _cat.verbose("Key|StartDate|EndDate:" + 
                                    oServResAssgnmt.getService_Resource_Assignment_Key() + "|" +
									oServResAssgnmt.getAssignment_Start_Date() + "|" +
									oServResAssgnmt.getAssignment_End_Date());
                        }
                        
                        // The index steps back because remove shifts the next element into this
                        // slot. For [A,B,C] with A deleted, the list becomes [B,C], the index goes
                        // to -1 and then to 0, so B is still visited.
                        colAssignmentList.remove(oServResAssgnmt);
                        nIndex--;
                    } else {
                        // Trims, splits or removes the other assignments this record now covers,
                        // and adds a new record to the resource's list.
                        updateExistingAssignmentsInDateRange(
                                oCtx, 
                                oServResAssgnmt);
                        
                    }
                }
            }
            
            if(YFCLogUtil.isVerboseEnabled()) {
                _cat.verbose("colAssignmentList.size() before:" + colAssignmentList.size());
            }
            
            // Merging runs only after every input has been applied, so adjacent ranges produced by
            // different inputs can join.
            mergeAndUpdateAssignmentDatesForResource(oCtx, colAssignmentList, colResourceSet);
            
            if(YFCLogUtil.isVerboseEnabled()) {
                _cat.verbose("colAssignmentList.size() after:" + colAssignmentList.size());
            }
            
            return colAssignmentList;
        } finally {
            _cat.endTimer("processAssignmentList");
        }
    }
    
    
    /**
     * The HashSet removes duplicates through the resource objects' equals and hashCode, so a
     * resource named by several assignments is merged and saved once.
     */
    private void populateUniqueResourcesAndPoolsFromAssignments(
            YFSContext oCtx,
            Set colUniqueResourceSet, 
            List colAssignmentList) {
        //Iterate through the list and create a unique list of resources
        Iterator iter = colAssignmentList.iterator();
        while(iter.hasNext()) {
            YFS_Service_Resource_Assignment oAssigment = (YFS_Service_Resource_Assignment)iter.next();
            
            colUniqueResourceSet.add(oAssigment.getServiceResource());
        }
    }
    
    
    /**
     * For each resource: fill any gaps over the full low-to-high date span with default
     * assignments, merge adjacent assignments to each pool, bring each pool's list in line with
     * the resource's list, then call updateRecursive on the resource. Afterwards the input list is
     * pointed at the merged records.
     */
    private void mergeAndUpdateAssignmentDatesForResource(YFSContext oCtx,
            List colInputAssignmentList,
            Set colResourceSet) {
        _cat.beginTimer("mergeAssignmentDatesForResource");
        try {
            Iterator iter = colResourceSet.iterator();
            while(iter.hasNext()) {
                YFS_Service_Resource oServiceResource = (YFS_Service_Resource)iter.next();
                
                if(YFCLogUtil.isVerboseEnabled()) {
                    _cat.verbose("oServiceResource:" + oServiceResource.toString());
                }
                            
                //Create the default assignments for the holes before merging resource pool assignments.
                INVManageServiceResource.createDefaultAssignmentsForAnyHoles(oCtx, 
                        oServiceResource,
                        YDate.getLowDate(), 
                        YDate.getHighDate());
                
                List colResPoolList = oServiceResource.getAssignedToResourcePoolList(
                        YDate.getLowDate(), 
                        YDate.getHighDate());

                Iterator jIter = colResPoolList.iterator();
                while(jIter.hasNext()) {
                    YFS_Res_Pool oResPool = (YFS_Res_Pool)jIter.next();
                    
                    if(YFCLogUtil.isVerboseEnabled()) {
                        _cat.verbose("ResPoolKey|Id::" + oResPool.getResource_Pool_Key() + "|" +
								oResPool.getResource_Pool_Id());
                    }
                    
                    INVManageServiceResource.mergePoolAssignmentsIfAdjacent(
                            oServiceResource,
                            oResPool, 
                            YDate.getLowDate(), 
                            YDate.getHighDate());
                    
                    List oPoolAssignments =  
                        oResPool.getResourceAssignmentList(oServiceResource,
								YDate.getLowDate(), YDate.getHighDate());
                    
                    // The pool's entries for this resource are replaced with the resource's
                    // current ones, because merging and trimming changed the resource's list and
                    // left the pool's list stale. This is also the point where split pieces
                    // created by createAssignmentForResPool reach the pool's list.
                    oResPool.getResourcePoolAssignmentList().removeAll(oPoolAssignments);
                    oResPool.getResourcePoolAssignmentList().addAll(
                            oServiceResource.getResourceAssignmentsForResourcePool(
                                    oResPool, 
                                    YDate.getLowDate(), 
                                    YDate.getHighDate()));
                }
                
                // Called once per resource, after all of its pools have been merged.
                oServiceResource.updateRecursive();
            }
            
            // Runs after all resources are merged, so every replacement lookup sees the final
            // lists.
            reloadInputAssignmentsWithMergedAssignments(oCtx, colInputAssignmentList);
        } finally {
            _cat.endTimer("mergeAssignmentDatesForResource");
        }
    }


    /**
     * An input that merging removed from its resource's list is replaced by the first assignment
     * to the same pool that overlaps its range. Removed inputs with no match are dropped.
     * Replacements are appended after the inputs that stayed, so output order can differ from
     * input order.
     */
    private void reloadInputAssignmentsWithMergedAssignments(YFSContext oCtx, List colInputAssignmentList) {
        List oMergedAssignments = new ArrayList(); 
		Iterator oIter = colInputAssignmentList.iterator();
		while(oIter.hasNext())
		{
			YFS_Service_Resource_Assignment oAnAssignment = 
			    (YFS_Service_Resource_Assignment)oIter.next();

			// Assignments still in the resource's list need no replacement
			if(oAnAssignment.getServiceResource().getServiceResourceAssignmentList().contains(
					oAnAssignment)) {
				continue;
			}
			
			List oAssignmentList = 
			    oAnAssignment.getServiceResource().getResourceAssignmentsForResourcePool(
                            oAnAssignment.getAssignedToResourcePool(),
			                oAnAssignment.getAssignment_Start_Date(), 
			                oAnAssignment.getAssignment_End_Date());
			
			// Removal goes through the iterator, because changing the list directly while
			// iterating would break the iteration. Replacements are held aside and added after the
			// loop for the same reason.
			oIter.remove();
			if(oAssignmentList.size() > 0) {
			    oMergedAssignments.add(oAssignmentList.get(0));
			}
        }
        colInputAssignmentList.addAll(oMergedAssignments);
    }
    
    
    /**
     * Carves the new range out of every other overlapping assignment of the resource. With a new
     * range of 10–20: an existing 5–25 is split into 5–9 and a new 21–25, an existing 5–15 becomes
     * 5–9, an existing 15–25 becomes 21–25, and an existing 12–18 is removed.
     */
    private void updateExistingAssignmentsInDateRange(
            YFSContext oCtx,
            YFS_Service_Resource_Assignment oServResAssignment)
    {
        _cat.beginTimer("updateExistingAssignmentsInDateRange");
        try {
            List colAssignmentList = 
                oServResAssignment.getServiceResource().getListOfAssignmentsInDateRange(
                        oServResAssignment.getAssignment_Start_Date(),
                        oServResAssignment.getAssignment_End_Date());

            Iterator oIter = colAssignmentList.iterator();
            while(oIter.hasNext())
            {
                YFS_Service_Resource_Assignment oAnAssignment = (YFS_Service_Resource_Assignment)oIter.next();
                if(oAnAssignment.equals(oServResAssignment)) {
                    continue;
                }
                
                // Starts before the new range: always cut to end on the day before the new start.
                // If it also runs past the new end, the tail after the new end becomes a separate
                // record in the same pool.
                if(oAnAssignment.getAssignment_Start_Date().before(oServResAssignment.getAssignment_Start_Date())) {
					//First part: start - new Assignment start date
					if(oAnAssignment.getAssignment_End_Date().after(oServResAssignment.getAssignment_End_Date()))
					{
						// Second part : New Assignment end date + 1 to end date
					    
                        createAssignmentForResPool(
                                oCtx, 
                                oServResAssignment.getAssignment_End_Date().getNewDate(1).getYDate(), 
								oAnAssignment.getAssignment_End_Date(),
                                oAnAssignment.getServiceResource(),
								oAnAssignment.getAssignedToResourcePool());
                    }
					oAnAssignment.setAssignment_End_Date((YFCDate)oServResAssignment.getAssignment_Start_Date().getNewDate(-1));
                } else if(oAnAssignment.getAssignment_End_Date().after(oServResAssignment.getAssignment_End_Date())) {
                    //Second Part: New Assignment end date + 1 to end date
					oAnAssignment.setAssignment_Start_Date((YFCDate) oServResAssignment.getAssignment_End_Date().getNewDate(1));
                } else {
                    //Complete overlap
                    if(!oAnAssignment.isNewRecord()) {
                        // A stored record is deleted and taken out of its pool's list. An unsaved
                        // one is only dropped from the resource's list below.
                        oAnAssignment.delete();
                        oAnAssignment.getAssignedToResourcePool().getResourcePoolAssignmentList().remove(
                                oAnAssignment);
                    }
                    
                    oServResAssignment.getServiceResource().getServiceResourceAssignmentList().remove(oAnAssignment);
                }
            }
            
            // A re-pooled record is taken out of its previous pool's list, found through the cache
            // by the old key. The new pool's list is rebuilt during merging.
            if(!oServResAssignment.isNewRecord() && 
                    oServResAssignment.hasAttributeChanged("", "AssignedToResourcePoolKey")) {
                YFS_Res_Pool oOldResPool =  
                    INVFactory.getCache(oCtx).getResourcePool(
                            oCtx, (String)oServResAssignment.getOldValue("", "AssignedToResourcePoolKey"));
                oOldResPool.getResourcePoolAssignmentList().remove(oServResAssignment);
            }
            
            // Removing before adding keeps exactly one entry for the new record, placed at the end
            // of the resource's list.
            if(oServResAssignment.isNewRecord()) {
                if(oServResAssignment.getServiceResource().getServiceResourceAssignmentList().contains(
                        oServResAssignment)) {
                    oServResAssignment.getServiceResource().getServiceResourceAssignmentList().remove(
                            oServResAssignment);
                }
                oServResAssignment.getServiceResource().getServiceResourceAssignmentList().add(
                        oServResAssignment);
            }
        } finally {
            _cat.endTimer("updateExistingAssignmentsInDateRange");
        }
    }

    
	/**
	 * Deletes the record and removes it from both the resource's list and the pool's list, so
	 * merging and output no longer see it.
	 */
	private void deleteServiceResourceAssignment(
	        YFSContext oCtx,
            YFS_Service_Resource_Assignment oServResAssgnmt) {
        _cat.beginTimer("deleteServiceResourceAssignment");
        try {
            YFS_Service_Resource oServiceResource = oServResAssgnmt.getServiceResource();
            
            if(_cat.isDebugEnabled()) {
    			_cat.debug("Deleting Assignment. AssignmentKey|AssgndToResPoolKey|ServResKey|StartDate|EndDate::" + 
    					oServResAssgnmt.getService_Resource_Assignment_Key() + "|" +
						oServResAssgnmt.getAssigned_To_Resource_Pool_Key() + "|" +
						oServResAssgnmt.getService_Resource_Key() + "|" +
						oServResAssgnmt.getAssignment_Start_Date() + "|" +
						oServResAssgnmt.getAssignment_End_Date());
    		}

            oServResAssgnmt.delete();

            oServiceResource.getServiceResourceAssignmentList().remove(oServResAssgnmt);
            oServResAssgnmt.getAssignedToResourcePool().getResourcePoolAssignmentList().remove(oServResAssgnmt);
        } finally {
            _cat.endTimer("deleteServiceResourceAssignment");
        }
    }
    
    
	/**
	 * Builds an unsaved assignment with both the keys and the linked objects set, and adds it to
	 * the resource's list only. The pool's list picks it up when
	 * mergeAndUpdateAssignmentDatesForResource rebuilds it.
	 */
	private YFS_Service_Resource_Assignment createAssignmentForResPool(
	        YFSContext oCtx,
            YDate oStartDate, 
            YDate oEndDate,
            YFS_Service_Resource oServRes,
            YFS_Res_Pool oAssgndToResPool)
    {
        _cat.beginTimer("createAssignmentForResPool");
        try {
            if(_cat.isDebugEnabled()) {
                _cat.debug("StartDate|EndDate|ResPoolKey|ServResKey::" + 
                        oStartDate.toString() + "|" +
                        oEndDate.toString() + "|" +
                        oAssgndToResPool.getResource_Pool_Key() + "|" +
                        oServRes.getService_Resource_Key());
            }
            
            YFS_Service_Resource_Assignment oServResAssnmt = YFS_Service_Resource_Assignment.newInstance(oCtx);
            oServResAssnmt.setAssigned_To_Resource_Pool_Key(oAssgndToResPool.getResource_Pool_Key());
            oServResAssnmt.setService_Resource_Key(oServRes.getService_Resource_Key());
            oServResAssnmt.setAssignment_Start_Date(oStartDate);
            oServResAssnmt.setAssignment_End_Date(oEndDate);
            
            oServResAssnmt.setAssignedToResourcePool(oAssgndToResPool);
            oServResAssnmt.setServiceResource(oServRes);
            
            oServRes.addServiceResourceAssignment(oServResAssnmt);
            
            if(YFCLogUtil.isVerboseEnabled()) {
                _cat.verbose("oServRes:" + oServRes.toString());
            }
            
            return oServResAssnmt;
        } finally {
            _cat.endTimer("createAssignmentForResPool");
        }
    }
    
    
    /**
     * One ServiceResourceAssignment child per listed assignment, shaped by the matching element of
     * the API template. A template without a root element passes a null template element to
     * getXML.
     */
    private YFCDocument getOutputXML(YFSContext oEnv, List colAssgnmtList, YFCDocument inDoc)
    {
        _cat.beginTimer("getOutputXML");
        try 
        {
            YFCDocument outDoc = YFCDocument.createDocument("ServiceResourceAssignments");
            YFCElement eOutElem = outDoc.getDocumentElement();
            YFCDocument oTemplate = getAPITemplate(oEnv, "manageServiceResourceAssignments", inDoc);
            YFCElement templateRootNode = oTemplate.getDocumentElement();
            YFCElement templateServResAssnmt = templateRootNode!=null?templateRootNode.getChildElement("ServiceResourceAssignment"):null;

            Iterator i = colAssgnmtList.iterator();
            while(i.hasNext()) {
                YFS_Service_Resource_Assignment oServResAssgnmt = (YFS_Service_Resource_Assignment)i.next();    
                YFCElement eServResAssgnmt = oServResAssgnmt.getXML(
                        outDoc, 
                        templateServResAssnmt, 
                        "ServiceResourceAssignment");

                eOutElem.appendChild(eServResAssgnmt);
            }

            return outDoc;
        } finally {
            _cat.endTimer("getOutputXML");
        }
    }

    
	/**
	 * No template for the API name gives YFS10379 with that name, so the output is never built
	 * without a template.
	 */
	private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName, YFCDocument inDoc) {
		YFCDocument template = null;
		
		template = YCPTemplateManager.getInstance().getAPITemplate(
				oEnv, sAPIName, inDoc, null);
		
		if(template == null)
			throw new YFCException("YFS10379", sAPIName);
		return template;
	}

    
    /**
     * An empty or missing Operation is accepted and handled like a create or modify by the caller.
     * Anything other than Create, Modify or Delete gives YFS10411 with the element text.
     */
    private void validateOperation(YFCElement eServResAssgnmtElem) {
        String sOperation = eServResAssgnmtElem.getAttribute("Operation");

        if(YFCCommon.isVoid(sOperation)) {
			return;
        }
        
        if(!YFCCommon.equals(sOperation, "Create") &&
				!YFCCommon.equals(sOperation, "Modify") &&
				!YFCCommon.equals(sOperation, "Delete")) {
            YFCException oEx = new YFCException("YFS10411");
			oEx.setAttribute("Operation",
                    sOperation);
			oEx.setAttribute(
					YFS_Service_Resource_AssignmentDBHome.getInstance().getXMLName(),
					eServResAssgnmtElem.toString());
			throw oEx;
        }
    }
}
