// Stand-in for the host platform: home of table YFS_INVENTORY_PENDING_ADJ.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Pending_Adj;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Pending_AdjDBHome extends YFCEntityDBHome<YFS_Inventory_Pending_Adj, YFS_Inventory_Pending_Adj> {

    private static final YFS_Inventory_Pending_AdjDBHome instance = new YFS_Inventory_Pending_AdjDBHome();

    public static YFS_Inventory_Pending_AdjDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Pending_AdjDBHome() {
        super("YFS_INVENTORY_PENDING_ADJ", new String[] { "INVENTORY_PENDING_ADJ_KEY" }, YFS_Inventory_Pending_Adj.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Pending_AdjImpl"));
    }
}
