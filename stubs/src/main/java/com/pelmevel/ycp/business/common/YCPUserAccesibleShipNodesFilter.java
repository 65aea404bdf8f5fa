// Stand-in for the host platform: the ship nodes a (node) user may see.
package com.pelmevel.ycp.business.common;

import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.dbi.YFS_User;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YCPLookup;
import com.pelmevel.shared.ycp.YFSContext;

import java.util.ArrayList;
import java.util.List;

public class YCPUserAccesibleShipNodesFilter {
    private static final YCPUserAccesibleShipNodesFilter INSTANCE = new YCPUserAccesibleShipNodesFilter();

    public static YCPUserAccesibleShipNodesFilter getInstance() {
        return INSTANCE;
    }

    /** The user's organization as a node, and the nodes that organization owns. */
    public List<YFS_Ship_Node> getDataSecShipNodeList(YFSContext ctx, YFS_User user) {
        List<YFS_Ship_Node> l = new ArrayList<YFS_Ship_Node>();
        Object org = user == null ? null : user.getValue("ORGANIZATION_KEY");
        if (org == null) {
            return l;
        }
        String code = String.valueOf(org).trim();
        YFS_Ship_Node own = YCPFactory.getInstance().getShipNode(ctx, code);
        if (own != null) {
            l.add(own);
        }
        for (Object o : YCPLookup.list(ctx, YFS_Ship_NodeDBHome.getInstance(), "OWNER_KEY", code)) {
            if (!l.contains(o)) {
                l.add((YFS_Ship_Node) o);
            }
        }
        return l;
    }
}
