// Stand-in for the host platform: home of table YFS_INVENTORY_DEMAND.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_DemandDBHome extends YFCEntityDBHome<YFS_Inventory_Demand, YFS_Inventory_Demand> {

    private static final YFS_Inventory_DemandDBHome instance = new YFS_Inventory_DemandDBHome();

    public static YFS_Inventory_DemandDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_DemandDBHome() {
        super("YFS_INVENTORY_DEMAND", new String[] { "INVENTORY_DEMAND_KEY" }, YFS_Inventory_Demand.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_DemandImpl"));
        setXMLName("SHIPNODE_KEY", "ShipNode");
    }
}
