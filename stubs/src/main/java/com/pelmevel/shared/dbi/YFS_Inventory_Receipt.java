// Stand-in for the host platform: entity of table YFS_INVENTORY_RECEIPT.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ReceiptDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Receipt extends YFCEntity<YFS_Inventory_Receipt> {

    public static String getTableCode() {
        return "YFS_INVENTORY_RECEIPT";
    }

    public static YFS_Inventory_Receipt newInstance(YFCDBContext ctx) {
        YFS_Inventory_Receipt e = (YFS_Inventory_Receipt) YFS_Inventory_ReceiptDBHome.getInstance().newEntity();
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

    public String getCosting_Method() {
        return getStringValue("COSTING_METHOD");
    }

    public void setCosting_Method(String value) {
        setValue("COSTING_METHOD", value);
    }

    public String getCurrency() {
        return getStringValue("CURRENCY");
    }

    public void setCurrency(String value) {
        setValue("CURRENCY", value);
    }

    public YTimestamp getDate_Received() {
        return getTimestampValue("DATE_RECEIVED");
    }

    public void setDate_Received(YDate value) {
        setValue("DATE_RECEIVED", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Receipt_Key() {
        return getStringValue("INVENTORY_RECEIPT_KEY");
    }

    public void setInventory_Receipt_Key(String value) {
        setValue("INVENTORY_RECEIPT_KEY", value);
    }

    public double getInventory_Value() {
        return getDoubleValue("INVENTORY_VALUE");
    }

    public void setInventory_Value(double value) {
        setValue("INVENTORY_VALUE", value);
    }

    public String getLanded_Cost_Factor_Group_Key() {
        return getStringValue("LANDED_COST_FACTOR_GROUP_KEY");
    }

    public void setLanded_Cost_Factor_Group_Key(String value) {
        setValue("LANDED_COST_FACTOR_GROUP_KEY", value);
    }

    public String getOrder_Header_Key() {
        return getStringValue("ORDER_HEADER_KEY");
    }

    public void setOrder_Header_Key(String value) {
        setValue("ORDER_HEADER_KEY", value);
    }

    public String getOrder_Line_Key() {
        return getStringValue("ORDER_LINE_KEY");
    }

    public void setOrder_Line_Key(String value) {
        setValue("ORDER_LINE_KEY", value);
    }

    public double getPosted_Quantity() {
        return getDoubleValue("POSTED_QUANTITY");
    }

    public void setPosted_Quantity(double value) {
        setValue("POSTED_QUANTITY", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }

    public String getReference_1() {
        return getStringValue("REFERENCE_1");
    }

    public void setReference_1(String value) {
        setValue("REFERENCE_1", value);
    }

    public String getReference_2() {
        return getStringValue("REFERENCE_2");
    }

    public void setReference_2(String value) {
        setValue("REFERENCE_2", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    public String getSupply_Reference() {
        return getStringValue("SUPPLY_REFERENCE");
    }

    public void setSupply_Reference(String value) {
        setValue("SUPPLY_REFERENCE", value);
    }

    public String getSupply_Reference_Type() {
        return getStringValue("SUPPLY_REFERENCE_TYPE");
    }

    public void setSupply_Reference_Type(String value) {
        setValue("SUPPLY_REFERENCE_TYPE", value);
    }

    public String getTran_Type() {
        return getStringValue("TRAN_TYPE");
    }

    public void setTran_Type(String value) {
        setValue("TRAN_TYPE", value);
    }

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }
}
