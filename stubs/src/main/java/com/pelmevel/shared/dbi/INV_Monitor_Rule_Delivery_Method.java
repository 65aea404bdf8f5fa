// Stand-in for the host platform: entity of table INV_MONITOR_RULE_DELIVERY_METHOD.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Monitor_RulesDBHome;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class INV_Monitor_Rule_Delivery_Method extends YFCEntity<INV_Monitor_Rule_Delivery_Method> {

    private YFS_Inventory_Monitor_Rules oInventoryMonitorRules;

    public static String getTableCode() {
        return "INV_MONITOR_RULE_DELIVERY_METHOD";
    }

    public String getDelivery_Method() {
        return getStringValue("DELIVERY_METHOD");
    }

    public void setDelivery_Method(String value) {
        setValue("DELIVERY_METHOD", value);
    }

    public String getInventory_Monitor_Rules_Key() {
        return getStringValue("INVENTORY_MONITOR_RULES_KEY");
    }

    public void setInventory_Monitor_Rules_Key(String value) {
        setValue("INVENTORY_MONITOR_RULES_KEY", value);
    }

    public String getMonitor_Rule_Delivery_Method_Key() {
        return getStringValue("MONITOR_RULE_DELIVERY_METHOD_KEY");
    }

    public void setMonitor_Rule_Delivery_Method_Key(String value) {
        setValue("MONITOR_RULE_DELIVERY_METHOD_KEY", value);
    }

    public YFS_Inventory_Monitor_Rules getInventoryMonitorRules() {
        if (oInventoryMonitorRules == null && getStringValue("INVENTORY_MONITOR_RULES_KEY") != null) {
            oInventoryMonitorRules = YFS_Inventory_Monitor_RulesDBHome.getInstance().selectWithPK(getDBContext(), getStringValue("INVENTORY_MONITOR_RULES_KEY"));
        }
        return oInventoryMonitorRules;
    }

    public void setInventoryMonitorRules(YFS_Inventory_Monitor_Rules value) {
        oInventoryMonitorRules = value;
    }

    public boolean isInventoryMonitorRulesLoaded() {
        return oInventoryMonitorRules != null;
    }
}
