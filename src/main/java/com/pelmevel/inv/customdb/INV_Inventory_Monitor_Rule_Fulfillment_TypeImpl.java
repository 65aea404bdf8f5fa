/*
 * Subclasses the monitor rule fulfillment type entity without adding or overriding behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.INV_Inventory_Monitor_Rule_Fulfillment_Type;

public class INV_Inventory_Monitor_Rule_Fulfillment_TypeImpl extends INV_Inventory_Monitor_Rule_Fulfillment_Type {

}
