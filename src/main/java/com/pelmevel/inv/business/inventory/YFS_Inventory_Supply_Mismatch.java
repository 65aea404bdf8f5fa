/*
 * Supply record subclass with public working fields for comparing records, sortable through
 * compareTo by item, product class, unit of measure and ship-by date.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.customdb.YFS_Inventory_SupplyImpl;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfs.util.YFSConsts;

public class YFS_Inventory_Supply_Mismatch extends YFS_Inventory_SupplyImpl 
    implements YFSConsts, Comparable
{
	public boolean bNew = false;
	public boolean bProcessed = false;
	public double dDiffQty = 0.0;
	public double dShipNodeQty = 0.0;
	public YFS_INVENTORY_MAIN_STRUCT oInv = null;
	public YFS_Item oItem;

	public void YFS_Inventory_Supply_Mismatch()
	{
		dDiffQty = 0.0;
	}
	public YFS_Inventory_Supply_Mismatch(YFSContext oEnv)
	{
		setDBContext(oEnv);
		dDiffQty = 0.0;
	}
    //compare.to implementation  to sort supply records, so as to search them comparing with pull point records
    @Override
    public int compareTo(Object o)
    { 
        // Builds a fixed-width key from the item id padded to 40, the product class padded to 10
        // and the UOM padded to 40, followed by the formatted ship-by date. The padding keeps
        // fields from running together: without it, item "AB" with class "C" and item "A" with
        // class "BC" would give the same text. Both records need oInv and its inventory item set,
        // and o must be of this class or the cast throws ClassCastException.
        String item1 = this.oInv.oInventoryItem.getItem_Id();
        item1 = YFCUtils.RPAD(item1,40);
        String pc1 =this.oInv.oInventoryItem.getProduct_Class();
        pc1 = YFCUtils.RPAD(pc1,10);
        String uom1 =this.oInv.oInventoryItem.getUom();
        uom1 = YFCUtils.RPAD(uom1,40);
        String shipByDate1 =YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT,this.getShip_By_Date());
        String str1 =item1 + pc1 + uom1 +shipByDate1;
        
        String item2 = ((YFS_Inventory_Supply_Mismatch)o).oInv.oInventoryItem.getItem_Id();
        item2 = YFCUtils.RPAD(item2,40);
        String pc2 =((YFS_Inventory_Supply_Mismatch)o).oInv.oInventoryItem.getProduct_Class();
        pc2 = YFCUtils.RPAD(pc2,10);
        String uom2 =((YFS_Inventory_Supply_Mismatch)o).oInv.oInventoryItem.getUom();
        uom2 = YFCUtils.RPAD(uom2,40);
        String shipByDate2 =YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT,((YFS_Inventory_Supply_Mismatch)o).getShip_By_Date());
        String str2 =item2 + pc2 + uom2 + shipByDate2;
        
        // The result is normalised to -1, 0 or 1.
        if(YFCUtils.compareStrings(str1,str2)<0) {
        	return -1;
        }
        else if(YFCUtils.compareStrings(str1,str2)==0) {
        	return 0;
        }
        else {
        	return 1;
        }
    }
    
    @Override
    public void reloadTag() {
        loadtag();
    }
    
}
