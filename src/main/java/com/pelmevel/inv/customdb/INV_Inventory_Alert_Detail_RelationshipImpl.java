/*
 * Subclasses the alert detail relationship entity without adding or overriding any behavior.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.INV_Inventory_Alert_Detail_Relationship;

public class INV_Inventory_Alert_Detail_RelationshipImpl extends INV_Inventory_Alert_Detail_Relationship {
}
