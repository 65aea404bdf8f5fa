// Stand-in for the host platform: home of table YFS_INVENTORY_ACTIVITY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_ActivityDBHome extends YFCEntityDBHome<YFS_Inventory_Activity, YFS_Inventory_Activity> {

    private static final YFS_Inventory_ActivityDBHome instance = new YFS_Inventory_ActivityDBHome();

    public static YFS_Inventory_ActivityDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_ActivityDBHome() {
        super("YFS_INVENTORY_ACTIVITY", new String[] { "INVENTORY_ACTIVITY_KEY" }, YFS_Inventory_Activity.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_ActivityImpl"));
        setXMLName("NODE_KEY", "Node");
    }
}
