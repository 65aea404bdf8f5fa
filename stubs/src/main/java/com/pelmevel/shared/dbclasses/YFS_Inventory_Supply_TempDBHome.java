// Stand-in for the host platform: home of table YFS_INVENTORY_SUPPLY_TEMP.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Temp;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Supply_TempDBHome extends YFCEntityDBHome<YFS_Inventory_Supply_Temp, YFS_Inventory_Supply_Temp> {

    private static final YFS_Inventory_Supply_TempDBHome instance = new YFS_Inventory_Supply_TempDBHome();

    public static YFS_Inventory_Supply_TempDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Supply_TempDBHome() {
        super("YFS_INVENTORY_SUPPLY_TEMP", new String[] { "INVENTORY_SUPPLY_TEMP_KEY" }, YFS_Inventory_Supply_Temp.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Supply_TempImpl"));
    }
}
