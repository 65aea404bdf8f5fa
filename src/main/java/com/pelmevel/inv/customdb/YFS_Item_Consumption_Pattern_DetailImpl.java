/*
 * Subclass of the consumption pattern detail entity that adds no behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Item_Consumption_Pattern_Detail;

public class YFS_Item_Consumption_Pattern_DetailImpl extends YFS_Item_Consumption_Pattern_Detail
{

}
