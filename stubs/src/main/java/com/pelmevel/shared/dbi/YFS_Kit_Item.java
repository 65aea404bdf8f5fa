// Stand-in for the host platform: entity of table YFS_KIT_ITEM.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Kit_Item extends YFCEntity<YFS_Kit_Item> {

    public static String getTableCode() {
        return "YFS_KIT_ITEM";
    }

    public String getComponent_Item_Key() {
        return getStringValue("COMPONENT_ITEM_KEY");
    }

    public void setComponent_Item_Key(String value) {
        setValue("COMPONENT_ITEM_KEY", value);
    }

    public double getKit_Quantity() {
        return getDoubleValue("KIT_QUANTITY");
    }

    public void setKit_Quantity(double value) {
        setValue("KIT_QUANTITY", value);
    }

    public String getUom() {
        return getStringValue("UOM");
    }

    public void setUom(String value) {
        setValue("UOM", value);
    }

    // The component's item id, read from the component item.
    public String getItemID() {
        YFS_Item oItem = getComponent_Item_Key() == null ? null : YFS_ItemDBHome.getInstance().selectWithPK(getDBContext(), getComponent_Item_Key());
        return oItem == null ? null : oItem.getItem_Id();
    }
}
