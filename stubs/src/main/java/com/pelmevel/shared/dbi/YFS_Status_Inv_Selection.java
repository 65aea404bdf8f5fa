// Stand-in for the host platform: entity of table YFS_STATUS_INV_SELECTION.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Status_Inv_Selection extends YFCEntity<YFS_Status_Inv_Selection> {

    public static String getTableCode() {
        return "YFS_STATUS_INV_SELECTION";
    }
}
