/*
 * Subclass of the additional inventory supply entity that adds no behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;

public class YFS_Inventory_Supply_AddnlImpl extends YFS_Inventory_Supply_Addnl
{

}
