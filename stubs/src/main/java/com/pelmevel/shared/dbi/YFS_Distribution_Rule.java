// Stand-in for the host platform: entity of table YFS_DISTRIBUTION_RULE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Distribution_RuleDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Distribution_Rule extends YFCEntity<YFS_Distribution_Rule> {

    public static String getTableCode() {
        return "YFS_DISTRIBUTION_RULE";
    }

    public static YFS_Distribution_Rule newInstance(YFCDBContext ctx) {
        YFS_Distribution_Rule e = (YFS_Distribution_Rule) YFS_Distribution_RuleDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getDistribution_Rule_Id() {
        return getStringValue("DISTRIBUTION_RULE_ID");
    }

    public void setDistribution_Rule_Id(String value) {
        setValue("DISTRIBUTION_RULE_ID", value);
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }
}
