// Stand-in for the host platform: home of table YFS_NODE_COST.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Node_Cost;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Node_CostDBHome extends YFCEntityDBHome<YFS_Node_Cost, YFS_Node_Cost> {

    private static final YFS_Node_CostDBHome instance = new YFS_Node_CostDBHome();

    public static YFS_Node_CostDBHome getInstance() {
        return instance;
    }

    protected YFS_Node_CostDBHome() {
        super("YFS_NODE_COST", new String[] { "NODE_COST_KEY" }, YFS_Node_Cost.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Node_CostImpl"));
    }
}
