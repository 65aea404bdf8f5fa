// Stand-in for the host platform: home of table YFS_RES_POOL_ITEM.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_ItemDBHome extends YFCEntityDBHome<YFS_Res_Pool_Item, YFS_Res_Pool_Item> {

    private static final YFS_Res_Pool_ItemDBHome instance = new YFS_Res_Pool_ItemDBHome();

    public static YFS_Res_Pool_ItemDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_ItemDBHome() {
        super("YFS_RES_POOL_ITEM", new String[] { "RES_POOL_ITEM_KEY" }, YFS_Res_Pool_Item.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_ItemImpl"));
    }
}
