// Stand-in for the host platform: home of table YFS_INVENTORY_ITEM.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_ItemDBHome extends YFCEntityDBHome<YFS_Inventory_Item, YFS_Inventory_Item> {

    private static final YFS_Inventory_ItemDBHome instance = new YFS_Inventory_ItemDBHome();

    public static YFS_Inventory_ItemDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_ItemDBHome() {
        super("YFS_INVENTORY_ITEM", new String[] { "INVENTORY_ITEM_KEY" }, YFS_Inventory_Item.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_ItemImpl"));
        setXMLName("ORGANIZATION_CODE", "InventoryOrganizationCode");
    }
}
