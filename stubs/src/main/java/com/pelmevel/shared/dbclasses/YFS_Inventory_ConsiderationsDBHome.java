// Stand-in for the host platform: home of table YFS_INVENTORY_CONSIDERATIONS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_ConsiderationsDBHome extends YFCEntityDBHome<YFS_Inventory_ConsiderationsBase, YFS_Inventory_Considerations> {

    private static final YFS_Inventory_ConsiderationsDBHome instance = new YFS_Inventory_ConsiderationsDBHome();

    public static YFS_Inventory_ConsiderationsDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_ConsiderationsDBHome() {
        super("YFS_INVENTORY_CONSIDERATIONS", new String[] { "INVENTORY_CONSIDERATIONS_KEY" }, YFS_Inventory_Considerations.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_ConsiderationsImpl"));
    }
}
