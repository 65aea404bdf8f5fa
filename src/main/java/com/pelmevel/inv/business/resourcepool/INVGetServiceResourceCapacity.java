package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Capcty_ConsmptnDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_AssignmentDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.shared.inv.INVGetServiceResourceCapacityImpl;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDateCache;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class has logic to return the capacity information for a list of service
 * resources within a date range.
 */
public class INVGetServiceResourceCapacity implements INVGetServiceResourceCapacityImpl {
    private static YFCLogCategory cat = YFCLogCategory
            .instance(INVGetServiceResourceCapacity.class);

    public static void main(String[] args) throws Exception {
        YFSContext oEnv = null;
        oEnv = new YCPContext("sampleuser", "sampleuser");
        YFCDocument doc = null;

        //These are some scenarios can be tested for regression.
        //Where: one range for a resource within another.
        //one range for a resource overlapping another
        //one range for a resource separate from another
        //two ranges for a resource floating side by side
        //an exception spanning dates.
        //an exception within a shift
        //an exception spanning more than one shift.
        File x = new File(
                "c:/Danube/Inventory/XMLs/INV_getServiceResourceCapacity_Input.xml");
        FileReader xml = new FileReader(x);
        doc = YFCDocument.parse(xml);

        INVGetServiceResourceCapacity xx = new INVGetServiceResourceCapacity();
        YFCDocument outDoc = xx.getServiceResourceCapacity(oEnv, doc);

        System.out.println("outDoc is " + outDoc.getString());
    }

    private YFCDateCache dateCache = new YFCDateCache();

    private YFCDateCache getDateCache() {
        return dateCache;
    }

    /**
     * The main entry method of this class. Takes a date range, list of
     * resources and a list of resource pools. Returns the list of resources,
     * with capacity for each day.
     * 
     * @param oEnv
     *            context object for DB access
     * @param inDoc
     *            input xml containing resource and pool list, and a date
     *            range
     * @return output xml containing the list of resource with capacity
     */
    public YFCDocument getServiceResourceCapacity(YFSContext oEnv,
            YFCDocument inDoc) throws YFCException {
        cat.beginTimer("getServiceResourceCapacity");
        if (YFCLogManager.verboseEnabled) {
            cat.verbose("Parameters :" + YFCLogUtil.toString(inDoc));
        }

        YFCDocument outDoc = null;
        YFCElement rootNode = null;

        try {
            rootNode = inDoc.getDocumentElement();

            //call a function to validate all dates, and return a map with start and end dates
            //if start date is after end date, throw reqd exception
            Map mStartEndDateMap = validateInputAndGetStartAndEndDate(oEnv,
                    rootNode);

            YDate oFromDate = (YDate) mStartEndDateMap.get("StartDate");
            YDate oToDate = (YDate) mStartEndDateMap.get("EndDate");

            // Only resources with an assignment overlapping the date range are returned, each
            // once.
            List colServResourceList = getResourcesFromInput(oEnv, rootNode,
                    oFromDate, oToDate);

            // Consumptions are gathered for the input resources and for every resource sharing a
            // pool that limits concurrent appointments.
            Map mResourceConsumptionsMap = getResourceConsumptionsMap(oEnv,
                    colServResourceList, oFromDate, oToDate);

            //initialize day capacity for each resource from start to end date.
            Map mCapacity = buildDayCapacityForSerResources(oEnv,
                    colServResourceList, oFromDate, oToDate,
                    mResourceConsumptionsMap);

            //create output xml from list of resources
            boolean bTransactInWorkDay = rootNode
                    .getBooleanAttribute("TransactInWorkDay");

            outDoc = YFCDocument.createDocument();
            YFCElement oRetElem = getXML(oEnv, colServResourceList, outDoc,
                    oFromDate, oToDate, mCapacity, bTransactInWorkDay);
            // TransactInWorkDay is echoed back only when it is set, telling the caller that hours
            // were converted to work days.
            if (bTransactInWorkDay)
                oRetElem.setAttribute("TransactInWorkDay", "Y");
            outDoc.appendChild(oRetElem);
        } finally {
            cat.endTimer("getServiceResourceCapacity");
        }
        return outDoc;
    }

    private Map validateInputAndGetStartAndEndDate(YFSContext oEnv,
            YFCElement rootNode) {
        YDate oStartDate = null;
        YDate oEndDate = null;

        if (rootNode == null)
            throw new YFCException("YFS10363");

        //StartDate is optional here. If not passed, just use current date.
        if (YFCCommon.isVoid(rootNode.getAttribute("StartDate"))) {
            // StartDate falls back to the database date rather than the local clock, so every node
            // computes the same default range.
            oStartDate = YDate.newDate(oEnv.getDBDate().getTime());
        } else
            oStartDate = rootNode.getYDateAttribute("StartDate");

        //check the EndDate
        if (YFCCommon.isVoid(rootNode.getAttribute("EndDate"))) {
            //if EndDate is not passed and
            // if NoOfDaysFromStartDate is passed, use that
            if (!YFCCommon.isVoid(rootNode
                    .getAttribute("NumberOfDaysFromStartDate")))
                oEndDate = getDateCache().getDate(oStartDate,
                        (rootNode.getIntAttribute("NumberOfDaysFromStartDate") - 1));
            // else just continue for a week
            else
                oEndDate = getDateCache().getDate(oStartDate, 6);
        } else
            oEndDate = rootNode.getYDateAttribute("EndDate");

        // check if start <= end date.
        if (oStartDate.after(oEndDate)) {
            YFCException oEx = new YFCException("INV10026");
            oEx.setAttribute("StartDate", oStartDate.toString());
            oEx.setAttribute("EndDate", oEndDate.toString());
            throw oEx;
        }

        Map mStartEndDateMap = new HashMap();
        mStartEndDateMap.put("StartDate", oStartDate);
        mStartEndDateMap.put("EndDate", oEndDate);
        return mStartEndDateMap;
    }

    private List getResourcesFromInput(YFSContext oEnv, YFCElement eRoot,
            YDate oFromDate, YDate oToDate) {
        YFCDocument srvcResAsgnmentDoc = YFCDocument
                .createDocument(YFS_Service_Resource_AssignmentDBHome
                        .getInstance().getXMLName());
        YFCElement srvcResAssignmentElem = srvcResAsgnmentDoc
                .getDocumentElement();
        YFCElement srvcResElem = srvcResAsgnmentDoc.importNode(eRoot, true);
        srvcResAssignmentElem.appendChild(srvcResElem);
        // The input names the pool ResourcePool, but the assignment entity stores it as
        // AssignedToResourcePool, so the element is copied and renamed before the where clause is
        // built.
        if (!YFCObject.isVoid(eRoot.getChildElement("ResourcePool"))) {
            srvcResAssignmentElem.importNode(srvcResElem
                    .getChildElement("ResourcePool"));
            //since ResourcePool is an input and which needs to translate to AssignedToResourcePool in the db
            srvcResAssignmentElem.renameChildElement(srvcResAssignmentElem
                    .getChildElement("ResourcePool"),
                    "AssignedToResourcePool");
        }

        cat.verbose("InputXML to query resources is : " + srvcResAssignmentElem);

        PLTQueryBuilder bldr = getServiceResourceAssignmentListWC(oEnv,
                oFromDate, oToDate, srvcResAssignmentElem);

        cat.verbose("Where clause to get resources is: "
                + bldr.getReadableWhereClause());

        // Integer.MAX_VALUE lifts the row limit, so every matching assignment is read.
        List oResourceAssignments = YFS_Service_Resource_AssignmentDBHome
                .getInstance().listWithWhere(oEnv, bldr, Integer.MAX_VALUE);

        //Now create a list of resources unique.
        List oResourceList = new ArrayList();
        Iterator oIter = oResourceAssignments.iterator();
        while (oIter.hasNext()) {
            // One resource can have several assignments in the range; the contains check keeps
            // each resource once, in the order first seen.
            YFS_Service_Resource_Assignment oAssignment = (YFS_Service_Resource_Assignment) oIter
                    .next();
            if (!oResourceList.contains(oAssignment.getServiceResource()))
                oResourceList.add(oAssignment.getServiceResource());
        }

        return oResourceList;
    }

    PLTQueryBuilder getServiceResourceAssignmentListWC(YFSContext oEnv,
            YDate oFromDate, YDate oToDate, YFCElement srvcResAssignmentElem) {
        YFCQueryBuilder.EntityNode wcnode = YFS_Service_Resource_AssignmentDBHome
                .getInstance().getWhereClauseNodePS(oEnv,
                        srvcResAssignmentElem);
        //qbuilder elements
        PLTQueryBuilder qBldr = new YFCQueryBuilder().getWhereClausePS(wcnode);
        //assignment start dt <= to date && assignment end date >= from date
        //or assignment start dt <= to date && assignment end date >= to date
        qBldr.append(" AND ( ( ");
        // An assignment is matched when it overlaps the range from the from date to the to date;
        // the OR branch below tests assignments that span the to date.
        qBldr.appendYDate(
                "YFS_SRVC_RESOURCE_ASSIGNMENT.ASSIGNMENT_START_DATE",
                "<=", oToDate);
        qBldr.appendAND();
        qBldr.appendYDate("YFS_SRVC_RESOURCE_ASSIGNMENT.ASSIGNMENT_END_DATE",
                ">=", oFromDate);
        qBldr.append(" ) ");

        // When both dates are the same day the second range test would repeat the first, so it is
        // left out.
        if (!YFCDateUtils.EQ(oToDate, oFromDate, false)) {
            qBldr.append(" OR ( ");
            qBldr.appendYDate(
                    "YFS_SRVC_RESOURCE_ASSIGNMENT.ASSIGNMENT_START_DATE",
                    "<=", oToDate);
            qBldr.appendAND();
            qBldr.appendYDate(
                    "YFS_SRVC_RESOURCE_ASSIGNMENT.ASSIGNMENT_END_DATE", ">=",
                    oToDate);
            qBldr.append(" ) ");
        }

        // Closes the outer bracket opened above, keeping the date test grouped as one term after
        // the entity conditions.
        qBldr.append(" ) ");

        return qBldr;
    }

    private Map getResourceConsumptionsMap(YFSContext oEnv,
            List colInServResourceList, YDate oFromDate, YDate oToDate) {
        //In this method, we have to get the consumptions for all resources.
        //Resources are actually related to resource pools.
        //colAllServResourceSet is a consolidated collection of service resources
        Set colAllServResourceSet = new HashSet();

        List colConsumptionsList = null;
        //some resources might have the same consumptions
        //mServResResPoolMap groups the consumptions for the same resource and
        //resource pool.
        Map mServResResPoolMap = new HashMap();
        Set colResPoolKeySet = new HashSet();

        //Suppose resource pool A has resources 1, 2 and 3.
        //Input has resources 1 & 4
        //Then when getting a capacity range for resource 1, we need to subtract for all resources.(1,2,3 & 4).
        //for resource 2 we need to subtract out for resources (1,2,3,4). and so on...

        //So basically we need to subtract for all other resources of given input that have at least one resource pool
        //in common with resource 2. But some resources which have no pool in common with 2, such as
        //added in online, need not be considered

        Iterator i = colInServResourceList.iterator();
        while (i.hasNext()) {
            YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();

            //for each resource pool, for each assigned resource, addAll, unique
            //assigned to pool should be assigned for resource between two dates, and not just resource
            Iterator oIter = oServRes.getAssignedToResourcePoolList(oFromDate,
                    oToDate).iterator();
            while (oIter.hasNext()) {
                YFS_Res_Pool oResPool = (YFS_Res_Pool) oIter.next();
                //make sure each resource pool is accounted only once
                if (!colResPoolKeySet.contains(oResPool.getResource_Pool_Key())) {
                    colResPoolKeySet.add(oResPool.getResource_Pool_Key());

                    //retrieve all assigned resources, if pool has restrictions
                    if (oResPool.restrictMaxConcurrentAppt())
                        colAllServResourceSet.addAll(oResPool
                                .getAssignedServiceResourceList(oFromDate,
                                        oToDate));
                }
            }
        }

        //at the end here, add all resources passed into method.
        colAllServResourceSet.addAll(colInServResourceList);

        // Returns null when the resource set is empty; the null check below then leaves the map
        // empty.
        colConsumptionsList = getConsumptionList(oEnv, colAllServResourceSet,
                oFromDate, oToDate);
        if (colConsumptionsList != null) {
            i = colConsumptionsList.iterator();
            while (i.hasNext()) {
                YFS_Res_Pool_Capcty_Consmptn oConsmptn = (YFS_Res_Pool_Capcty_Consmptn) i
                        .next();

                //skip consumptions not tied to a service resource
                String sServResKey = oConsmptn.getService_Resource_Key();
                // Consumptions with no service resource key cannot be grouped per resource and are
                // left out of the map.
                if (YFCCommon.isVoid(sServResKey))
                    continue;

                // The map key joins resource and pool keys, for example "R1||P1", so one
                // resource's consumptions stay separate per pool.
                String sKey = oConsmptn.getService_Resource_Key()
                        + "||"
                        + oConsmptn.getResource_Pool_Key();

                List oSrvcResConsumptionList = (List) mServResResPoolMap
                        .get(sKey);
                if (oSrvcResConsumptionList == null) {
                    oSrvcResConsumptionList = new ArrayList();
                    mServResResPoolMap.put(sKey, oSrvcResConsumptionList);
                }
                oSrvcResConsumptionList.add(oConsmptn);
            }
        }
        return mServResResPoolMap;
    }

    private List getConsumptionList(YFSContext oEnv, Set colServResourceSet,
            YDate oFromDate, YDate oToDate) {

        // An IN clause with an empty list would not form a valid query, so no query is run when
        // there are no resources.
        if (colServResourceSet.size() > 0) {
            PLTQueryBuilder qBldr = getConsumptionListWC(colServResourceSet,
                    oFromDate, oToDate);
            return YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance()
                    .listWithWhere(oEnv, qBldr, Integer.MAX_VALUE);
        } else
            return null;
    }

    PLTQueryBuilder getConsumptionListWC(Set colServResourceSet,
            YDate oFromDate, YDate oToDate) {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(
                YFS_Res_Pool_Capcty_ConsmptnDBHome.getInstance());

        //where service_resource_key IN (collection) and consumption_date between dates
        List lServResKey = new ArrayList();
        Iterator i = colServResourceSet.iterator();
        while (i.hasNext()) {
            YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
            lServResKey.add(oServRes.getService_Resource_Key());
        }

        qBldr.appendStringForIN("SERVICE_RESOURCE_KEY",
                (String[]) lServResKey
                        .toArray(new String[lServResKey.size()]));

        // Both bounds are inclusive, matching the inclusive date range of the request.
        qBldr.appendAND().appendYDate("CONSUMPTION_DATE", ">=", oFromDate);
        qBldr.appendAND().appendYDate("CONSUMPTION_DATE", "<=", oToDate);
        return qBldr;
    }

    private Map buildDayCapacityForSerResources(YFSContext oEnv,
            List colResourcesList, YDate oFromDate, YDate oToDate,
            Map mSrvcResResPoolConsumptionsMap) {

        //Now for each resource, initialize a Day capacity for entire range of days.
        Map mCapacity = new HashMap();
        Iterator i = colResourcesList.iterator();
        while (i.hasNext()) {
            YFS_Service_Resource oServResource = (YFS_Service_Resource) i
                    .next();
            //Map will have a map of each DayCapacity, for each day.
            Map oMap = null;
            // Each resource gets a map keyed by date for every day from the from date to the to
            // date, built from the grouped consumptions.
            oMap = oServResource.getDayCapacityMap(oFromDate, oToDate,
                    mSrvcResResPoolConsumptionsMap);
            mCapacity.put(oServResource.getService_Resource_Key(), oMap);
        }

        return mCapacity;
    }

    private YFCElement getXML(YFSContext oEnv, List colServiceResourceList,
            YFCDocument doc, YDate oFromDate, YDate oToDate, Map mCapacity,
            boolean bTransactInWorkDay) {

        YFCDocument oTemplate = null;
        oTemplate = getAPITemplate(oEnv, "getServiceResourceCapacity");

        YFCElement templateRootNode = oTemplate.getDocumentElement();
        YFCElement templateServiceResource = (templateRootNode != null) ? templateRootNode
                .getChildElement("ServiceResource", true)
                : null;
        YFCElement templateDates = (templateServiceResource != null) ? templateServiceResource
                .getChildElement("Dates", true)
                : null;
        YFCElement templateDate = (templateDates != null) ? templateDates
                .getChildElement("Date", true) : null;

        YFCElement retVal = doc.createElement("ServiceResources");
        boolean includeAll = false;
        // With no template root there is no attribute map, and every attribute is written.
        Map amap = (templateRootNode == null) ? null : templateDate
                .getAttributes();

        // An empty Date template counts as no filtering, so all optional attributes are emitted.
        if ((amap == null) || (amap.size() == 0))
            includeAll = true;
        if (includeAll
                || templateRootNode.hasAttribute("StartDate"))
            retVal.setAttribute("StartDate", oFromDate);
        if (includeAll
                || templateRootNode.hasAttribute("EndDate"))
            retVal.setAttribute("EndDate", oToDate);
        if (includeAll
                || templateRootNode
                        .hasAttribute("NumberOfDaysFromStartDate"))
            retVal.setAttribute("NumberOfDaysFromStartDate", oFromDate
                    .diffDays(oToDate) + 1);

        Iterator i = colServiceResourceList.iterator();

        while (i.hasNext()) {
            YFS_Service_Resource oServRes = (YFS_Service_Resource) i.next();
            YFCElement oServiceResourceElem = oServRes.getXML(doc,
                    templateServiceResource);

            //add date capacity to the element.
            Map mDateCapacityMap = (Map) mCapacity.get(oServRes
                    .getService_Resource_Key());

            appendDatesXML(oServiceResourceElem, templateDate, mDateCapacityMap,
                    oServRes, bTransactInWorkDay);

            retVal.appendChild(oServiceResourceElem);
        }

        return retVal;
    }

    private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName) {
        YFCDocument template = null;
        template = YCPTemplateManager.getInstance().getAPITemplate(oEnv,
                sAPIName, null, null);
        if (template == null) {
            // A missing output template is an error, since the template decides which attributes
            // are written.
            throw new YFCException("YFS10379", sAPIName);
        }
        return template;
    }

    private void appendDatesXML(YFCElement oServiceResourceElem,
            YFCElement templateDate, Map mDateCapacityMap,
            YFS_Service_Resource oServRes, boolean bTransactInWorkDay) {
        YFCElement oDatesElem = oServiceResourceElem.createChild("Dates");
        Set colDates = mDateCapacityMap.keySet();
        Iterator i = colDates.iterator();

        while (i.hasNext()) {
            String sDate = (String) i.next();
            Map mSlotCapacityMap = (Map) mDateCapacityMap.get(sDate);

            //We know there will be always be at least one entry.
            //We also know that these day capacities have all been consolidated into a single day capacity
            String sKey = (String) mSlotCapacityMap.keySet().iterator().next();
            INVResPoolDateCapacity oDateCap = (INVResPoolDateCapacity) mSlotCapacityMap
                    .get(sKey);

            YFCElement oDateElem = oDatesElem.createChild("Date");
            boolean includeAll = false;
            Map amap = (templateDate == null) ? null : templateDate
                    .getAttributes();

            if ((amap == null) || (amap.size() == 0))
                includeAll = true;

            if (includeAll
                    || templateDate.hasAttribute("Date"))
                oDateElem.setAttribute("Date", oDateCap.getDate().getString());

            YFSContext oCtx = (YFSContext) oServRes.getDBContext();

            if (includeAll
                    || templateDate
                            .hasAttribute("TotalAvailableHours")) {
                oDateElem.setAttribute("TotalAvailableHours", oDateCap
                        .getResourceAvailableCapacity("HR"));
                // Zero hours are left in hours; only non-zero capacity is converted to work days,
                // through the resource pool of that day.
                if ((bTransactInWorkDay)
                        && (!YFCDoubleUtils.equals(oDateCap
                                .getResourceAvailableCapacity("HR"), 0.0))) {
                    oDateElem.setAttribute("TotalAvailableHours",
                            YSCFactory.getInstance()
                                    .getYSCResourcePlanningInterface(oCtx)
                                    .convertFromUOMToWorkDay(
                                            oCtx,
                                            oDateCap.getResourcePool(),
                                            oDateCap
                                                    .getResourceAvailableCapacity("HR"),
                                            "HR"));
                }
            }
            if (includeAll
                    || templateDate
                            .hasAttribute("TotalWorkingHours")) {
                oDateElem.setAttribute("TotalWorkingHours", oDateCap
                        .getCapacity("HR"));
                // The same rule applies to working hours: a zero value skips the work-day
                // conversion.
                if ((bTransactInWorkDay)
                        && (!YFCDoubleUtils.equals(oDateCap
                                .getCapacity("HR"), 0.0))) {
                    oDateElem.setAttribute("TotalWorkingHours",
                            YSCFactory.getInstance()
                                    .getYSCResourcePlanningInterface(oCtx)
                                    .convertFromUOMToWorkDay(oCtx,
                                            oDateCap.getResourcePool(),
                                            oDateCap.getCapacity("HR"), "HR"));
                }
            }

            if (includeAll
                    || templateDate
                            .hasAttribute("EarliestShiftStartTime")) {
                // The attribute is first set empty so it is present even when the resource has no
                // calendar.
                oDateElem.setAttribute("EarliestShiftStartTime", "");
                if (oServRes.getServiceResourceCalendar() != null)
                    oDateElem.setTimeAttribute("EarliestShiftStartTime",
                            oServRes.getServiceResourceCalendar()
                                    .getFirstWorkingTime(oDateCap.getDate()));
            }
            if (includeAll
                    || templateDate
                            .hasAttribute("LatestShiftEndTime")) {
                // Present but empty when there is no calendar, as for the start time.
                oDateElem.setAttribute("LatestShiftEndTime", "");
                if (oServRes.getServiceResourceCalendar() != null)
                    oDateElem.setTimeAttribute("LatestShiftEndTime",
                            oServRes.getServiceResourceCalendar()
                                    .getLastWorkingTime(oDateCap.getDate()));
            }

            if (includeAll
                    || templateDate
                            .hasAttribute("HasCalendarException")) {
                // Present but empty when there is no calendar to check for exceptions.
                oDateElem.setAttribute("HasCalendarException", "");
                if (oServRes.getServiceResourceCalendar() != null)
                    oDateElem.setAttribute(
                            "HasCalendarException",
                            oServRes.getServiceResourceCalendar()
                                    .hasCalendarDayException(oDateCap.getDate()));
            }

            // The pool element is written when the template asks for it, or when no template
            // filtering applies.
            if (includeAll
                    || templateDate
                            .getChildElement("AssignedToResourcePool") != null) {
                YFCElement assignedToPoolTemplateElem = null;
                if (templateDate != null)
                    assignedToPoolTemplateElem = templateDate
                            .getChildElement("AssignedToResourcePool");

                YFCElement assignedToPoolElem = oDateCap.getResourcePool().getXML(
                        oDateElem.getOwnerDocument(),
                        assignedToPoolTemplateElem,"AssignedToResourcePool");
                oDateElem.appendChild(assignedToPoolElem);

            }

            YFCElement oUnavailableSlotsElem = null;
            // Without a Date template all unavailable slots are written; with one, slots are
            // written only when the template names UnavailableSlots.
            if (templateDate == null) {
                oUnavailableSlotsElem = oDateCap
                        .getUnavailableSlotsXML(
                                oServiceResourceElem.getOwnerDocument(),
                                null);
            } else {
                YFCElement templateUnavailableSlots = templateDate
                        .getChildElement("UnavailableSlots");
                if (templateUnavailableSlots != null)
                    oUnavailableSlotsElem = oDateCap
                            .getUnavailableSlotsXML(
                                    oServiceResourceElem.getOwnerDocument(),
                                    templateUnavailableSlots);
            }
            if (oUnavailableSlotsElem != null)
                oDateElem.appendChild(oUnavailableSlotsElem);

            oDatesElem.appendChild(oDateElem);
        }
        // The date map gives no order, so dates are sorted by their Date attribute before the
        // element is attached.
        oDatesElem.sortChildren(new String[] { "Date" });
        oServiceResourceElem.appendChild(oDatesElem);
    }
}
