// Stand-in for the host platform: home of table YFS_STATUS_INVENTORY_TYPES.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Status_Inventory_Types;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Status_Inventory_TypesDBHome extends YFCEntityDBHome<YFS_Status_Inventory_Types, YFS_Status_Inventory_Types> {

    private static final YFS_Status_Inventory_TypesDBHome instance = new YFS_Status_Inventory_TypesDBHome();

    public static YFS_Status_Inventory_TypesDBHome getInstance() {
        return instance;
    }

    protected YFS_Status_Inventory_TypesDBHome() {
        super("YFS_STATUS_INVENTORY_TYPES", new String[] { "STATUS_INVENTORY_TYPES_KEY" }, YFS_Status_Inventory_Types.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Status_Inventory_TypesImpl"));
    }
}
