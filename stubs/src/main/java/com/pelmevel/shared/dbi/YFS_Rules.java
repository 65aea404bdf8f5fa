// Stand-in for the host platform: entity of table YFS_RULES.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Rules extends YFCEntity<YFS_Rules> {

    public static String getTableCode() {
        return "YFS_RULES";
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }
}
