// Stand-in for the host platform: entity of table YFS_CLSSFTN_CNSPTN_PTTN_HDR.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Classification_Consumption_Pattern_Header extends YFCEntity<YFS_Classification_Consumption_Pattern_Header> {

    public static String getTableCode() {
        return "YFS_CLSSFTN_CNSPTN_PTTN_HDR";
    }
}
