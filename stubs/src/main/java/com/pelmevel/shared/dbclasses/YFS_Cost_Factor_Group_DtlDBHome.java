// Stand-in for the host platform: home of table YFS_COST_FACTOR_GROUP_DTL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group_Dtl;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Cost_Factor_Group_DtlDBHome extends YFCEntityDBHome<YFS_Cost_Factor_Group_Dtl, YFS_Cost_Factor_Group_Dtl> {

    private static final YFS_Cost_Factor_Group_DtlDBHome instance = new YFS_Cost_Factor_Group_DtlDBHome();

    public static YFS_Cost_Factor_Group_DtlDBHome getInstance() {
        return instance;
    }

    protected YFS_Cost_Factor_Group_DtlDBHome() {
        super("YFS_COST_FACTOR_GROUP_DTL", new String[] { "COST_FACTOR_GROUP_DTL_KEY" }, YFS_Cost_Factor_Group_Dtl.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Cost_Factor_Group_DtlImpl"));
    }
}
