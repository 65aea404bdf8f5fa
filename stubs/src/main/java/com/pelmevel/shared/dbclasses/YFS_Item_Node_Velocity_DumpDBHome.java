// Stand-in for the host platform: home of table YFS_ITEM_NODE_VELOCITY_DUMP.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity_Dump;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Node_Velocity_DumpDBHome extends YFCEntityDBHome<YFS_Item_Node_Velocity_Dump, YFS_Item_Node_Velocity_Dump> {

    private static final YFS_Item_Node_Velocity_DumpDBHome instance = new YFS_Item_Node_Velocity_DumpDBHome();

    public static YFS_Item_Node_Velocity_DumpDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Node_Velocity_DumpDBHome() {
        super("YFS_ITEM_NODE_VELOCITY_DUMP", new String[] { "ITEM_NODE_VELOCITY_DUMP_KEY" }, YFS_Item_Node_Velocity_Dump.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Item_Node_Velocity_DumpImpl"));
    }
}
