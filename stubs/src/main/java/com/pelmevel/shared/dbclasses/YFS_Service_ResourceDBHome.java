// Stand-in for the host platform: home of table YFS_SERVICE_RESOURCE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Resource;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_ResourceDBHome extends YFCEntityDBHome<YFS_Service_Resource, YFS_Service_Resource> {

    private static final YFS_Service_ResourceDBHome instance = new YFS_Service_ResourceDBHome();

    public static YFS_Service_ResourceDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_ResourceDBHome() {
        super("YFS_SERVICE_RESOURCE", new String[] { "SERVICE_RESOURCE_KEY" }, YFS_Service_Resource.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Service_ResourceImpl"));
    }
}
