/*
 * Orders Item elements by item, then product class, then unit of measure. ItemID, ProductClass and
 * UnitOfMeasure are each read, with a missing attribute treated as an empty string. Each is padded
 * to its own width, and the three are joined into one key per element. The two keys are compared
 * as whole strings and the result is reduced to -1, 0 or 1. getInSupplyCollection in the snapshot
 * class sorts a ship node's Item elements with it before it reads or creates their inventory
 * items.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Comparator;

/**
 * Compares Item elements at the Item ID, Product Class and UOM level.
 */

public class YFSProcessAvailabilityInventoryItemComparator implements Comparator
{

	/**
	 * Pad widths for the three compared fields, so that each field of the joined key starts at the
	 * same offset in both keys.
	 */
	static final int SIZE_OF_YFS_ITEM_ID = 40;
    static final int SIZE_OF_YFS_PRODUCT_CLASS = 10;
	static final int SIZE_OF_YFS_UNIT_OF_MEASURE = 40;
	static final int SIZE_OF_YFS_KEY = 24;
	
	
	@Override
	public int compare(Object o1, Object o2) {
  
        // *** Casting the objects to YFCElement
		YFCElement elem1 = (YFCElement) o1 ;
		YFCElement elem2 = (YFCElement) o2 ;
        
        String item1 = elem1.getAttribute("ItemID");
        if(item1==null)item1="";
        item1 = YFCUtils.RPAD(item1,SIZE_OF_YFS_ITEM_ID);
        
        String pc1 = elem1.getAttribute("ProductClass");
        if(pc1==null)pc1="";
        pc1 = YFCUtils.RPAD(pc1,SIZE_OF_YFS_PRODUCT_CLASS);
        
        String uom1 = elem1.getAttribute("UnitOfMeasure");
        if(uom1==null)uom1="";
        uom1 = YFCUtils.RPAD(uom1,SIZE_OF_YFS_UNIT_OF_MEASURE);
        
        String item2 = elem2.getAttribute("ItemID");
        if(item2==null)item2="";
        item2 = YFCUtils.RPAD(item2,SIZE_OF_YFS_ITEM_ID);
        
        String pc2 = elem2.getAttribute("ProductClass");
        if(pc2==null)pc2="";
        pc2 = YFCUtils.RPAD(pc2,SIZE_OF_YFS_PRODUCT_CLASS);
        
        String uom2 = elem2.getAttribute("UnitOfMeasure");
        if(uom2==null)uom2="";
        uom2 = YFCUtils.RPAD(uom2,SIZE_OF_YFS_UNIT_OF_MEASURE);
        
        // Item id decides first, because it sits at the front of the key; product class and unit
        // only break ties.
        String str1 = item1+pc1+uom1;
        
        String str2 = item2+pc2+uom2;
        
            
        // Any negative result maps to -1 and any other non-zero result to 1, so callers only ever
        // see -1, 0 or 1.
        if (YFCUtils.compareStrings(str1,str2) < 0)
            return -1;

        if (YFCUtils.compareStrings(str1,str2) != 0)
            return 1;
                        
        return 0;
    }

    /**
     * Appends spaces until the length reaches length; null stays null, and longer strings are
     * returned as they are, never cut. Example: RPAD("AB", 5) gives "AB" plus three spaces.
     */
    private static String RPAD(String instr,int length) {
	    if (instr == null) return null;
	    if (length <= instr.length())
	    	return instr;
	    
	    int len = instr.length();
	    
	    for (int i = len; i < length ; i++) {
	    	instr = instr + " ";
	    }

	    return instr;
    }
    
    /**
     * A void op1 gives 0 when op2 is also void, otherwise -1; a non-void op1 is ordered by
     * String.compareTo.
     */
    public static final int compareStrings(String op1, String op2) {
        if (YFCCommon.isVoid(op1)) {
        	return YFCCommon.isVoid(op2) ? 0 : -1;
        }
        return op1.compareTo(op2);
    }
}
