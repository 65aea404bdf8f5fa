// Stand-in for the host platform: entity of table YFS_COMMON_CODE_ATTRIBUTE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Common_Code_Attribute extends YFCEntity<YFS_Common_Code_Attribute> {

    public static String getTableCode() {
        return "YFS_COMMON_CODE_ATTRIBUTE";
    }

    public String getValue() {
        return getStringValue("ATTRIBUTE_VALUE");
    }
}
