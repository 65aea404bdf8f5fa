// Stand-in for the host platform: entity of table YFS_SOURCING_RULE_DTL.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Sourcing_Rule_Detail extends YFCEntity<YFS_Sourcing_Rule_Detail> {

    public static String getTableCode() {
        return "YFS_SOURCING_RULE_DTL";
    }
}
