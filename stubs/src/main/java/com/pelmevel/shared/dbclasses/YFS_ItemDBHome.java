// Stand-in for the host platform: home of table YFS_ITEM.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_ItemDBHome extends YFCEntityDBHome<YFS_Item, YFS_Item> {

    private static final YFS_ItemDBHome instance = new YFS_ItemDBHome();

    public static YFS_ItemDBHome getInstance() {
        return instance;
    }

    protected YFS_ItemDBHome() {
        super("YFS_ITEM", new String[] { "ITEM_KEY" }, YFS_Item.class);
    }
}
