// Stand-in for the host platform: entity of table YFS_INVENTORY_ALERTS.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AlertsBase;

public class YFS_Inventory_Alerts extends YFS_Inventory_AlertsBase {
}
