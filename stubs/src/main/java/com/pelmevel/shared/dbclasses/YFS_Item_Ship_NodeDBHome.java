// Stand-in for the host platform: home of table YFS_ITEM_SHIP_NODE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Item_Ship_NodeDBHome extends YFCEntityDBHome<YFS_Item_Ship_Node, YFS_Item_Ship_Node> {

    private static final YFS_Item_Ship_NodeDBHome instance = new YFS_Item_Ship_NodeDBHome();

    public static YFS_Item_Ship_NodeDBHome getInstance() {
        return instance;
    }

    protected YFS_Item_Ship_NodeDBHome() {
        super("YFS_ITEM_SHIP_NODE", new String[] { "ITEM_SHIP_NODE_KEY" }, YFS_Item_Ship_Node.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Item_Ship_NodeImpl"));
        setXMLName("ITEM_ID", "ItemId");
    }
}
