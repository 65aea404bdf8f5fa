// Stand-in for the host platform: home of table YFS_INVENTORY_SUPPLY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_SupplyDBHome extends YFCEntityDBHome<YFS_Inventory_Supply, YFS_Inventory_Supply> {

    private static final YFS_Inventory_SupplyDBHome instance = new YFS_Inventory_SupplyDBHome();

    public static YFS_Inventory_SupplyDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_SupplyDBHome() {
        super("YFS_INVENTORY_SUPPLY", new String[] { "INVENTORY_SUPPLY_KEY" }, YFS_Inventory_Supply.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_SupplyImpl"));
        setXMLName("SHIPNODE_KEY", "ShipNode");
    }
}
