// Stand-in for the host platform: entity of table YFS_OBJECT_LOCK.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Object_Lock extends YFCEntity<YFS_Object_Lock> {

    public static String getTableCode() {
        return "YFS_OBJECT_LOCK";
    }

    public String getObject_Lock_Key() {
        return getStringValue("OBJECT_LOCK_KEY");
    }

    public void setObject_Lock_Key(String value) {
        setValue("OBJECT_LOCK_KEY", value);
    }
}
