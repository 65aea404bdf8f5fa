/*
 * Empty subclass of the demand details record, adding no fields or methods.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;

public class YFS_Inventory_Demand_DtlsImpl extends YFS_Inventory_Demand_Dtls
{
}
