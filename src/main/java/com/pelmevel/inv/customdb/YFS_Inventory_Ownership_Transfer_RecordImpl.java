/*
 * Inventory ownership transfer record that adds nothing to its base class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;

public class YFS_Inventory_Ownership_Transfer_RecordImpl extends YFS_Inventory_Ownership_Transfer_Record
{
}
