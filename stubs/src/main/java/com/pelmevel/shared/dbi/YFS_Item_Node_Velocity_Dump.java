// Stand-in for the host platform: entity of table YFS_ITEM_NODE_VELOCITY_DUMP.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_Velocity_DumpDBHome;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Node_Velocity_Dump extends YFCEntity<YFS_Item_Node_Velocity_Dump> {

    private YFS_Inventory_Item oInventoryItem;

    public static String getTableCode() {
        return "YFS_ITEM_NODE_VELOCITY_DUMP";
    }

    public static YFS_Item_Node_Velocity_Dump newInstance(YFCDBContext ctx) {
        YFS_Item_Node_Velocity_Dump e = (YFS_Item_Node_Velocity_Dump) YFS_Item_Node_Velocity_DumpDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getItem_Node_Velocity_Dump_Key() {
        return getStringValue("ITEM_NODE_VELOCITY_DUMP_KEY");
    }

    public void setItem_Node_Velocity_Dump_Key(String value) {
        setValue("ITEM_NODE_VELOCITY_DUMP_KEY", value);
    }

    public double getMin_Window_Peak() {
        return getDoubleValue("MIN_WINDOW_PEAK");
    }

    public void setMin_Window_Peak(double value) {
        setValue("MIN_WINDOW_PEAK", value);
    }

    public double getQuantity_Change() {
        return getDoubleValue("QUANTITY_CHANGE");
    }

    public void setQuantity_Change(double value) {
        setValue("QUANTITY_CHANGE", value);
    }

    public String getServer_Id() {
        return getStringValue("SERVER_ID");
    }

    public void setServer_Id(String value) {
        setValue("SERVER_ID", value);
    }

    public String getShip_Node() {
        return getStringValue("SHIP_NODE");
    }

    public void setShip_Node(String value) {
        setValue("SHIP_NODE", value);
    }

    public YTimestamp getWindow_End() {
        return getTimestampValue("WINDOW_END");
    }

    public void setWindow_End(YTimestamp value) {
        setValue("WINDOW_END", value);
    }

    public YTimestamp getWindow_Start() {
        return getTimestampValue("WINDOW_START");
    }

    public void setWindow_Start(YTimestamp value) {
        setValue("WINDOW_START", value);
    }

    public YFS_Inventory_Item getInventoryItem() {
        if (oInventoryItem == null && getStringValue("INVENTORY_ITEM_KEY") != null) {
            oInventoryItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_ITEM_KEY"));
        }
        return oInventoryItem;
    }

    public void setInventoryItem(YFS_Inventory_Item value) {
        oInventoryItem = value;
    }

    public boolean isInventoryItemLoaded() {
        return oInventoryItem != null;
    }
}
