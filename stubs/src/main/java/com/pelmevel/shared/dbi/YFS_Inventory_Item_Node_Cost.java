// Stand-in for the host platform: entity of table YFS_INVENTORY_ITEM_NOD_COST.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Item_Node_CostDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Item_Node_Cost extends YFCEntity<YFS_Inventory_Item_Node_Cost> {

    public static String getTableCode() {
        return "YFS_INVENTORY_ITEM_NOD_COST";
    }

    public static YFS_Inventory_Item_Node_Cost newInstance(YFCDBContext ctx) {
        YFS_Inventory_Item_Node_Cost e = (YFS_Inventory_Item_Node_Cost) YFS_Inventory_Item_Node_CostDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public double getAverage_Cost() {
        return getDoubleValue("AVERAGE_COST");
    }

    public void setAverage_Cost(double value) {
        setValue("AVERAGE_COST", value);
    }

    public String getCost_Currency() {
        return getStringValue("COST_CURRENCY");
    }

    public void setCost_Currency(String value) {
        setValue("COST_CURRENCY", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Item_Node_Cost_Key() {
        return getStringValue("INVENTORY_ITEM_NODE_COST_KEY");
    }

    public void setInventory_Item_Node_Cost_Key(String value) {
        setValue("INVENTORY_ITEM_NODE_COST_KEY", value);
    }

    public double getInventory_Value() {
        return getDoubleValue("INVENTORY_VALUE");
    }

    public void setInventory_Value(double value) {
        setValue("INVENTORY_VALUE", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }
}
