// Stand-in for the host platform: home of table INV_INVENTORY_MONITOR_RULE_FULFILLMENT_TYPE.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.INV_Inventory_Monitor_Rule_Fulfillment_Type;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome extends YFCEntityDBHome<INV_Inventory_Monitor_Rule_Fulfillment_Type, INV_Inventory_Monitor_Rule_Fulfillment_Type> {

    private static final INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome instance = new INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome();

    public static INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome getInstance() {
        return instance;
    }

    protected INV_Inventory_Monitor_Rule_Fulfillment_TypeDBHome() {
        super("INV_INVENTORY_MONITOR_RULE_FULFILLMENT_TYPE", new String[] { "INVENTORY_MONITOR_RULE_FULFILLMENT_TYPE_KEY" }, INV_Inventory_Monitor_Rule_Fulfillment_Type.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.INV_Inventory_Monitor_Rule_Fulfillment_TypeImpl"));
    }
}
