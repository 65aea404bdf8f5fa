// Stand-in for the host platform: entity of table YFS_INV_AVAIL_SAFETY_FACTOR.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inv_Avail_Safety_Factor extends YFCEntity<YFS_Inv_Avail_Safety_Factor> {

    public static String getTableCode() {
        return "YFS_INV_AVAIL_SAFETY_FACTOR";
    }
}
