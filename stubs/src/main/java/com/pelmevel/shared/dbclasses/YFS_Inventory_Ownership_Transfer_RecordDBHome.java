// Stand-in for the host platform: home of table YFS_INV_OWN_TRANSFER_RCD.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_Ownership_Transfer_RecordDBHome extends YFCEntityDBHome<YFS_Inventory_Ownership_Transfer_Record, YFS_Inventory_Ownership_Transfer_Record> {

    private static final YFS_Inventory_Ownership_Transfer_RecordDBHome instance = new YFS_Inventory_Ownership_Transfer_RecordDBHome();

    public static YFS_Inventory_Ownership_Transfer_RecordDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_Ownership_Transfer_RecordDBHome() {
        super("YFS_INV_OWN_TRANSFER_RCD", new String[] { "INV_OWN_TRANSFER_RCD_KEY" }, YFS_Inventory_Ownership_Transfer_Record.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_Ownership_Transfer_RecordImpl"));
        setXMLName("INV_OWN_TRANSFER_RCD_KEY", "InventoryOwnerTransferRecordKey");
        setXMLName("NODE_KEY", "Node");
    }
}
