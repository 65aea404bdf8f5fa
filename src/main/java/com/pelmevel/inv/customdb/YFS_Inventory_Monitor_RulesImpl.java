/*
 * Monitor rule entity that checks its tiered quantities and defaults its rule type before each
 * update or insert. It rejects consider-procurement levels other than 1, 2 or 3, and builds a
 * cached set of fulfillment types from the procurement fulfillment type list.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.INV_Inventory_Monitor_Rule_Fulfillment_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YFS_Inventory_Monitor_RulesImpl extends YFS_Inventory_Monitor_Rules {

	/**
	 * Validation runs before defaulting and before super.update, so a rule with misordered
	 * quantities is never written.
	 */
	@Override
	public void update()
	{
		validateLevelQty();
		defaultType();
		super.update();
	}

	@Override
	public void insertNoKeyGen() 
	{
		validateLevelQty();
		defaultType();
		super.insertNoKeyGen();
	}


	/**
	 * Equal levels pass. With level 1 = 10, level 2 = 5 and level 3 = 7, 7 > 5 throws INV71_14
	 * carrying all three lead-time quantities.
	 */
	private void validateLevelQty()
	{
		// Level 3 qty must not exceed level 2 qty, and level 2 qty must not exceed level 1 qty.
			if (YFCDoubleUtils.greaterThan(getLead_Time_Level3_Qty(), getLead_Time_Level2_Qty()) ||
					YFCDoubleUtils.greaterThan(getLead_Time_Level2_Qty(), getLead_Time_Level1_Qty()))
			{
				YFCException oEx = new YFCException("INV71_14");
				oEx.setAttribute("LeadTimeLevel3Qty", Double.toString(getLead_Time_Level3_Qty()));
				oEx.setAttribute("LeadTimeLevel2Qty", Double.toString(getLead_Time_Level2_Qty()));
				oEx.setAttribute("LeadTimeLevel1Qty", Double.toString(getLead_Time_Level1_Qty()));
				throw oEx;
			}
			// The same ordering rule applied to the beyond-lead-time quantities; only these three
			// values go on the exception.
			if (YFCDoubleUtils.greaterThan(getBeyond_Lead_Time_Level3_Qty(), getBeyond_Lead_Time_Level2_Qty()) ||
							YFCDoubleUtils.greaterThan(getBeyond_Lead_Time_Level2_Qty(), getBeyond_Lead_Time_Level1_Qty()))
			{

				YFCException oEx = new YFCException("INV71_14");
				oEx.setAttribute("BeyondLeadTimeLevel3Qty", Double.toString(getBeyond_Lead_Time_Level3_Qty()));
				oEx.setAttribute("BeyondLeadTimeLevel2Qty", Double.toString(getBeyond_Lead_Time_Level2_Qty()));
				oEx.setAttribute("BeyondLeadTimeLevel1Qty", Double.toString(getBeyond_Lead_Time_Level1_Qty()));
				throw oEx;
			}
	}


	private void defaultType()
	{
		// Only a void type is replaced with ACTION; an explicit type is kept.
		if(YFCCommon.isVoid(getInventory_Monitor_Rule_Type())) setInventory_Monitor_Rule_Type("ACTION");
	}

	/**
	 * 	Overriding setter method.
	 */
	@Override
	public void setConsider_Procurement_At_Level(String aValue)
	{
		// Null or empty values skip the check and reach the superclass setter, so the field can be
		// cleared; any other value must be exactly "1", "2" or "3".
		if (!YFCObject.isVoid(aValue)) {
			if (!YFCObject.equals("1", aValue) && !YFCObject.equals("2", aValue) && !YFCObject.equals("3", aValue)) {
				YFCException ex = new YFCException("INV95_001");
				ex.setAttribute("ConsiderProcurementAtLevel",aValue);
				throw ex;
			}
		}
		super.setConsider_Procurement_At_Level(aValue);

	}
	
	private Set colFulfillmentType = new HashSet(); 
	/**
	 * Once true, getFulfillmentTypes returns the same set without reading the list again, even if
	 * that list changes later.
	 */
	private boolean bFulfillmentTypesSet = false;
	
	public Set getFulfillmentTypes(){
		
		if (bFulfillmentTypesSet){
			return colFulfillmentType;
		} 
		
		// A null list leaves the set empty but still marks it built. Void types are skipped, and
		// duplicate types collapse into one entry.
		List colProcFFTypes = super.getProcurementFulfillmentTypeList();
		if(colProcFFTypes != null){
			for(Iterator i = colProcFFTypes.iterator(); i.hasNext();){
				INV_Inventory_Monitor_Rule_Fulfillment_Type oFF = (INV_Inventory_Monitor_Rule_Fulfillment_Type) i.next();
				if(!YFCCommon.isVoid(oFF.getFulfillment_Type()))
					colFulfillmentType.add(oFF.getFulfillment_Type());
			}
		}
		bFulfillmentTypesSet = true;
		return colFulfillmentType;
	}
	

}
