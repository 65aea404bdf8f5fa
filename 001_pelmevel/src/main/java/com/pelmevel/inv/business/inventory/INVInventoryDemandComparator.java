package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Comparator;

/**
 * Orders demands by ship date ascending, then by inventory tag key descending.
 */
public class INVInventoryDemandComparator implements Comparator {

    public INVInventoryDemandComparator() {
       
    }

    /**
     * Overrides the compare method of the comparator
     *
     * @param arg1  an instance of YFS_Inventory_Demand
     * @param arg2  another instance of YFS_Inventory_Demand to be compared with arg1
     * @return an integer specifying the comparison result
     */
    @Override
    public int compare(Object arg1, Object arg2){
        YFS_Inventory_Demand oDemand1 = (YFS_Inventory_Demand) arg1;
        YFS_Inventory_Demand oDemand2 = (YFS_Inventory_Demand) arg2;

        // Dates are formatted to APP_FORMAT strings and compared as text, which assumes that
        // format sorts in time order.
        String s1 = YFCCommon.getFormattedTimeStamp(YFCCommon.APP_FORMAT, oDemand1.getDemand_Ship_Date());
        String s2 = YFCCommon.getFormattedTimeStamp(YFCCommon.APP_FORMAT, oDemand2.getDemand_Ship_Date());

        //compare the ship dates of demand objects
        if(YFCCommon.compareStrings(s1, s2) < 0){
            return -1;
        }
        else if(YFCCommon.compareStrings(s1, s2) == 0){
            // same ship date: order by inventory tag key, descending
            if(YFCCommon.compareStrings(oDemand1.getInventory_Tag_Key(), oDemand2.getInventory_Tag_Key()) < 0){
                // The reversed return values make tag keys sort in descending order within the
                // same ship date.
                return 1;
            }
            else if(YFCCommon.compareStrings(oDemand1.getInventory_Tag_Key(), oDemand2.getInventory_Tag_Key()) == 0 ){
                return 0;
            }
            else {
                return -1;
            }
        }
        else {
            return 1;
        }
    }
}
