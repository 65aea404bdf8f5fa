// Stand-in for the host platform: entity of table YFS_INVENTORY_DEMAND_ADDNL.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Demand_AddnlDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Demand_Addnl extends YFCEntity<YFS_Inventory_Demand_Addnl> {

    public static String getTableCode() {
        return "YFS_INVENTORY_DEMAND_ADDNL";
    }

    public static YFS_Inventory_Demand_Addnl newInstance(YFCDBContext ctx) {
        YFS_Inventory_Demand_Addnl e = (YFS_Inventory_Demand_Addnl) YFS_Inventory_Demand_AddnlDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YFCDate getDemand_Cancel_Date() {
        return getYFCDateValue("DEMAND_CANCEL_DATE");
    }

    public void setDemand_Cancel_Date(YDate value) {
        setValue("DEMAND_CANCEL_DATE", value);
    }

    public String getDemand_Reference() {
        return getStringValue("DEMAND_REFERENCE");
    }

    public void setDemand_Reference(String value) {
        setValue("DEMAND_REFERENCE", value);
    }

    public String getDemand_Reference_Type() {
        return getStringValue("DEMAND_REFERENCE_TYPE");
    }

    public void setDemand_Reference_Type(String value) {
        setValue("DEMAND_REFERENCE_TYPE", value);
    }

    public YFCDate getDemand_Ship_Date() {
        return getYFCDateValue("DEMAND_SHIP_DATE");
    }

    public void setDemand_Ship_Date(YDate value) {
        setValue("DEMAND_SHIP_DATE", value);
    }

    public String getDemand_Type() {
        return getStringValue("DEMAND_TYPE");
    }

    public void setDemand_Type(String value) {
        setValue("DEMAND_TYPE", value);
    }

    public String getInventory_Demand_Addnl_Key() {
        return getStringValue("INVENTORY_DEMAND_ADDNL_KEY");
    }

    public void setInventory_Demand_Addnl_Key(String value) {
        setValue("INVENTORY_DEMAND_ADDNL_KEY", value);
    }

    public String getInventory_Item_Key() {
        return getStringValue("INVENTORY_ITEM_KEY");
    }

    public void setInventory_Item_Key(String value) {
        setValue("INVENTORY_ITEM_KEY", value);
    }

    public String getInventory_Tag_Key() {
        return getStringValue("INVENTORY_TAG_KEY");
    }

    public void setInventory_Tag_Key(String value) {
        setValue("INVENTORY_TAG_KEY", value);
    }

    public YDate getMin_Ship_By_Date() {
        return getDateValue("MIN_SHIP_BY_DATE");
    }

    public void setMin_Ship_By_Date(YDate value) {
        setValue("MIN_SHIP_BY_DATE", value);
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

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }
}
