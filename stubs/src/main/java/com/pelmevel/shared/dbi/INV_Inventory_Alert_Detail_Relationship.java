// Stand-in for the host platform: entity of table INV_ALERT_DTL_RELATIONSHIP.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class INV_Inventory_Alert_Detail_Relationship extends YFCEntity<INV_Inventory_Alert_Detail_Relationship> {

    public static String getTableCode() {
        return "INV_ALERT_DTL_RELATIONSHIP";
    }
}
