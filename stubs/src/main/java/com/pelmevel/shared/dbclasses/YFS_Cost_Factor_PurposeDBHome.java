// Stand-in for the host platform: home of table YFS_COST_FACTOR_PURPOSE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Cost_Factor_Purpose;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Cost_Factor_PurposeDBHome extends YFCEntityDBHome<YFS_Cost_Factor_Purpose, YFS_Cost_Factor_Purpose> {

    private static final YFS_Cost_Factor_PurposeDBHome instance = new YFS_Cost_Factor_PurposeDBHome();

    public static YFS_Cost_Factor_PurposeDBHome getInstance() {
        return instance;
    }

    protected YFS_Cost_Factor_PurposeDBHome() {
        super("YFS_COST_FACTOR_PURPOSE", new String[] { "COST_FACTOR_PURPOSE_KEY" }, YFS_Cost_Factor_Purpose.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Cost_Factor_PurposeImpl"));
    }
}
