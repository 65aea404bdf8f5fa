// Stand-in for the host platform: home of table YFS_RES_POOL_CAPCTY_OVERRIDE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Res_Pool_Capcty_Override;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Res_Pool_Capcty_OverrideDBHome extends YFCEntityDBHome<YFS_Res_Pool_Capcty_Override, YFS_Res_Pool_Capcty_Override> {

    private static final YFS_Res_Pool_Capcty_OverrideDBHome instance = new YFS_Res_Pool_Capcty_OverrideDBHome();

    public static YFS_Res_Pool_Capcty_OverrideDBHome getInstance() {
        return instance;
    }

    protected YFS_Res_Pool_Capcty_OverrideDBHome() {
        super("YFS_RES_POOL_CAPCTY_OVERRIDE", new String[] { "RES_POOL_CAPCTY_OVERRIDE_KEY" }, YFS_Res_Pool_Capcty_Override.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Res_Pool_Capcty_OverrideImpl"));
        setXMLName("CAPACITY_DATE", "Date");
    }
}
