// Stand-in for the host platform: entity of table YFS_ALLOCATION_RULE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Allocation_Rule extends YFCEntity<YFS_Allocation_Rule> {

    public static String getTableCode() {
        return "YFS_ALLOCATION_RULE";
    }

    public String getAssume_Inf_Inv_After_Lead_Time() {
        return getStringValue("ASSUME_INF_INV_AFTER_LEAD_TIME");
    }

    public void setAssume_Inf_Inv_After_Lead_Time(String value) {
        setValue("ASSUME_INF_INV_AFTER_LEAD_TIME", value);
    }
}
