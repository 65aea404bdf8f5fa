/*
 * Holds one ship node together with the supply and demand records that belong to it, their
 * quantity totals and per-type subtotals. Callers set oShipNode and then pass whole record lists
 * to addSupply and addDemand, which keep only the records whose ship node key matches. Each kept
 * record adds to the running total, is stored in the raw list and is merged by type into a breakup
 * list. Any matching untracked supply marks the node as having infinite supply.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.List;

public class YFSShipNodeSupplyDemand
	  implements
      YFSConsts,
      YFSAPILiterals,
      YFSErrors
{

	/**
	 * Must be set before addSupply or addDemand, which read its key for every record.
	 */
	public YFS_Ship_Node oShipNode;

	public List colSupply = new ArrayList();
	public List colDemand = new ArrayList();

	public List colSupplyBreakup = new ArrayList();
	public List colDemandBreakup = new ArrayList();

	public double dDemand = 0.00, dSupply=0.00;

	/**
	 * Set once any matching supply record is untracked; this class never resets it.
	 */
	public boolean bInfiniteSupply = false;


	public void addDemand(YFSContext oEnv, List colPassedDemand)
	throws YFCException
	{
		if(colPassedDemand == null)
			return;

		for(int i=0;i<colPassedDemand.size();i++)
		{
			YFS_Inventory_Demand oDemand =
		          (YFS_Inventory_Demand)colPassedDemand.get(i);

			if(YFCUtils.equals(oDemand.getShipnode_Key(),oShipNode.getShipnode_Key()))
			{
				dDemand += oDemand.getQuantity();
				colDemand.add(oDemand);

				addBreakup(oEnv,oDemand.getDemand_Type(),oDemand.getQuantity(),colDemandBreakup);
			}
		}
	}

	public void addSupply(YFSContext oEnv, List colPassedSupply)
	throws YFCException
	{
		if(colPassedSupply == null)
			return;

		for(int i=0;i<colPassedSupply.size();i++)
		{
			YFS_Inventory_Supply oSupply =
		      (YFS_Inventory_Supply)colPassedSupply.get(i);

			if(YFCUtils.equals(oSupply.getShipnode_Key(),oShipNode.getShipnode_Key()))
			{
				dSupply += oSupply.getQuantity();
				colSupply.add(oSupply);

				addBreakup(oEnv,oSupply.getSupply_Type(),oSupply.getQuantity(),colSupplyBreakup);

				if( !oSupply.isTracked() )
				    bInfiniteSupply = true;
			}
		}
	}

	// Adds the quantity to the entry of the same type, creating one if missing
	public void addBreakup(YFSContext oEnv, String sType, double dQuantity, List colQtyBreakup)
	throws YFCException
	{
		boolean bFound=false;

		for(int i=0;i<colQtyBreakup.size();i++)
		{
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup=
			    (YFS_QUANTITY_BREAKUP_STRUCT)colQtyBreakup.get(i);

			// Types are matched with YFCUtils.equals, e.g. adding A:2, B:1, A:3 leaves two
			// entries, A 5 and B 1, in first-seen order.
			if(YFCUtils.equals(oQtyBreakup.sType,sType))
			{
				bFound=true;
				oQtyBreakup.dQuantity += dQuantity;
				break;
			}
		}

		if(!bFound)
		{
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = new YFS_QUANTITY_BREAKUP_STRUCT();

			oQtyBreakup.sType = sType;
			oQtyBreakup.dQuantity = dQuantity;
			colQtyBreakup.add(oQtyBreakup);
		}
	}


}
