// Stand-in for the host platform: home of table YFS_RES_POOL_CAPCTY_CONSMPTN.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Consmptn;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Capcty_ConsmptnDBHome extends YFCEntityDBHome<YFS_Res_Pool_Capcty_Consmptn, YFS_Res_Pool_Capcty_Consmptn> {

    private static final YFS_Res_Pool_Capcty_ConsmptnDBHome instance = new YFS_Res_Pool_Capcty_ConsmptnDBHome();

    public static YFS_Res_Pool_Capcty_ConsmptnDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Capcty_ConsmptnDBHome() {
        super("YFS_RES_POOL_CAPCTY_CONSMPTN", new String[] { "RES_POOL_CAPCTY_CONSMPTN_KEY" }, YFS_Res_Pool_Capcty_Consmptn.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Capcty_ConsmptnImpl"));
        // A consumption of the whole pool has no service resource: its key is NULL.
        setNullable("SERVICE_RESOURCE_KEY");
    }
}
