// Stand-in for the host platform: entity of table YFS_INVENTORY_NODE_CONTROL.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Node_Control extends YFCEntity<YFS_Inventory_Node_Control> {

    public static String getTableCode() {
        return "YFS_INVENTORY_NODE_CONTROL";
    }

    public static YFS_Inventory_Node_Control newInstance(YFCDBContext ctx) {
        YFS_Inventory_Node_Control e = (YFS_Inventory_Node_Control) YFS_Inventory_Node_ControlDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public YTimestamp getInv_Picture_Incorrect_Till_Date() {
        return getTimestampValue("INV_PIC_INCORRECT_TILL_DATE");
    }

    public void setInv_Picture_Incorrect_Till_Date(YTimestamp value) {
        setValue("INV_PIC_INCORRECT_TILL_DATE", value);
    }

    public String getInventory_Node_Control_Key() {
        return getStringValue("INVENTORY_NODE_CONTROL_KEY");
    }

    public void setInventory_Node_Control_Key(String value) {
        setValue("INVENTORY_NODE_CONTROL_KEY", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getNode_Control_Type() {
        return getStringValue("NODE_CONTROL_TYPE");
    }

    public void setNode_Control_Type(String value) {
        setValue("NODE_CONTROL_TYPE", value);
    }

    public String getNode_Key() {
        return getStringValue("NODE_KEY");
    }

    public void setNode_Key(String value) {
        setValue("NODE_KEY", value);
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

    public YTimestamp getStart_Date() {
        return getTimestampValue("START_DATE");
    }

    public void setStart_Date(YTimestamp value) {
        setValue("START_DATE", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    // Implemented by the project's YFS_Inventory_Node_ControlImpl, which the home creates for every row.
    public boolean getInventoryPictureCorrect() {
        throw new UnsupportedOperationException("YFS_Inventory_Node_ControlImpl provides getInventoryPictureCorrect");
    }

    public boolean getInventoryPictureCorrectForAllItemsAtNode() {
        throw new UnsupportedOperationException("YFS_Inventory_Node_ControlImpl provides getInventoryPictureCorrectForAllItemsAtNode");
    }

    public void setInventoryPictureCorrect(boolean bVal) {
        throw new UnsupportedOperationException("YFS_Inventory_Node_ControlImpl provides setInventoryPictureCorrect");
    }
}
