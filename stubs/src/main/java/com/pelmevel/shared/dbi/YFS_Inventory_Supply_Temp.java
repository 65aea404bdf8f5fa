// Stand-in for the host platform: entity of table YFS_INVENTORY_SUPPLY_TEMP.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Supply_Temp extends YFCEntity<YFS_Inventory_Supply_Temp> {

    private YFS_Inventory_Tag oTag;

    public static String getTableCode() {
        return "YFS_INVENTORY_SUPPLY_TEMP";
    }

    public static YFS_Inventory_Supply_Temp newInstance(YFCDBContext ctx) {
        YFS_Inventory_Supply_Temp e = (YFS_Inventory_Supply_Temp) YFS_Inventory_Supply_TempDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAvailability_Type() {
        return getStringValue("AVAILABILITY_TYPE");
    }

    public void setAvailability_Type(String value) {
        setValue("AVAILABILITY_TYPE", value);
    }

    public YDate getEta() {
        return getDateValue("ETA");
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

    public String getInventory_Supply_Temp_Key() {
        return getStringValue("INVENTORY_SUPPLY_TEMP_KEY");
    }

    public void setInventory_Supply_Temp_Key(String value) {
        setValue("INVENTORY_SUPPLY_TEMP_KEY", value);
    }

    public String getInventory_Tag_Key() {
        return getStringValue("INVENTORY_TAG_KEY");
    }

    public void setInventory_Tag_Key(String value) {
        setValue("INVENTORY_TAG_KEY", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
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

    public YDate getShip_By_Date() {
        return getDateValue("SHIP_BY_DATE");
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

    public YFS_Inventory_Tag getTag() {
        if (oTag == null && getStringValue("INVENTORY_TAG_KEY") != null) {
            oTag = YFS_Inventory_TagDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_TAG_KEY"));
        }
        return oTag;
    }

    public void setTag(YFS_Inventory_Tag value) {
        oTag = value;
    }

    public boolean isTagLoaded() {
        return oTag != null;
    }

    public String getTag_Number() {
        return getStringValue("TAG_NUMBER");
    }

    public void setTag_Number(String value) {
        setValue("TAG_NUMBER", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    public String getYantra_Message_Group_ID() {
        return getStringValue("YANTRA_MESSAGE_GROUP_ID");
    }

    public void setYantra_Message_Group_ID(String value) {
        setValue("YANTRA_MESSAGE_GROUP_ID", value);
    }
}
