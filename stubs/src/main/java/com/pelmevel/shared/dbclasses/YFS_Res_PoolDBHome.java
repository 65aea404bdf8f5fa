// Stand-in for the host platform: home of table YFS_RES_POOL.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_PoolDBHome extends YFCEntityDBHome<YFS_Res_Pool, YFS_Res_Pool> {

    private static final YFS_Res_PoolDBHome instance = new YFS_Res_PoolDBHome();

    public static YFS_Res_PoolDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_PoolDBHome() {
        super("YFS_RES_POOL", new String[] { "RESOURCE_POOL_KEY" }, YFS_Res_Pool.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_PoolImpl"));
        setXMLName("NODE_KEY", "Node");
        setXMLName("CAPACITY_UOM", "CapacityUnitOfMeasure");
        setUniqueKeyColumns("NODE_KEY", "CAPACITY_ORGANIZATION_CODE", "RESOURCE_POOL_ID");
    }
}
