// Stand-in for the host platform: the node capacity adjustment data interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.yfc.date.YTimestamp;

public interface INVNodeCapacityAdjustmentStruct {
    String getShipNode();
    YFS_Inventory_Demand getInventoryDemand();
    YFS_INVENTORY_MAIN_STRUCT getInventoryMainStruct();
    String getReservationID();
    YTimestamp getConsumptionDate();
    double getInventoryAdjustmentQuantity();
    String getOrderReleaseKey();
    boolean isPromisingCalledForResourcePool();
    YFS_Inventory_Reservation getInventoryReservation();
    String getOrderLineKey();
    String getOrderHeaderKey();
}
