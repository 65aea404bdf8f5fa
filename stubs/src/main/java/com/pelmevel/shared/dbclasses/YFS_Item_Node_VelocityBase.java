// Stand-in for the host platform: entity of table YFS_ITEM_NODE_VELOCITY.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBValues;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Node_VelocityBase extends YFCEntity<YFS_Item_Node_Velocity> {

    private YFS_Inventory_Item oInventoryItem;

    public static String getTableCode() {
        return "YFS_ITEM_NODE_VELOCITY";
    }

    public static YFS_Item_Node_Velocity newInstance(YFCDBContext ctx) {
        YFS_Item_Node_Velocity e = (YFS_Item_Node_Velocity) YFS_Item_Node_VelocityDBHome.getInstance().newEntity();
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

    public String getItem_Node_Velocity_Key() {
        return getStringValue("ITEM_NODE_VELOCITY_KEY");
    }

    public void setItem_Node_Velocity_Key(String value) {
        setValue("ITEM_NODE_VELOCITY_KEY", value);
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

    public double getQuantity_In_Max_Window() {
        return getDoubleValue("QUANTITY_IN_MAX_WINDOW");
    }

    public void setQuantity_In_Max_Window(double value) {
        setValue("QUANTITY_IN_MAX_WINDOW", value);
    }

    public double getQuantity_In_Min_Window() {
        return getDoubleValue("QUANTITY_IN_MIN_WINDOW");
    }

    public void setQuantity_In_Min_Window(double value) {
        setValue("QUANTITY_IN_MIN_WINDOW", value);
    }

    public String getShip_Node() {
        return getStringValue("SHIP_NODE");
    }

    public void setShip_Node(String value) {
        setValue("SHIP_NODE", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    public YDate getVelocity_Date() {
        return getDateValue("VELOCITY_DATE");
    }

    public void setVelocity_Date(YDate value) {
        setValue("VELOCITY_DATE", YFCDBValues.toYDate(value, false));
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

    // Implemented by the project's YFS_Item_Node_VelocityImpl, which the home creates for every row.
    public void clearCache() {
        throw new UnsupportedOperationException("YFS_Item_Node_VelocityImpl provides clearCache");
    }

    public void performPreInsertOrUpdateRoutine() {
        throw new UnsupportedOperationException("YFS_Item_Node_VelocityImpl provides performPreInsertOrUpdateRoutine");
    }
}
