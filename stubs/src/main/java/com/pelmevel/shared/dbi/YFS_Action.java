// Stand-in for the host platform: entity of table YFS_ACTION.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Action extends YFCEntity<YFS_Action> {

    public static String getTableCode() {
        return "YFS_ACTION";
    }
}
