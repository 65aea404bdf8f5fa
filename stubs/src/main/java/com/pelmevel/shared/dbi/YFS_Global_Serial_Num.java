// Stand-in for the host platform: entity of table YFS_GLOBAL_SERIAL_NUM.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Global_Serial_Num extends YFCEntity<YFS_Global_Serial_Num> {

    private YFS_Inventory_Item oInventory_Item;
    private YFS_Inventory_Tag oInventory_Tag;

    public static String getTableCode() {
        return "YFS_GLOBAL_SERIAL_NUM";
    }

    public static YFS_Global_Serial_Num newInstance(YFCDBContext ctx) {
        YFS_Global_Serial_Num e = (YFS_Global_Serial_Num) YFS_Global_Serial_NumDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAt_Node() {
        return getStringValue("AT_NODE");
    }

    public void setAt_Node(String value) {
        setValue("AT_NODE", value);
    }

    public String getGlobal_Serial_Key() {
        return getStringValue("GLOBAL_SERIAL_KEY");
    }

    public void setGlobal_Serial_Key(String value) {
        setValue("GLOBAL_SERIAL_KEY", value);
    }

    public YFS_Inventory_Item getInventory_Item() {
        if (oInventory_Item == null && getStringValue("INVENTORY_ITEM_KEY") != null) {
            oInventory_Item = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_ITEM_KEY"));
        }
        return oInventory_Item;
    }

    public void setInventory_Item(YFS_Inventory_Item value) {
        oInventory_Item = value;
    }

    public boolean isInventory_ItemLoaded() {
        return oInventory_Item != null;
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public YFS_Inventory_Tag getInventory_Tag() {
        if (oInventory_Tag == null && getStringValue("INVENTORY_TAG_KEY") != null) {
            oInventory_Tag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_TAG_KEY"));
        }
        return oInventory_Tag;
    }

    public void setInventory_Tag(YFS_Inventory_Tag value) {
        oInventory_Tag = value;
    }

    public boolean isInventory_TagLoaded() {
        return oInventory_Tag != null;
    }

    public String getSerial_No() {
        return getStringValue("SERIAL_NO");
    }

    public void setSerial_No(String value) {
        setValue("SERIAL_NO", value);
    }
}
