/*
 * Inventory receipt record that adds nothing to its base class.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;

public class YFS_Inventory_ReceiptImpl extends YFS_Inventory_Receipt
{
}
