// Stand-in for the host platform: home of table YFS_SHIP_NODE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Ship_NodeDBHome extends YFCEntityDBHome<YFS_Ship_Node, YFS_Ship_Node> {

    private static final YFS_Ship_NodeDBHome instance = new YFS_Ship_NodeDBHome();

    public static YFS_Ship_NodeDBHome getInstance() {
        return instance;
    }

    protected YFS_Ship_NodeDBHome() {
        super("YFS_SHIP_NODE", new String[] { "SHIPNODE_KEY" }, YFS_Ship_Node.class);
    }

    public YFS_Ship_Node selectWithShipNode(YFCDBContext ctx, String sShipNode) {
        return selectWithPK(ctx, sShipNode);
    }
}
