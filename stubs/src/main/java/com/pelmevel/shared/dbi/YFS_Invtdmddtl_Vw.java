// Stand-in for the host platform: entity of table YFS_INVTDMDDTL_VW.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Invtdmddtl_Vw extends YFCEntity<YFS_Invtdmddtl_Vw> {

    public static String getTableCode() {
        return "YFS_INVTDMDDTL_VW";
    }
}
