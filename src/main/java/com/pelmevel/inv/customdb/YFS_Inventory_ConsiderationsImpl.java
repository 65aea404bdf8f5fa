/*
 * Adds nothing to the base inventory considerations record class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Considerations;

public class YFS_Inventory_ConsiderationsImpl extends YFS_Inventory_Considerations {


}
