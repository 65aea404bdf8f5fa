// Stand-in for the host platform: home of table YFS_INVENTORY_SHIPMENT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Shipment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_ShipmentDBHome extends YFCEntityDBHome<YFS_Inventory_Shipment, YFS_Inventory_Shipment> {

    private static final YFS_Inventory_ShipmentDBHome instance = new YFS_Inventory_ShipmentDBHome();

    public static YFS_Inventory_ShipmentDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_ShipmentDBHome() {
        super("YFS_INVENTORY_SHIPMENT", new String[] { "INVENTORY_SHIPMENT_KEY" }, YFS_Inventory_Shipment.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_ShipmentImpl"));
    }
}
