// Stand-in for the host platform: the reservation details kept for an order line's demand.
package com.pelmevel.shared.inv;

import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

public class INVReservationStruct {
    public YFS_INVENTORY_MAIN_STRUCT oInv;
    public double dQuantity;
    public String sInventoryItemKey;
    public String sItemId;
    public String sProductClass;
    public String sUOM;
    public String sReservationId;
    public String sSegment;
    public String sSegmentType;
    public String sShipNodekey;
    public String sTagNumber;
    public String sInventoryTagKey;
    public String sOwnerKey;
    public String sDemandType;
    public YTimestamp shipDate;
    public YDate tMinShipByDate;
    public YDate tProdAvailDate;
    public YTimestamp reserveExpirationDate;
}
