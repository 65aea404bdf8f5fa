// Stand-in for the host platform: custom home logic of YFS_Inventory_Alerts.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.PLTQueryBuilder;

public interface YFS_Inventory_AlertsCustomDBHome {
    void appendDeliveryMethodToQuery(PLTQueryBuilder query, String deliveryMethod);
}
