// Stand-in for the host platform: entity of table YFS_SERVICE_RESOURCE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_EfficiencyDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;
import java.util.Map;

public class YFS_Service_Resource extends YFCEntity<YFS_Service_Resource> {

    private YFS_Res_Pool oResourcePool;
    private YFS_Calendar oServiceResourceCalendar;
    private List<YFS_Service_Resource_Assignment> lServiceResourceAssignmentList;
    private List<YFS_Service_Resource_Efficiency> lServiceResourceEfficiencyList;

    public static String getTableCode() {
        return "YFS_SERVICE_RESOURCE";
    }

    public static YFS_Service_Resource newInstance(YFCDBContext ctx) {
        YFS_Service_Resource e = (YFS_Service_Resource) YFS_Service_ResourceDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getCalendar_Key() {
        return getStringValue("CALENDAR_KEY");
    }

    public void setCalendar_Key(String value) {
        setValue("CALENDAR_KEY", value);
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
    }

    public String getResource_Pool_Key() {
        return getStringValue("RESOURCE_POOL_KEY");
    }

    public void setResource_Pool_Key(String value) {
        setValue("RESOURCE_POOL_KEY", value);
    }

    public String getService_Resource_ID() {
        return getStringValue("SERVICE_RESOURCE_ID");
    }

    public void setService_Resource_ID(String value) {
        setValue("SERVICE_RESOURCE_ID", value);
    }

    public String getService_Resource_Key() {
        return getStringValue("SERVICE_RESOURCE_KEY");
    }

    public void setService_Resource_Key(String value) {
        setValue("SERVICE_RESOURCE_KEY", value);
    }

    public YFS_Res_Pool getResourcePool() {
        if (oResourcePool == null && getStringValue("RESOURCE_POOL_KEY") != null) {
            oResourcePool = YFS_Res_PoolDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("RESOURCE_POOL_KEY"));
        }
        return oResourcePool;
    }

    public void setResourcePool(YFS_Res_Pool value) {
        oResourcePool = value;
    }

    public boolean isResourcePoolLoaded() {
        return oResourcePool != null;
    }

    public YFS_Calendar getServiceResourceCalendar() {
        if (oServiceResourceCalendar == null && getStringValue("CALENDAR_KEY") != null) {
            oServiceResourceCalendar = YFS_CalendarDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("CALENDAR_KEY"));
        }
        return oServiceResourceCalendar;
    }

    public void setServiceResourceCalendar(YFS_Calendar value) {
        oServiceResourceCalendar = value;
    }

    public boolean isServiceResourceCalendarLoaded() {
        return oServiceResourceCalendar != null;
    }

    public List<YFS_Service_Resource_Assignment> getServiceResourceAssignmentList() {
        if (lServiceResourceAssignmentList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("SERVICE_RESOURCE_KEY", "=", getStringValue("SERVICE_RESOURCE_KEY"));
            lServiceResourceAssignmentList = YFS_Service_Resource_AssignmentDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lServiceResourceAssignmentList;
    }

    public void setServiceResourceAssignmentList(List<YFS_Service_Resource_Assignment> value) {
        lServiceResourceAssignmentList = value;
    }

    public boolean isServiceResourceAssignmentListLoaded() {
        return lServiceResourceAssignmentList != null;
    }

    public List<YFS_Service_Resource_Efficiency> getServiceResourceEfficiencyList() {
        if (lServiceResourceEfficiencyList == null) {
            PLTQueryBuilder qry = new PLTQueryBuilder(false);
            qry.appendString("SERVICE_RESOURCE_KEY", "=", getStringValue("SERVICE_RESOURCE_KEY"));
            lServiceResourceEfficiencyList = YFS_Service_Resource_EfficiencyDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE);
        }
        return lServiceResourceEfficiencyList;
    }

    public void setServiceResourceEfficiencyList(List<YFS_Service_Resource_Efficiency> value) {
        lServiceResourceEfficiencyList = value;
    }

    public boolean isServiceResourceEfficiencyListLoaded() {
        return lServiceResourceEfficiencyList != null;
    }

    public void addServiceResourceAssignment(YFS_Service_Resource_Assignment oAssignment) {
        getServiceResourceAssignmentList().add(oAssignment);
    }

    // Forgets the loaded related rows, so they are read again when asked for.
    public void reset() {
        oResourcePool = null;
        oServiceResourceCalendar = null;
        lServiceResourceAssignmentList = null;
        lServiceResourceEfficiencyList = null;
        lServiceResourceUserList = null;
    }

    private List<YFS_Service_Resource_User> lServiceResourceUserList;

    // The resource's user rows (none yet for a resource not yet written).
    public List<YFS_Service_Resource_User> getServiceResourceUserList() {
        if (lServiceResourceUserList == null) {
            lServiceResourceUserList = getService_Resource_Key() == null ? new java.util.ArrayList<YFS_Service_Resource_User>()
                    : com.pelmevel.shared.dbclasses.YFS_Service_Resource_UserDBHome.getInstance().listWithWhere(getDBContext(),
                            getServiceResourceUserListWhereClause(), Integer.MAX_VALUE);
        }
        return lServiceResourceUserList;
    }

    public void setServiceResourceUserList(List<YFS_Service_Resource_User> value) {
        lServiceResourceUserList = value;
    }

    public boolean isServiceResourceUserListLoaded() {
        return lServiceResourceUserList != null;
    }

    /**
     * Reads the element's attributes, and its ServiceResourceUsers into the resource's users: a user is the stored one
     * with the same key or UserId, else a new one of this resource; one marked Operation="Delete" is deleted.
     */
    public YFS_Service_Resource readXML(com.pelmevel.yfc.dom.YFCElement element) {
        YFS_Service_Resource before = super.readXML(element);
        com.pelmevel.yfc.dom.YFCElement eUsers = element == null ? null : element.getChildElement("ServiceResourceUsers");
        if (eUsers == null) {
            return before;
        }
        for (com.pelmevel.yfc.dom.YFCElement eUser : eUsers.getChildren("ServiceResourceUser")) {
            YFS_Service_Resource_User user = null;
            for (YFS_Service_Resource_User u : getServiceResourceUserList()) {
                String key = eUser.getAttribute("ServiceResourceUserKey");
                if (isVoid(key) ? eUser.getAttribute("UserId").equals(u.getUser_ID()) : key.equals(u.getValue("SERVICE_RESOURCE_USER_KEY"))) {
                    user = u;
                }
            }
            if (user == null) {
                user = (YFS_Service_Resource_User) com.pelmevel.shared.dbclasses.YFS_Service_Resource_UserDBHome.getInstance().newEntity();
                user.setDBContext(getDBContext());
                getServiceResourceUserList().add(user);
            }
            user.setServiceResource(this);
            user.readXML(eUser);
            if ("Delete".equals(user.getDBAction())) {
                getServiceResourceUserList().remove(user);
                if (!user.isNewRecord()) {
                    user.delete();
                }
            }
        }
        return before;
    }

    /** Deletes the resource with its user rows. */
    public void deleteRecursive() {
        for (YFS_Service_Resource_User u : getServiceResourceUserList()) {
            if (!u.isNewRecord()) {
                u.delete();
            }
        }
        super.deleteRecursive();
    }

    // Where clause of the resource's user rows.
    protected String getServiceResourceUserListWhereClause() {
        return "WHERE YFS_SERVICE_RESOURCE_USER.SERVICE_RESOURCE_KEY = '" + getService_Resource_Key().replace("'", "''") + "'";
    }

    // Implemented by the project's YFS_Service_ResourceImpl, which the home creates for every row.
    public void calculateAdjacentCapacitiesSingleDate(Map mapDateCaps, String sCapacityUOM) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides calculateAdjacentCapacitiesSingleDate");
    }

    public boolean doesConsumptionExistForResourcePool(YFS_Res_Pool oResPool,YDate oStartDate,YDate oEndDate) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides doesConsumptionExistForResourcePool");
    }

    public YFS_Res_Pool getAssignedToResourcePool(YDate oStartDate,YDate oEndDate) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides getAssignedToResourcePool");
    }

    public List getAssignedToResourcePoolList(YDate oFromDate,YDate oToDate) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides getAssignedToResourcePoolList");
    }

    public Map getDayCapacityMap(YDate oFromDate, YDate oToDate, Map oSrvcResPoolConsumptionMap) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides getDayCapacityMap");
    }

    public Map getDayCapacityMapForRP(YDate oFromDate, YDate oToDate, List colResourceConsumptionsList, boolean bUseResPoolSlots, YFS_Res_Pool oQueriedResPool, boolean bCheckCapacity) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides getDayCapacityMapForRP");
    }

    public List getListOfAssignmentsInDateRange(YDate oStartDate, YDate oEndDate) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides getListOfAssignmentsInDateRange");
    }

    public List getResourceAssignmentsForResourcePool(YFS_Res_Pool oResPool, YDate oFromDate,YDate oToDate) {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides getResourceAssignmentsForResourcePool");
    }

    public boolean hasAnyConsumptions() {
        throw new UnsupportedOperationException("YFS_Service_ResourceImpl provides hasAnyConsumptions");
    }
}
