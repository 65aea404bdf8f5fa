package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;

import java.util.Comparator;

/**
 * This class implements the logic used to compare two fefo supply entries,
 * which is then used to process supplies in the order of FEFO (first expiry first out)
 */
public class INVSupplyFEFOComparator implements Comparator
{
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Object arg1, Object arg2)
    {
        YFS_Inventory_Supply oSupply1 = (YFS_Inventory_Supply)arg1;
        YFS_Inventory_Supply oSupply2 = (YFS_Inventory_Supply)arg2;
        
        // Sorting is by ascending FEFO key. Both arguments must be YFS_Inventory_Supply, or the
        // cast throws ClassCastException. A null key throws NullPointerException.
        return(oSupply1.getFEFOCompareToKey().compareTo(oSupply2.getFEFOCompareToKey()));
    }
}
