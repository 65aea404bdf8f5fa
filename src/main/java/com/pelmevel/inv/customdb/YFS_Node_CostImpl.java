/*
 * Node cost database object that adds nothing beyond the inherited YFS_Node_Cost.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Node_Cost;

public class YFS_Node_CostImpl extends YFS_Node_Cost
{
    public YFS_Node_CostImpl()
    {

    }


}
