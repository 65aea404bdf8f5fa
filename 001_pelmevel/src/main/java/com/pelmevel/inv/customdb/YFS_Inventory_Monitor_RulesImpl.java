/*
 * Checks inventory monitor rule rows before they are written. Both insertNoKeyGen and update first
 * reject level quantities that rise from level 1 to level 3, then default an empty rule type to
 * ACTION, and only then hand over to the base write.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Monitor_Rules;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;

public class YFS_Inventory_Monitor_RulesImpl extends YFS_Inventory_Monitor_Rules {
	public void update() {
		validateLevelQty();
		defaultType();
		super.update();
	}

	public void insertNoKeyGen() {
		validateLevelQty();
		defaultType();
		super.insertNoKeyGen();
	}
	
	/**
	 * Levels must not increase: level1 >= level2 >= level3, and equal values pass because the
	 * comparison is strict. For lead time quantities 10, 5 and 8 at levels 1, 2 and 3, level3
	 * exceeds level2, so INV71_14 is thrown carrying all three values.
	 */
	private void validateLevelQty() {
		if (YFCDoubleUtils.greaterThan(this.getLead_Time_Level3_Qty(), this.getLead_Time_Level2_Qty()) ||
				YFCDoubleUtils.greaterThan(this.getLead_Time_Level2_Qty(), this.getLead_Time_Level1_Qty())) {
   			YFCException oEx = new YFCException("INV71_14");
   			oEx.setAttribute("LeadTimeLevel3Qty", Double.toString(this.getLead_Time_Level3_Qty()));
   			oEx.setAttribute("LeadTimeLevel2Qty", Double.toString(this.getLead_Time_Level2_Qty()));
   			oEx.setAttribute("LeadTimeLevel1Qty", Double.toString(this.getLead_Time_Level1_Qty()));
   			throw oEx;
		}
		if (YFCDoubleUtils.greaterThan(this.getBeyond_Lead_Time_Level3_Qty(), this.getBeyond_Lead_Time_Level2_Qty()) ||
				YFCDoubleUtils.greaterThan(this.getBeyond_Lead_Time_Level2_Qty(), this.getBeyond_Lead_Time_Level1_Qty())) {
   			YFCException oEx = new YFCException("INV71_14");
   			oEx.setAttribute("BeyondLeadTimeLevel3Qty", Double.toString(this.getBeyond_Lead_Time_Level3_Qty()));
   			oEx.setAttribute("BeyondLeadTimeLevel2Qty", Double.toString(this.getBeyond_Lead_Time_Level2_Qty()));
   			oEx.setAttribute("BeyondLeadTimeLevel1Qty", Double.toString(this.getBeyond_Lead_Time_Level1_Qty()));
			throw oEx;
		}
	}
	
	private void defaultType() {
		if(YFCCommon.isVoid(this.getInventory_Monitor_Rule_Type())) {
			this.setInventory_Monitor_Rule_Type("ACTION");
		}
	}
}
