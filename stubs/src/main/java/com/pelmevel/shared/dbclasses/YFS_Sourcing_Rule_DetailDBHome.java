// Stand-in for the host platform: home of table YFS_SOURCING_RULE_DTL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Sourcing_Rule_Detail;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Sourcing_Rule_DetailDBHome extends YFCEntityDBHome<YFS_Sourcing_Rule_Detail, YFS_Sourcing_Rule_Detail> {

    private static final YFS_Sourcing_Rule_DetailDBHome instance = new YFS_Sourcing_Rule_DetailDBHome();

    public static YFS_Sourcing_Rule_DetailDBHome getInstance() {
        return instance;
    }

    protected YFS_Sourcing_Rule_DetailDBHome() {
        super("YFS_SOURCING_RULE_DTL", new String[] { "SOURCING_RULE_DETAIL_KEY" }, YFS_Sourcing_Rule_Detail.class);
    }
}
