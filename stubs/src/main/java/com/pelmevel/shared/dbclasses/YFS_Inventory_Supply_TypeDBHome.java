// Stand-in for the host platform: home of table YFS_INVENTORY_SUPPLY_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Supply_TypeDBHome extends YFCEntityDBHome<YFS_Inventory_Supply_Type, YFS_Inventory_Supply_Type> {

    private static final YFS_Inventory_Supply_TypeDBHome instance = new YFS_Inventory_Supply_TypeDBHome();

    public static YFS_Inventory_Supply_TypeDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Supply_TypeDBHome() {
        super("YFS_INVENTORY_SUPPLY_TYPE", new String[] { "INVENTORY_SUPPLY_TYPE_KEY" }, YFS_Inventory_Supply_Type.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Supply_TypeImpl"));
    }
}
