// Stand-in for the host platform: home of table YFS_KIT_ITEM.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Kit_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Kit_ItemDBHome extends YFCEntityDBHome<YFS_Kit_Item, YFS_Kit_Item> {

    private static final YFS_Kit_ItemDBHome instance = new YFS_Kit_ItemDBHome();

    public static YFS_Kit_ItemDBHome getInstance() {
        return instance;
    }

    protected YFS_Kit_ItemDBHome() {
        super("YFS_KIT_ITEM", new String[] { "KIT_ITEM_KEY" }, YFS_Kit_Item.class);
    }
}
