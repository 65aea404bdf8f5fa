// Stand-in for the host platform: entity of table YFS_SRVC_RESOURCE_ASSIGNMENT.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.shared.dbclasses.YFS_Service_Resource_AssignmentDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YFS_Service_Resource_Assignment extends YFCEntity<YFS_Service_Resource_Assignment> {

    private YFS_Res_Pool oAssignedToResourcePool;
    private YFS_Service_Resource oServiceResource;

    public static String getTableCode() {
        return "YFS_SRVC_RESOURCE_ASSIGNMENT";
    }

    public static YFS_Service_Resource_Assignment newInstance(YFCDBContext ctx) {
        YFS_Service_Resource_Assignment e = (YFS_Service_Resource_Assignment) YFS_Service_Resource_AssignmentDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAssigned_To_Resource_Pool_Key() {
        return getStringValue("ASSIGNED_TO_RESOURCE_POOL_KEY");
    }

    public void setAssigned_To_Resource_Pool_Key(String value) {
        setValue("ASSIGNED_TO_RESOURCE_POOL_KEY", value);
    }

    public YDate getAssignment_End_Date() {
        return getDateValue("ASSIGNMENT_END_DATE");
    }

    public void setAssignment_End_Date(YDate value) {
        setValue("ASSIGNMENT_END_DATE", value);
    }

    public YDate getAssignment_Start_Date() {
        return getDateValue("ASSIGNMENT_START_DATE");
    }

    public void setAssignment_Start_Date(YDate value) {
        setValue("ASSIGNMENT_START_DATE", value);
    }

    public String getService_Resource_Assignment_Key() {
        return getStringValue("SERVICE_RESOURCE_ASSIGNMENT_KEY");
    }

    public void setService_Resource_Assignment_Key(String value) {
        setValue("SERVICE_RESOURCE_ASSIGNMENT_KEY", value);
    }

    public String getService_Resource_Key() {
        return getStringValue("SERVICE_RESOURCE_KEY");
    }

    public void setService_Resource_Key(String value) {
        setValue("SERVICE_RESOURCE_KEY", value);
    }

    public YFS_Res_Pool getAssignedToResourcePool() {
        if (oAssignedToResourcePool == null && getStringValue("ASSIGNED_TO_RESOURCE_POOL_KEY") != null) {
            oAssignedToResourcePool = YFS_Res_PoolDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("ASSIGNED_TO_RESOURCE_POOL_KEY"));
        }
        return oAssignedToResourcePool;
    }

    public void setAssignedToResourcePool(YFS_Res_Pool value) {
        oAssignedToResourcePool = value;
    }

    public boolean isAssignedToResourcePoolLoaded() {
        return oAssignedToResourcePool != null;
    }

    public YFS_Service_Resource getServiceResource() {
        if (oServiceResource == null && getStringValue("SERVICE_RESOURCE_KEY") != null) {
            oServiceResource = YFS_Service_ResourceDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("SERVICE_RESOURCE_KEY"));
        }
        return oServiceResource;
    }

    public void setServiceResource(YFS_Service_Resource value) {
        oServiceResource = value;
    }

    public boolean isServiceResourceLoaded() {
        return oServiceResource != null;
    }

    // Implemented by the project's YFS_Service_Resource_AssignmentImpl, which the home creates for every row.
    public List getDatesInRangeOfAssignment(List oDateList) {
        throw new UnsupportedOperationException("YFS_Service_Resource_AssignmentImpl provides getDatesInRangeOfAssignment");
    }
}
