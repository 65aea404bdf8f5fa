// Stand-in for the host platform: home of table YFS_RES_POOL_SECONDARY_UOM.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Secondary_Uom;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Secondary_UomDBHome extends YFCEntityDBHome<YFS_Res_Pool_Secondary_Uom, YFS_Res_Pool_Secondary_Uom> {

    private static final YFS_Res_Pool_Secondary_UomDBHome instance = new YFS_Res_Pool_Secondary_UomDBHome();

    public static YFS_Res_Pool_Secondary_UomDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Secondary_UomDBHome() {
        super("YFS_RES_POOL_SECONDARY_UOM", new String[] { "RES_POOL_SECONDARY_UOM_KEY" }, YFS_Res_Pool_Secondary_Uom.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Secondary_UomImpl"));
    }
}
