// Stand-in for the host platform: entity of table YFS_CLASSIFICATION_PURPOSE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Classification_Purpose extends YFCEntity<YFS_Classification_Purpose> {

    public static String getTableCode() {
        return "YFS_CLASSIFICATION_PURPOSE";
    }

    public String getAttribute_Name() {
        return getStringValue("ATTRIBUTE_NAME");
    }

    public void setAttribute_Name(String value) {
        setValue("ATTRIBUTE_NAME", value);
    }
}
