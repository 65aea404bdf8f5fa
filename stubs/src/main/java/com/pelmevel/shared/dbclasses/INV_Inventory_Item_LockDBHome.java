// Stand-in for the host platform: home of table INV_INVENTORY_ITEM_LOCK.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.INV_Inventory_Item_Lock;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class INV_Inventory_Item_LockDBHome extends YFCEntityDBHome<INV_Inventory_Item_Lock, INV_Inventory_Item_Lock> {

    private static final INV_Inventory_Item_LockDBHome instance = new INV_Inventory_Item_LockDBHome();

    public static INV_Inventory_Item_LockDBHome getInstance() {
        return instance;
    }

    protected INV_Inventory_Item_LockDBHome() {
        super("INV_INVENTORY_ITEM_LOCK", new String[] { "INVENTORY_ITEM_LOCK_KEY" }, INV_Inventory_Item_Lock.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.INV_Inventory_Item_LockImpl"));
    }
}
