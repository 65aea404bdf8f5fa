/*
 * Accumulates inventory quantities for one date range. Supply, demand, available and shortage
 * totals each grow through their own add method, and every add also merges the quantity into a
 * breakup list keyed by type, organization and inventory item key. Records passed to addSupply and
 * addDemand are also kept in colSupply and colDemand. No method resets the totals, so one instance
 * holds the sum of every call made on it. adjustAvailable caps the available total, and the
 * projected on-hand total counts only positive contributions.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the context for calculating Available-To-Promise, Inventory Position and shortage.
 * The calculation of these quantities is done by constructing an instance of this class and then calling functions
 * addDemand and addSupply appropriately.
 * Thus this class is the generic context for inventory reservations.
 */
public class YFS_ATP implements YFSConsts, YFSAPILiterals, YFSErrors
{
	public String sStartDate;
	public String sEndDate;
	public double dQty;
	public double dIncomingQty;
	public double dOutgoingQty;
	public YDate tStartDate;
	public YDate tEndDate;

	public double dSupply;
	public double dDemand;
	public double dShortage;
	public double dThisSegment;
	public double dAvailable;

	//dMaxAvailable indicates the maximum quantity that was available in a single time slot.
	public double dMaxAvailable;

	//dFinalAvailable indicates the available supply at the end of a time slot.
	public double dFinalAvailable;
	/**
	 * Set to true by addSupply once any untracked supply is added, and never set back to false by
	 * this class.
	 */
	public boolean bInfiniteSupply = false;

	public double dAccumulatedShortage;
	public double dAvailableForProjectedOnhandQty;

	public double dFutureSupplyQty;

	/**
	 * Breakup lists hold YFS_QUANTITY_BREAKUP_STRUCT entries, one for each distinct combination of
	 * type, organization and inventory item key.
	 */
	public List colSupplyBreakup = new ArrayList();

	public List colDemandBreakup = new ArrayList();

	public List colAvailableBreakup = new ArrayList();

	public List colShortageBreakup = new ArrayList();

	public List colThisSegmentBreakup = new ArrayList();

	public List colSupply = new ArrayList();
	public List colDemand = new ArrayList();

	@Override
	public String toString()
	{
		// The format is start date, " - ", end date, a tab, then the available total.
		StringBuffer s = new StringBuffer(tStartDate + " - " + tEndDate + 
										"\t" + String.valueOf(dAvailable));
		return(s.toString());
	}

	public void addDemand(YFSContext oEnv, YFS_Inventory_Demand oDemand, String sCallerOrg)
									throws YFCException
	{
		double dRawShortage = 0;
		String sOrg = "";

		// With no inventory item, the whole demand quantity counts and the caller's organization
		// is used. Otherwise only the quantity allocated to the caller's organization counts,
		// filed under the item's organization, or under the caller's if the item has none.
		if (YFCCommon.isVoid(oDemand.getInvItem()))
		{
			//Demand might not be having inventory item association.
			dRawShortage = (double)oDemand.getQuantity();
			sOrg = sCallerOrg;
		}
		else
		{
			dRawShortage =(double)(oDemand.getDemandQtyAllocatedToCallerOrg(sCallerOrg));
			sOrg = oDemand.getInvItem().getOrganization_Code();
			if (YFCUtils.isVoid(sOrg)==true)
				sOrg = sCallerOrg;
		}

		// The demand type is the breakup key, so demands of one type, organization and item merge
		// into a single entry.
		addBreakup(oEnv, oDemand.getDemand_Type(), sOrg, dRawShortage, oDemand.getInventory_Item_Key(),
		   colDemandBreakup);
		dDemand += dRawShortage;
		colDemand.add(oDemand);
	}

	public void addSupply(YFSContext oEnv, YFS_Inventory_Supply oSupply, String sCallerOrg)
									throws YFCException
	{
		double dRawAvailability = 0;
		String sOrg="";

		if (YFCCommon.isVoid(oSupply.getInvItem()))
		{
			//Supply might not be having inventory item association.
			dRawAvailability = (double)oSupply.getQuantity();
			sOrg = sCallerOrg;
		}
		else
		{
			dRawAvailability = (double)oSupply.getSupplyQtyAllocatedToCallerOrg(sCallerOrg);
			sOrg = oSupply.getInvItem().getOrganization_Code();
			if (YFCUtils.isVoid(sOrg)==true)
				sOrg = sCallerOrg;
		}

		addBreakup(oEnv, oSupply.getSupply_Type(), sOrg, dRawAvailability, oSupply.getInventory_Item_Key(),
		   colSupplyBreakup);
		dSupply += dRawAvailability;
		// One untracked supply is enough to mark the whole context as infinite supply, yet its
		// quantity still adds to dSupply.
		if (oSupply.isTracked() == false)
			bInfiniteSupply = true;
		colSupply.add(oSupply);
	}

	public void addAvailable(YFSContext oEnv, YFS_Inventory_Supply oSupply, boolean bUseInventoryItem)
									throws YFCException
	{
		// Zero or negative available quantity is ignored entirely. The breakup gets a null
		// organization, and it gets the inventory item key only when bUseInventoryItem is true.
		if (oSupply.getAvailableQty() > 0)
		{
			dAvailable += oSupply.getAvailableQty();
			String sInvItemKey = null;
			if (bUseInventoryItem == true)
				sInvItemKey = oSupply.getInventory_Item_Key();
			addBreakup(oEnv, oSupply.getSupply_Type(), null, oSupply.getAvailableQty(), sInvItemKey, colAvailableBreakup);
		}
	}

	public void addShortage(YFSContext oEnv, YFS_Inventory_Demand oDemand, String sCallerOrg, boolean bUseInventoryItem)
									throws YFCException
	{
		// Shortage counts only when it is positive and the demand either has no inventory item or
		// its item belongs to the caller's organization; demands of other organizations are
		// skipped.
		if (oDemand.getShortageQty() > 0 && ( (YFCCommon.isVoid(oDemand.getInvItem())) ||
			 ( (YFCCommon.isVoid(oDemand.getInvItem()) == false) && 
				YFCUtils.equals(oDemand.getInvItem().getOrganization_Code(), sCallerOrg) ) ) )
		{
			dShortage += oDemand.getShortageQty();
			String sInvItemKey = null;
			if (bUseInventoryItem == true)
				sInvItemKey = oDemand.getInventory_Item_Key();
			addBreakup(oEnv, oDemand.getDemand_Type(), null, oDemand.getShortageQty(), sInvItemKey, colShortageBreakup);
		}
	}

	public void adjustAvailable(YFSContext oEnv, double dSegmentAvailable)
	{
		// Caps the available total at the segment value: 10 with a segment value of 6 becomes 6,
		// while 4 stays 4.
		if (dAvailable > dSegmentAvailable)
			dAvailable = dSegmentAvailable;
	}
	
	public void addBreakup(YFSContext oEnv, String sType, String sOrgCode, double dQuantity, 
								String sInventoryItemKey, List colQtyBreakup)
									throws YFCException
	{
		boolean bFound = false;

		// A linear search stops at the first entry whose type, organization and item key all
		// match.
		for (int i = 0; i < colQtyBreakup.size() && !bFound; i++)
		{
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = (YFS_QUANTITY_BREAKUP_STRUCT)colQtyBreakup.get(i);
			if ( (YFCUtils.equals(oQtyBreakup.sType, sType) ) &&
				( (YFCUtils.equals(oQtyBreakup.sOrganizationCode, sOrgCode) ) &&
				  (YFCCommon.equals(oQtyBreakup.sInventoryItemKey, sInventoryItemKey) ) ) )
			{
				bFound = true;
				// A match adds the quantity to the existing entry, so ONHAND supplies of 5 and 3
				// for one organization and item give one entry of 8.
				oQtyBreakup.dQuantity += dQuantity;
				if (YFCUtils.isVoid(sOrgCode) == false)
					oQtyBreakup.sOrganizationCode = sOrgCode;
			}
		}
		if (bFound == false)
		{
			YFS_QUANTITY_BREAKUP_STRUCT oQtyBreakup = new YFS_QUANTITY_BREAKUP_STRUCT();
			oQtyBreakup.sType = sType;
			oQtyBreakup.dQuantity = dQuantity;
	
			// A void organization or item key leaves the struct's empty-string default in place.
			if (YFCUtils.isVoid(sOrgCode) == false)
					oQtyBreakup.sOrganizationCode = sOrgCode;

			if (YFCCommon.isVoid(sInventoryItemKey) == false)
					oQtyBreakup.sInventoryItemKey = sInventoryItemKey;

			colQtyBreakup.add(oQtyBreakup);
		}
	}

	public void addProjectedOnhandQty(YFSContext oEnv, double dAvailableForProjectedOnhandQty)
								  throws YFCException
	{
		// The parameter shadows the field, hence the this. prefix. Non-positive values are
		// dropped, so calls with 4, -2 and 3 leave 7.
		if(dAvailableForProjectedOnhandQty > 0)
		{
			this.dAvailableForProjectedOnhandQty += dAvailableForProjectedOnhandQty;
		}
	}

	public double getProjectedOnhandQty()
	{
		return this.dAvailableForProjectedOnhandQty;
	}

	public double getAccumulatedShortage()
	{
		// No method in this class writes dAccumulatedShortage; it holds whatever callers assign to
		// the public field.
		return this.dAccumulatedShortage;
	}
}
