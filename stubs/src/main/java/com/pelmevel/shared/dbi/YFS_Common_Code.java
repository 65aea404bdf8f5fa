// Stand-in for the host platform: entity of table YFS_COMMON_CODE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Common_Code extends YFCEntity<YFS_Common_Code> {

    public static String getTableCode() {
        return "YFS_COMMON_CODE";
    }

    public String getCode_Value() {
        return getStringValue("CODE_VALUE");
    }

    public void setCode_Value(String value) {
        setValue("CODE_VALUE", value);
    }
}
