// Stand-in for the host platform: entity of table YFS_ITEM_CNSPTN_PTTN_DTL.
package com.pelmevel.shared.dbi;

import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Item_Consumption_Pattern_Detail extends YFCEntity<YFS_Item_Consumption_Pattern_Detail> {

    public static String getTableCode() {
        return "YFS_ITEM_CNSPTN_PTTN_DTL";
    }

    public String getConsumable_Inventory_Org() {
        return getStringValue("CONSUMABLE_INVENTORY_ORG");
    }

    public void setConsumable_Inventory_Org(String value) {
        setValue("CONSUMABLE_INVENTORY_ORG", value);
    }

    public double getPercentage_Share() {
        return getDoubleValue("PERCENTAGE_SHARE");
    }

    public void setPercentage_Share(double value) {
        setValue("PERCENTAGE_SHARE", value);
    }
}
