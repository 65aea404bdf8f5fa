// Stand-in for the host platform: home of table YFS_SERVICE_RESOURCE_USER.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Resource_User;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_Resource_UserDBHome extends YFCEntityDBHome<YFS_Service_Resource_User, YFS_Service_Resource_User> {

    private static final YFS_Service_Resource_UserDBHome instance = new YFS_Service_Resource_UserDBHome();

    public static YFS_Service_Resource_UserDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_Resource_UserDBHome() {
        super("YFS_SERVICE_RESOURCE_USER", new String[] { "SERVICE_RESOURCE_USER_KEY" }, YFS_Service_Resource_User.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Service_Resource_UserImpl"));
        setXMLName("USER_ID", "UserId");
    }
}
