// Stand-in for the host platform: entity of table YFS_INVENTORY_CONSIDERATIONS.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ConsiderationsBase;

public class YFS_Inventory_Considerations extends YFS_Inventory_ConsiderationsBase {
}
