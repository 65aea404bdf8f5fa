// Stand-in for the host platform: home of table YFS_ITEM_NODE_DEFN.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Node_Defn;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Node_DefnDBHome extends YFCEntityDBHome<YFS_Item_Node_Defn, YFS_Item_Node_Defn> {

    private static final YFS_Item_Node_DefnDBHome instance = new YFS_Item_Node_DefnDBHome();

    public static YFS_Item_Node_DefnDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Node_DefnDBHome() {
        super("YFS_ITEM_NODE_DEFN", new String[] { "ITEM_NODE_DEFN_KEY" }, YFS_Item_Node_Defn.class);
    }
}
