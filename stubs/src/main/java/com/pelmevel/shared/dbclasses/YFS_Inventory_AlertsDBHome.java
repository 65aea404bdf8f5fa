// Stand-in for the host platform: home of table YFS_INVENTORY_ALERTS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_AlertsDBHome extends YFCEntityDBHome<YFS_Inventory_AlertsBase, YFS_Inventory_Alerts> {

    private static final YFS_Inventory_AlertsDBHome instance = new YFS_Inventory_AlertsDBHome();

    public static YFS_Inventory_AlertsDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_AlertsDBHome() {
        super("YFS_INVENTORY_ALERTS", new String[] { "INVENTORY_ALERT_KEY" }, YFS_Inventory_Alerts.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_AlertsImpl"));
    }
}
