// Stand-in for the host platform: entity of table YFS_REGION.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Region extends YFCEntity<YFS_Region> {

    public static String getTableCode() {
        return "YFS_REGION";
    }

    public String getRegion_Key() {
        return getStringValue("REGION_KEY");
    }

    public void setRegion_Key(String value) {
        setValue("REGION_KEY", value);
    }

    public String getRegion_Schema_Key() {
        return getStringValue("REGION_SCHEMA_KEY");
    }

    public void setRegion_Schema_Key(String value) {
        setValue("REGION_SCHEMA_KEY", value);
    }
}
