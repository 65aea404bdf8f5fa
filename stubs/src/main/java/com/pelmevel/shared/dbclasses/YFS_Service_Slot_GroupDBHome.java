// Stand-in for the host platform: home of table YFS_SERVICE_SLOT_GROUP.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Slot_Group;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_Slot_GroupDBHome extends YFCEntityDBHome<YFS_Service_Slot_Group, YFS_Service_Slot_Group> {

    private static final YFS_Service_Slot_GroupDBHome instance = new YFS_Service_Slot_GroupDBHome();

    public static YFS_Service_Slot_GroupDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_Slot_GroupDBHome() {
        super("YFS_SERVICE_SLOT_GROUP", new String[] { "SERVICE_SLOT_GROUP_KEY" }, YFS_Service_Slot_Group.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Service_Slot_GroupImpl"));
    }
}
