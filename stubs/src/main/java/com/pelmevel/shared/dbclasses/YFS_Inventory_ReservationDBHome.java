// Stand-in for the host platform: home of table YFS_INVENTORY_RESERVATION.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Inventory_ReservationDBHome extends YFCEntityDBHome<YFS_Inventory_Reservation, YFS_Inventory_Reservation> {

    private static final YFS_Inventory_ReservationDBHome instance = new YFS_Inventory_ReservationDBHome();

    public static YFS_Inventory_ReservationDBHome getInstance() {
        return instance;
    }

    protected YFS_Inventory_ReservationDBHome() {
        super("YFS_INVENTORY_RESERVATION", new String[] { "INVENTORY_RESERVATION_KEY" }, YFS_Inventory_Reservation.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Inventory_ReservationImpl"));
        setXMLName("SHIPNODE_KEY", "ShipNode");
    }
}
