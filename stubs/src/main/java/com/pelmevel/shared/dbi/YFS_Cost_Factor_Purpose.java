// Stand-in for the host platform: entity of table YFS_COST_FACTOR_PURPOSE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Cost_Factor_Purpose extends YFCEntity<YFS_Cost_Factor_Purpose> {

    public static String getTableCode() {
        return "YFS_COST_FACTOR_PURPOSE";
    }

    public String getCost_Factor_Group_Key() {
        return getStringValue("COST_FACTOR_GROUP_KEY");
    }

    public void setCost_Factor_Group_Key(String value) {
        setValue("COST_FACTOR_GROUP_KEY", value);
    }
}
