/*
 * Extends the base selection class without adding or overriding anything.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Status_Inv_Selection;

public class YFS_Status_Inv_SelectionImpl extends YFS_Status_Inv_Selection
{
}
