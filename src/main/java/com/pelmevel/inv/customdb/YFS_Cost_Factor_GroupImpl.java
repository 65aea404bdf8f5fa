/*
 * Inherits all behaviour from its superclass and adds none.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Cost_Factor_Group;

public class YFS_Cost_Factor_GroupImpl extends YFS_Cost_Factor_Group
{
    
}
