// Stand-in for the host platform: entity of table YFS_REGION_SCHEMA.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Region_Schema extends YFCEntity<YFS_Region_Schema> {

    public static String getTableCode() {
        return "YFS_REGION_SCHEMA";
    }
}
