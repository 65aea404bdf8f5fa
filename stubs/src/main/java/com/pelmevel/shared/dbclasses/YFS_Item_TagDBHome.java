// Stand-in for the host platform: home of table YFS_ITEM_TAG.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_TagDBHome extends YFCEntityDBHome<YFS_Item_Tag, YFS_Item_Tag> {

    private static final YFS_Item_TagDBHome instance = new YFS_Item_TagDBHome();

    public static YFS_Item_TagDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_TagDBHome() {
        super("YFS_ITEM_TAG", new String[] { "ITEM_TAG_KEY" }, YFS_Item_Tag.class);
    }
}
