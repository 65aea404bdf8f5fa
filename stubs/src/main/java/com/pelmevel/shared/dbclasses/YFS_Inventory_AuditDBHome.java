// Stand-in for the host platform: home of table YFS_INVENTORY_AUDIT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_AuditDBHome extends YFCEntityDBHome<YFS_Inventory_Audit, YFS_Inventory_Audit> {

    private static final YFS_Inventory_AuditDBHome instance = new YFS_Inventory_AuditDBHome();

    public static YFS_Inventory_AuditDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_AuditDBHome() {
        super("YFS_INVENTORY_AUDIT", new String[] { "INVENTORY_AUDIT_KEY" }, YFS_Inventory_Audit.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_AuditImpl"));
        setXMLName("ITEM", "ItemID");
    }
}
