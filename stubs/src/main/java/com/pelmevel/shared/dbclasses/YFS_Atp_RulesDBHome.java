// Stand-in for the host platform: home of table YFS_ATP_RULES.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Atp_Rules;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Atp_RulesDBHome extends YFCEntityDBHome<YFS_Atp_Rules, YFS_Atp_Rules> {

    private static final YFS_Atp_RulesDBHome instance = new YFS_Atp_RulesDBHome();

    public static YFS_Atp_RulesDBHome getInstance() {
        return instance;
    }

    protected YFS_Atp_RulesDBHome() {
        super("YFS_ATP_RULES", new String[] { "ATP_RULES_KEY" }, YFS_Atp_Rules.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Atp_RulesImpl"));
    }
}
