// Stand-in for the host platform: home of table YFS_INVENTORY_DEMAND_ADDNL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Demand_AddnlDBHome extends YFCEntityDBHome<YFS_Inventory_Demand_Addnl, YFS_Inventory_Demand_Addnl> {

    private static final YFS_Inventory_Demand_AddnlDBHome instance = new YFS_Inventory_Demand_AddnlDBHome();

    public static YFS_Inventory_Demand_AddnlDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Demand_AddnlDBHome() {
        super("YFS_INVENTORY_DEMAND_ADDNL", new String[] { "INVENTORY_DEMAND_ADDNL_KEY" }, YFS_Inventory_Demand_Addnl.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Demand_AddnlImpl"));
        setXMLName("SHIPNODE_KEY", "ShipNode");
    }
}
