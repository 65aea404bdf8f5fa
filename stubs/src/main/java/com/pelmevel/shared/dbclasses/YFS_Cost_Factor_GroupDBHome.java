// Stand-in for the host platform: home of table YFS_COST_FACTOR_GROUP.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Cost_Factor_GroupDBHome extends YFCEntityDBHome<YFS_Cost_Factor_Group, YFS_Cost_Factor_Group> {

    private static final YFS_Cost_Factor_GroupDBHome instance = new YFS_Cost_Factor_GroupDBHome();

    public static YFS_Cost_Factor_GroupDBHome getInstance() {
        return instance;
    }

    protected YFS_Cost_Factor_GroupDBHome() {
        super("YFS_COST_FACTOR_GROUP", new String[] { "COST_FACTOR_GROUP_KEY" }, YFS_Cost_Factor_Group.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Cost_Factor_GroupImpl"));
    }
}
