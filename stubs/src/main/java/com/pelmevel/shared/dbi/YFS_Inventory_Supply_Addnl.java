// Stand-in for the host platform: entity of table YFS_INVENTORY_SUPPLY_ADDNL.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Supply_Addnl extends YFCEntity<YFS_Inventory_Supply_Addnl> {

    public static String getTableCode() {
        return "YFS_INVENTORY_SUPPLY_ADDNL";
    }

    public static YFS_Inventory_Supply_Addnl newInstance(YFCDBContext ctx) {
        YFS_Inventory_Supply_Addnl e = (YFS_Inventory_Supply_Addnl) YFS_Inventory_Supply_AddnlDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAvailability_Type() {
        return getStringValue("AVAILABILITY_TYPE");
    }

    public void setAvailability_Type(String value) {
        setValue("AVAILABILITY_TYPE", value);
    }

    public YFCDate getEta() {
        return getYFCDateValue("ETA");
    }

    public void setEta(YDate value) {
        setValue("ETA", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Supply_Addnl_Key() {
        return getStringValue("INVENTORY_SUPPLY_ADDNL_KEY");
    }

    public void setInventory_Supply_Addnl_Key(String value) {
        setValue("INVENTORY_SUPPLY_ADDNL_KEY", value);
    }

    public String getInventory_Tag_Key() {
        return getStringValue("INVENTORY_TAG_KEY");
    }

    public void setInventory_Tag_Key(String value) {
        setValue("INVENTORY_TAG_KEY", value);
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }

    public double getQuantity() {
        return getDoubleValue("QUANTITY");
    }

    public void setQuantity(double value) {
        setValue("QUANTITY", value);
    }

    public String getSegment() {
        return getStringValue("SEGMENT");
    }

    public void setSegment(String value) {
        setValue("SEGMENT", value);
    }

    public String getSegment_Type() {
        return getStringValue("SEGMENT_TYPE");
    }

    public void setSegment_Type(String value) {
        setValue("SEGMENT_TYPE", value);
    }

    public YFCDate getShip_By_Date() {
        return getYFCDateValue("SHIP_BY_DATE");
    }

    public void setShip_By_Date(YDate value) {
        setValue("SHIP_BY_DATE", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    public String getSupply_Line_Reference() {
        return getStringValue("SUPPLY_LINE_REFERENCE");
    }

    public void setSupply_Line_Reference(String value) {
        setValue("SUPPLY_LINE_REFERENCE", value);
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

    public String getSupply_Type() {
        return getStringValue("SUPPLY_TYPE");
    }

    public void setSupply_Type(String value) {
        setValue("SUPPLY_TYPE", value);
    }

    public String getTag_Number() {
        return getStringValue("TAG_NUMBER");
    }

    public void setTag_Number(String value) {
        setValue("TAG_NUMBER", value);
    }
}
