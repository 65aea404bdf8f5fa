// Stand-in for the host platform: home of table YFS_RULES.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Rules;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_RulesDBHome extends YFCEntityDBHome<YFS_Rules, YFS_Rules> {

    private static final YFS_RulesDBHome instance = new YFS_RulesDBHome();

    public static YFS_RulesDBHome getInstance() {
        return instance;
    }

    protected YFS_RulesDBHome() {
        super("YFS_RULES", new String[] { "RULES_KEY" }, YFS_Rules.class);
    }
}
