// Stand-in for the host platform: entity of table YFS_ITEM_TAG.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Tag extends YFCEntity<YFS_Item_Tag> {

    public static String getTableCode() {
        return "YFS_ITEM_TAG";
    }
}
