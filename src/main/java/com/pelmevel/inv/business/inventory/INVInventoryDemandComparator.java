/*
 * Orders inventory demand records by demand ship date, earliest first. Dates are compared as
 * yyyyMMddHHmmss strings, so differences below one second count as equal. Demands whose formatted
 * dates match are then ordered by inventory tag key, largest first.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Comparator;

/**
 * Raw Comparator: both arguments are cast to YFS_Inventory_Demand, so any other type throws
 * ClassCastException.
 */
public class INVInventoryDemandComparator implements Comparator {

    /**
     * @see java.util.Comparator#compare(Object, Object)
     */
    @Override
    public int compare(Object arg1, Object arg2) {
        YFS_Inventory_Demand oDemand1 = (YFS_Inventory_Demand) arg1;
        YFS_Inventory_Demand oDemand2 = (YFS_Inventory_Demand) arg2;

        String s1 = YFCCommon.getFormattedTimeStamp("yyyyMMddHHmmss", oDemand1.getDemand_Ship_Date());
        String s2 = YFCCommon.getFormattedTimeStamp("yyyyMMddHHmmss", oDemand2.getDemand_Ship_Date());

        if (YFCCommon.compareStrings(s1, s2) < 0) {
            return -1;
        } else if (YFCCommon.compareStrings(s1, s2) == 0) {
            // The tie-break runs in descending order: a smaller tag key returns 1, so with tag
            // keys A and B, B sorts first.
            if (YFCCommon.compareStrings(oDemand1.getInventory_Tag_Key(), oDemand2.getInventory_Tag_Key()) < 0) {
                return 1;
            } else if (YFCCommon.compareStrings(oDemand1.getInventory_Tag_Key(), oDemand2.getInventory_Tag_Key()) == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return 1;
        }

    }
}
