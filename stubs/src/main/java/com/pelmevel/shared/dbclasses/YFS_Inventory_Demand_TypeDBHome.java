// Stand-in for the host platform: home of table YFS_INVENTORY_DEMAND_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Demand_TypeDBHome extends YFCEntityDBHome<YFS_Inventory_Demand_TypeBase, YFS_Inventory_Demand_Type> {

    private static final YFS_Inventory_Demand_TypeDBHome instance = new YFS_Inventory_Demand_TypeDBHome();

    public static YFS_Inventory_Demand_TypeDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Demand_TypeDBHome() {
        super("YFS_INVENTORY_DEMAND_TYPE", new String[] { "INVENTORY_DEMAND_TYPE_KEY" }, YFS_Inventory_Demand_Type.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Demand_TypeImpl"));
    }
}
