/*
 * Empty subclass of the additional demand record that adds no behaviour.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Addnl;

public class YFS_Inventory_Demand_AddnlImpl extends YFS_Inventory_Demand_Addnl
{
}
