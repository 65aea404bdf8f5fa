// Stand-in for the host platform: home of table YFS_INVENTORY_MONITOR_RULES.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Monitor_RulesDBHome extends YFCEntityDBHome<YFS_Inventory_Monitor_Rules, YFS_Inventory_Monitor_Rules> {

    private static final YFS_Inventory_Monitor_RulesDBHome instance = new YFS_Inventory_Monitor_RulesDBHome();

    public static YFS_Inventory_Monitor_RulesDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Monitor_RulesDBHome() {
        super("YFS_INVENTORY_MONITOR_RULES", new String[] { "INVENTORY_MONITOR_RULES_KEY" }, YFS_Inventory_Monitor_Rules.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Monitor_RulesImpl"));
        setUniqueKeyColumns("ORGANIZATION_CODE", "INVENTORY_MONITOR_RULE");
    }
}
