// Stand-in for the host platform: home of table YFS_INVENTORY_ALERT_DETAIL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Alert_Detail;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Alert_DetailDBHome extends YFCEntityDBHome<YFS_Inventory_Alert_Detail, YFS_Inventory_Alert_Detail> {

    private static final YFS_Inventory_Alert_DetailDBHome instance = new YFS_Inventory_Alert_DetailDBHome();

    public static YFS_Inventory_Alert_DetailDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Alert_DetailDBHome() {
        super("YFS_INVENTORY_ALERT_DETAIL", new String[] { "INVENTORY_ALERT_DETAIL_KEY" }, YFS_Inventory_Alert_Detail.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Alert_DetailImpl"));
    }
}
