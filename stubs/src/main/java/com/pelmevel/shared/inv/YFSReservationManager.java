// Stand-in for the host platform: the inventory reservation manager interface.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.ycp.YFSContext;
import java.util.List;
import java.util.Map;

public interface YFSReservationManager {
    void getReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, List InvReservationList);
    void updateReservation(YFSContext oEnv, YFS_Inventory_Reservation oAdjustReservation, double dChangeQty, boolean bIgnoreReservationDate, boolean bIgnorePAD, YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData);
    void putRsrvDataToMapOrRaiseEvent(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Reservation oRsrv, double dChangeQty, Map rsrvPublishData);
    YFS_INVENTORY_MAIN_STRUCT getInventoryReservation(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean ignorePAD);
    void reserveItemInventoryForOrderCreate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv);
    void reserveItemInventory(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, Map rsrvPublishData, boolean bConsiderInvNodeCtrlPassedInInxml);
    void reserveKitItemInventoryForOrderCreate(YFSContext oEnv, List colKitItem, YFS_INVENTORY_MAIN_STRUCT oParentInv);
    void cancelReservation(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv);
}
