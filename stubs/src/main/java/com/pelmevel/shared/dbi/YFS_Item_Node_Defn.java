// Stand-in for the host platform: entity of table YFS_ITEM_NODE_DEFN.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Node_Defn extends YFCEntity<YFS_Item_Node_Defn> {

    public static String getTableCode() {
        return "YFS_ITEM_NODE_DEFN";
    }
}
