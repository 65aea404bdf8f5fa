// Stand-in for the host platform: entity of table INV_INVENTORY_MONITOR_RULE_FULFILLMENT_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class INV_Inventory_Monitor_Rule_Fulfillment_Type extends YFCEntity<INV_Inventory_Monitor_Rule_Fulfillment_Type> {

    public static String getTableCode() {
        return "INV_INVENTORY_MONITOR_RULE_FULFILLMENT_TYPE";
    }

    public String getFulfillment_Type() {
        return getStringValue("FULFILLMENT_TYPE");
    }

    public void setFulfillment_Type(String value) {
        setValue("FULFILLMENT_TYPE", value);
    }
}
