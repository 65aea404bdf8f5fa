// Stand-in for the host platform: home of table YFS_ITEM_NODE_VELOCITY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Node_VelocityDBHome extends YFCEntityDBHome<YFS_Item_Node_VelocityBase, YFS_Item_Node_Velocity> {

    private static final YFS_Item_Node_VelocityDBHome instance = new YFS_Item_Node_VelocityDBHome();

    public static YFS_Item_Node_VelocityDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Node_VelocityDBHome() {
        super("YFS_ITEM_NODE_VELOCITY", new String[] { "ITEM_NODE_VELOCITY_KEY" }, YFS_Item_Node_Velocity.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Item_Node_VelocityImpl"));
        setUniqueKeyColumns("INVENTORY_ITEM_KEY", "SHIP_NODE", "VELOCITY_DATE");
    }
}
