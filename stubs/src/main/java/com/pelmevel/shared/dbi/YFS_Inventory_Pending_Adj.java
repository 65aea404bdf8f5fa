// Stand-in for the host platform: entity of table YFS_INVENTORY_PENDING_ADJ.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Pending_AdjDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Pending_Adj extends YFCEntity<YFS_Inventory_Pending_Adj> {

    public static String getTableCode() {
        return "YFS_INVENTORY_PENDING_ADJ";
    }

    public static YFS_Inventory_Pending_Adj newInstance(YFCDBContext ctx) {
        YFS_Inventory_Pending_Adj e = (YFS_Inventory_Pending_Adj) YFS_Inventory_Pending_AdjDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAccount_No() {
        return getStringValue("ACCOUNT_NO");
    }

    public void setAccount_No(String value) {
        setValue("ACCOUNT_NO", value);
    }

    public YDate getAdjustment_Date() {
        return getDateValue("ADJUSTMENT_DATE");
    }

    public void setAdjustment_Date(YDate value) {
        setValue("ADJUSTMENT_DATE", value);
    }

    public String getAdjustment_Type() {
        return getStringValue("ADJUSTMENT_TYPE");
    }

    public void setAdjustment_Type(String value) {
        setValue("ADJUSTMENT_TYPE", value);
    }

    public String getCurrency() {
        return getStringValue("CURRENCY");
    }

    public void setCurrency(String value) {
        setValue("CURRENCY", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Pending_Adj_Key() {
        return getStringValue("INVENTORY_PENDING_ADJ_KEY");
    }

    public void setInventory_Pending_Adj_Key(String value) {
        setValue("INVENTORY_PENDING_ADJ_KEY", value);
    }

    public String getPosted_Key() {
        return getStringValue("POSTED_KEY");
    }

    public void setPosted_Key(String value) {
        setValue("POSTED_KEY", value);
    }

    public String getPosted_Table_Name() {
        return getStringValue("POSTED_TABLE_NAME");
    }

    public void setPosted_Table_Name(String value) {
        setValue("POSTED_TABLE_NAME", value);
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

    public String getStatus() {
        return getStringValue("STATUS");
    }

    public void setStatus(String value) {
        setValue("STATUS", value);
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

    public double getUnit_Cost() {
        return getDoubleValue("UNIT_COST");
    }

    public void setUnit_Cost(double value) {
        setValue("UNIT_COST", value);
    }
}
