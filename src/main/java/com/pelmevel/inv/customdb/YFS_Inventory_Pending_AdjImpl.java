/*
 * Pending inventory adjustment record that adds nothing to its base class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Pending_Adj;

public class YFS_Inventory_Pending_AdjImpl extends YFS_Inventory_Pending_Adj
{
}
