// Stand-in for the host platform: home of table YFS_RES_POOL_CAPACITY_LOCK.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Capacity_Lock;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Capacity_LockDBHome extends YFCEntityDBHome<YFS_Res_Pool_Capacity_Lock, YFS_Res_Pool_Capacity_Lock> {

    private static final YFS_Res_Pool_Capacity_LockDBHome instance = new YFS_Res_Pool_Capacity_LockDBHome();

    public static YFS_Res_Pool_Capacity_LockDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Capacity_LockDBHome() {
        super("YFS_RES_POOL_CAPACITY_LOCK", new String[] { "RES_POOL_CAPACITY_LOCK_KEY" }, YFS_Res_Pool_Capacity_Lock.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Capacity_LockImpl"));
    }
}
