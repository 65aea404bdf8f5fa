// Stand-in for the host platform: entity of table YFS_STATUS.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Status extends YFCEntity<YFS_Status> {

    public static String getTableCode() {
        return "YFS_STATUS";
    }
}
