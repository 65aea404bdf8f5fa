// Stand-in for the host platform: entity of table YFS_STATUS_INVENTORY_TYPES.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Status_Inventory_Types extends YFCEntity<YFS_Status_Inventory_Types> {

    public static String getTableCode() {
        return "YFS_STATUS_INVENTORY_TYPES";
    }

    public String getStatus_Inventory_Types_Key() {
        return getStringValue("STATUS_INVENTORY_TYPES_KEY");
    }

    public void setStatus_Inventory_Types_Key(String value) {
        setValue("STATUS_INVENTORY_TYPES_KEY", value);
    }

    public String getSystem_Defined() {
        return getStringValue("SYSTEM_DEFINED");
    }

    public void setSystem_Defined(String value) {
        setValue("SYSTEM_DEFINED", value);
    }
}
