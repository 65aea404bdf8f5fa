/*
 * Inherits all behaviour from its superclass and adds none.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inv_Node_Type;

public class YFS_Inv_Node_TypeImpl extends YFS_Inv_Node_Type {
}
