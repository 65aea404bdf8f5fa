// Stand-in for the host platform: entity of table YFS_INVENTORY_ITEM.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.INV_Inventory_Item_LockDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.SCIndexedEntityList;
import com.pelmevel.yfc.dblayer.SCIndexedEntityListImpl;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Item extends YFCEntity<YFS_Inventory_Item> {

    public static String getTableCode() {
        return "YFS_INVENTORY_ITEM";
    }

    public static YFS_Inventory_Item newInstance() {
        return (YFS_Inventory_Item) YFS_Inventory_ItemDBHome.getInstance().newEntity();
    }

    public static YFS_Inventory_Item newInstance(YFCDBContext ctx) {
        YFS_Inventory_Item e = (YFS_Inventory_Item) YFS_Inventory_ItemDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public YTimestamp getModifyts() {
        return getTimestampValue("MODIFYTS");
    }

    public void setModifyts(YTimestamp value) {
        setValue("MODIFYTS", value);
    }

    public String getOrganization_Code() {
        return getStringValue("ORGANIZATION_CODE");
    }

    public void setOrganization_Code(String value) {
        setValue("ORGANIZATION_CODE", value);
    }

    public String getProduct_Class() {
        return getStringValue("PRODUCT_CLASS");
    }

    public void setProduct_Class(String value) {
        setValue("PRODUCT_CLASS", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    private SCIndexedEntityList<INV_Inventory_Item_Lock> lInventoryItemLockList;

    public SCIndexedEntityList<INV_Inventory_Item_Lock> getInventoryItemLockList() {
        if (lInventoryItemLockList == null) loadInventoryItemLockList();
        return lInventoryItemLockList;
    }

    public void setInventoryItemLockList(SCIndexedEntityList<INV_Inventory_Item_Lock> list) {
        lInventoryItemLockList = list;
    }

    public void addInventoryItemLock(INV_Inventory_Item_Lock oLock) {
        getInventoryItemLockList().add(oLock);
    }

    // The lock rows of this inventory item.
    protected void loadInventoryItemLockList() {
        PLTQueryBuilder qry = new PLTQueryBuilder(false);
        qry.appendString("INVENTORY_ITEM_KEY", "=", getInventory_Item_Key());
        setInventoryItemLockList(new SCIndexedEntityListImpl<INV_Inventory_Item_Lock>(
                INV_Inventory_Item_LockDBHome.getInstance().listWithWhere(getDBContext(), qry, Integer.MAX_VALUE), null));
    }

    // Implemented by the project's YFS_Inventory_ItemImpl, which the home creates for every row.
    public String getItemIdentifier() {
        throw new UnsupportedOperationException("YFS_Inventory_ItemImpl provides getItemIdentifier");
    }

    public void setIsAlertRaised(boolean b) {
        throw new UnsupportedOperationException("YFS_Inventory_ItemImpl provides setIsAlertRaised");
    }
}
