// Stand-in for the host platform: home of table YFS_INVENTORY_DEMAND_DTLS.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Dtls;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Demand_DtlsDBHome extends YFCEntityDBHome<YFS_Inventory_Demand_Dtls, YFS_Inventory_Demand_Dtls> {

    private static final YFS_Inventory_Demand_DtlsDBHome instance = new YFS_Inventory_Demand_DtlsDBHome();

    public static YFS_Inventory_Demand_DtlsDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Demand_DtlsDBHome() {
        super("YFS_INVENTORY_DEMAND_DTLS", new String[] { "INVENTORY_DEMAND_DTLS_KEY" }, YFS_Inventory_Demand_Dtls.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Demand_DtlsImpl"));
    }
}
