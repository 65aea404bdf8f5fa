// Stand-in for the host platform: entity of table YFS_ITEM_SHIP_NODE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Item_Ship_NodeDBHome;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Ship_Node extends YFCEntity<YFS_Item_Ship_Node> {

    public static String getTableCode() {
        return "YFS_ITEM_SHIP_NODE";
    }

    public static YFS_Item_Ship_Node newInstance(YFCDBContext ctx) {
        YFS_Item_Ship_Node e = (YFS_Item_Ship_Node) YFS_Item_Ship_NodeDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getActive_Flag() {
        return getStringValue("ACTIVE_FLAG");
    }

    public void setActive_Flag(String value) {
        setValue("ACTIVE_FLAG", value);
    }

    public YDate getEffective_End_Date() {
        return getDateValue("EFFECTIVE_END_DATE");
    }

    public void setEffective_End_Date(YDate value) {
        setValue("EFFECTIVE_END_DATE", value);
    }

    public YDate getEffective_Start_Date() {
        return getDateValue("EFFECTIVE_START_DATE");
    }

    public void setEffective_Start_Date(YDate value) {
        setValue("EFFECTIVE_START_DATE", value);
    }

    public String getExternal_Inv_Org() {
        return getStringValue("EXTERNAL_INV_ORG");
    }

    public void setExternal_Inv_Org(String value) {
        setValue("EXTERNAL_INV_ORG", value);
    }

    public String getInventorytype() {
        return getStringValue("INVENTORYTYPE");
    }

    public void setInventorytype(String value) {
        setValue("INVENTORYTYPE", value);
    }

    public String getItem_Id() {
        return getStringValue("ITEM_ID");
    }

    public void setItem_Id(String value) {
        setValue("ITEM_ID", value);
    }

    public String getItem_Type() {
        return getStringValue("ITEM_TYPE");
    }

    public void setItem_Type(String value) {
        setValue("ITEM_TYPE", value);
    }

    public String getOwner_Key() {
        return getStringValue("OWNER_KEY");
    }

    public void setOwner_Key(String value) {
        setValue("OWNER_KEY", value);
    }

    public double getPriority() {
        return getDoubleValue("PRIORITY");
    }

    public void setPriority(double value) {
        setValue("PRIORITY", value);
    }

    public String getShipnode_Key() {
        return getStringValue("SHIPNODE_KEY");
    }

    public void setShipnode_Key(String value) {
        setValue("SHIPNODE_KEY", value);
    }

    public String getSource_From_Organization() {
        return getStringValue("SOURCE_FROM_ORGANIZATION");
    }

    public void setSource_From_Organization(String value) {
        setValue("SOURCE_FROM_ORGANIZATION", value);
    }
}
