/*
 * Capacity lock database object that adds nothing beyond the inherited YFS_Res_Pool_Capacity_Lock.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Capacity_Lock;

public class YFS_Res_Pool_Capacity_LockImpl extends YFS_Res_Pool_Capacity_Lock
{
    public YFS_Res_Pool_Capacity_LockImpl()
    {
    }



}
