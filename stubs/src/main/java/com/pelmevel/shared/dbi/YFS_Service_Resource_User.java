// Stand-in for the host platform: entity of table YFS_SERVICE_RESOURCE_USER.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Service_ResourceDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Service_Resource_User extends YFCEntity<YFS_Service_Resource_User> {

    private YFS_Service_Resource oServiceResource;

    public static String getTableCode() {
        return "YFS_SERVICE_RESOURCE_USER";
    }

    public String getUser_ID() {
        return getStringValue("USER_ID");
    }

    public void setUser_ID(String value) {
        setValue("USER_ID", value);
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
}
