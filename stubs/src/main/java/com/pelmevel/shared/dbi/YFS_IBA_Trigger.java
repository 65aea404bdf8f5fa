// Stand-in for the host platform: entity of table YFS_IBA_TRIGGER.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_IBA_Trigger extends YFCEntity<YFS_IBA_Trigger> {

    public static String getTableCode() {
        return "YFS_IBA_TRIGGER";
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
    }
}
