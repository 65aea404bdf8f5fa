// Stand-in for the host platform: entity of table YFS_INVENTORY_SUPPLY_TYPE.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TypeDBHome;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Supply_Type extends YFCEntity<YFS_Inventory_Supply_Type> {

    public static String getTableCode() {
        return "YFS_INVENTORY_SUPPLY_TYPE";
    }

    public static YFS_Inventory_Supply_Type newInstance(YFCDBContext ctx) {
        YFS_Inventory_Supply_Type e = (YFS_Inventory_Supply_Type) YFS_Inventory_Supply_TypeDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getCosting_Required() {
        return getStringValue("COSTING_REQUIRED");
    }

    public void setCosting_Required(String value) {
        setValue("COSTING_REQUIRED", value);
    }

    public String getInventory_Supply_Type_Key() {
        return getStringValue("INVENTORY_SUPPLY_TYPE_KEY");
    }

    public void setInventory_Supply_Type_Key(String value) {
        setValue("INVENTORY_SUPPLY_TYPE_KEY", value);
    }

    public String getIs_Audit_Enabled() {
        return getStringValue("IS_AUDIT_ENABLED");
    }

    public void setIs_Audit_Enabled(String value) {
        setValue("IS_AUDIT_ENABLED", value);
    }

    public String getOnhand_Supply() {
        return getStringValue("ONHAND_SUPPLY");
    }

    public void setOnhand_Supply(String value) {
        setValue("ONHAND_SUPPLY", value);
    }

    public String getRetain_Reference() {
        return getStringValue("RETAIN_REFERENCE");
    }

    public void setRetain_Reference(String value) {
        setValue("RETAIN_REFERENCE", value);
    }

    public String getSupply_Type() {
        return getStringValue("SUPPLY_TYPE");
    }

    public void setSupply_Type(String value) {
        setValue("SUPPLY_TYPE", value);
    }

    public String getTrigger_Item_Based_Allocation() {
        return getStringValue("TRIGGER_ITEM_BASED_ALLOCATION");
    }

    public void setTrigger_Item_Based_Allocation(String value) {
        setValue("TRIGGER_ITEM_BASED_ALLOCATION", value);
    }
}
