// Stand-in for the host platform: home of table YFS_INVENTORY_RECEIPT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Receipt;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_ReceiptDBHome extends YFCEntityDBHome<YFS_Inventory_Receipt, YFS_Inventory_Receipt> {

    private static final YFS_Inventory_ReceiptDBHome instance = new YFS_Inventory_ReceiptDBHome();

    public static YFS_Inventory_ReceiptDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_ReceiptDBHome() {
        super("YFS_INVENTORY_RECEIPT", new String[] { "INVENTORY_RECEIPT_KEY" }, YFS_Inventory_Receipt.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_ReceiptImpl"));
    }
}
