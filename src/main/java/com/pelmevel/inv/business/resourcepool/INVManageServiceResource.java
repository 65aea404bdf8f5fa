/*
 * Creates, updates or deletes a service resource from an XML request and returns it rendered
 * through the API's output template. The request is checked and trimmed first. The resource is
 * then looked up by key or by id and node, or newly built, and its default resource pool is
 * resolved from a ResourcePool child element. The input is applied and the id is checked for
 * uniqueness within the node. Deletes are refused while the resource has capacity consumptions.
 * When an existing resource's default pool changes, its dated pool assignments are split so that
 * days with consumption against the old pool stay with that pool, while the other days from
 * yesterday onward go to the new pool.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.struct.YIMInventoryGenericStruct;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state beyond the shared logger; each call works only on the context and documents
 * passed in, and two static helpers can be used without an instance.
 */
public class INVManageServiceResource {
	private static YFCLogCategory _cat = YFCLogCategory
			.instance(INVManageServiceResource.class);

	/**
	 * Validation must run first because it strips ResourcePoolKey from the root and, for Delete,
	 * removes child nodes before the resource is read. Returns null rather than a document when
	 * the resource was deleted.
	 */
	public YFCDocument manageServiceResource(YFSContext oCtx, YFCDocument inDoc) {
		validateInputXML(inDoc);
		YFS_Service_Resource oResource = processServiceResource(oCtx,
				inDoc.getDocumentElement());
		return getAPIOutput(oCtx, oResource, inDoc);
	}

	private YFCDocument getAPIOutput(YFSContext oCtx,
			YFS_Service_Resource oResource, YFCDocument inDoc) {
		YFCDocument outDoc = null;
		// processServiceResource yields null after a delete, so no output document is built in
		// that case.
		if (oResource != null) {
			outDoc = YFCDocument.createDocument();
			YFCElement oTemplate = getAPITemplate(oCtx, "manageServiceResource",
					inDoc);
			YFCElement oResourceElement = oResource.getXML(outDoc, oTemplate);
			outDoc.appendChild(oResourceElement);
		}
		return outDoc;
	}
	
	private YFS_Service_Resource processServiceResource(YFSContext oCtx, YFCElement inDocElem){		
		// The resource is resolved before the pool. For a new resource, createServiceResource has
		// already resolved and removed the ResourcePool child, so the next call finds no child and
		// returns null, leaving the pool set at creation in place.
		YFS_Service_Resource oResource = validateAndGetResource (oCtx, inDocElem);		
		YFS_Res_Pool oDefaultResPool = getAndValidateResourcePool(oCtx, inDocElem);		
		if (oDefaultResPool != null) {
			oResource.setResourcePool(oDefaultResPool);
			// The key is written into the input so that readXML below applies it. validateInputXML
			// removed any ResourcePoolKey given on the root, so the child element is the only way
			// the default pool changes.
			inDocElem.setAttribute("ResourcePoolKey", oDefaultResPool.getResource_Pool_Key());
		}
		oResource.readXML(inDocElem);
		// Runs after readXML because the input may have changed the id or node that must stay
		// unique.
		validateForUnSupportedResources(oCtx, oResource);
		oResource = handleChanges(oCtx, oResource);
		return oResource; //null, if deleted
	}
	
	private YFS_Service_Resource handleChanges(YFSContext oCtx, YFS_Service_Resource oResource){
		// A delete of a resource with consumptions writes nothing; the error carries its key, id
		// and node.
		if (YFCObject.equals(oResource.getDBAction(), "Delete")) {
			//deleting a resource.
			if (oResource.hasAnyConsumptions()) {
				//cannot delete a resource that has consumption against it
				YFCException yex = new YFCException("INV80_018");
				yex.setAttribute("ServiceResourceKey", oResource.getService_Resource_Key());
				yex.setAttribute("ServiceResourceId", oResource.getService_Resource_ID());
				yex.setAttribute("Node", oResource.getNode_Key());
				throw yex;
			}
			oResource.deleteRecursive();
			return null;
		}
		// Checked before any assignment rework, so a pool from another node is rejected before
		// assignment data is touched.
		validateNodeOnPoolAndService(oResource);
		handleDefaultRPChange(oCtx, oResource);
		oResource.updateRecursive();
		return oResource;
	}
	
	/**
	 * Acts only on an existing resource whose ResourcePoolKey differs from the stored value; new
	 * resources and unchanged pools only log. The order matters. createNewRPAssignments returns
	 * the sorted old-pool consumption dates that createOldRPAssignmentsForConsDates needs. The
	 * merge then joins the new-pool pieces from yesterday to the high date. The pool lists are
	 * synced last, so they reflect every insert, delete and detach made before.
	 */
	private void handleDefaultRPChange(YFSContext oCtx, YFS_Service_Resource oResource){	
		
		if (!oResource.isNewRecord() && oResource.hasAttributeChanged("", "ResourcePoolKey")){
			String sOldResPoolKey =
				(String)oResource.getOldValue("", "ResourcePoolKey");			
			// The old pool is loaded through the cache using the key the resource had before this
			// change.
			YFS_Res_Pool oOldResPool = INVFactory.getCache(oCtx).getResourcePool(oCtx,  sOldResPoolKey);
			YFS_Res_Pool oResPool = oResource.getResourcePool();
			// Today comes from the database date held by the context.
			YDate oToday = oCtx.getDBDate().getYDate();
			
			List oSortedOldConsDateList = createNewRPAssignments (oCtx, oResource,
					oOldResPool, oResPool, oToday);
			createOldRPAssignmentsForConsDates(
				oCtx, oResource, oOldResPool, oToday, oSortedOldConsDateList);			
			mergePoolAssignmentsIfAdjacent(oResource, oResPool,
				YDate.newDate(oToday, -1), YDate.getHighDate());			
			updateOldAndNewPoolAssignmentsForResource(oResource, oOldResPool, oResPool);			
			return;
		}
		_cat.verbose("Default ResourcePool is not changed for the resource");
	}
	
	/**
	 * Rebuilds each pool's in-memory assignment list for this resource. The entries the pool held
	 * for the resource across all dates are removed and replaced with the resource's current
	 * assignments to that pool, so split or deleted assignments do not linger in either pool's
	 * list.
	 */
	private void updateOldAndNewPoolAssignmentsForResource(YFS_Service_Resource oResource,
		YFS_Res_Pool oOldResPool, YFS_Res_Pool oResPool){
		
		List oPoolAssignmentList =	oOldResPool.getResourceAssignmentList(oResource,
			YDate.getLowDate(), YDate.getHighDate()); 		
		oOldResPool.getResourcePoolAssignmentList().removeAll(oPoolAssignmentList);
		List oResAssignmentList = oResource.getResourceAssignmentsForResourcePool(oOldResPool,
				YDate.getLowDate(), YDate.getHighDate());
		oOldResPool.getResourcePoolAssignmentList().addAll(oResAssignmentList);
		
		oPoolAssignmentList =	oResPool.getResourceAssignmentList(oResource,
			YDate.getLowDate(), YDate.getHighDate()); 		
		oResPool.getResourcePoolAssignmentList().removeAll(oPoolAssignmentList);
		oResAssignmentList = oResource.getResourceAssignmentsForResourcePool(oResPool,
				YDate.getLowDate(), YDate.getHighDate());
		oResPool.getResourcePoolAssignmentList().addAll(oResAssignmentList);
	}
	
	/**
	 * Trims the resource's old-pool assignments from today onward to the days that had
	 * consumption. Example: an assignment starting on day 5 with dates 12, 13 and 20 in its range
	 * ends on 13, and a new old-pool assignment 20..20 is inserted.
	 */
	private void createOldRPAssignmentsForConsDates(YFSContext oCtx, YFS_Service_Resource oResource,
		YFS_Res_Pool oOldResPool, YDate oToday, List oSortedOldConsDateList){
		
		List oOldResPoolAssignmentList =
			oResource.getResourceAssignmentsForResourcePool(oOldResPool, oToday, YDate.getHighDate());
		YFS_Service_Resource_Assignment oAssignment;
		YDate oYesterday = YDate.newDate(oToday, -1);

		
		for (Iterator oIter = oOldResPoolAssignmentList.iterator(); oIter.hasNext();) {
			oAssignment = (YFS_Service_Resource_Assignment) oIter.next();
			List colDatesInAssignment = oAssignment.getDatesInRangeOfAssignment(oSortedOldConsDateList);
			
			if (colDatesInAssignment.size() == 0) {
				// if none of the consumption dates fall in the date range
				// covered by this assignment.
				// if the assignment starts today or later, delete it, else
				// end it yesterday.
				if (oAssignment.getAssignment_Start_Date().gte(oToday)) {
					// Also detached from the resource, so later list-based steps such as the pool
					// sync do not see the deleted row.
					oAssignment.delete();					
					oResource.getServiceResourceAssignmentList().remove(oAssignment);					
				} else {
					oAssignment.setAssignment_End_Date(oYesterday);
					oAssignment.update();
				}
				continue; // we are done dealing with this assignment
			}
			// Walk the dates in order: consecutive days extend the current run, while a gap closes
			// it at the last date and opens a new one-day assignment on the next date.
			YDate oLastProcessedDate = (YDate) colDatesInAssignment.get(0);
			for (int nDateIndex = 1; nDateIndex < colDatesInAssignment.size(); nDateIndex++) {
				YDate oADate = (YDate) colDatesInAssignment.get(nDateIndex);
				if (oLastProcessedDate.diffDays(oADate) > 1) {
					// we have a gap in dates.
					// there are 0 or more days which did not see this resource
					// during consumption.
					oAssignment.setAssignment_End_Date(oLastProcessedDate);
					updateOldRPAssignment(oAssignment);
					// start a new current assignment
					oAssignment = addNewRPAssignment(oCtx, oResource, oOldResPool, oADate, oADate);
				}
				oLastProcessedDate = oADate;
			}
			oAssignment.setAssignment_End_Date(oLastProcessedDate);
			// Closes the final run; when that run is a freshly added assignment it is inserted
			// rather than updated.
			updateOldRPAssignment(oAssignment);						
		}
	}
	
	/**
	 * Inserts a fresh assignment, updates a persisted one that changed, and leaves an unchanged
	 * one alone.
	 */
	private void updateOldRPAssignment(YFS_Service_Resource_Assignment oAssignment){
		if (oAssignment.isNewRecord()) {
			oAssignment.insert();
		} else if (oAssignment.hasChanged()) {
			oAssignment.update();
		}
	}
	
	/**
	 * Starts from yesterday so a consumption crossing over from yesterday into today is caught.
	 * Example with today 10: old-pool consumptions on 9, 12 and 13 create new-pool assignments
	 * 10..11 and 14..high and return [12, 13]; 9 is kept out of the list because it is yesterday.
	 * A crossover consumption on 13 would add 14 as well and move the final assignment to start on
	 * 15.
	 */
	private List createNewRPAssignments (YFSContext oCtx, YFS_Service_Resource oResource,
			YFS_Res_Pool oOldResPool, YFS_Res_Pool oResPool, YDate oToday){
		
		YDate oYesterday = YDate.newDate(oToday, -1);
		List oOldResPoolConsumptionList = getConsumptionsForDateRange(oCtx, oOldResPool,
			oResource, oYesterday, YDate.getHighDate());
		// Sorting ascending by date is required, because the gap check below compares each date
		// with the previous one.
		Collections.sort(oOldResPoolConsumptionList, new CapacityConsumptionDateComparator());
		List oSortedOldConsDateList = new ArrayList(); //the list of consumption dates against the
		//old pool. when we are done creating assignments for new pool, we will delete, modify the
		//assignments for the old pool to remove the dates when no consumptions took place.
		YDate oLastConsDate = oYesterday;
		YFS_Res_Pool_Capcty_Consmptn oConsumption;
		YDate oConsDate;
		
		for (Iterator oIter = oOldResPoolConsumptionList.iterator(); oIter.hasNext();) {
			oConsumption = (YFS_Res_Pool_Capcty_Consmptn) oIter.next();
			oConsDate = oConsumption.getConsumption_Date();
			
			// When several rows share a date, that date is added only once.
			if (!oConsDate.equals(oYesterday) && !oSortedOldConsDateList.contains(oConsDate)) {
				oSortedOldConsDateList.add(oConsDate);
			}
			if (oLastConsDate.diffDays(oConsDate) > 1) {
				// there are days when this resource was not consumed on the new pool
				addNewRPAssignment(oCtx, oResource, oResPool,
					YDate.newDate(oLastConsDate, 1), YDate.newDate(oConsDate, -1));				
			}
			// A crossover consumption also occupies the next day, so that day is kept for the old
			// pool and becomes the last consumed date.
			if(oConsumption.isCrossOver()){
				oConsDate = YDate.newDate(oConsDate, 1);
				if(!oSortedOldConsDateList.contains(oConsDate)){
					oSortedOldConsDateList.add(oConsDate);
				}
			}
			oLastConsDate = oConsDate;
		}
		// Sorted so createOldRPAssignmentsForConsDates can walk the dates in ascending order.
		Collections.sort(oSortedOldConsDateList);
		// cover the days after the last consumption
		// up to the high date.
		addNewRPAssignment(oCtx, oResource, oResPool,
				YDate.newDate(oLastConsDate, 1), YDate.getHighDate());
		
		return oSortedOldConsDateList;
	}
	
	/**
	 * Joins a resource's assignments to one pool when one ends no more than a day before the next
	 * starts. Example: 10..11 and 12..high become 10..high, and the absorbed assignment is deleted
	 * if it was persisted and is detached from the resource. Does nothing when no assignment falls
	 * in the range.
	 */
	public static void mergePoolAssignmentsIfAdjacent ( YFS_Service_Resource oResource,
			YFS_Res_Pool oResPool, YDate oStartDate, YDate oEndDate ) {
		
	    List oResAssignmentList =
        	oResource.getResourceAssignmentsForResourcePool ( oResPool, oStartDate, oEndDate );
        
        if (oResAssignmentList.size() <= 0 ) {
            return;
        }

        // Sorted by start date so each assignment only needs comparing with the current run.
        Collections.sort(oResAssignmentList, new AssignmentDateComparator());
        YFS_Service_Resource_Assignment oLastAssignment =
            (YFS_Service_Resource_Assignment) oResAssignmentList.get(0);
        YFS_Service_Resource_Assignment oAssignment;
        
       
        
        for (int nCounter=1; nCounter<oResAssignmentList.size(); nCounter++){
            oAssignment = (YFS_Service_Resource_Assignment)oResAssignmentList.get(nCounter);
            // A gap of more than one day starts a new run; touching assignments are folded into
            // the current one.
            if (oLastAssignment.getAssignment_End_Date().diffDays(oAssignment.getAssignment_Start_Date()) > 1){
            	oLastAssignment =  oAssignment;
            	continue;
            }
            oLastAssignment.setAssignment_End_Date(oAssignment.getAssignment_End_Date());
            updateNewRPAssignment(oResource, oAssignment);
            oResAssignmentList.remove(nCounter);
            nCounter--; // recheck the same index after removal
        }
	}
	
	/**
	 * Drops an absorbed assignment: a persisted one is deleted, while a new one was never stored
	 * and only needs detaching from the resource.
	 */
	private static void updateNewRPAssignment (YFS_Service_Resource oResource, YFS_Service_Resource_Assignment oAssignment) {
		if(!oAssignment.isNewRecord()) {
			oAssignment.delete();
		}
		oResource.getServiceResourceAssignmentList().remove(oAssignment);
	}
	
	/**
	 * Orders consumption rows by consumption date, earliest first, and returns 0 for equal dates.
	 */
	static class CapacityConsumptionDateComparator implements Comparator {		
		public int compare(Object o1, Object o2) {			
			YDate oConsDate1 =
				((YFS_Res_Pool_Capcty_Consmptn) o1).getConsumption_Date();
			YDate oConsDate2 =
				((YFS_Res_Pool_Capcty_Consmptn) o2).getConsumption_Date();		
			return oConsDate1.gt(oConsDate2, true) ? 1 : (oConsDate2.gt(oConsDate1, true) ? -1 : 0);
		}
		public boolean equals(Object o) {return (o instanceof CapacityConsumptionDateComparator);
		}
	}

	/**
	 * Orders assignments by start date, earliest first.
	 */
	static class AssignmentDateComparator implements Comparator {		
		public int compare(Object o1, Object o2) {			
			YDate oStartDate1 =
				((YFS_Service_Resource_Assignment) o1).getAssignment_Start_Date();
			YDate oStartDate2 =
				((YFS_Service_Resource_Assignment) o2).getAssignment_Start_Date();
			return oStartDate1.gt(oStartDate2, true) ? 1 : -1;
		}
		public boolean equals(Object o) {return (o instanceof CapacityConsumptionDateComparator);
		}
	}

	/**
	 * Builds a new-record assignment of the resource to the pool for the inclusive dates and
	 * attaches it to the resource's list. Nothing is written here; callers either insert it
	 * through updateOldRPAssignment or leave it attached as a new record.
	 */
	private YFS_Service_Resource_Assignment addNewRPAssignment(YFSContext oCtx,
		YFS_Service_Resource oResource, YFS_Res_Pool oResPool,
			YDate oStartDate, YDate oEndDate ){
		YFS_Service_Resource_Assignment oAssignment = YFS_Service_Resource_Assignment.newInstance(oCtx);
		oAssignment.setService_Resource_Key(oResource.getService_Resource_Key());
		oAssignment.setAssigned_To_Resource_Pool_Key(oResPool.getResource_Pool_Key());
		oAssignment.setAssignment_Start_Date(oStartDate);
		oAssignment.setAssignment_End_Date(oEndDate);
		oAssignment.setServiceResource(oResource);
		oAssignment.setAssignedToResourcePool(oResPool);
		oResource.addServiceResourceAssignment(oAssignment);
		return oAssignment;
	}
	
	/**
	 * Reads every consumption row of this resource against the pool dated between the two bounds,
	 * both inclusive; Integer.MAX_VALUE lifts the row limit.
	 */
	private List getConsumptionsForDateRange(YFSContext oCtx, YFS_Res_Pool oResPool, YFS_Service_Resource oResource,
			YDate oFromDate, YDate oToDate) {
		
		YFCCommon.formatTimestampForSQL(oFromDate);
		YFCCommon.formatTimestampForSQL(oToDate);
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());
		qBldr.appendString("RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key());
		qBldr.appendAND().appendString("SERVICE_RESOURCE_KEY", "=", oResource.getService_Resource_Key());
		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", ">=", oFromDate);
		qBldr.appendAND().appendYDate("CONSUMPTION_DATE", "<=", oToDate);
		
		return YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance().listWithWhere(oCtx, qBldr, Integer.MAX_VALUE);

	}
	
	/**
	 * Finds or builds the resource. Unless Operation is Create, the input must carry
	 * ServiceResourceKey or both ServiceResourceId and Node, and the key is preferred for the
	 * lookup. A new resource is built for Create, or when Operation is blank, no match was found
	 * and an id was given, so a blank Operation acts as create-or-update. For example, Modify with
	 * an unknown id raises an error instead.
	 */
	private YFS_Service_Resource validateAndGetResource(YFSContext oCtx, YFCElement inDocElem){
		YFS_Service_Resource oResource = null;
		String sOperation = inDocElem.getAttribute("Operation");
		//First try to get the resource
		if(!YFCObject.equals(sOperation, "Create")){ //need to try to get the resource, if exists
			if(YFCObject.isVoid(inDocElem.getAttribute("ServiceResourceKey"))){
				//either the quad is specified or PK is given.				
				if(YFCObject.isVoid(inDocElem.getAttribute("ServiceResourceId")) ||
					YFCObject.isVoid(inDocElem.getAttribute("Node"))){
					YFCException yex = new YFCException("INV80_015");
					yex.setAttribute("ServiceResourceKey", inDocElem.getAttribute("ServiceResourceKey"));
					yex.setAttribute("ServiceResourceId", inDocElem.getAttribute("ServiceResourceId"));
					yex.setAttribute("Node", inDocElem.getAttribute("Node"));
					yex.setAttribute("Operation", sOperation);
					throw yex;
				}
			}			
			//now either the PK or quad is specified. check if the resource exists.
			if(!YFCObject.isVoid(inDocElem.getAttribute("ServiceResourceKey"))){
				//PK is given, get based on PK				
				oResource = YFS_Service_ResourceDBHome.getInstance().selectWithPK(oCtx, inDocElem.getAttribute("ServiceResourceKey"));
			}else{
				//quad is given get based on quad
				PLTQueryBuilder bldrWhereClause = YFS_Service_ResourceDBHome.getInstance().getWhereClausePS(inDocElem);
	            // Queries only when the input produced conditions; otherwise the resource stays
	            // null and the not-found error below fires.
	            if (bldrWhereClause.hasQueryAdded()) {
	            	PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Service_ResourceDBHome.getInstance());
	            	bldr.appendQueryBuilder(bldrWhereClause);
	            	oResource = YFS_Service_ResourceDBHome.getInstance().selectWithWhere(oCtx, bldr);	            	
	            }				
			}
		}
		if (YFCObject.equals(sOperation, "Create")
				|| ((oResource == null)
						&& YFCObject.isVoid(sOperation) && !YFCObject
						.isVoid(inDocElem.getAttribute("ServiceResourceId")))) {
			oResource = createServiceResource (oCtx, inDocElem);
			
			// Invoke the extension point
			YCPExtensionPointRegistry epr = YCPExtensionPointRegistry
					.getInstance();
			// The extension point receives the new resource's node key and a lock purpose naming
			// unique resource ids within a node.
			YIMInventoryGenericStruct inventoryGenericStruct = new YIMInventoryGenericStruct();
			inventoryGenericStruct.setNodeKey(oResource.getNode_Key());
			inventoryGenericStruct.setPurposeForTransactionLock("UNIQUE_RES_ID_IN_NODE");

			epr.invokeExtensions(oCtx,
					"com.yanytra.ydm.ep.validateResourceAfterManageServiceResource",
					inventoryGenericStruct);
		}
		if(oResource == null){
			// if id was not specified for update/delete. or if it was specified and not found.
			YFCException yex = new YFCException("INV71_6");
			// Every input attribute is copied onto the error.
			yex.setAttributes(inDocElem.getAttributes());
			throw yex;
		}
		if(oResource.isNewRecord()){
			return oResource;
		} else {
			// PK or the quad was specified, and an existing record could be found.
			// this is important, because, depending upon what was specified for retrieval, 
			// the weak reference(for a non-indexed field in the resource) may or may not be
			// loaded.
			oResource.reset(); //reset the resource to ensure no references are loaded
			// Returns the cache's instance for the key, not the one just read.
			return INVFactory.getCache(oCtx).getServiceResource(oCtx, oResource.getService_Resource_Key());
		}
	}
	
	/**
	 * Counts stored resources with the same id and node. A new resource must find none, and an
	 * existing one may match only itself, so a count of 2 after changing the id or node raises the
	 * second error.
	 */
	private void validateForUnSupportedResources (YFSContext oCtx, YFS_Service_Resource oResource) {
		YFCElement queryElem = YFCDocument.createDocument("ServiceResource").getDocumentElement();
		queryElem.setAttribute("ServiceResourceId", oResource.getService_Resource_ID());
		queryElem.setAttribute("Node", oResource.getNode_Key());
		PLTQueryBuilder qBldr = getWhereClauseServiceResource(queryElem);		
		int nNoOfSameResIDInNode = YFS_Service_ResourceDBHome.getInstance().countWithWhere(oCtx, qBldr);
		_cat.verbose("No of resource with same ids in node are: " + nNoOfSameResIDInNode);
		if (oResource.isNewRecord()) {
			if (nNoOfSameResIDInNode > 0) {
				YFCException yex = new YFCException("INV80_024");
				yex.setAttributes(queryElem.getAttributes());
				throw yex;				
			}
		} else if (nNoOfSameResIDInNode > 1) {
			YFCException yex = new YFCException("INV80_025");
			yex.setAttributes(queryElem.getAttributes());
			throw yex;
		}
	}

	/**
	 * Shared where clause for the id-and-node count, with the builder's default where handling
	 * added.
	 */
	private PLTQueryBuilder getWhereClauseServiceResource(YFCElement queryElem) {
		PLTQueryBuilder qBldr = YFS_Service_ResourceDBHome.getInstance().getWhereClausePS(queryElem);		
		qBldr.appendWhereByDefault();
		return qBldr;
	}

	/**
	 * A new resource must come with a resolvable ResourcePool child. That pool becomes its default
	 * pool and has the resource added to it. Node falls back to the pool's node, so a blank Node
	 * matches the pool in the later node check.
	 */
	private YFS_Service_Resource createServiceResource(YFSContext oCtx, YFCElement inDocElem){
		_cat.verbose("Creating new resource");
		YFS_Service_Resource oResource = YFS_Service_Resource.newInstance(oCtx);
				
		//now from the input, getandvalidate the resource pool
		YFS_Res_Pool oDefaultResPool = getAndValidateResourcePool(oCtx, inDocElem);
	
		//a default resourcepool is required for a new resource
		if (oDefaultResPool == null) {
			YFCException yex = new YFCException("INV80_016");
			yex.setAttributes(inDocElem.getAttributes());
			throw yex;
		}
		oResource.setResource_Pool_Key(oDefaultResPool.getResource_Pool_Key());
		oResource.setResourcePool(oDefaultResPool);
		oDefaultResPool.addServiceResource(oResource);
		//If a node was specified in xml, use it. Else, it will default to node of the resourcepool
		String sNode = YFCObject.isVoid(inDocElem.getAttribute("Node"))
			? oDefaultResPool.getNode_Key()
			: inDocElem.getAttribute("Node");
			
		oResource.setNode_Key(sNode);
		return oResource;
	}

	/**
	 * Skipped when the pool is not loaded on the resource. Otherwise pool and resource must share
	 * a node key, and the error names both nodes.
	 */
	private void validateNodeOnPoolAndService(YFS_Service_Resource oResource){
		if (oResource.isResourcePoolLoaded()){
			YFS_Res_Pool oResPool = oResource.getResourcePool();
			if (!YFCObject.equals(oResPool.getNode_Key(), oResource.getNode_Key())){
				YFCException oEx = new YFCException("INV80_017");
	            oEx.setAttribute("ResourcePoolKey",oResPool.getResource_Pool_Key());
	            oEx.setAttribute("ResourcePoolId",oResPool.getResource_Pool_Id());
	            oEx.setAttribute("ServiceResourceKey",oResource.getService_Resource_Key());
	            oEx.setAttribute("ServiceResourceId",oResource.getService_Resource_ID());
	            oEx.setAttribute(YFS_Res_PoolDBHome.getInstance().getXMLName() + " " + "Node", oResPool.getNode_Key());
	            oEx.setAttribute(YFS_Service_ResourceDBHome.getInstance().getXMLName() + " " + "Node", oResource.getNode_Key());
	            throw oEx;
			}
		}
	}

	/**
	 * Resolves the optional ResourcePool child. An absent child gives null; a key is looked up
	 * through the cache; otherwise a where clause is built from the child's attributes. Attributes
	 * that match nothing raise an error. The child is then removed from the input, so readXML
	 * never sees it and a second call returns null.
	 */
	private YFS_Res_Pool getAndValidateResourcePool (YFSContext oEnv, YFCElement inDocElem) {
		YFS_Res_Pool oResPool = null;
		YFCElement resPoolElem = inDocElem.getChildElement("ResourcePool");
		if (resPoolElem == null) {
			return null;
		}
		//setting the node to container so that ResPool can be uniquely identified
		//in the context of a Node.
		resPoolElem.setAttribute("Node", inDocElem.getAttribute("Node"));

		String sResPoolKey = resPoolElem.getAttribute("ResourcePoolKey");
		String sResPoolID = resPoolElem.getAttribute("ResourcePoolId");
		String sNode = resPoolElem.getAttribute("Node");

		if (resPoolElem.getAttributes().size() > 0) {
			if (!YFCCommon.isVoid(sResPoolKey)){
				oResPool = INVFactory.getCache(oEnv).getResourcePool(oEnv, sResPoolKey);
			} else {
	            PLTQueryBuilder bldrWhereClause = YFS_Res_PoolDBHome.getInstance().getWhereClausePS(resPoolElem);
	            // An empty readable where clause means no usable attribute, so oResPool stays null
	            // and the error below fires.
	            if (!YFCCommon.isVoid(bldrWhereClause.getReadableWhereClause())) {
	            	PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_PoolDBHome.getInstance());
	            	bldr.appendQueryBuilder(bldrWhereClause);
	            	oResPool = YFS_Res_PoolDBHome.getInstance().selectWithWhere(oEnv, bldr);	            	
	            }
			}

			if (oResPool == null) {
	            YFCException oEx = new YFCException("INV10014");
	            oEx.setAttribute("ResourcePoolKey",sResPoolKey);
	            oEx.setAttribute("ResourcePoolId",sResPoolID);
	            oEx.setAttribute("Node", sNode);
	            throw oEx;
			}
		}
        // Removed even when the child had no attributes and null is returned.
        inDocElem.removeChild(resPoolElem);
		return oResPool;
	}

	/**
	 * Rejects a missing document or a root element not named for service resources.
	 * ResourcePoolKey on the root is dropped, so the pool can only be set through the ResourcePool
	 * child.
	 */
	private void validateInputXML (YFCDocument inDoc) {
		if (inDoc == null || inDoc.getDocumentElement() == null) {
			throw new YFCException("YFS10363");
		}
        if  ( ! YFCObject.equals ( inDoc.getDocumentElement().getNodeName(),
        		 YFS_Service_ResourceDBHome.getInstance().getXMLName()) ) {
                throw new YFCException("INV10003");
        }
        YFCElement inDocElem = inDoc.getDocumentElement();
        if (inDocElem.hasAttribute("ResourcePoolKey")) {
        	inDocElem.removeAttribute("ResourcePoolKey");
        }
        if (YFCObject.equals(inDocElem.getAttribute("Operation"), "Delete")) {
        	//remove the unwanted xml elements/attributes.		
        	YFCNodeList oNodeList = inDocElem.getChildNodes();        	
        	for (int i = 0; i < oNodeList.getLength(); i++ ) {
        		YFCNode oAChildNode = oNodeList.item(i);       	               
        		inDocElem.removeChild(oAChildNode);        		
        	}
        }        
	}
	
	/**
	 * Looks up the output template for the API name and input; a missing template raises an error
	 * rather than returning null.
	 */
	private YFCElement getAPITemplate(YFSContext oEnv, String sAPIName, YFCDocument inDoc) {
		YFCDocument template = null;
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv,
				sAPIName, inDoc, null);
	    if ( template == null ) {
	        throw new YFCException("YFS10379", sAPIName);
	    }
		return template.getDocumentElement();
	}	
	
	// fills any date gaps in the range with assignments to the resource's default pool
	public static void createDefaultAssignmentsForAnyHoles(YFSContext oCtx, YFS_Service_Resource oServiceResource,
			YDate oStartDate, YDate oEndDate) {
		
	    // Example for range 1..30 with assignments 5..10 and 15..20: default-pool assignments
	    // 1..4, 11..14 and 21..30 are added. With no assignment in range, a single one for 1..30
	    // is added.
	    List oAssignmentList = oServiceResource.getListOfAssignmentsInDateRange ( oStartDate, oEndDate );
	    if (oAssignmentList.size() <= 0 ) {
	    	createDefaultAssignmentForDates(oCtx, oStartDate, oEndDate, oServiceResource);
	        return;
	    }

	    // Sorting by start date lets each gap be found by comparing neighbours.
	    Collections.sort(oAssignmentList, new AssignmentDateComparator());
	    YFS_Service_Resource_Assignment oLastAssignment =
	        (YFS_Service_Resource_Assignment) oAssignmentList.get(0);
	    YFS_Service_Resource_Assignment oAssignment;
	    
	   
	    
	    if (oStartDate.before(oLastAssignment.getAssignment_Start_Date())){
	    	createDefaultAssignmentForDates(oCtx, oStartDate, 
	    			oLastAssignment.getAssignment_Start_Date().getNewDate(-1).getYDate(), oServiceResource);
	    }
	    
	    for (int nCounter=1; nCounter<oAssignmentList.size(); nCounter++){
	        oAssignment = (YFS_Service_Resource_Assignment)oAssignmentList.get(nCounter);
	        // Only a gap of more than one day needs filling; the new assignment spans the day
	        // after one ends to the day before the next starts.
	        if (oLastAssignment.getAssignment_End_Date().diffDays(oAssignment.getAssignment_Start_Date()) > 1) {
	        	createDefaultAssignmentForDates(oCtx, 
	        			oLastAssignment.getAssignment_End_Date().getNewDate(1).getYDate(),
	    	    		oAssignment.getAssignment_Start_Date().getNewDate(-1).getYDate(), oServiceResource);
	        }
	        oLastAssignment =  oAssignment;
	    }
	    
	    if (oEndDate.after(oLastAssignment.getAssignment_End_Date())){
	    	createDefaultAssignmentForDates(oCtx, 
	    			oLastAssignment.getAssignment_End_Date().getNewDate(1).getYDate(), oEndDate, oServiceResource);
	    }
	}
   
    /**
     * Builds an unsaved assignment to the resource's current default pool for the inclusive dates
     * and attaches it to the resource; nothing is inserted here.
     */
    private static YFS_Service_Resource_Assignment createDefaultAssignmentForDates(YFSContext oCtx, YDate oStartDate, YDate oEndDate, YFS_Service_Resource oServRes) {
    	
        YFS_Service_Resource_Assignment oServResAssnmt =
        		YFS_Service_Resource_Assignment.newInstance(oCtx);
        
        oServResAssnmt.setAssigned_To_Resource_Pool_Key(oServRes.getResource_Pool_Key());
        oServResAssnmt.setService_Resource_Key(oServRes.getService_Resource_Key());
        oServResAssnmt.setAssignment_Start_Date(oStartDate);
        oServResAssnmt.setAssignment_End_Date(oEndDate);
        
        oServResAssnmt.setAssignedToResourcePool(oServRes.getResourcePool());
        oServResAssnmt.setServiceResource(oServRes);
        
        oServRes.addServiceResourceAssignment(oServResAssnmt);
        
        return oServResAssnmt;  
    }
}
