// Stand-in for the host platform: home of table INV_MONITOR_RULE_DELIVERY_METHOD.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.INV_Monitor_Rule_Delivery_Method;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class INV_Monitor_Rule_Delivery_MethodDBHome extends YFCEntityDBHome<INV_Monitor_Rule_Delivery_Method, INV_Monitor_Rule_Delivery_Method> {

    private static final INV_Monitor_Rule_Delivery_MethodDBHome instance = new INV_Monitor_Rule_Delivery_MethodDBHome();

    public static INV_Monitor_Rule_Delivery_MethodDBHome getInstance() {
        return instance;
    }

    protected INV_Monitor_Rule_Delivery_MethodDBHome() {
        super("INV_MONITOR_RULE_DELIVERY_METHOD", new String[] { "MONITOR_RULE_DELIVERY_METHOD_KEY" }, INV_Monitor_Rule_Delivery_Method.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.INV_Monitor_Rule_Delivery_MethodImpl"));
    }
}
