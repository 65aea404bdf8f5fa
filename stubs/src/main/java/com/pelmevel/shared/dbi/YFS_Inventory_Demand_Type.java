// Stand-in for the host platform: entity of table YFS_INVENTORY_DEMAND_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_TypeBase;

public class YFS_Inventory_Demand_Type extends YFS_Inventory_Demand_TypeBase {
}
