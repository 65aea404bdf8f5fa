// Stand-in for the host platform: home of table YFS_ALLOCATION_RULE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Allocation_Rule;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Allocation_RuleDBHome extends YFCEntityDBHome<YFS_Allocation_Rule, YFS_Allocation_Rule> {

    private static final YFS_Allocation_RuleDBHome instance = new YFS_Allocation_RuleDBHome();

    public static YFS_Allocation_RuleDBHome getInstance() {
        return instance;
    }

    protected YFS_Allocation_RuleDBHome() {
        super("YFS_ALLOCATION_RULE", new String[] { "ALLOCATION_RULE_KEY" }, YFS_Allocation_Rule.class);
    }
}
