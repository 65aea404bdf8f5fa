// Stand-in for the host platform: entity of table YFS_INVENTORY_SHIPMENT.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ShipmentDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Shipment extends YFCEntity<YFS_Inventory_Shipment> {

    public static String getTableCode() {
        return "YFS_INVENTORY_SHIPMENT";
    }

    public static YFS_Inventory_Shipment newInstance(YFCDBContext ctx) {
        YFS_Inventory_Shipment e = (YFS_Inventory_Shipment) YFS_Inventory_ShipmentDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAccount_No() {
        return getStringValue("ACCOUNT_NO");
    }

    public void setAccount_No(String value) {
        setValue("ACCOUNT_NO", value);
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

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Shipment_Key() {
        return getStringValue("INVENTORY_SHIPMENT_KEY");
    }

    public void setInventory_Shipment_Key(String value) {
        setValue("INVENTORY_SHIPMENT_KEY", value);
    }

    public double getInventory_Value() {
        return getDoubleValue("INVENTORY_VALUE");
    }

    public void setInventory_Value(double value) {
        setValue("INVENTORY_VALUE", value);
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

    public double getPurchase_Price_Variance() {
        return getDoubleValue("PURCHASE_PRICE_VARIANCE");
    }

    public void setPurchase_Price_Variance(double value) {
        setValue("PURCHASE_PRICE_VARIANCE", value);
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

    public YDate getTran_Date() {
        return getDateValue("TRAN_DATE");
    }

    public void setTran_Date(YDate value) {
        setValue("TRAN_DATE", value);
    }

    public String getTran_Key() {
        return getStringValue("TRAN_KEY");
    }

    public void setTran_Key(String value) {
        setValue("TRAN_KEY", value);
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
