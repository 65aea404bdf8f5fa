/*
 * Subclass of the inventory shipment entity that adds no behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;

public class YFS_Inventory_ShipmentImpl extends YFS_Inventory_Shipment
{

}
