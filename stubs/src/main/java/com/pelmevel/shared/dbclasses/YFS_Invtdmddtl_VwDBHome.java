// Stand-in for the host platform: home of table YFS_INVTDMDDTL_VW.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Invtdmddtl_Vw;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Invtdmddtl_VwDBHome extends YFCEntityDBHome<YFS_Invtdmddtl_Vw, YFS_Invtdmddtl_Vw> {

    private static final YFS_Invtdmddtl_VwDBHome instance = new YFS_Invtdmddtl_VwDBHome();

    public static YFS_Invtdmddtl_VwDBHome getInstance() {
        return instance;
    }

    protected YFS_Invtdmddtl_VwDBHome() {
        super("YFS_INVTDMDDTL_VW", new String[] { "INVENTORY_DEMAND_DTLS_KEY" }, YFS_Invtdmddtl_Vw.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Invtdmddtl_VwImpl"));
    }
}
