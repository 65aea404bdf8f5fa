// Stand-in for the host platform: home of table YFS_SHIPMENT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Shipment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_ShipmentDBHome extends YFCEntityDBHome<YFS_Shipment, YFS_Shipment> {

    private static final YFS_ShipmentDBHome instance = new YFS_ShipmentDBHome();

    public static YFS_ShipmentDBHome getInstance() {
        return instance;
    }

    protected YFS_ShipmentDBHome() {
        super("YFS_SHIPMENT", new String[] { "SHIPMENT_KEY" }, YFS_Shipment.class);
    }
}
