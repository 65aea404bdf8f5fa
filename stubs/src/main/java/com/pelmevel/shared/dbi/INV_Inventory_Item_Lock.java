// Stand-in for the host platform: entity of table INV_INVENTORY_ITEM_LOCK.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCException;

import java.util.concurrent.Callable;

public class INV_Inventory_Item_Lock extends YFCEntity<INV_Inventory_Item_Lock> {
    /** The module's job that hands a write of a lock row to its lock manager (the platform's configuration). */
    static final String LOCK_JOB_CLASS = "com.pelmevel.inv.business.inventory.hotsku.INVInventoryItemLockJob";

    public static String getTableCode() {
        return "INV_INVENTORY_ITEM_LOCK";
    }

    public static INV_Inventory_Item_Lock newInstance() {
        return (INV_Inventory_Item_Lock) INV_Inventory_Item_LockDBHome.getInstance().newEntity();
    }

    public static INV_Inventory_Item_Lock newInstance(YFCDBContext ctx) {
        INV_Inventory_Item_Lock e = (INV_Inventory_Item_Lock) INV_Inventory_Item_LockDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getDemand_Type() {
        return getStringValue("DEMAND_TYPE");
    }

    public void setDemand_Type(String value) {
        setValue("DEMAND_TYPE", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Item_Lock_Key() {
        return getStringValue("INVENTORY_ITEM_LOCK_KEY");
    }

    public void setInventory_Item_Lock_Key(String value) {
        setValue("INVENTORY_ITEM_LOCK_KEY", value);
    }

    public String getPurpose() {
        return getStringValue("PURPOSE");
    }

    public void setPurpose(String value) {
        setValue("PURPOSE", value);
    }

    public String getShip_Node() {
        return getStringValue("SHIP_NODE");
    }

    public void setShip_Node(String value) {
        setValue("SHIP_NODE", value);
    }

    // Implemented by the project's INV_Inventory_Item_LockImpl, which the home creates for every row.
    public void setInvenotryLockManagerOverride(boolean override) {
        throw new UnsupportedOperationException("INV_Inventory_Item_LockImpl provides setInvenotryLockManagerOverride");
    }

    protected boolean isInventoryLockManagerOverridden() {
        throw new UnsupportedOperationException("INV_Inventory_Item_LockImpl provides isInventoryLockManagerOverridden");
    }

    /** Inserts, updates and deletes go through the lock manager's job, unless the manager itself writes the row. */
    public void insert() {
        if (isInventoryLockManagerOverridden()) {
            super.insert();
        } else {
            getDBHomeInstance().generateKey(getDBContext(), this);
            callLockJob("Insert");
        }
    }

    public void update() {
        if (isInventoryLockManagerOverridden()) {
            super.update();
        } else {
            callLockJob("Update");
        }
    }

    public void delete() {
        if (isInventoryLockManagerOverridden()) {
            super.delete();
        } else {
            callLockJob("Delete");
        }
    }

    private void callLockJob(String action) {
        try {
            ((Callable<?>) Class.forName(LOCK_JOB_CLASS).getConstructor(INV_Inventory_Item_Lock.class, String.class)
                .newInstance(this, action)).call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new YFCException(e);
        }
    }
}
