// Stand-in for the host platform: home of table YFS_RES_POOL_REGION.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_RegionDBHome extends YFCEntityDBHome<YFS_Res_Pool_Region, YFS_Res_Pool_Region> {

    private static final YFS_Res_Pool_RegionDBHome instance = new YFS_Res_Pool_RegionDBHome();

    public static YFS_Res_Pool_RegionDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_RegionDBHome() {
        super("YFS_RES_POOL_REGION", new String[] { "RES_POOL_REGION_KEY" }, YFS_Res_Pool_Region.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_RegionImpl"));
    }
}
