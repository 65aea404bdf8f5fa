// Stand-in for the host platform: entity of table YFS_INVENTORY_DEMAND_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand_Type;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YFS_Inventory_Demand_TypeBase extends YFCEntity<YFS_Inventory_Demand_Type> {

    public static String getTableCode() {
        return "YFS_INVENTORY_DEMAND_TYPE";
    }

    public static YFS_Inventory_Demand_Type newInstance(YFCDBContext ctx) {
        YFS_Inventory_Demand_Type e = (YFS_Inventory_Demand_Type) YFS_Inventory_Demand_TypeDBHome.getInstance().newEntity();
        e.setDBContext(ctx);
        return e;
    }

    public String getAllocated_Demand() {
        return getStringValue("ALLOCATED_DEMAND");
    }

    public void setAllocated_Demand(String value) {
        setValue("ALLOCATED_DEMAND", value);
    }

    public String getCommunicated_Demand() {
        return getStringValue("COMMUNICATED_DEMAND");
    }

    public void setCommunicated_Demand(String value) {
        setValue("COMMUNICATED_DEMAND", value);
    }

    public String getDemand_Type() {
        return getStringValue("DEMAND_TYPE");
    }

    public void setDemand_Type(String value) {
        setValue("DEMAND_TYPE", value);
    }

    public String getInventory_Demand_Type_Key() {
        return getStringValue("INVENTORY_DEMAND_TYPE_KEY");
    }

    public void setInventory_Demand_Type_Key(String value) {
        setValue("INVENTORY_DEMAND_TYPE_KEY", value);
    }

    public int getPriority() {
        return getIntValue("PRIORITY");
    }

    public void setPriority(int value) {
        setValue("PRIORITY", value);
    }

    public String getPromised_Demand() {
        return getStringValue("PROMISED_DEMAND");
    }

    public void setPromised_Demand(String value) {
        setValue("PROMISED_DEMAND", value);
    }
}
