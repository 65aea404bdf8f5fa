// Stand-in for the host platform: home of table YFS_DISTRIBUTION_RULE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Distribution_Rule;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Distribution_RuleDBHome extends YFCEntityDBHome<YFS_Distribution_Rule, YFS_Distribution_Rule> {

    private static final YFS_Distribution_RuleDBHome instance = new YFS_Distribution_RuleDBHome();

    public static YFS_Distribution_RuleDBHome getInstance() {
        return instance;
    }

    protected YFS_Distribution_RuleDBHome() {
        super("YFS_DISTRIBUTION_RULE", new String[] { "DISTRIBUTION_RULE_KEY" }, YFS_Distribution_Rule.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Distribution_RuleImpl"));
        setUniqueKeyColumns("OWNER_KEY", "DISTRIBUTION_RULE_ID");
    }
}
