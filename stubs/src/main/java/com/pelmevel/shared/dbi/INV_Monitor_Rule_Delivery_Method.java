// Stand-in for the host platform: entity of table INV_MONITOR_RULE_DELIVERY_METHOD.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class INV_Monitor_Rule_Delivery_Method extends YFCEntity<INV_Monitor_Rule_Delivery_Method> {

    public static String getTableCode() {
        return "INV_MONITOR_RULE_DELIVERY_METHOD";
    }
}
