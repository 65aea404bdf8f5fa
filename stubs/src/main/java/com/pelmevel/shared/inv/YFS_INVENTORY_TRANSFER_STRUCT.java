// Stand-in for the host platform: an inventory ownership transfer (the "from" and "to" adjustments).
package com.pelmevel.shared.inv;

public class YFS_INVENTORY_TRANSFER_STRUCT {
    public YFS_INVENTORY_UPDATE_STRUCT stUpdFrom;
    public YFS_INVENTORY_UPDATE_STRUCT stUpdTo;
}
