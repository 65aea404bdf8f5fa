// Stand-in for the host platform: home of table YFS_SERVICE_RESOURCE_EFFICIENCY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Resource_Efficiency;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_Resource_EfficiencyDBHome extends YFCEntityDBHome<YFS_Service_Resource_Efficiency, YFS_Service_Resource_Efficiency> {

    private static final YFS_Service_Resource_EfficiencyDBHome instance = new YFS_Service_Resource_EfficiencyDBHome();

    public static YFS_Service_Resource_EfficiencyDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_Resource_EfficiencyDBHome() {
        super("YFS_SERVICE_RESOURCE_EFFICIENCY", new String[] { "SERVICE_RESOURCE_EFFICIENCY_KEY" }, YFS_Service_Resource_Efficiency.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Service_Resource_EfficiencyImpl"));
    }
}
