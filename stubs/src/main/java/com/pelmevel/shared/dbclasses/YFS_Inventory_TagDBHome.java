// Stand-in for the host platform: home of table YFS_INVENTORY_TAG.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_TagDBHome extends YFCEntityDBHome<YFS_Inventory_Tag, YFS_Inventory_Tag> {

    private static final YFS_Inventory_TagDBHome instance = new YFS_Inventory_TagDBHome();

    public static YFS_Inventory_TagDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_TagDBHome() {
        super("YFS_INVENTORY_TAG", new String[] { "INVENTORY_TAG_KEY" }, YFS_Inventory_Tag.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_TagImpl"));
    }
}
