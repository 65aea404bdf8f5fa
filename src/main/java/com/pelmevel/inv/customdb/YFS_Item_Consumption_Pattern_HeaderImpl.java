/*
 * Subclass of the consumption pattern header entity that adds no behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Item_Consumption_Pattern_Header;

public class YFS_Item_Consumption_Pattern_HeaderImpl extends YFS_Item_Consumption_Pattern_Header
{
}
