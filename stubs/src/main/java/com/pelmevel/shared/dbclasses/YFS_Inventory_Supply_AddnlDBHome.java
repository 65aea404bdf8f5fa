// Stand-in for the host platform: home of table YFS_INVENTORY_SUPPLY_ADDNL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Supply_AddnlDBHome extends YFCEntityDBHome<YFS_Inventory_Supply_Addnl, YFS_Inventory_Supply_Addnl> {

    private static final YFS_Inventory_Supply_AddnlDBHome instance = new YFS_Inventory_Supply_AddnlDBHome();

    public static YFS_Inventory_Supply_AddnlDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Supply_AddnlDBHome() {
        super("YFS_INVENTORY_SUPPLY_ADDNL", new String[] { "INVENTORY_SUPPLY_ADDNL_KEY" }, YFS_Inventory_Supply_Addnl.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Supply_AddnlImpl"));
        setXMLName("SHIPNODE_KEY", "ShipNode");
    }
}
